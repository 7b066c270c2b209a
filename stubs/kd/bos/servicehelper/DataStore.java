// Stand-in for the host platform's database: one in-memory store of records per entity name.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);

    private DataStore() {
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Gives every record and entry row without an id a new one, and stores the records. */
    public static void save(String entity, DynamicObject[] objs) {
        Map<Long, DynamicObject> table = TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
        for (DynamicObject obj : objs) {
            assignIds(obj);
            table.put(obj.getLong("id"), obj);
        }
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", newId());
        }
        for (String field : obj.getFieldNames()) {
            Object value = obj.get(field);
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(DataStore::assignIds);
            }
        }
    }

    /** The stored records of an entity that meet all the filters, in the order they were first saved. */
    public static List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : TABLES.getOrDefault(entity, Map.of()).values()) {
            boolean kept = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                kept = kept && (filter == null || filter.test(obj));
            }
            if (kept) {
                result.add(obj);
            }
        }
        return result;
    }
}
