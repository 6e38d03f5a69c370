/* Stand-in for the platform: an entity type with the fields that the case file declares. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends DynamicObjectType {
    private final Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    public IDataEntityProperty findProperty(String name) {
        return fields.get(name);
    }

    /** Every field by its name, entry fields and the entries themselves included. */
    public Map<String, IDataEntityProperty> getAllFields() {
        return fields;
    }
}
