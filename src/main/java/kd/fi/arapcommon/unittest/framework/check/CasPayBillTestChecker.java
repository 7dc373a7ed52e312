/*
 * Asserts refund, lock and settlement amounts on a payment bill entry row, one method per business
 * step. Each passes its expected values to TestCheckUtil in the same order as its field array, so
 * amounts are compared by value and a failure names the step, row and field.
 */
package kd.fi.arapcommon.unittest.framework.check;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 付款单校验
 */
public class CasPayBillTestChecker {

    /**
     * 分录的退款、应付、已锁定、未锁定、未结算、已结算、已锁定退款金额
     */
    public static void validateCasPayBillRefundAndLockAndSettleAmt(DynamicObject row, BigDecimal refundAmt, BigDecimal payableAmt,
                                                                   BigDecimal lockedAmt, BigDecimal unlockAmt, BigDecimal unsettledAmt,
                                                                   BigDecimal settledAmt, BigDecimal refundLockedAmt) {
        // Seven fields and seven expected values: the parameter order must stay in step with the
        // field order, since TestCheckUtil pairs them by position.
        TestCheckUtil.check("退款退票", row, new String[] {"e_refundamt", "e_payableamt", "e_lockedamt", "e_unlockamt", "e_unsettledamt",
                "e_settledamt", "e_refundlockedamt"}, refundAmt, payableAmt, lockedAmt, unlockAmt, unsettledAmt, settledAmt, refundLockedAmt);
    }

    /**
     * 分录的未锁定、已锁定金额
     */
    public static void validateCasPayDetailLockAmt(DynamicObject row, BigDecimal unlockAmt, BigDecimal lockedAmt) {
        // Here the argument order is unlocked then locked, the reverse of
        // validateCasPayBillRefundAndLockAndSettleAmt, which takes locked before unlocked.
        TestCheckUtil.check("付款锁定", row, new String[] {"e_unlockamt", "e_lockedamt"}, unlockAmt, lockedAmt);
    }

    /**
     * 分录的已结算、已结算本位币、未结算、未结算本位币金额
     */
    public static void validateCasPayDetailSettleAmt(DynamicObject row, BigDecimal settledAmt, BigDecimal settledLocAmt,
                                                     BigDecimal unsettledAmt, BigDecimal unsettledLocAmt) {
        TestCheckUtil.check("付款结算", row, new String[] {"e_settledamt", "e_settledlocamt", "e_unsettledamt", "e_unsettledlocamt"},
                settledAmt, settledLocAmt, unsettledAmt, unsettledLocAmt);
    }
}
