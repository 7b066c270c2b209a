// Stand-in for the shared library's field helpers.
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class ArApHelper {

    public static void setFieldValue(DynamicObject obj, String field, Object value) {
        obj.set(field, value);
    }

    /** A number or numeric text as a BigDecimal; null and "" give 0. */
    public static BigDecimal getBigDecimal(Object value) {
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }
}
