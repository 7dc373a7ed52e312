/*
 * Converts a quantity into the base-unit quantity.
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 计量单位换算
 */
public class UnitConvertHelper {

    /**
     * 基本数量 = 数量 × 换算率，按基本单位精度四舍五入；无基本单位时不舍入，数量为空按0计
     */
    public static BigDecimal getBaseunitqty(BigDecimal qty, BigDecimal convertRate, DynamicObject baseUnit) {
        BigDecimal baseQty = (qty == null ? BigDecimal.ZERO : qty).multiply(convertRate);
        // E.g. quantity 3, rate 0.3333, precision 2: 0.9999 rounds to 1.00. convertRate is
        // multiplied directly and must not be null.
        return baseUnit == null ? baseQty : baseQty.setScale(baseUnit.getInt("precision"), RoundingMode.HALF_UP);
    }
}
