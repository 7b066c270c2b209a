package kd.fi.ap.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Makes data objects from entity or entry-row types.
 */
public class DynamicObjectInvoker {

    /** A new empty object of the given type. */
    public static DynamicObject getDynamicObject(DynamicObjectType type) {
        return new DynamicObject(type);
    }
}
