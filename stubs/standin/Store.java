/*
 * Stand-in for the platform's database and settings: the case file's entity types, stored rows
 * per entity, current user and stack-trace setting, all in memory.
 */
package standin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class Store {
    public static final Map<String, MainEntityType> types = new HashMap<>();
    public static final Map<String, List<DynamicObject>> tables = new LinkedHashMap<>();
    public static long userId;
    public static boolean showStackTrace;

    private Store() {
    }

    /** Replaces everything with the case's "metadata", "tables", "user" and "showStackTrace". */
    public static void load(JSONObject kase) {
        types.clear();
        tables.clear();
        userId = kase.getLongValue("user");
        showStackTrace = kase.getBooleanValue("showStackTrace");
        JSONObject metadata = kase.getJSONObject("metadata");
        if (metadata != null) {
            metadata.forEach((entity, fields) -> {
                MainEntityType type = new MainEntityType(entity);
                ((Map<String, Object>) fields).forEach((name, field) -> {
                    JSONObject spec = (JSONObject) field;
                    String entry = spec.getString("entry");
                    DynamicObjectType parent = type;
                    if (entry != null) {
                        parent = new DynamicObjectType(entry);
                        type.getAllFields().putIfAbsent(entry, new FieldProp(entry, type));
                    }
                    String base = spec.getString("base");
                    type.getAllFields().put(name, base == null ? new FieldProp(name, parent) : new BasedataProp(name, parent, base));
                });
                types.put(entity, type);
            });
        }
        JSONObject data = kase.getJSONObject("tables");
        if (data != null) {
            data.forEach((entity, rows) -> ((List<Map<String, Object>>) rows)
                    .forEach(row -> rows(entity).add(toDynamicObject(type(entity), row))));
        }
    }

    /** The declared type of an entity, or a bare one named after it. */
    public static DynamicObjectType type(String entity) {
        MainEntityType type = types.get(entity);
        return type != null ? type : new DynamicObjectType(entity);
    }

    public static List<DynamicObject> rows(String entity) {
        return tables.computeIfAbsent(entity, name -> new ArrayList<>());
    }

    /**
     * A nested object becomes a reference, a list an entry, a whole number a Long and a text such
     * as "2024-01-31" or "2024-01-31 08:00:00" a Date.
     */
    public static DynamicObject toDynamicObject(DynamicObjectType type, Map<String, Object> json) {
        DynamicObject object = new DynamicObject(type);
        json.forEach((name, value) -> object.set(name, toValue(name, value)));
        return object;
    }

    private static Object toValue(String name, Object value) {
        if (value instanceof Map) {
            return toDynamicObject(new DynamicObjectType(name), (Map<String, Object>) value);
        }
        if (value instanceof List) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name));
            ((List<Map<String, Object>>) value).forEach(row -> rows.add(toDynamicObject(rows.getDynamicObjectType(), row)));
            return rows;
        }
        if (value instanceof Integer || value instanceof Long) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            String text = (String) value;
            try {
                return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException(text, e);
            }
        }
        return value;
    }

    /** The stored rows, whole, of which any joined row matches every filter. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        List<String> paths = properties(null, filters);
        for (DynamicObject row : tables.getOrDefault(entity, List.of())) {
            if (joined(row, paths).stream().anyMatch(view -> matches(view, filters))) {
                found.add(row);
            }
        }
        return found;
    }

    /**
     * A query: one result row per joined row that matches every filter, with the selected paths,
     * each under its alias ("baseunit.number unitNum") or as written. A reference comes back as
     * its id. A path through an entry joins the stored row with each of that entry's rows.
     */
    public static List<DynamicObject> select(String entity, String fields, QFilter[] filters) {
        List<String[]> specs = new ArrayList<>();
        for (String spec : fields.split(",")) {
            String[] words = spec.trim().split("\\s+");
            specs.add(new String[]{words[0], words[words.length - 1]});
        }
        List<DynamicObject> result = new ArrayList<>();
        List<String> paths = properties(specs, filters);
        for (DynamicObject row : tables.getOrDefault(entity, List.of())) {
            for (DynamicObject view : joined(row, paths)) {
                if (!matches(view, filters)) {
                    continue;
                }
                DynamicObject out = new DynamicObject(row.getDynamicObjectType());
                for (String[] spec : specs) {
                    Object value = view.get(spec[0]);
                    out.set(spec[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                result.add(out);
            }
        }
        return result;
    }

    private static List<String> properties(List<String[]> specs, QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        if (specs != null) {
            specs.forEach(spec -> paths.add(spec[0]));
        }
        Arrays.stream(filters).forEach(filter -> paths.addAll(filter.getProperties()));
        return paths;
    }

    private static boolean matches(DynamicObject view, QFilter[] filters) {
        return Arrays.stream(filters).allMatch(filter -> filter.test(view));
    }

    /** The row joined with each row of the first entry that a path goes through. */
    private static List<DynamicObject> joined(DynamicObject row, List<String> paths) {
        for (String path : paths) {
            String first = path.split("\\.")[0];
            Object entry = row.values().get(first);
            if (entry instanceof DynamicObjectCollection) {
                List<DynamicObject> views = new ArrayList<>();
                for (DynamicObject entryRow : (DynamicObjectCollection) entry) {
                    views.add(view(row, first, entryRow));
                }
                // A row without entry rows still joins once, with the entry's fields unset.
                return views.isEmpty() ? List.of(view(row, first, null)) : views;
            }
        }
        return List.of(row);
    }

    private static DynamicObject view(DynamicObject row, String entry, DynamicObject entryRow) {
        DynamicObject view = new DynamicObject(row.getDynamicObjectType());
        view.values().putAll(row.values());
        view.set(entry, entryRow);
        return view;
    }

    /** Stores a copy of the row in its entity's table, replacing the row with its id; a row without an id gets one. */
    public static void save(DynamicObject row) {
        Object id = row.getPkValue();
        if (id == null || Long.valueOf(0L).equals(id)) {
            row.set("id", ID.genLongId());
        }
        List<DynamicObject> rows = rows(row.getDynamicObjectType().getName());
        QFilter sameId = new QFilter("id", "=", row.getPkValue());
        for (int i = 0; i < rows.size(); i++) {
            if (sameId.test(rows.get(i))) {
                rows.set(i, row.copy());
                return;
            }
        }
        rows.add(row.copy());
    }

    public static void delete(String entity, Object id) {
        QFilter sameId = new QFilter("id", "=", id);
        rows(entity).removeIf(sameId::test);
    }
}
