/*
 * Exercises three settlement-record services against bills saved through the TestData helpers: the
 * unsettle check of AutoUnSettleValidateService, and the delete validation and delete compensation
 * of BillDeleteProcessSRService. Each test first saves payables and pay bills of 100 with 40
 * settled. It then saves settle records that tie the first row of a main payable to the first rows
 * of other bills. Finally it calls a service and reads back either what the service returned or
 * what it left stored. The currency fields are saved per instance, so each test method works on
 * its own CNY and USD rows.
 */
package kd.fi.arapcommon.service;

import static kd.fi.arapcommon.TestData.bill;
import static kd.fi.arapcommon.TestData.row;
import static kd.fi.arapcommon.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SettleRecordServicesTest {

    private final DynamicObject cny = save(bill("bd_currency", "number", "CNY", "name", "人民币"));

    private final DynamicObject usd = save(bill("bd_currency", "number", "USD", "name", "美元"));

    /** A payable of 100 with 40 of it settled. */
    private DynamicObject finAp(String billNo) {
        DynamicObject finAp = bill("ap_finapbill", "billno", billNo);
        row(finAp, "detailentry", "e_pricetaxtotal", 100, "settledamt", 40, "unsettleamt", 60);
        return save(finAp);
    }

    /** A pay bill of 100 with 40 of it settled. */
    private DynamicObject payBill(String billNo) {
        DynamicObject payBill = bill("cas_paybill", "billno", billNo);
        row(payBill, "entry", "e_payableamt", 100, "e_settledamt", 40, "e_unsettledamt", 60);
        return save(payBill);
    }

    /**
     * Saves a record whose main side settles 40 from the first detail row of main in the given
     * currency, and whose assistant rows each settle 40 of one extra bill, always in CNY. Passing
     * usd therefore makes the record mix currencies. The assistant's entry collection follows its
     * entity: detailentry for a payable, entry otherwise.
     */
    private DynamicObject record(String billNo, DynamicObject main, DynamicObject currency, boolean writtenOff, boolean voucher,
                                 DynamicObject... assts) {
        DynamicObject record = bill("ap_settlerecord", "billno", billNo, "settlerelation", "appaysettle", "mainbillentity", "ap_finapbill",
                "mainbillid", main.getPkValue(), "mainbillentryid", main.getDynamicObjectCollection("detailentry").get(0).getPkValue(),
                "maincurrency", currency, "mainsettleamt", 40, "iswrittenoff", writtenOff, "isvoucher", voucher);
        for (DynamicObject asst : assts) {
            String entity = asst.getDataEntityType().getName();
            String entry = "ap_finapbill".equals(entity) ? "detailentry" : "entry";
            row(record, "entry", "billentity", entity, "billid", asst.getPkValue(),
                    "billentryid", asst.getDynamicObjectCollection(entry).get(0).getPkValue(), "currency", cny, "settleamt", 40);
        }
        return save(record);
    }

    @Test
    public void unSettleIsRefusedWhereAnotherBillTookPartAcrossCurrencies() {
        AutoUnSettleValidateService service = new AutoUnSettleValidateService();
        DynamicObject payBill = payBill("FKD-S1");
        // Main and assistant are both CNY, so unsettling this pay bill is allowed.
        record("JS-1", finAp("AP-S1"), cny, false, false, payBill);
        assertTrue(service.unSettleValidate(payBill).isSuccess());

        DynamicObject crossPay = payBill("FKD-S2");
        // The main side is USD while both assistant pay bills settle in CNY, and a second bill
        // shares the record, so the check refuses; only the first error message is compared.
        record("JS-2", finAp("AP-S2"), usd, false, false, crossPay, payBill("FKD-S3"));
        OperationResult result = service.unSettleValidate(crossPay);
        assertFalse(result.isSuccess());
        assertEquals("已进行异币别结算，无法执行此操作，请先进行反结算后重试。", result.getValidateResult().getValidateErrors().get(0).getMessage());

        // across currencies, but no other bill in the record
        DynamicObject alone = payBill("FKD-S4");
        record("JS-3", finAp("AP-S3"), usd, false, false, alone);
        assertTrue(service.unSettleValidate(alone).isSuccess());
    }

    @Test
    public void deleteValidationGivesEachBillItsWriteOffStateByPrecedence() {
        DynamicObject noWriteOff = finAp("AP-D1");
        DynamicObject voucher = finAp("AP-D2");
        DynamicObject writtenOff = finAp("AP-D3");
        DynamicObject free = finAp("AP-D4");
        DynamicObject payBill = payBill("FKD-D1");
        // Precedence traced per bill. noWriteOff has an open record (JS-D1) and one written off
        // with voucher (JS-D2), and the open one wins. voucher has JS-D3 with voucher and JS-D4
        // without, and the voucher wins. writtenOff has only JS-D5.
        record("JS-D1", noWriteOff, cny, false, false, payBill);
        record("JS-D2", noWriteOff, cny, true, true);
        record("JS-D3", voucher, cny, true, true, payBill);
        record("JS-D4", voucher, cny, true, false);
        record("JS-D5", writtenOff, cny, true, false);

        // The pay bill's id is passed under ap_finapbill yet gets has_no_writeoff from JS-D1,
        // where it is only an assistant. free has no record and is absent from the map.
        Map<Long, String> result = new BillDeleteProcessSRService().validateSettleRecordForDelete("ap_finapbill",
                Arrays.asList(noWriteOff.getLong("id"), voucher.getLong("id"), writtenOff.getLong("id"), free.getLong("id"), payBill.getLong("id")));
        assertEquals("has_no_writeoff", result.get(noWriteOff.getLong("id")));
        assertEquals("has_writeoff_voucher", result.get(voucher.getLong("id")));
        assertEquals("has_writeoff", result.get(writtenOff.getLong("id")));
        assertNull(result.get(free.getLong("id")));
        assertEquals("has_no_writeoff", result.get(payBill.getLong("id")));
    }

    @Test
    public void deleteCompensationReversesTheWholeRecordsAndRemovesTheJournals() {
        DynamicObject finAp = finAp("AP-C1");
        DynamicObject deleted = payBill("FKD-C1");
        DynamicObject other = payBill("FKD-C2");
        // JS-C1 is written off and settles finAp against both pay bills, although only deleted is
        // deleted. The two journals are sourced from finAp and from deleted.
        record("JS-C1", finAp, cny, true, false, deleted, other);
        save(bill("ap_journal", "billno", "RJZ-1", "sourcebilltype", "ap_finapbill", "sourcebillid", finAp.getPkValue()));
        save(bill("ap_journal", "billno", "RJZ-2", "sourcebilltype", "cas_paybill", "sourcebillid", deleted.getPkValue()));

        // deleted too, but its record is not written off: not reversed
        DynamicObject notWrittenOff = payBill("FKD-C3");
        record("JS-C2", finAp("AP-C2"), cny, false, false, notWrittenOff);

        new BillDeleteProcessSRService().billDeleteCompensate("cas_paybill", Collections.singletonList(deleted.getLong("id")),
                Arrays.asList(deleted.getLong("id"), notWrittenOff.getLong("id")));

        // The whole written-off record is removed, while JS-C2, not written off, stays.
        assertEquals(0, BusinessDataServiceHelper.load("ap_settlerecord", "id", new QFilter[] {new QFilter("billno", "=", "JS-C1")}).length);
        assertEquals(1, BusinessDataServiceHelper.load("ap_settlerecord", "id", new QFilter[] {new QFilter("billno", "=", "JS-C2")}).length);
        // other was not deleted, yet its 40 is returned too, so both pay bills read settled 0 and
        // unsettled 100. compareTo ignores BigDecimal scale.
        for (DynamicObject payBill : new DynamicObject[] {deleted, other}) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(payBill.getPkValue(), "cas_paybill").getDynamicObjectCollection("entry").get(0);
            assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("e_settledamt")));
            assertEquals(0, new BigDecimal(100).compareTo(row.getBigDecimal("e_unsettledamt")));
        }
        // The payable's unsettled amount goes from 60 back to 100.
        DynamicObject finRow = BusinessDataServiceHelper.loadSingle(finAp.getPkValue(), "ap_finapbill").getDynamicObjectCollection("detailentry").get(0);
        assertEquals(0, new BigDecimal(100).compareTo(finRow.getBigDecimal("unsettleamt")));
        // Only the journal sourced from the deleted pay bill goes; the payable's journal stays.
        DynamicObject[] journals = BusinessDataServiceHelper.load("ap_journal", "billno", new QFilter[0]);
        assertEquals(1, journals.length);
        assertEquals("RJZ-1", journals[0].getString("billno"));
    }
}
