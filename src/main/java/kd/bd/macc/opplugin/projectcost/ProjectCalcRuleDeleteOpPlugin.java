/*
 * Prepares the delete of a project calculation rule and refuses bills whose project kind is
 * already used by a project.
 */
package kd.bd.macc.opplugin.projectcost;

import kd.bd.macc.opplugin.projectcost.validate.ProjectCalcRuleDeleteValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class ProjectCalcRuleDeleteOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // ProjectCalcRuleDeleteValidator reads this reference and its name.
        e.getFieldKeys().add("projectkind"); // 项目分类
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ProjectCalcRuleDeleteValidator());
    }
}
