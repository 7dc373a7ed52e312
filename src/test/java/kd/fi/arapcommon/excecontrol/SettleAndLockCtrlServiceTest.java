/*
 * Tests two customized control services run by number. One rejects pay or receipt bills that still
 * have an unsettled row. The other checks a financial payable's lock and settle fields and, for
 * audited bills with a premium, its locked totals. failure() runs a service that must throw
 * KDBizException and returns the message. A passing run returns the null default.
 */
package kd.fi.arapcommon.excecontrol;

import static kd.fi.arapcommon.TestData.bill;
import static kd.fi.arapcommon.TestData.row;
import static kd.fi.arapcommon.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

public class SettleAndLockCtrlServiceTest {

    private static Set<Long> ids(DynamicObject... bills) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject bill : bills) {
            ids.add(bill.getLong("id"));
        }
        return ids;
    }

    /**
     * param is already an Object array, so it is forwarded as the varargs array itself.
     */
    private static String failure(String number, Object... param) {
        try {
            ExecCtrlHelper.execCustomizeCtrlService(number, null, param);
            fail();
            return null;
        } catch (KDBizException e) {
            return e.getMessage();
        }
    }

    @Test
    public void payAndRecBillsWithAnUnsettledRowFail() {
        DynamicObject payBill = bill("cas_paybill", "billno", "FKD-01");
        // One row with a nonzero unsettled amount is enough to fail the bill, even when another
        // row is zero.
        row(payBill, "entry", "e_unsettledamt", 0);
        row(payBill, "entry", "e_unsettledamt", 20);
        DynamicObject settledPay = bill("cas_paybill", "billno", "FKD-02");
        row(settledPay, "entry", "e_unsettledamt", 0);
        DynamicObject recBill = bill("cas_recbill", "billno", "SKD-01");
        // A negative unsettled amount also counts as not fully settled.
        row(recBill, "entry", "e_unsettledamt", -5);
        save(payBill);
        save(settledPay);
        save(recBill);

        assertEquals("付款单FKD-01与上游没有完全结算，请检查。",
                failure("PayAndRecSettleCheckBillCtrlService", ids(payBill, settledPay), "appaysettle"));
        assertEquals("收款单SKD-01与上游没有完全结算，请检查。",
                failure("PayAndRecSettleCheckBillCtrlService", ids(recBill), "recsettle"));
        assertNull(ExecCtrlHelper.execCustomizeCtrlService("PayAndRecSettleCheckBillCtrlService", null, ids(settledPay), "appaysettle"));
        // the relation decides which bills are read
        assertNull(ExecCtrlHelper.execCustomizeCtrlService("PayAndRecSettleCheckBillCtrlService", null, ids(payBill), "recsettle"));
    }

    /**
     * Each row sets unlocked to 100 minus locked, so the lock parts always add up to 100. The
     * unsettled amounts start at the full 100.
     */
    private static DynamicObject finAp(String billNo, String status, int premium, int lockedAmt, int planLockedAmt) {
        DynamicObject finAp = bill("ap_finapbill", "billno", billNo, "billstatus", status, "premiumamt", premium);
        row(finAp, "detailentry", "e_pricetaxtotal", 100, "lockedamt", lockedAmt, "unlockamt", 100 - lockedAmt, "unsettleamt", 100);
        row(finAp, "planentity", "planpricetax", 100, "planlockedamt", planLockedAmt, "unplanlockamt", 100 - planLockedAmt, "unplansettleamt", 100);
        return save(finAp);
    }

    @Test
    public void finApLockAmtChecksPremiumBillsThenLockAndSettleFields() {
        assertEquals("下推失败，应付单下推前检查字段存在异常：单据AP-01：已审核且有质保金，明细分录(已锁定金额)合计不能等于0。",
                failure("FinApLockAmtCtrlService", ids(finAp("AP-01", "C", 10, 0, 0))));
        assertEquals("下推失败，应付单下推前检查字段存在异常：单据AP-02：已审核且有质保金，计划行分录的“已锁定金额”的合计不应为0。",
                failure("FinApLockAmtCtrlService", ids(finAp("AP-02", "C", 10, 10, 0))));
        // not audited: no premium check, and the fields agree
        DynamicObject saved = finAp("AP-03", "A", 10, 0, 0);
        assertNull(ExecCtrlHelper.execCustomizeCtrlService("FinApLockAmtCtrlService", null, ids(saved)));

        // An unsettled amount of 90 no longer adds up with the settled amount to the payable 100,
        // so the consistency check on plan row 1 fails.
        saved.getDynamicObjectCollection("planentity").get(0).set("unplansettleamt", 90);
        save(saved);
        assertEquals("下推失败，应付单下推前检查字段存在异常：单据AP-03：计划行分录第1行“已结算金额”与“未结算金额”之和不等于“应付金额”。",
                failure("FinApLockAmtCtrlService", ids(saved)));
    }
}
