/*
 * Sets up an operation on profit-center field records. It registers ProfitCenterFieldValidate as
 * the validator and lists the fields the operation must load for it.
 */
package kd.bd.macc.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class ProfitCenterFieldOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ProfitCenterFieldValidate());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields added here are loaded onto the data entities, so the validator can read them.
        // That covers the source basedata and source field groups.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("businessbill");
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("pffieldname");
        e.getFieldKeys().add("pffieldkey");

        e.getFieldKeys().add("sourcebdname");
        e.getFieldKeys().add("sourcebdfield");
        e.getFieldKeys().add("sourcebdtype");

        e.getFieldKeys().add("sourcepfname");
        e.getFieldKeys().add("sourcepffield");
    }
}
