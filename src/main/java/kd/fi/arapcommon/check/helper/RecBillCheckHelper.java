/*
 * Runs the shared lock and settle check on cas_recbill entry rows against e_receivableamt, plus
 * plan rows when present.
 */
package kd.fi.arapcommon.check.helper;

import java.util.Set;

/**
 * 收款单金额字段检查
 */
public class RecBillCheckHelper {

    /**
     * 检查每行的已锁定/未锁定、已结算/未结算金额与总金额相符
     */
    public static void checkLockAndSettleField(Set<Long> ids) {
        AmountCompareHelper.checkLockAndSettle("cas_recbill", ids, "entry", "e_receivableamt", "e_lockedamt", "e_unlockamt", "e_settledamt", "e_unsettledamt");
    }
}
