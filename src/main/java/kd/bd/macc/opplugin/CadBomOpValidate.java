/*
 * Validates each BOM in the operation batch and adds one error for each BOM whose yield rate lies
 * outside the range (0, 100].
 */
package kd.bd.macc.opplugin;

import java.math.BigDecimal;

import kd.bd.macc.common.utils.DynamicObjDataUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 成本BOM操作校验：成品率大于0且不超过100
 */
public class CadBomOpValidate extends AbstractValidator {

	private static final BigDecimal ONE_HUNDRED = new BigDecimal(100);

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject bom = dataEntity.getDataEntity();
			// An unset yield rate is not checked.
			BigDecimal yieldrate = DynamicObjDataUtil.getDynamicObjectBigDecimalData(bom, "yieldrate");
			// compareTo ignores scale, so 100.00 passes while 0 and 100.5 fail; a yield rate of 0
			// gives the message with that BOM's number.
			if (yieldrate != null && (yieldrate.compareTo(BigDecimal.ZERO) <= 0 || yieldrate.compareTo(ONE_HUNDRED) > 0)) {
				this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("BOM“%s”的成品率必须大于0且不超过100。",
						"CadBomOpValidate_0", "bd-macc-opplugin"), bom.getString("number")));
			}
		}
	}
}
