/*
 * Registers the validator that guards saving a profit center group. It asks the platform to load
 * type, parent, number and name on each entity, because ProfitCenterGroupSaveValidator reads type
 * and parent.
 */
package kd.bd.macc.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class ProfitCenterGroupSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("type");
        fieldKeys.add("parent");
        fieldKeys.add("number");
        fieldKeys.add("name");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ProfitCenterGroupSaveValidator());
    }
}
