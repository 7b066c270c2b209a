// Stand-in for the host platform's entry field metadata: the type of the entry's rows.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp implements IDataEntityProperty {

    private final String name;
    private final DynamicObjectType rowType;

    public EntryProp(String name, DynamicObjectType rowType) {
        this.name = name;
        this.rowType = rowType;
    }

    @Override
    public String getName() {
        return name;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return rowType;
    }
}
