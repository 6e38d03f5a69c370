/*
 * Checks BOM documents on submit and records each problem as an error message on the entity it
 * belongs to; nothing is thrown. For each entity, the header checks run in order: number, product
 * material, BOM type, version, then auxiliary property. The first one that fails skips the rest of
 * that BOM. Co-product rows and component rows are then checked one at a time, and a failing row
 * only moves on to the next row, so one BOM can collect several row errors. While checking, it
 * also writes defaults back into the rows: an empty unit becomes the material's base unit, and
 * component quantity fields are normalised before the quantity is recomputed.
 */
package kd.bd.macc.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bd.macc.common.helper.MaterialHelper;
import kd.bd.macc.common.utils.DynamicObjDataUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Runs as an operation validator: getOperateKey, getDataEntities and addErrorMessage come from
 * AbstractValidator, and each message is tied to one ExtendedDataEntity so errors are reported per
 * document.
 */
public class CadBomSubmitValidate extends AbstractValidator {

	/**
	 * Field keys shared by the header, version and row lookups; masterid leads from a material to
	 * its master record, whose primary key is what a version's material is compared against.
	 */
	private static final String MATERIAL = "material";
	private static final String MASTERID = "masterid";
	private static final String NUMBER = "number";
	private static final String NAME = "name";

	@Override
	public void validate() {
		// Only the submit operation, matched case-insensitively, triggers any check; every other
		// operation key passes with no messages.
		String operate = this.getOperateKey();
		ExtendedDataEntity[] objs = this.getDataEntities();
		// A null or empty batch means there is nothing to check.
		if (objs == null || objs.length <= 0) {
			return;
		}

		if ("submit".equalsIgnoreCase(operate)) {
			for (ExtendedDataEntity obj : objs) {

				DynamicObject bom = obj.getDataEntity();
				// A null data entity is skipped without a message.
				if (bom == null) {
					continue;
				}

				// A blank number is reported and the remaining checks for this BOM are skipped, so
				// at most one header error is reported per BOM.
				String number = DynamicObjDataUtil.getDynamicObjectStringData(bom, NUMBER);
				if (StringUtils.isBlank(number)) {
					this.addErrorMessage(obj, ResManager.loadKDString("请填写“BOM编号”。",
							"CadBomSubmitValidate_0", "bd-macc-opplugin"));
					continue;
				}

				DynamicObject material = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, MATERIAL);
				if (material == null) {
					this.addErrorMessage(obj, String
							.format(ResManager.loadKDString("请填写“产品编号”。", "CadBomSubmitValidate_1", "bd-macc-opplugin")));
					continue;
				}

				DynamicObject version = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "version");
				DynamicObject type = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "type");
				if (type == null) {
					this.addErrorMessage(obj,
							String.format(ResManager.loadKDString("请填写“BOM类型”。", "CadBomSubmitValidate_2", "bd-macc-opplugin")));
					continue;
				}

				// A version is required when the product material enables versions or the BOM type
				// has isversion set. For example, a material without versions and a type with
				// isversion false may be submitted with no version.
				Boolean isenablematerialversion = MaterialHelper.isEnableMaterialVersion(material);
				Boolean isVersion = DynamicObjDataUtil.getDynamicObjectBooleanData(type, "isversion");
				if ((isenablematerialversion || isVersion) && version == null) {
					this.addErrorMessage(obj,
							String.format(ResManager.loadKDString("请填写“版本号”。", "CadBomSubmitValidate_3", "bd-macc-opplugin")));
					continue;
				}

				DynamicObject versionMaterial = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(version, MATERIAL);
				// The product key is the master's primary key when masterid holds a loaded object,
				// otherwise the material's own key. The chosen version's material must have that
				// key, and a version whose material is empty is not compared.
				Object materialMaster = DynamicObjDataUtil.getDynamicObjectData(material, MASTERID);
				if (materialMaster instanceof DynamicObject) {
					materialMaster = ((DynamicObject) materialMaster).getPkValue();
				} else {
					materialMaster = material.getPkValue();
				}
				if (versionMaterial != null && (materialMaster == null || !materialMaster.equals(versionMaterial.getPkValue()))) {
					this.addErrorMessage(obj, String.format(
							ResManager.loadKDString("产品编号“%1$s”不存在版本号“%2$s”。", "CadBomSubmitValidate_26", "bd-macc-opplugin"),
							DynamicObjDataUtil.getDynamicObjectStringData(material, NUMBER),
							DynamicObjDataUtil.getDynamicObjectStringData(version, NAME)));
					continue;
				}

				DynamicObject auxpty = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(bom, "auxproperty");
				Boolean isUseAuxpty = MaterialHelper.isUseAuxpty(material);
				// The header auxiliary property is required only when the material uses auxiliary
				// properties and at least one of its auxptyentry rows affects price.
				Boolean isAffectPricesForAuxpty = isAffectPricesForAuxpty(material);
				if (isUseAuxpty == true && isAffectPricesForAuxpty == true && auxpty == null) {
					this.addErrorMessage(obj,
							String.format(
									ResManager.loadKDString("产品编号“%s”启用了辅助属性，影响价格的辅助属性必录。",
											"CadBomSubmitValidate_27", "bd-macc-opplugin"),
									DynamicObjDataUtil.getDynamicObjectStringData(material, NUMBER)));
					continue;
				}

				boolean iscoproduct = DynamicObjDataUtil.getDynamicObjectBooleanData(bom, "iscoproduct");
				Object copentryObj = DynamicObjDataUtil.getDynamicObjectData(bom, "copentry");
				DynamicObjectCollection copentrys = null;
				if (copentryObj instanceof DynamicObjectCollection) {
					copentrys = (DynamicObjectCollection) copentryObj;
				}
				// A BOM marked as co-product must have at least one co-product row. Rows on a BOM
				// without the flag are allowed but go unchecked, because the loop below stops at
				// once when the flag is false.
				if ((copentrys == null || copentrys.isEmpty()) && iscoproduct == true) {
					this.addErrorMessage(obj, String
							.format(ResManager.loadKDString("已勾选联副产品，产联关系分录不能为空。", "CadBomSubmitValidate_7", "bd-macc-opplugin")));
					continue;
				}

				if (copentrys != null) {
					// Every continue in this loop moves to the next row, not the next BOM, and the
					// component checks still run after this loop.
					for (int i = 0; iscoproduct == true && i < copentrys.size(); i++) {
						DynamicObject copentry = copentrys.get(i);
						Date copentryvaliddate = DynamicObjDataUtil.getDynamicObjectDateData(copentry, "copentryvaliddate");
						Date copentryinvaliddate = DynamicObjDataUtil.getDynamicObjectDateData(copentry,
								"copentryinvaliddate");
						// The formatter is used only to render dates in the message text.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
						// Only a valid date strictly after the invalid date fails; equal dates
						// pass, and a row with either date missing skips this check.
						if (copentryvaliddate != null && copentryinvaliddate != null
								&& copentryvaliddate.after(copentryinvaliddate)) {
							this.addErrorMessage(obj,
									String.format(
											ResManager.loadKDString("产联关系分录第%1$s行，失效日期“%2$s”小于生效日期“%3$s”。",
													"CadBomSubmitValidate_8", "bd-macc-opplugin"),
											i + 1, sdf.format(copentryinvaliddate), sdf.format(copentryvaliddate)));
							continue;
						}
						String copentrytype = DynamicObjDataUtil.getDynamicObjectStringData(copentry, "copentrytype");
						if (copentrytype == null) {
							this.addErrorMessage(obj,
									String.format(
											ResManager.loadKDString("产联关系分录第%s行，请填写“产品类型”。",
													"CadBomSubmitValidate_28", "bd-macc-opplugin"),
											i + 1));
							continue;
						}

						DynamicObject copentrymaterial = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copentry,
								"copentrymaterial");
						if (copentrymaterial == null) {
							this.addErrorMessage(obj,
									String.format(
											ResManager.loadKDString("产联关系分录第%s行，请填写“物料编号”。",
													"CadBomSubmitValidate_29", "bd-macc-opplugin"),
											i + 1));
							continue;
						}
						// The co-product material is compared with the product by the material's
						// own primary key, not the master key.
						if (copentrymaterial.getPkValue().equals(material.getPkValue())) {
							this.addErrorMessage(obj,
									String.format(
											ResManager.loadKDString("产联关系分录第%1$s行，物料编号“%2$s”与“产品编号”重复。",
													"CadBomSubmitValidate_30", "bd-macc-opplugin"),
											i + 1, DynamicObjDataUtil.getDynamicObjectStringData(copentrymaterial, NUMBER)));
							continue;
						}
						// When the master record is loaded, it supplies the base unit and the
						// auxiliary-property flags, while messages still show the row material's
						// number.
						Object copentrymaterialMaster = DynamicObjDataUtil.getDynamicObjectData(copentrymaterial, MASTERID);
						DynamicObject copentrymaterialObj = copentrymaterial;
						if (copentrymaterialMaster instanceof DynamicObject) {
							copentrymaterialObj = (DynamicObject) copentrymaterialMaster;
						}
						DynamicObject copunit = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copentry,
								"copentryunit");
						DynamicObject baseunit = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copentrymaterialObj,
								"baseunit");
						// An empty unit is filled with the base unit and written back to the row,
						// so the comparison below then passes; a unit that was entered must have
						// the same key as the base unit.
						if (copunit == null) {
							copunit = baseunit;
							copentry.set("copentryunit", copunit);
						}
						if (!copunit.getPkValue().equals(baseunit.getPkValue())) {
							this.addErrorMessage(obj,
									String.format(
											ResManager.loadKDString("产联关系分录第%1$s行，物料编号“%2$s”不存在计量单位“%3$s”。",
													"CadBomSubmitValidate_31", "bd-macc-opplugin"),
											i + 1, DynamicObjDataUtil.getDynamicObjectStringData(copentrymaterial, NUMBER),
											DynamicObjDataUtil.getDynamicObjectStringData(copunit, NAME)));
							continue;
						}
						// The flag is read straight from the field here, whereas the header check
						// asks MaterialHelper.
						Boolean isuseauxpty = DynamicObjDataUtil.getDynamicObjectBooleanData(copentrymaterialObj,
								"isuseauxpty");
						Boolean isAffectPricesForEntryAuxpty = isAffectPricesForAuxpty(copentrymaterialObj);

						DynamicObject copentryversion = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copentry,
								"copentryversion");
						if (copentryversion != null) {
							DynamicObject entryversionMaterial = DynamicObjDataUtil
									.getDynamicObjectDynamicObjectData(copentryversion, MATERIAL);
							if (entryversionMaterial != null) {
								// The master variable is turned from an object into a key here;
								// copentrymaterialObj already holds the object, so the unit and
								// flag lookups above are unaffected.
								if (copentrymaterialMaster instanceof DynamicObject) {
									copentrymaterialMaster = ((DynamicObject) copentrymaterialMaster).getPkValue();
								} else {
									copentrymaterialMaster = copentrymaterial.getPkValue();
								}

								if (copentrymaterialMaster == null
										|| !copentrymaterialMaster.equals(entryversionMaterial.getPkValue())) {
									this.addErrorMessage(obj, String.format(ResManager.loadKDString(
											"产联关系分录第%1$s行，物料编号“%2$s”不存在版本号“%3$s”。",
											"CadBomSubmitValidate_32", "bd-macc-opplugin"),
											i + 1,
											DynamicObjDataUtil.getDynamicObjectStringData(copentrymaterial, NUMBER),
											DynamicObjDataUtil.getDynamicObjectStringData(copentryversion, NAME)));
									continue;
								}
							}
						}

						DynamicObject copentryauxproperty = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copentry,
								"copentryauxproperty");
						// This is the last check on the row, so it needs no continue.
						if (isAffectPricesForEntryAuxpty == true && isuseauxpty == true
								&& copentryauxproperty == null) {
							this.addErrorMessage(obj,
									String.format(
											ResManager.loadKDString("产联关系分录第%1$s行，物料编号“%2$s”启用了辅助属性，请填写“辅助属性”。",
													"CadBomSubmitValidate_33", "bd-macc-opplugin"),
											i + 1, DynamicObjDataUtil.getDynamicObjectStringData(copentrymaterial, NUMBER)));
						}
					}
				}

				Object entryObj = DynamicObjDataUtil.getDynamicObjectData(bom, "entry");
				DynamicObjectCollection entrys = null;
				if (entryObj instanceof DynamicObjectCollection) {
					entrys = (DynamicObjectCollection) entryObj;
				}
				// Every BOM that reaches this point must have at least one component row, whether
				// or not it is a co-product BOM.
				if (entrys == null || entrys.isEmpty()) {
					this.addErrorMessage(
							obj, String.format(ResManager.loadKDString("组件分录不能为空。", "CadBomSubmitValidate_15", "bd-macc-opplugin")));
					continue;
				}

				// As with co-product rows, a failed check skips only the current component row.
				for (int i = 0; i < entrys.size(); i++) {
					DynamicObject entry = entrys.get(i);
					Date entryvaliddate = DynamicObjDataUtil.getDynamicObjectDateData(entry, "entryvaliddate");
					Date entryinvaliddate = DynamicObjDataUtil.getDynamicObjectDateData(entry, "entryinvaliddate");
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
					// Same date rule as for co-product rows: equal dates pass and a missing date
					// skips the check.
					if (entryvaliddate != null && entryinvaliddate != null && entryvaliddate.after(entryinvaliddate)) {
						this.addErrorMessage(obj, String.format(
								ResManager.loadKDString("组件分录第%1$s行，失效日期“%2$s”小于生效日期“%3$s”。",
										"CadBomSubmitValidate_34", "bd-macc-opplugin"),
								i + 1, sdf.format(entryinvaliddate), sdf.format(entryvaliddate)));
						continue;
					}

					DynamicObject entrymaterial = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry,
							"entrymaterial");
					if (entrymaterial == null) {
						this.addErrorMessage(obj, String.format(
								ResManager.loadKDString("组件分录第%s行，请填写“组件编号”。", "CadBomSubmitValidate_35", "bd-macc-opplugin"), i + 1));
						continue;
					}
					Object entrymaterialMaster = DynamicObjDataUtil.getDynamicObjectData(entrymaterial, MASTERID);
					DynamicObject entrymaterialObj = entrymaterial;
					if (entrymaterialMaster instanceof DynamicObject) {
						entrymaterialObj = (DynamicObject) entrymaterialMaster;
					}
					Boolean isuseauxpty = DynamicObjDataUtil.getDynamicObjectBooleanData(entrymaterialObj, "isuseauxpty");

					// A component may not be the product itself, compared by the material's own
					// primary key.
					if (entrymaterial.getPkValue().equals(material.getPkValue())) {
						this.addErrorMessage(obj, String.format(
								ResManager.loadKDString("组件分录第%1$s行，组件编号“%2$s”与“产品编号”重复。",
										"CadBomSubmitValidate_25", "bd-macc-opplugin"),
								i + 1, DynamicObjDataUtil.getDynamicObjectStringData(entrymaterial, NUMBER)));
						continue;
					}
					DynamicObject entryunit = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "entryunit");
					DynamicObject baseunit = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entrymaterialObj,
							"baseunit");
					// An empty unit is defaulted to the component's base unit and written back;
					// unlike co-product rows, an entered unit is not compared with the base unit.
					if (entryunit == null) {
						entryunit = baseunit;
						entry.set("entryunit", entryunit);
					}

					DynamicObject entryversion = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry,
							"entryversion");
					if (entryversion != null) {
						DynamicObject entryversionMaterial = DynamicObjDataUtil
								.getDynamicObjectDynamicObjectData(entryversion, MATERIAL);
						if (entryversionMaterial != null) {
							// The key used is chosen the same way as for the header and the
							// co-product rows: master key first, else the component's own key.
							if (entrymaterialMaster instanceof DynamicObject) {
								entrymaterialMaster = ((DynamicObject) entrymaterialMaster).getPkValue();
							} else {
								entrymaterialMaster = entrymaterial.getPkValue();
							}

							if (entrymaterialMaster == null
									|| !entrymaterialMaster.equals(entryversionMaterial.getPkValue())) {
								this.addErrorMessage(obj, String.format(
										ResManager.loadKDString("组件分录第%1$s行，组件编号“%2$s”不存在版本号“%3$s”。",
												"CadBomSubmitValidate_36", "bd-macc-opplugin"),
										i + 1, DynamicObjDataUtil.getDynamicObjectStringData(entrymaterial, NUMBER),
										DynamicObjDataUtil.getDynamicObjectStringData(entryversion, NAME)));
								continue;
							}
						}
					}

					// These values are read before the defaults below are applied, so the
					// fixed-type check sees the normalised denominator.
					String entryqtytype = DynamicObjDataUtil.getDynamicObjectStringData(entry, "entryqtytype");
					BigDecimal entryqtydenominator = DynamicObjDataUtil.getDynamicObjectBigDecimalData(entry,
							"entryqtydenominator");
					BigDecimal entryqtynumerator = DynamicObjDataUtil.getDynamicObjectBigDecimalData(entry,
							"entryqtynumerator");
					BigDecimal entryscraprate = DynamicObjDataUtil.getDynamicObjectBigDecimalData(entry,
							"entryscraprate");
					// A missing numerator or denominator, or a zero denominator, is stored as 1
					// before the quantity is derived, so an empty row yields a quantity of 1.
					if (entryqtydenominator == null || entryqtydenominator.signum() == 0) {
						entryqtydenominator = BigDecimal.ONE;
						entry.set("entryqtydenominator", entryqtydenominator);
					}
					if (entryqtynumerator == null) {
						entryqtynumerator = BigDecimal.ONE;
						entry.set("entryqtynumerator", entryqtynumerator);
					}
					// The quantity is rounded up to 10 decimals, so 1 / 3 gives 0.3333333334. The
					// result is written back as the entry quantity.
					BigDecimal entryqty = entryqtynumerator.divide(entryqtydenominator, 10, RoundingMode.UP);
					entry.set("entryqty", entryqty);

					// 用量类型为固定时，用量：分母=1，损耗率=0
					if (StringUtils.isNotBlank(entryqtytype) && "B".equalsIgnoreCase(entryqtytype)
							&& (entryqtydenominator.compareTo(BigDecimal.ONE) != 0
									|| (entryscraprate != null && entryscraprate.compareTo(BigDecimal.ZERO) > 0))) {
						// Reached for fixed type B when the denominator is not 1 or the scrap rate
						// is above 0; a null or zero rate passes. For example, with numerator 2
						// and denominator 4, entryqty 0.5 has already been written back before
						// this error is added.
						this.addErrorMessage(obj, String.format(
								ResManager.loadKDString("组件分录第%s行，用量类型为固定时，用量：分母固定为1，变动损耗率固定为0。",
										"CadBomSubmitValidate_37", "bd-macc-opplugin"),
								i + 1));
						continue;
					}

					// The auxiliary-property check uses the master object when it is loaded,
					// matching the unit lookup above.
					Boolean isAffectPricesForEntryAuxpty = isAffectPricesForAuxpty(entrymaterialObj);
					DynamicObject entryauxproperty = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry,
							"entryauxproperty");
					if (isAffectPricesForEntryAuxpty == true && isuseauxpty == true && entryauxproperty == null) {
						this.addErrorMessage(obj,
								String.format(
										ResManager.loadKDString("组件分录第%1$s行，组件编号“%2$s”启用了辅助属性，请填写“辅助属性”。",
												"CadBomSubmitValidate_39", "bd-macc-opplugin"),
										i + 1, DynamicObjDataUtil.getDynamicObjectStringData(entrymaterial, NUMBER)));
					}
				}
			}
		}
	}

	/**
	 * Returns true at the first auxptyentry row whose isaffectprice is set, and false when no row
	 * has it or the collection is empty. For rows, callers pass the master object when it is
	 * loaded; for the header, they pass the product material as given.
	 */
	private Boolean isAffectPricesForAuxpty(DynamicObject material) {
		DynamicObjectCollection auxptyentry = material.getDynamicObjectCollection("auxptyentry");
		for (DynamicObject price : auxptyentry) {
			if (price.getBoolean("isaffectprice")) {
				return true;
			}
		}
		return false;
	}
}
