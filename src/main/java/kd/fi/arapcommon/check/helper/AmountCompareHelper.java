/*
 * Checks amount fields of bill rows and throws AmountCheckExecption, carrying the bill number and
 * a message, at the first rule that fails. checkLockAndSettle loads the bills and walks each
 * detail row and, when the entity has planentity, each plan row. Every row gets four
 * direction/size checks and two sum checks, with messages built from localized field names. The
 * per-entity helpers in this package only choose the entity, entry and field names.
 */
package kd.fi.arapcommon.check.helper;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.exception.AmountCheckExecption;

/**
 * 金额字段比较，不通过时抛出 AmountCheckExecption
 */
public class AmountCompareHelper {

    /**
     * 部分金额须同总金额方向一致且绝对值不大于总金额
     */
    public static void compare(String billNo, DynamicObject row, String total, String part, String message) {
        BigDecimal totalAmt = row.getBigDecimal(total);
        BigDecimal partAmt = row.getBigDecimal(part);
        // A part fails if its sign is opposite to the total's or its size is larger. For a total
        // of -100: part 30 fails on sign, -120 fails on size, and -40 passes. A zero total rejects
        // any non-zero part.
        if (partAmt.signum() * totalAmt.signum() < 0 || partAmt.abs().compareTo(totalAmt.abs()) > 0) {
            throw new AmountCheckExecption(billNo, message);
        }
    }

    /**
     * 两部分金额之和须等于总金额
     */
    public static void compare(String billNo, DynamicObject row, String total, String part1, String part2, String message) {
        // compareTo ignores scale, so 1.0 equals 1.00, but any real gap fails; for example, 60 +
        // 40.01 against 100 throws.
        if (row.getBigDecimal(part1).add(row.getBigDecimal(part2)).compareTo(row.getBigDecimal(total)) != 0) {
            throw new AmountCheckExecption(billNo, message);
        }
    }

    /**
     * 合计金额不能为0
     */
    public static void compare(String billNo, BigDecimal sum, String message) {
        // Only an exact zero fails; negative sums pass.
        if (sum.signum() == 0) {
            throw new AmountCheckExecption(billNo, message);
        }
    }

    /**
     * 加载单据，检查明细分录（及计划行分录）每行的已锁定/未锁定、已结算/未结算金额与总金额相符
     */
    static void checkLockAndSettle(String entity, Set<Long> ids, String entry, String total, String locked, String unlocked,
                                   String settled, String unsettled) {
        // Bills are loaded with the entity's full type, since both the rows and their field
        // metadata are needed.
        DynamicObject[] bills = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entity));
        String detailName = ResManager.loadKDString("明细", "AmountCompareHelper_0", "fi-arapcommon");
        String planName = ResManager.loadKDString("计划行", "AmountCompareHelper_1", "fi-arapcommon");
        // Read once from the first bill's type, which all bills of the entity share; the length
        // test covers an empty result.
        boolean hasPlan = bills.length > 0 && bills[0].getDataEntityType().getProperty("planentity") != null;
        for (DynamicObject bill : bills) {
            String billNo = bill.getString("billno");
            for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
                compareLockAndSettle(billNo, detailName, row, total, locked, unlocked, settled, unsettled);
            }
            if (hasPlan) {
                for (DynamicObject plan : bill.getDynamicObjectCollection("planentity")) {
                    // Plan rows use fixed field names, whatever the entity.
                    compareLockAndSettle(billNo, planName, plan, "planpricetax", "planlockedamt", "unplanlockamt", "plansettledamt", "unplansettleamt");
                }
            }
        }
    }

    private static void compareLockAndSettle(String billNo, String entryName, DynamicObject row, String total, String locked,
                                             String unlocked, String settled, String unsettled) {
        // The entry name and the row's seq form the row description that prefixes every message.
        String rowDesc = String.format(ResManager.loadKDString("%1$s分录第%2$s行", "AmountCompareHelper_2", "fi-arapcommon"),
                entryName, row.getInt("seq"));
        String totalName = displayName(row, total);
        // Checked in the order locked, unlocked, settled, unsettled, so the first part out of
        // range is the one reported.
        for (String part : new String[] {locked, unlocked, settled, unsettled}) {
            compare(billNo, row, total, part, String.format(ResManager.loadKDString("%1$s“%2$s”须同“%3$s”方向一致且不能大于“%3$s”。",
                    "AmountCompareHelper_3", "fi-arapcommon"), rowDesc, displayName(row, part), totalName));
        }
        String sumMessage = ResManager.loadKDString("%1$s“%2$s”与“%3$s”之和不等于“%4$s”。", "AmountCompareHelper_4", "fi-arapcommon");
        // The sum checks run only after all four parts pass: locked plus unlocked, then settled
        // plus unsettled, must each equal the total.
        compare(billNo, row, total, locked, unlocked, String.format(sumMessage, rowDesc, displayName(row, locked), displayName(row, unlocked), totalName));
        compare(billNo, row, total, settled, unsettled, String.format(sumMessage, rowDesc, displayName(row, settled), displayName(row, unsettled), totalName));
    }

    private static String displayName(DynamicObject row, String field) {
        // Captions come from the row's entity metadata in the current locale; a field missing from
        // the row's type fails here with an exception.
        return row.getDataEntityType().getProperty(field).getDisplayName().getLocaleValue();
    }
}
