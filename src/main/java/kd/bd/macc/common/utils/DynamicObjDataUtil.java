/*
 * Reads a property from a DynamicObject without failing on a null object or an absent property.
 * Each typed getter goes through getDynamicObjectData first and turns its null into null, or into
 * false for booleans.
 */
package kd.bd.macc.common.utils;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 取DynamicObject属性值工具：对象为空或不含该属性时返回空值
 */
public class DynamicObjDataUtil {

    public static Object getDynamicObjectData(DynamicObject obj, String property) {
        // containsProperty is checked first, so a key the entity does not declare yields null and
        // get is never called with it.
        if (obj == null || !obj.containsProperty(property)) {
            return null;
        }
        return obj.get(property);
    }

    public static String getDynamicObjectStringData(DynamicObject obj, String property) {
        Object value = getDynamicObjectData(obj, property);
        return value == null ? null : value.toString();
    }

    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject obj, String property) {
        Object value = getDynamicObjectData(obj, property);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /**
     * False when the property is unset.
     */
    public static boolean getDynamicObjectBooleanData(DynamicObject obj, String property) {
        // The null check also covers a null obj, so obj.getBoolean runs only on an object that
        // holds the property.
        return getDynamicObjectData(obj, property) != null && obj.getBoolean(property);
    }

    public static Date getDynamicObjectDateData(DynamicObject obj, String property) {
        Object value = getDynamicObjectData(obj, property);
        return value instanceof Date ? (Date) value : null;
    }

    /**
     * Null when the property is unset.
     */
    public static BigDecimal getDynamicObjectBigDecimalData(DynamicObject obj, String property) {
        return getDynamicObjectData(obj, property) == null ? null : obj.getBigDecimal(property);
    }
}
