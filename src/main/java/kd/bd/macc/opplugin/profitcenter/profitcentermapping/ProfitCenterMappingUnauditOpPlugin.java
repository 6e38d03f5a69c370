/*
 * Prepares the unaudit operation for profit center mappings by loading the fields its validator
 * needs and registering that validator.
 */
package kd.bd.macc.opplugin.profitcenter.profitcentermapping;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
* 利润中心映射反审核操作插件
*/
public class ProfitCenterMappingUnauditOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Calls super first, so whatever the base class prepares is kept alongside the two added
        // keys.
        super.onPreparePropertys(e);

        // The validator reads cal, the profit center id and its number for the message.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("cal");
        fieldKeys.add("profitcenter.number");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ProfitCenterMappingUnauditValidator());
    }
}
