/*
 * Tests the control service that runs when receivable revenue verification is undone. The service
 * checks that quantity and amount parts on a financial receivable and on a revenue-confirmation
 * bill agree with their totals. Each test first adds entry rows to the two bills. unVerify then
 * saves both bills, builds one verify record whose entry links them through billid and assbillid,
 * and runs the service by number. A passing check returns null. A failure throws KDBizException,
 * and its message, once the shared prefix is cut off, names the bill and the first rule it breaks.
 */
package kd.fi.arapcommon.excecontrol;

import static kd.fi.arapcommon.TestData.bill;
import static kd.fi.arapcommon.TestData.row;
import static kd.fi.arapcommon.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

public class ArRevUnVerifyCheckBillCtrlServiceTest {

    private final DynamicObject finAr = bill("ar_finarbill", "billno", "AR-01");

    private final DynamicObject revCfm = bill("ar_revcfmbill", "billno", "SRQR-01");

    /**
     * The saves happen here, after the test has added its rows, so the stored bills carry them.
     * The verify record itself is not saved; it is only passed to the service.
     */
    private DynamicObject[] verifyRecords() {
        save(finAr);
        save(revCfm);
        DynamicObject record = bill("ar_revenueverifyrecord");
        row(record, "entry", "billid", finAr.getPkValue(), "assbillid", revCfm.getPkValue());
        return new DynamicObject[] {record};
    }

    private Object unVerify() {
        // The cast to Object makes the array a single varargs argument, instead of spreading its
        // elements as separate parameters.
        return ExecCtrlHelper.execCustomizeCtrlService("ArRevUnVerifyCheckBillCtrlService", "default", (Object) verifyRecords());
    }

    private String failure() {
        try {
            unVerify();
            // fail() throws, so the return below never runs; it is there only so the method
            // compiles.
            fail();
            return null;
        } catch (KDBizException e) {
            // The common prefix is removed so each test compares only the part that names the bill
            // and the rule.
            return e.getMessage().replace("应收收入反核销失败,反核销后检查单据字段反写异常：", "");
        }
    }

    @Test
    public void billsWhosePartsAgreeWithTheirTotalsPass() {
        // All parts share the total's sign and add up: -4 + -6 = -10 and -30 + -70 = -100. On the
        // confirmation bill, 4 + 6 = 10 and 100 + 0 = 100.
        row(finAr, "entry", "e_baseunitqty", -10, "e_confirmedbaseqty", -4, "e_unconfirmbaseqty", -6,
                "e_amount", -100, "e_confirmedamt", -30, "e_unconfirmamt", -70);
        row(revCfm, "entry", "e_confirmbaseqty", 10, "e_recbaseqty", 4, "e_unrecbaseqty", 6,
                "e_confirmamt", 100, "e_recamt", 100, "e_unrecamt", 0);
        assertNull(unVerify());
        // An empty record array also passes.
        assertNull(ExecCtrlHelper.execCustomizeCtrlService("ArRevUnVerifyCheckBillCtrlService", "default", (Object) new DynamicObject[0]));
    }

    @Test
    public void theFirstBrokenRuleOfTheReceivableFails() {
        // rule 4 (sign) and rule 6 (sum) both broken: rule 4 is reported
        row(finAr, "entry", "e_baseunitqty", 10, "e_confirmedbaseqty", 4, "e_unconfirmbaseqty", 6,
                "e_amount", 100, "e_confirmedamt", -30, "e_unconfirmamt", 70);
        row(revCfm, "entry", "e_confirmbaseqty", 10, "e_recbaseqty", 12, "e_unrecbaseqty", -2);
        // The confirmation bill is broken too (12 is larger than 10), yet only the receivable's
        // message comes back.
        assertEquals("单据AR-01：明细分录已确认金额须同金额方向一致且不能大于金额。", failure());
    }

    @Test
    public void revenueConfirmationRulesRunAfterTheReceivable() {
        row(revCfm, "entry", "e_confirmbaseqty", 10, "e_recbaseqty", 12, "e_unrecbaseqty", -2);
        // The receivable has no rows in this test, so the confirmation bill's quantity rule is the
        // one reported.
        assertEquals("单据SRQR-01：明细分录已应收基本数量须同确认基本数量方向一致且不能大于确认基本数量。", failure());
    }

    @Test
    public void partsThatDoNotAddUpToTheTotalFail() {
        // Signs agree and no part exceeds 10, but 4 + 5 = 9, which is not 10.
        row(revCfm, "entry", "e_confirmbaseqty", 10, "e_recbaseqty", 4, "e_unrecbaseqty", 5);
        assertEquals("单据SRQR-01：明细分录的“已应收基本数量”与“未应收基本数量”之和不等于“确认基本数量”。", failure());
    }
}
