/*
 * Plugs into the disable operation of profit-center groups: it asks for type, parent, number and
 * name to be loaded on each record, and adds ProfitCenterGroupDisableValidator.
 */
package kd.bd.macc.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class ProfitCenterGroupDisableOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("type");
        fieldKeys.add("parent");
        // Number and name fill the validator's error messages.
        fieldKeys.add("number");
        fieldKeys.add("name");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ProfitCenterGroupDisableValidator());
    }
}
