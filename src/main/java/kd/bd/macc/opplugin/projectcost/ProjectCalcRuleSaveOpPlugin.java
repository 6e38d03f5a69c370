/*
 * Loads the cost and fee carry-over mode fields on save and registers the validator that rejects a
 * bill unless at least one of them is NOT.
 */
package kd.bd.macc.opplugin.projectcost;

import kd.bd.macc.opplugin.projectcost.validate.ProjectCalcRuleCarryOverModeValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class ProjectCalcRuleSaveOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("costcarryovermode"); // 成本结转方式
        e.getFieldKeys().add("feecarryovermode"); // 费用结转方式
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // That validator reads only the two fields requested above.
        e.addValidator(new ProjectCalcRuleCarryOverModeValidator());
    }
}
