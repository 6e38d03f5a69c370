package kd.bd.macc.common.utils;

import java.util.Collection;

/**
 * 空值判断工具
 */
public class CadEmptyUtils {

    public static boolean isEmpty(Object[] values) {
        return values == null || values.length == 0;
    }

    /**
     * An id is empty when it is null or 0, as an unset base-data field holds 0.
     */
    public static boolean isEmpty(Long id) {
        return id == null || id == 0L;
    }

    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isEmpty(Collection<?> values) {
        return values == null || values.isEmpty();
    }
}
