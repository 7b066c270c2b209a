// Stand-in for the host platform's query service: the selected fields of the store's matching records.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /**
     * orderBy is not read, so rows keep the store's saved order, unlike the platform's query,
     * which sorts by it.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectors, QFilter[] filters, String orderBy) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject obj : DataStore.query(entity, filters)) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String field : selectors.split(",")) {
                values.put(field.trim(), obj.get(field.trim()));
            }
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }
}
