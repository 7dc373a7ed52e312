/*
 * Asserts the remaining write-off and remaining invoice figures on one entry row of an estimated
 * bill, leaving the field-by-field comparison to TestCheckUtil.
 */
package kd.fi.arapcommon.unittest.framework.check;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 暂估单校验
 */
public class BusBillTestChecker {

    /**
     * 第 rowIndex 行（从0开始）的未冲回数量、金额、本位币金额
     */
    public static void entryCheckByWoff(DynamicObject busBill, BigDecimal qty, BigDecimal amount, BigDecimal localAmount, int rowIndex) {
        // rowIndex picks from the entry collection by position, so it must be below the row count;
        // the expected values line up with the field array in order.
        TestCheckUtil.check("暂估冲回", busBill.getDynamicObjectCollection("entry").get(rowIndex),
                new String[] {"e_unwoffqty", "e_unwoffamt", "e_unwofflocamt"}, qty, amount, localAmount);
    }

    /**
     * 第 rowIndex 行（从0开始）的未开票数量、金额、本位币金额
     */
    public static void entryCheckByInvoice(DynamicObject busBill, BigDecimal qty, BigDecimal amount, BigDecimal localAmount, int rowIndex) {
        TestCheckUtil.check("暂估冲回（开票跟踪）", busBill.getDynamicObjectCollection("entry").get(rowIndex),
                new String[] {"e_uninvqty", "e_uninvamt", "e_uninvlocamt"}, qty, amount, localAmount);
    }
}
