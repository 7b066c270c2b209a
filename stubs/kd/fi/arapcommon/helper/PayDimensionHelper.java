// Stand-in for the shared library's payment dimensions: store entity "ap_paydimension", whose "entry"
// rows map a dimension field "dimfield" to a detail field "detailfield" and a plan field "planfield".
package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PayDimensionHelper {

    /** The bill's payment dimension id, or null when it has none. */
    public static Long getPayDimensionId(DynamicObject bill) {
        return bill.get("paydimension") == null ? null : bill.getLong("paydimension");
    }

    public static Map<Long, DimFieldMappingResult> batchGetDimFieldMappings(String entity, Set<Long> dimensionIds) {
        Map<Long, DimFieldMappingResult> results = new HashMap<>(dimensionIds.size());
        for (DynamicObject dimension : BusinessDataServiceHelper.load("ap_paydimension", "entry",
                new QFilter[]{new QFilter("id", "in", dimensionIds)})) {
            DimFieldMappingResult result = new DimFieldMappingResult();
            for (DynamicObject row : dimension.getDynamicObjectCollection("entry")) {
                result.matEntryMapping.put(row.getString("dimfield"), row.getString("detailfield"));
                result.planEntryMapping.put(row.getString("dimfield"), row.getString("planfield"));
            }
            results.put(dimension.getLong("id"), result);
        }
        return results;
    }

    /** Detail field to plan field, for the dimension fields mapped on both sides. */
    public static LinkedHashMap<String, String> buildDimensionMappings(DimFieldMappingResult result) {
        LinkedHashMap<String, String> mappings = new LinkedHashMap<>();
        result.matEntryMapping.forEach((dimField, detailField) -> {
            String planField = result.planEntryMapping.get(dimField);
            if (detailField != null && planField != null) {
                mappings.put(detailField, planField);
            }
        });
        return mappings;
    }

    /** A dimension's fields mapped to the detail entry and to the plan entry. */
    public static class DimFieldMappingResult {

        private final Map<String, String> matEntryMapping = new LinkedHashMap<>();
        private final Map<String, String> planEntryMapping = new LinkedHashMap<>();

        public Map<String, String> getMatEntryMapping() {
            return matEntryMapping;
        }
    }
}
