/*
 * For bills whose carry mode is "RATE", adds up the carry rates of all entries. The bill is
 * rejected unless the sum is exactly 100, and the computed total is logged before the error is
 * added.
 */
package kd.bd.macc.opplugin.projectcost.validate;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 项目费用结转规则 校验
 * 校验结转方式为比例时，结转比例合计是否等于100%
 */
public class SumOfRateValidator extends AbstractValidator {

    private final Log logger = LogFactory.getLog(SumOfRateValidator.class);

    /**
     * Rates are percentages, so the entries of a valid bill must sum to 100, not 1.
     */
    private static final BigDecimal ONE_HUNDRED = new BigDecimal(100);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();

            String carryMode = bill.getString("carrymode");
            // Bills in any other carry mode skip this check entirely. A RATE bill with no entries
            // sums to zero and fails.
            if ("RATE".equals(carryMode)) {
                // 获取结转规则分录
                DynamicObjectCollection carryRules = bill.getDynamicObjectCollection("entryentity");
                // 合计
                BigDecimal total = BigDecimal.ZERO;
                for (DynamicObject carryRule : carryRules) {
                    BigDecimal carryRate = carryRule.getBigDecimal("carryrate");
                    total = total.add(carryRate);
                }
                // compareTo ignores scale, so 100.00 counts as equal to 100. There is no
                // tolerance: entries of 33.33, 33.33 and 33.33 sum to 99.99 and fail.
                if (ONE_HUNDRED.compareTo(total) != 0) {
                    logger.info("结转比例合计：" + total);
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "%s失败，结转比例（%%）合计不等于100。",
                            "SumOfRateValidator_0", "bd-macc-opplugin"), getOperationName()));
                }
            }
        }
    }
}
