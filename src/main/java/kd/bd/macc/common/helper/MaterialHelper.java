/*
 * Reads two flag properties of a material through DynamicObjDataUtil, so a null material or one
 * without the property yields false.
 */
package kd.bd.macc.common.helper;

import kd.bd.macc.common.utils.DynamicObjDataUtil;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 物料属性判断
 */
public class MaterialHelper {

    /**
     * 物料是否启用辅助属性
     */
    public static Boolean isUseAuxpty(DynamicObject material) {
        // The value is autoboxed from a primitive, so it is never null.
        return DynamicObjDataUtil.getDynamicObjectBooleanData(material, "isuseauxpty");
    }

    /**
     * 物料是否启用物料版本
     */
    public static Boolean isEnableMaterialVersion(DynamicObject material) {
        return DynamicObjDataUtil.getDynamicObjectBooleanData(material, "isenablematerialversion");
    }
}
