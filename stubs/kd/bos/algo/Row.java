/* Stand-in for the platform: one row of a query's data set. */
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public String getString(String field) {
        return values.getString(field);
    }

    public Long getLong(String field) {
        return values.getLong(field);
    }
}
