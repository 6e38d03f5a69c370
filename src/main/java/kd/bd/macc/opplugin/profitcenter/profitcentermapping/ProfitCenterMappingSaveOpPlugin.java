/*
 * Gives a bill number to profit center mappings that lack one, just before the save transaction.
 * onPreparePropertys makes sure billno and the profit center's number are loaded, so the check can
 * read them.
 */
package kd.bd.macc.opplugin.profitcenter.profitcentermapping;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.id.ID;

/**
* 利润中心映射保存操作插件
*/
public class ProfitCenterMappingSaveOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("profitcenter.number");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        if (e == null || e.getDataEntities() == null) {
            return;
        }

        for (DynamicObject dataEntity : e.getDataEntities()) {
            // Only a null or empty billno is replaced; an existing number is kept. For example, a
            // mapping whose profit center number is PC01 gets billno PC01. A mapping without a
            // profit center number gets a freshly generated long id as text.
            if (dataEntity.get("billno") == null || "".equals(dataEntity.get("billno"))) {
                String billno = null;
                if (dataEntity.get("profitcenter.number") != null && !"".equals(dataEntity.get("profitcenter.number"))) {
                    billno = dataEntity.getString("profitcenter.number");
                } else {
                    billno = String.valueOf(ID.genLongId());
                }
                dataEntity.set("billno", billno );
            }
        }
    }
}
