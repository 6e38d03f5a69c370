/* Stand-in for the platform: a property of an entity type. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    /** The entity or entry type that holds the property. */
    DynamicObjectType getParent();
}
