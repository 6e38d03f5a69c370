/*
 * Rejects each bill in which neither the cost nor the fee carry-over mode is NOT, so at least one
 * of the two must be NOT.
 */
package kd.bd.macc.opplugin.projectcost.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ProjectCalcRuleCarryOverModeValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Built once, with the running operation's name filled into the message.
        String msg = String.format(
                ResManager.loadKDString("%s失败，单据中成本结转方式和费用结转方式最多存在一种结转方式。", "ProjectCalcRuleCarryOverModeValidator_0",
                        "bd-macc-opplugin"),
                getOperationName());
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // 获取成本结转方式字段
            String costCarryOverMode = bill.getString("costcarryovermode");
            // 获取费用结转方式字段
            String feeCarryOverMode = bill.getString("feecarryovermode");
            // 两种结转方式都不为"NOT"时报错
            if (!"NOT".equals(costCarryOverMode) && !"NOT".equals(feeCarryOverMode)) {
                // A null mode does not equal NOT. So cost null with fee set to anything but NOT
                // fails, while cost NOT passes whatever the fee mode is.
                this.addErrorMessage(dataEntity, msg);
            }
        }
    }
}
