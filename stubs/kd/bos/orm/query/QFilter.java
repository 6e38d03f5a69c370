/* Stand-in for the platform: a filter on a property path, with the filters and-ed to it. */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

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

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The property paths that this filter and those and-ed to it compare. */
    public List<String> getProperties() {
        List<String> properties = new ArrayList<>();
        properties.add(property);
        ands.forEach(filter -> properties.addAll(filter.getProperties()));
        return properties;
    }

    /** Supports "=", "!=", "in" and "not in". */
    public boolean test(DynamicObject row) {
        Object actual = key(row.get(property));
        boolean hit;
        switch (cp) {
            case "=":
                hit = Objects.equals(actual, key(value));
                break;
            case "!=":
                hit = !Objects.equals(actual, key(value));
                break;
            case "in":
                hit = keys(value).contains(actual);
                break;
            case "not in":
                hit = !keys(value).contains(actual);
                break;
            default:
                throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
        return hit && ands.stream().allMatch(filter -> filter.test(row));
    }

    /**
     * A reference compares by its id, a whole number as a long, a boolean as "1" or "0", and an
     * unset value as 0, as the platform stores an empty base-data field.
     */
    private static Object key(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value;
    }

    private static List<Object> keys(Object values) {
        Collection<?> items = values instanceof Object[] ? Arrays.asList((Object[]) values) : (Collection<?>) values;
        return items.stream().map(QFilter::key).collect(Collectors.toList());
    }
}
