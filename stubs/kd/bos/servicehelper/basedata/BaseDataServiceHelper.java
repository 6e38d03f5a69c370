/* Stand-in for the platform: control strategies come from the store's bos_ctrlstrategy rows. */
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class BaseDataServiceHelper {
    /** The ctrlstrategy of the row for this entity and creating org, or null when there is none. */
    public static String getBdCtrlStrgy(String entity, String createOrgId) {
        List<DynamicObject> rows = Store.select("bos_ctrlstrategy", "ctrlstrategy", new QFilter[]{
                new QFilter("entity", "=", entity), new QFilter("createorg", "=", Long.valueOf(createOrgId))});
        return rows.isEmpty() ? null : rows.get(0).getString("ctrlstrategy");
    }
}
