/*
 * Asserts amounts that downstream payment and payable bills write back to a purchase order: header
 * payment totals, the first two payment plan rows, and each material row's payable-linked quantity
 * and amount.
 */
package kd.fi.arapcommon.unittest.framework.check;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 采购订单校验（下游单据反写）
 */
public class PurOrderBillTestChecker {

    /**
     * 表头的关联付款金额、已付款金额
     */
    public static void validatePurOrderHeadAmt(DynamicObject order, BigDecimal payAmount, BigDecimal paidAmount) {
        TestCheckUtil.check("付款反写采购订单", order, new String[] {"payamount", "paidamount"}, payAmount, paidAmount);
    }

    /**
     * 付款计划第1、2行的已付款金额、已退款金额
     */
    public static void validatePurOrderPayEntry(DynamicObject order, BigDecimal paidAmount1, BigDecimal refundAmount1,
                                                BigDecimal paidAmount2, BigDecimal refundAmount2) {
        String[] fields = {"paidamount", "refundamount"};
        // Only the first two rows of the payment plan entry are checked, so the order must have at
        // least two; PurOrderBillTestDataProvider.createPurOrderBill builds exactly two.
        TestCheckUtil.check("付款反写采购订单", order.getDynamicObjectCollection("purbillentry_pay").get(0), fields, paidAmount1, refundAmount1);
        TestCheckUtil.check("付款反写采购订单", order.getDynamicObjectCollection("purbillentry_pay").get(1), fields, paidAmount2, refundAmount2);
    }

    /**
     * 每行物料已全部关联应付：关联应付数量、金额等于订单数量、金额
     */
    public static void validatePurOrderApDataByFull(long orderId) {
        // Reloads the order from the database by ID, so the check sees what the write-back saved;
        // each row's own qty and amount serve as the expected values.
        for (DynamicObject row : BusinessDataServiceHelper.loadSingle(orderId, "pm_purorderbill").getDynamicObjectCollection("billentry")) {
            TestCheckUtil.check("应付反写采购订单", row, new String[] {"apjoinqty", "apjoinamount"}, row.getBigDecimal("qty"), row.getBigDecimal("amount"));
        }
    }

    /**
     * 每行物料未关联应付
     */
    public static void validatePurOrderApDataByZero(long orderId) {
        for (DynamicObject row : BusinessDataServiceHelper.loadSingle(orderId, "pm_purorderbill").getDynamicObjectCollection("billentry")) {
            // Zero is compared by value, so a stored 0.00 passes as well.
            TestCheckUtil.check("应付反写采购订单", row, new String[] {"apjoinqty", "apjoinamount"}, BigDecimal.ZERO, BigDecimal.ZERO);
        }
    }
}
