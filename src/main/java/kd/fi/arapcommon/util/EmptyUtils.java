/*
 * Treats any Number equal to zero as empty and passes every other value to the platform's
 * ObjectUtils check.
 */
package kd.fi.arapcommon.util;

import java.math.BigDecimal;

import kd.bos.dataentity.utils.ObjectUtils;

/**
 * 判空：null、空文本、空数组、空集合、空Map，以及为0的数值
 */
public class EmptyUtils {

    public static boolean isEmpty(Object value) {
        if (value instanceof Number) {
            // Comparing through BigDecimal makes 0, 0L and 0.0 all count as empty; a NaN or
            // infinite Double has no decimal text, so new BigDecimal throws NumberFormatException.
            return new BigDecimal(value.toString()).signum() == 0;
        }
        return ObjectUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
