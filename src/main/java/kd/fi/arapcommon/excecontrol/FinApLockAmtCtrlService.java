/*
 * Control service for payable bills that takes one set of bill ids. It first checks audited bills
 * that carry a premium amount for nonzero locked totals, then runs the shared lock and settle
 * field check. An AmountCheckExecption from either step is rethrown as a KDBizException prefixed
 * with a push-down failure message; success returns null.
 */
package kd.fi.arapcommon.excecontrol;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.check.helper.AmountCompareHelper;
import kd.fi.arapcommon.check.helper.FinApBillCheckHelper;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.exception.AmountCheckExecption;

public class FinApLockAmtCtrlService implements IExecCtrlService<Object> {

    @Override
    public Object execute(Object... param) {
        // Expects exactly one argument, a Set of Long bill ids; any other count returns null
        // without checking, and a non-Set argument fails with ClassCastException at the cast.
        if (param == null || param.length != 1) {
            return null;
        }
        Set<Long> billIds = (Set<Long>) param[0];
        try {
            // The premium check runs first, so its failure is reported before the general lock and
            // settle check is attempted.
            checkPremiumBill(billIds);
            FinApBillCheckHelper.checkLockAndSettleField(billIds);
            return null;
        } catch (AmountCheckExecption e) {
            String message = e.getMessage();
            throw new KDBizException(ResManager.loadKDString("下推失败，应付单下推前检查字段存在异常：%s", "FinApLockAmtCtrlService_0",
                    "fi-arapcommon", message));
        }
    }

    /**
     * 校验有质保金的应付单，此时要求明细分录的“锁定金额”与计划行分录的“已锁定金额”不得为0.
     */
    private void checkPremiumBill(Set<Long> ids) {
        // Loads only the listed fields; ids with no matching bill are simply absent from the
        // result.
        DynamicObject[] bills = BusinessDataServiceHelper.load("ap_finapbill", "billno,billstatus,premiumamt,lockedamt,planlockedamt", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject bill : bills) {
            String billno = bill.getString("billno");
            String billStatus = bill.getString("billstatus");
            BigDecimal premiumAmt = bill.getBigDecimal("premiumamt");

            // A bill is checked only when its status equals the audit value and premiumamt is
            // above zero; a bill with premium 100 that is not yet audited is skipped.
            boolean isPremium = BillStatusEnum.AUDIT.getValue().equals(billStatus) && premiumAmt.compareTo(BigDecimal.ZERO) > 0;
            if (isPremium) {
                DynamicObjectCollection detailEntrys = bill.getDynamicObjectCollection("detailentry");
                BigDecimal lockedAmtSum = BigDecimal.ZERO;
                for (DynamicObject detailEntry : detailEntrys) {
                    lockedAmtSum = lockedAmtSum.add(detailEntry.getBigDecimal("lockedamt"));
                }
                // AmountCompareHelper.compare receives the bill number, the locked amount summed
                // over all detail rows and the message; for example, rows locked at 30 and -30
                // pass a sum of 0.
                AmountCompareHelper.compare(billno, lockedAmtSum, ResManager.loadKDString("已审核且有质保金，明细分录(已锁定金额)合计不能等于0。",
                        "FinApLockAmtCtrlService_1", "fi-arapcommon"));

                DynamicObjectCollection planEntrys = bill.getDynamicObjectCollection("planentity");
                BigDecimal planLockedAmtSum = BigDecimal.ZERO;
                for (DynamicObject planEntry : planEntrys) {
                    planLockedAmtSum = planLockedAmtSum.add(planEntry.getBigDecimal("planlockedamt"));
                }
                // The same comparison is applied to the sum of planlockedamt over the plan rows.
                AmountCompareHelper.compare(billno, planLockedAmtSum, ResManager.loadKDString("已审核且有质保金，计划行分录的“已锁定金额”的合计不应为0。",
                        "FinApLockAmtCtrlService_2", "fi-arapcommon"));
            }
        }
    }
}
