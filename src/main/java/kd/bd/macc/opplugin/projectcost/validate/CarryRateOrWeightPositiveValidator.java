/*
 * Checks each bill's entry rows for a positive carry amount in the field its carry mode uses:
 * carryvalue under WEIGHT and carryrate under RATE. Each failing row gets its own message, so one
 * bill can collect several.
 */
package kd.bd.macc.opplugin.projectcost.validate;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 结转比例和结转权重必须大于0的校验器
 * 
 * 此校验器用于校验费用结转规则中的结转比例和结转权重字段。
 * 根据结转方式，对分录数据进行验证，确保结转比例和结转权重的数值合法性。
 * 
 * 校验规则：
 * - 按权重结转（WEIGHT）：每行结转权重必须大于0
 * - 按比例结转（RATE）：每行结转比例必须大于0
 * 
 * @see AbstractValidator
 */
public class CarryRateOrWeightPositiveValidator extends AbstractValidator {

	/**
	 * 执行校验逻辑
	 * 遍历所有数据实体，根据结转方式校验分录行中的结转比例或结转权重是否大于0
	 */
	@Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // 获取结转方式字段，用于判断需要校验哪个字段（RATE-按比例结转,WEIGHT-按权重结转）
            String carryMode = bill.getString("carrymode");
            // 获取分录集合，用于遍历每一行数据进行校验
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            
            // Any other carrymode, including null, skips both loops. A bill with no entry rows
            // produces no message.
            if ("WEIGHT".equals(carryMode)) {
                // 按权重结转：校验结转权重字段必须大于0
                for (int i = 0; i < entries.size(); i++) {
                    DynamicObject entry = entries.get(i);
                    // 获取分录行的结转权重字段值
                    BigDecimal carryValue = entry.getBigDecimal("carryvalue");
                    // A null value also fails. compareTo ignores scale, so 0.00 counts as zero and
                    // fails, while 0.01 passes.
                    if (carryValue == null || carryValue.compareTo(BigDecimal.ZERO) <= 0) {
                        // The row number is 1-based. With bad weights in rows 2 and 4, the loop
                        // adds one message for row 2 and one for row 4, and keeps going.
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行结转权重必须大于0。", "CarryRateOrWeightPositiveValidator_0", "bd-macc-opplugin"), i + 1));
                    }
                }
            } else if ("RATE".equals(carryMode)) {
                // 按比例结转：校验结转比例字段必须大于0
                for (int i = 0; i < entries.size(); i++) {
                    DynamicObject entry = entries.get(i);
                    // 获取分录行的结转比例字段值
                    BigDecimal carryRate = entry.getBigDecimal("carryrate");
                    // The same rule applies to rate: null, zero or negative fails.
                    if (carryRate == null || carryRate.compareTo(BigDecimal.ZERO) <= 0) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行结转比例必须大于0。", "CarryRateOrWeightPositiveValidator_1", "bd-macc-opplugin"), i + 1));
                    }
                }
            }
        }
    }
}
