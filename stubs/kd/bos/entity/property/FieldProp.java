/* Stand-in for the platform: a plain field declared by an entity type. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final DynamicObjectType parent;

    public FieldProp(String name, DynamicObjectType parent) {
        this.name = name;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }
}
