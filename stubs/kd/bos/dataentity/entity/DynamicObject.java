/* Stand-in for the platform: a data entity as a map of property values. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.DynamicObjectType;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The values by property name, in the order they were set. */
    public Map<String, Object> values() {
        return values;
    }

    /**
     * A name held as it is comes first (a query alias such as "group.id"); otherwise a dotted name
     * walks the references, and "ref.id" of a reference held as a bare id gives that id.
     */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0 || values.containsKey(name)) {
            return values.get(name);
        }
        Object ref = values.get(name.substring(0, dot));
        String rest = name.substring(dot + 1);
        if (ref instanceof DynamicObject) {
            return ((DynamicObject) ref).get(rest);
        }
        return ref != null && "id".equals(rest) ? ref : null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    /** 0 when unset; a reference gives its id. */
    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? 0L : ((Number) value).longValue();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : "1".equals(value) || "true".equals(value);
    }

    /** 0 when unset, as an empty number field reads on the platform. */
    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    /** A reference held as a bare id comes back as an object with that id. */
    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        DynamicObject ref = new DynamicObject(new DynamicObjectType(name));
        ref.set("id", value);
        return ref;
    }

    /** An entry that is not there yet comes back empty and attached, so addNew works. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value == null) {
            value = new DynamicObjectCollection(new DynamicObjectType(name));
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    /** A deep copy: references and entry rows are copied too. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((name, value) -> copy.values.put(name, copyValue(value)));
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).copy();
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType());
            rows.forEach(row -> copy.add(row.copy()));
            return copy;
        }
        return value;
    }
}
