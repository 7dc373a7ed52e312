/*
 * Runs the shared lock and settle check on ap_finapbill detailentry rows against e_pricetaxtotal,
 * plus plan rows when present.
 */
package kd.fi.arapcommon.check.helper;

import java.util.Set;

/**
 * 财务应付单金额字段检查
 */
public class FinApBillCheckHelper {

    /**
     * 检查每行的已锁定/未锁定、已结算/未结算金额与总金额相符
     */
    public static void checkLockAndSettleField(Set<Long> ids) {
        AmountCompareHelper.checkLockAndSettle("ap_finapbill", ids, "detailentry", "e_pricetaxtotal", "lockedamt", "unlockamt", "settledamt", "unsettleamt");
    }
}
