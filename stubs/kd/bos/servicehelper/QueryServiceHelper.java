/* Stand-in for the platform: queries over the in-memory store. */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class QueryServiceHelper {
    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.find(entity, filters).isEmpty();
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(Store.type(entity));
        rows.addAll(Store.select(entity, fields, filters));
        return rows;
    }

    /**
     * orderBy is ignored, so rows keep stored order; the platform sorts by it.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return new DataSet(Store.select(entity, fields, filters));
    }
}
