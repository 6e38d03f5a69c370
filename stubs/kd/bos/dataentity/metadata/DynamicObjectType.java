/* Stand-in for the platform: the type of a data entity or of an entry row, known by its name. */
package kd.bos.dataentity.metadata;

public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
