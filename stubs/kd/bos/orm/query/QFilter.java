// Stand-in for the host platform's query filter: "=", "in" and "ftlike" conditions joined by "and",
// tested against the in-memory store's objects.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>(2);

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** True when the object meets this condition and every joined one. */
    public boolean test(DynamicObject obj) {
        return matches(obj, property.trim().split("\\."), 0) && ands.stream().allMatch(f -> f.test(obj));
    }

    /** Steps along the path; through an entry collection it holds when any row holds. */
    private boolean matches(Object current, String[] path, int index) {
        if (current instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) current).stream().anyMatch(row -> matches(row, path, index));
        }
        if (index == path.length) {
            return compare(current);
        }
        if (!(current instanceof DynamicObject)) {
            return compare(null);
        }
        return matches(((DynamicObject) current).get(path[index]), path, index + 1);
    }

    private boolean compare(Object fieldValue) {
        if ("in".equalsIgnoreCase(cp)) {
            Collection<?> options = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : List.of(value);
            return options.stream().anyMatch(o -> same(fieldValue, o));
        }
        if ("ftlike".equalsIgnoreCase(cp)) {
            return text(fieldValue).contains(text(value));
        }
        // Any other operator, such as ">" or "<=", is tested here as equality, unlike the
        // platform's QFilter, which compares as that operator says.
        return same(fieldValue, value);
    }

    /** Numbers by value, a referenced object by its id, strings with null read as "". */
    private static boolean same(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null && (a instanceof Number || b instanceof Number)) {
            return na.compareTo(nb) == 0;
        }
        return text(a).equals(text(b));
    }

    private static BigDecimal number(Object o) {
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        if (o instanceof String && ((String) o).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) o);
        }
        return null;
    }

    private static String text(Object o) {
        return o == null ? "" : o.toString();
    }
}
