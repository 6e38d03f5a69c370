/*
 * Blocks unaudit of profit center mappings flagged cal whose profit center is still used by a cost
 * account. It first collects the distinct profit center ids of the flagged mappings and runs one
 * query over cal_bd_costaccount for all of them. It groups the account numbers by profit center,
 * then walks the mappings again to add the errors.
 */
package kd.bd.macc.opplugin.profitcenter.profitcentermapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
* 利润中心映射反审核校验
*/
public class ProfitCenterMappingUnauditValidator extends AbstractValidator {
    @Override
    public void validate() {
        Set<Long> profitCenterIdSet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject profitCenterMapping = dataEntity.getDataEntity();
            if (profitCenterMapping.getBoolean("cal")) {
                profitCenterIdSet.add(profitCenterMapping.getLong("profitcenter.id"));
            }
        }
        // When no mapping is flagged cal, nothing is queried and no error is added.
        if (profitCenterIdSet.size() == 0) {
            return;
        }

        Map<Long, List<String>> profitCenterId2CostAccountNumber
            = new HashMap<>(profitCenterIdSet.size());
        // The profitcenter alias gives one row per matching entry, so an account appears once for
        // each of its entries that names the profit center. Try-with-resources closes the DataSet.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
            "kd.bd.macc.opplugin.profitcenter.profitcentermapping.ProfitCenterMappingUnauditValidator.validate",
            "cal_bd_costaccount",
            "id, number, profitcenterentry.profitcenter.id profitcenter",
            new QFilter("profitcenterentry.profitcenter", "in", profitCenterIdSet).toArray(),
            null
        )) {
            for (Row row : dataSet) {
                profitCenterId2CostAccountNumber
                    .computeIfAbsent(row.getLong("profitcenter"), k -> new ArrayList<>(10))
                    .add(row.getString("number"));
            }
        }

        // Only rows with cal are checked, as above. Each cost account number adds its own message.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject profitCenterMapping = dataEntity.getDataEntity();
            // Mappings that share a profit center all read the same list, because the set removed
            // duplicate ids only for the query.
            List<String> costAccountNumberList
                = profitCenterId2CostAccountNumber.get(
                    profitCenterMapping.getLong("profitcenter.id"));
            if (!profitCenterMapping.getBoolean("cal") || costAccountNumberList == null || costAccountNumberList.isEmpty()) {
                continue;
            }
            // For example, if profit center 1001 is used by accounts CA01 and CA02, this mapping
            // gets two messages.
            for (String costAccountNumber : costAccountNumberList) {
                this.addErrorMessage(dataEntity,
                    String.format(
                        ResManager.loadKDString("不能反审核，利润中心“%1$s”已被成本账簿“%2$s”使用。",
                            "ProfitCenterMappingUnauditValidator_0", "bd-macc-opplugin"),
                        profitCenterMapping.getString("profitcenter.number"),
                            costAccountNumber));
            }
        }
    }
}
