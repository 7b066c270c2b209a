// Stand-in for the shared library's system parameters: one record per organisation in the store
// ("ap_appparameter", or "ar_appparameter" for receivables), with field "org" and one field per parameter.
package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemParameterHelper {

    /** The organisation's "isplansettle" parameter; false when none is stored. */
    public static boolean isPlanSettle(long orgId, boolean isAr) {
        DynamicObject param = BusinessDataServiceHelper.loadSingle(entity(isAr), "isplansettle",
                new QFilter[]{new QFilter("org", "=", orgId)});
        return param != null && param.getBoolean("isplansettle");
    }

    /** Organisation id to parameter key to value, for the organisations that have a record. */
    public static Map<Long, Map<String, Object>> batchGetAppParameters(Boolean isAr, List<Long> orgIds, String[] keys) {
        Map<Long, Map<String, Object>> result = new HashMap<>(orgIds.size());
        for (DynamicObject param : BusinessDataServiceHelper.load(entity(isAr), String.join(",", keys),
                new QFilter[]{new QFilter("org", "in", orgIds)})) {
            Map<String, Object> values = new HashMap<>(keys.length);
            for (String key : keys) {
                values.put(key, param.get(key));
            }
            result.put(param.getLong("org"), values);
        }
        return result;
    }

    private static String entity(Boolean isAr) {
        return Boolean.TRUE.equals(isAr) ? "ar_appparameter" : "ap_appparameter";
    }
}
