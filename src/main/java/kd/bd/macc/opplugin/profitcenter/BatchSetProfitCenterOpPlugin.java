/*
 * Moves a batch of cost centers to one profit center inside the operation's transaction and
 * records every change. The ids come from two option variables: costCenterIdList, a JSON array of
 * longs, and profitCenterId. beginOperationTransaction parses them, splits the list into chunks
 * and passes each chunk to saveAndLog. saveAndLog updates the cost centers and writes one modify
 * log per chunk.
 */
package kd.bd.macc.opplugin.profitcenter;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
* 批量设置利润中心操作插件
*/
public class BatchSetProfitCenterOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Sets the chunk size. For example, 1,201 ids become chunks of 500, 500 and 201, which gives
     * three log records.
     */
    private static final int BATCH_SIZE = 500;


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        OperateOption option = this.getOption();
        String costCenterIdListJson = option.getVariableValue("costCenterIdList");
        // If either variable is missing or empty, the operation ends quietly with no error and no
        // cost center changes.
        if (costCenterIdListJson == null || costCenterIdListJson.isEmpty()) {
            return;
        }

        String profitCenterIdString = option.getVariableValue("profitCenterId");
        if (profitCenterIdString == null || profitCenterIdString.isEmpty()) {
            return;
        }
        // Long.parseLong throws NumberFormatException for a non-numeric value, and that fails the
        // operation.
        long profitCenterId = Long.parseLong(profitCenterIdString);

        List<?> costCenterIdList = SerializationUtils.fromJsonStringToList(costCenterIdListJson, Long.class);
        if (costCenterIdList == null || costCenterIdList.isEmpty()) {
            return;
        }

        // Lists.partition returns consecutive views of the list, and the last chunk may be
        // shorter.
        List<? extends List<?>> lists = Lists.partition(costCenterIdList, BATCH_SIZE);
        for (List<?> list : lists) {
            saveAndLog(list, profitCenterId);
        }
    }


    /**
     * Loads the chunk's cost centers and points each at the new profit center. It then saves them
     * with a single log whose entry rows hold each cost center id and its previous profit center
     * id.
     */
    protected void saveAndLog(List<?> list, long profitCenterId) {
        if (list == null || list.isEmpty()) {
            return;
        }

        DynamicObject[] costCenters = BusinessDataServiceHelper.load(list.toArray(), EntityMetadataCache.getDataEntityType("bos_costcenter"));
        if (costCenters == null || costCenters.length == 0) {
            return;
        }

        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_costcenter_modifylog");
        log.set("id", ID.genLongId());
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("createtime", new Date());
        log.set("profitcenter", profitCenterId);
        DynamicObjectCollection dynamicObjectCollection = log.getDynamicObjectCollection("entryentity");

        for (DynamicObject costCenter : costCenters) {
            // The old value must be read before the set below overwrites it. A cost center with no
            // profit center is logged with 0.
            DynamicObject oldProfitCenter = costCenter.getDynamicObject("profitcenter");
            costCenter.set("profitcenter", profitCenterId);

            DynamicObject dynamicObject = dynamicObjectCollection.addNew();
            dynamicObject.set("costcenter", costCenter.getLong("id"));
            long oldProfitCenterId = 0L;
            if (oldProfitCenter != null) {
                oldProfitCenterId = oldProfitCenter.getLong("id");
            }
            dynamicObject.set("oldprofitcenter", oldProfitCenterId);
        }

        // The cost centers are updated first; then the log is saved as a new record under the id
        // generated above.
        SaveServiceHelper.update(costCenters);
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
