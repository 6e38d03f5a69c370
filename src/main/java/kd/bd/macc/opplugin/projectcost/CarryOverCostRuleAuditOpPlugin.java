/*
 * Adds the audit-time checks to a carry-over cost rule operation: rate sums, repeated WBS, WBS
 * level, WBS loops, and the fields each carry type requires. The inherited onPreparePropertys
 * requests the fields these validators read, so this class only registers validators.
 */
package kd.bd.macc.opplugin.projectcost;

import kd.bd.macc.opplugin.projectcost.validate.CarryTypeFieldValidator;
import kd.bd.macc.opplugin.projectcost.validate.SameWbsValidator;
import kd.bd.macc.opplugin.projectcost.validate.SumOfRateValidator;
import kd.bd.macc.opplugin.projectcost.validate.WbsLevelValidator;
import kd.bd.macc.opplugin.projectcost.validate.WbsLoopValidator;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 费用结转规则审核操作插件
 * 
 * 功能说明：
 * 1. 继承自 CarryOverCostRuleOpPlugin，复用准备字段逻辑
 * 2. 添加审核相关的校验器
 * 
 * 添加的校验器：
 * - SumOfRateValidator
 * - SameWbsValidator
 * - WbsLevelValidator
 * - WbsLoopValidator
 * - CarryTypeFieldValidator：根据结转类型校验必填字段
 * 
 */
public class CarryOverCostRuleAuditOpPlugin extends CarryOverCostRuleOpPlugin {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 添加审核校验器
        e.addValidator(new SumOfRateValidator());
        e.addValidator(new SameWbsValidator());
        e.addValidator(new WbsLevelValidator());
        e.addValidator(new WbsLoopValidator());
        // This validator moves to the next bill after the first failing row, so it gives each bill
        // at most one missing-field message.
        e.addValidator(new CarryTypeFieldValidator());
    }
}
