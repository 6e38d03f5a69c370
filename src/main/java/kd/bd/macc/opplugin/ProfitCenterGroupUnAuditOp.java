package kd.bd.macc.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class ProfitCenterGroupUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The validator reads number and name for its messages.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("number");
        fieldKeys.add("name");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Unaudit is refused while audited child groups or profit center references exist.
        e.addValidator(new ProfitCenterGroupUnAuditValidator());
    }
}
