/* Stand-in for the platform: writes rows to the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class SaveServiceHelper {
    /** Each row replaces the stored row with its id; a row without an id gets one. */
    public static DynamicObject[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            Store.save(row);
        }
        return rows;
    }

    public static void update(DynamicObject[] rows) {
        save(rows);
    }
}
