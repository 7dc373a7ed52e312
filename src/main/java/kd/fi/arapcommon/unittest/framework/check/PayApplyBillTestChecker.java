/*
 * Asserts a payment application's status and its paid, locked, refunded and unpaid amounts after a
 * payment writes back to it.
 */
package kd.fi.arapcommon.unittest.framework.check;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 付款申请单校验
 */
public class PayApplyBillTestChecker {

    /**
     * 付款状态，及已付款、已锁定、已退款、未付款金额
     */
    public static void validatorPayApply(DynamicObject payApply, String payStatus, BigDecimal paidAmt, BigDecimal lockedAmt,
                                         BigDecimal refundAmt, BigDecimal unpaidAmt) {
        // payStatus is compared as text and the amounts by numeric value, so an expected 10
        // matches a stored 10.00.
        TestCheckUtil.check("付款反写付款申请", payApply, new String[] {"paystatus", "paidamount", "lockedamount", "refundamount", "unpaidamount"},
                payStatus, paidAmt, lockedAmt, refundAmt, unpaidAmt);
    }
}
