/*
 * Rejects each bill whose carry-over entry collection is null or empty, with a message that names
 * the current operation.
 */
package kd.bd.macc.opplugin.projectcost.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 校验项目费用结转规则分录不允许为空
 */
public class WeightEntryNotEmptyValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            // 检验项目费用结转规则不允许为空
            if (entries == null || entries.size() == 0) {
                // The operation name fills %s, so the message reads as that operation failing.
                String error = String.format(ResManager.loadKDString("%s失败，项目费用结转规则不允许为空。",
                        "WeightEntryNotEmptyValidator_0", "bd-macc-opplugin"), getOperationName());
                this.addErrorMessage(dataEntity, error);
            }
        }
    }
}
