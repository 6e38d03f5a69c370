package kd.bd.macc.opplugin.projectcost;

import kd.bd.macc.opplugin.projectcost.validate.CarryRateOrWeightPositiveValidator;
import kd.bd.macc.opplugin.projectcost.validate.CarryTypeFieldValidator;
import kd.bd.macc.opplugin.projectcost.validate.EntryUniquenessValidator;
import kd.bd.macc.opplugin.projectcost.validate.ProjectWbsMatchValidator;
import kd.bd.macc.opplugin.projectcost.validate.WeightEntryNotEmptyValidator;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 费用结转规则保存操作插件
 * 
 * 功能说明：
 * 1. 继承自 CarryOverCostRuleOpPlugin，复用准备字段逻辑
 * 2. 添加保存操作相关的校验器
 * 
 * 添加的校验器：
 * - ProjectWbsMatchValidator
 * - CarryTypeFieldValidator：根据结转类型校验必填字段
 * - EntryUniquenessValidator：校验分录唯一性（结转WBS、结转资产、结转科目），不允许出现相同的分录
 * - CarryRateOrWeightPositiveValidator：结转比例和结转权重必须大于0
 * - WeightEntryNotEmptyValidator
 * 
 */
public class CarryOverCostRuleSaveOpPlugin extends CarryOverCostRuleOpPlugin {

    /**
     * Save leaves out the rate-sum, same-WBS, WBS level and loop checks that submit and audit run,
     * so a saved rule can still fail those later.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 保存操作的校验器
        e.addValidator(new ProjectWbsMatchValidator());
        // CarryTypeFieldValidator stops at a bill's first error, so this save reports at most one
        // missing-field message per bill from it.
        e.addValidator(new CarryTypeFieldValidator());
        e.addValidator(new EntryUniquenessValidator());
        e.addValidator(new CarryRateOrWeightPositiveValidator());
        e.addValidator(new WeightEntryNotEmptyValidator());
    }
}
