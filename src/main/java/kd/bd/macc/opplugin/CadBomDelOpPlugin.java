/*
 * Adds a delete-time validator that blocks deleting a BOM whose id appears in the bom field of any
 * cad_bomsetting record. onPreparePropertys requests number and id, and the validator runs one
 * existence query per BOM in the batch, adding an error to each referenced BOM.
 */
package kd.bd.macc.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CadBomDelOpPlugin extends AbstractOperationServicePlugIn{
	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("number");
        // id feeds the reference query in the validator.
        e.getFieldKeys().add("id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
            	//BOM删除校验：BOM设置中已使用的BOM不允许删除
            	ExtendedDataEntity[] billInfos = this.getDataEntities();
                for (ExtendedDataEntity billInfo : billInfos) {
                    DynamicObject bill = billInfo.getDataEntity();
                    Long bomId = bill.getLong("id");
                    QFilter bomIdQf = new QFilter("bom", "=", bomId);
                    // Existence check only, so no setting records are loaded.
                    boolean isBomExist = QueryServiceHelper.exists("cad_bomsetting", new QFilter[] { bomIdQf });
                    // The message tells the user the BOM is used in a BOM setting and suggests
                    // unauditing it before editing.
                    if (isBomExist) {
                        addErrorMessage(billInfo, ResManager.loadKDString(
                                "删除失败，BOM设置中已使用此BOM，建议反审核此BOM后修改。", "CadBomDelOpPlugin_0", "macc-cad-opplugin"));
                    }
                }
            }
        });
    }
}
