/* Stand-in for the platform: entity types come from the case file's metadata. */
package kd.bos.entity;

import standin.Store;

public class EntityMetadataCache {
    /** The declared type, or null for an entity that the case does not declare. */
    public static MainEntityType getDataEntityType(String name) {
        return Store.types.get(name);
    }
}
