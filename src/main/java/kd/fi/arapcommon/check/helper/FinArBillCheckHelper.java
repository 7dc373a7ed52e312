/*
 * Runs the shared lock and settle check on ar_finarbill entry rows against e_pricetaxtotal, plus
 * plan rows when present.
 */
package kd.fi.arapcommon.check.helper;

import java.util.Set;

/**
 * 财务应收单金额字段检查
 */
public class FinArBillCheckHelper {

    /**
     * 检查每行的已锁定/未锁定、已结算/未结算金额与总金额相符
     */
    public static void checkLockAndSettleField(Set<Long> ids) {
        AmountCompareHelper.checkLockAndSettle("ar_finarbill", ids, "entry", "e_pricetaxtotal", "e_lockedamt", "e_unlockamt", "e_settledamt", "e_unsettledamt");
    }
}
