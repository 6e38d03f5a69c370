/*
 * Registers the submit-time checks for a carry-over cost rule: rate sums, repeated and looping
 * WBS, WBS level, positive rate or weight, non-empty weight entries, and the fields each carry
 * type requires. The inherited onPreparePropertys loads the fields they read.
 */
package kd.bd.macc.opplugin.projectcost;

import kd.bd.macc.opplugin.projectcost.validate.CarryRateOrWeightPositiveValidator;
import kd.bd.macc.opplugin.projectcost.validate.CarryTypeFieldValidator;
import kd.bd.macc.opplugin.projectcost.validate.SameWbsValidator;
import kd.bd.macc.opplugin.projectcost.validate.SumOfRateValidator;
import kd.bd.macc.opplugin.projectcost.validate.WbsLevelValidator;
import kd.bd.macc.opplugin.projectcost.validate.WbsLoopValidator;
import kd.bd.macc.opplugin.projectcost.validate.WeightEntryNotEmptyValidator;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 费用结转规则提交操作插件
 * 
 * 功能说明：
 * 1. 继承自 CarryOverCostRuleOpPlugin，复用准备字段逻辑
 * 2. 添加提交操作相关的校验器
 * 
 * 添加的校验器：
 * - SumOfRateValidator
 * - SameWbsValidator
 * - WbsLevelValidator
 * - WbsLoopValidator
 * - CarryRateOrWeightPositiveValidator：结转比例和结转权重必须大于0
 * - WeightEntryNotEmptyValidator
 * - CarryTypeFieldValidator：根据结转类型校验必填字段
 * 
 */
public class CarryOverCostRuleSubmitOpPlugin extends CarryOverCostRuleOpPlugin {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 添加提交校验器
        e.addValidator(new SumOfRateValidator());
        e.addValidator(new SameWbsValidator());
        e.addValidator(new WbsLevelValidator());
        e.addValidator(new WbsLoopValidator());
        // Checks carryvalue only when carrymode is WEIGHT and carryrate only when it is RATE; any
        // other mode passes this validator.
        e.addValidator(new CarryRateOrWeightPositiveValidator());
        e.addValidator(new WeightEntryNotEmptyValidator());
        // Stops checking a bill at its first failing row.
        e.addValidator(new CarryTypeFieldValidator());
    }
}
