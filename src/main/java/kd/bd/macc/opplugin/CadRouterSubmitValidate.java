/*
 * Validates route data for the save and submit operations only. Any other operate key, an empty
 * entity array, a null data entity or a missing material skips every check. For each route with a
 * material, it collects the parent values of the processentry rows and reports each entryentity
 * row whose processseq is not among them. It then reports a missing auxproperty when the material
 * uses auxiliary properties and at least one of its auxptyentry rows affects price, which
 * isAffectPricesForAuxpty decides.
 */
package kd.bd.macc.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bd.macc.common.helper.MaterialHelper;
import kd.bd.macc.common.utils.DynamicObjDataUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * <p>Title:CadRouterSubmitValidate </p>
 * <p>Description: 工艺路线提交校验 </p>
 */
public class CadRouterSubmitValidate extends AbstractValidator {
    public void validate() {
        String operate = this.getOperateKey();
        ExtendedDataEntity[] objs = this.getDataEntities();
        if (objs != null && objs.length > 0) {
            if ("save".equalsIgnoreCase(operate) || "submit".equalsIgnoreCase(operate)) {
                for (ExtendedDataEntity obj : objs) {
                    DynamicObject dataEntity = obj.getDataEntity();
                    if (dataEntity != null) {
                        //工艺路线提交时若物料启用辅助属性的,则辅助属性必填
                        DynamicObject material = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(dataEntity, "material");
                        if (material != null) {
                            DynamicObjectCollection processentry = dataEntity.getDynamicObjectCollection("processentry");
                            // Parents may repeat, since only membership is tested. Example:
                            // parents 1, 1 and 2 checked against sequences 1, 2 and 3 give one
                            // error, for sequence 3.
                            List<String> parents = new ArrayList<>(10);
                            for (DynamicObject dynamicObject : processentry) {
                                parents.add(dynamicObject.getString("parent"));
                            }
                            DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
                            for (DynamicObject dynamicObject : entryentity) {
                                if (parents.contains(dynamicObject.getString("processseq"))) {
                                    continue;
                                }
                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("工序序列分录序列“%s”，至少需要录入一条工序。", "CadRouterSubmitValidate_1", "bd-macc-opplugin"), dynamicObject.getString("processseq")));
                            }
                            // Both results must be true before auxproperty is required. A material
                            // that uses auxiliary properties but has no auxptyentry row with
                            // isaffectprice set needs no auxproperty here.
                            Boolean isUseAuxpty = MaterialHelper.isUseAuxpty(material);
                            Boolean isAffectPricesForAuxpty = isAffectPricesForAuxpty(material);
                            if (isUseAuxpty && isAffectPricesForAuxpty && dataEntity.get("auxproperty") == null) {
                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("物料编号“%s”启用了辅助属性，影响价格的辅助属性必录。", "CadRouterSubmitValidate_2", "bd-macc-opplugin"), DynamicObjDataUtil.getDynamicObjectStringData(material, "number")));
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Returns true at the first auxptyentry row with isaffectprice set. An empty collection, or
     * one with no such row, gives false.
     */
    private Boolean isAffectPricesForAuxpty(DynamicObject material) {
        DynamicObjectCollection auxptyentry = material.getDynamicObjectCollection("auxptyentry");
        for (DynamicObject dynamicObject : auxptyentry) {
            if (dynamicObject.getBoolean("isaffectprice")) {
                return true;
            }
        }
        return false;
    }
}
