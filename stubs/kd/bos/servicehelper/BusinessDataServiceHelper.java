/* Stand-in for the platform: loads whole stored rows, as copies, from the in-memory store. */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        return copies(Store.find(type.getName(), new QFilter("id", "in", ids).toArray()));
    }

    /**
     * fields is ignored and whole rows come back, unlike the platform, which loads only the named
     * properties.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return copies(Store.find(entity, filters));
    }

    /** Null when no row has that id. */
    public static DynamicObject loadSingle(Object id, String entity, String fields) {
        DynamicObject[] rows = copies(Store.find(entity, new QFilter("id", "=", id).toArray()));
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Store.type(entity));
    }

    private static DynamicObject[] copies(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::copy).toArray(DynamicObject[]::new);
    }
}
