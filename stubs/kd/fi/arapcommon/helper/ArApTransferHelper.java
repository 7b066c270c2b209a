// Stand-in for the shared library's transfer settings: extend fields from store entity
// "ap_transferextend" (fields "billtype", and "head", "detailentry", "planentity" as comma lists).
package kd.fi.arapcommon.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ArApTransferHelper {

    /** Always the keys head, detailentry and planentity, each with the fields configured for the bill type. */
    public static Map<String, Set<String>> getTransferExtendFields(String billType) {
        Map<String, Set<String>> fields = new HashMap<>(4);
        for (String key : new String[]{"head", "detailentry", "planentity"}) {
            fields.put(key, new HashSet<>());
        }
        for (DynamicObject setting : BusinessDataServiceHelper.load("ap_transferextend", "",
                new QFilter[]{new QFilter("billtype", "=", billType)})) {
            fields.forEach((key, names) -> {
                String list = setting.getString(key);
                if (list != null && !list.trim().isEmpty()) {
                    Arrays.stream(list.split(",")).map(String::trim).forEach(names::add);
                }
            });
        }
        return fields;
    }
}
