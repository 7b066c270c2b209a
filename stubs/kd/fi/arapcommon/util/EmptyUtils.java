// Stand-in for the shared library's emptiness check: as ObjectUtils.isEmpty, and a zero BigDecimal is empty too.
package kd.fi.arapcommon.util;

import java.math.BigDecimal;

import kd.bos.dataentity.utils.ObjectUtils;

public class EmptyUtils {

    public static boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj) || obj instanceof BigDecimal && ((BigDecimal) obj).signum() == 0;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
