/* Stand-in for the platform: a field that refers to a row of a base-data entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.DynamicObjectType;

public class BasedataProp extends FieldProp {
    private final String baseEntityId;

    public BasedataProp(String name, DynamicObjectType parent, String baseEntityId) {
        super(name, parent);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
