// Stand-in for the host platform's business-data loader: every load reads the in-memory store and
// hands back the stored objects themselves; selectors are ignored.
package kd.bos.servicehelper;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String selectors, QFilter[] filters) {
        return DataStore.query(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entity, String selectors, QFilter[] filters) {
        List<DynamicObject> found = DataStore.query(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(entity, null, new QFilter[]{new QFilter("id", "=", pk)});
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectors) {
        return loadSingleFromCache(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectors, QFilter[] filters) {
        return loadSingle(entity, selectors, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectors, QFilter[] filters) {
        return loadFromCache(entity, selectors, filters, null);
    }

    /** Keyed by id in result order; an order-by of one field ("isdefault desc") is honoured. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectors, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = DataStore.query(entity, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] order = orderBy.trim().split("\\s+");
            // Values are compared as text, so 10 sorts before 9, and only the first order-by field
            // is read; the platform's order-by sorts numbers by value and honours every listed
            // field.
            Comparator<DynamicObject> byField = Comparator.comparing(o -> String.valueOf(o.get(order[0])));
            found.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? byField.reversed() : byField);
        }
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        found.forEach(o -> result.put(o.getPkValue(), o));
        return result;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return loadFromCache(entity, null, new QFilter[]{new QFilter("id", "in", pks)});
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
