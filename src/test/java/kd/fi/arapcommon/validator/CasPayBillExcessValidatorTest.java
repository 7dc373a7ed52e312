/*
 * Tests CasPayBillExcessValidator, which maps a pay bill's id to a message when the pay bills
 * drawn from one source bill add up to more than that source allows. The sources used are a
 * financial payable, a receivable with a negative total and a payment application. Earlier pay
 * bills are saved linked to the source row, while the pay bill under check is saved unlinked.
 * validate hands the validator bills loaded through BusinessDataServiceHelper.
 */
package kd.fi.arapcommon.validator;

import static kd.fi.arapcommon.TestData.bill;
import static kd.fi.arapcommon.TestData.link;
import static kd.fi.arapcommon.TestData.org;
import static kd.fi.arapcommon.TestData.row;
import static kd.fi.arapcommon.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CasPayBillExcessValidatorTest {

    private final DynamicObject org = org("CAS-ORG");

    /** A pay bill from the source row, paying the amount; linked to it when saved before. */
    private DynamicObject payBill(String billNo, String status, DynamicObject src, DynamicObject srcRow, int amount, boolean linked) {
        DynamicObject payBill = bill("cas_paybill", "billno", billNo, "billstatus", status, "sourcebilltype", src.getDataEntityType().getName());
        DynamicObject row = row(payBill, "entry", "settleorg", org, "e_sourcebillid", src.getPkValue(),
                "e_sourcebillentryid", srcRow.getPkValue(), "e_payableamt", amount);
        if (linked) {
            link(row, "entry", src.getDataEntityType().getName(), src, srcRow);
        }
        return save(payBill);
    }

    /** As the cashier app calls it: loads its bills with the validator's fields, then validates them. */
    private static Map<Long, String> validate(DynamicObject... payBills) {
        CasPayBillExcessValidator validator = new CasPayBillExcessValidator();
        Object[] ids = new Object[payBills.length];
        for (int i = 0; i < payBills.length; i++) {
            ids[i] = payBills[i].getPkValue();
        }
        // The loaded bills carry only the fields preparePropertys lists, joined with commas.
        return validator.validate(BusinessDataServiceHelper.load("cas_paybill", String.join(",", validator.preparePropertys()),
                new QFilter[] {new QFilter("id", "in", ids)}));
    }

    @Test
    public void payBillsFromAPayableOverItsAmountFail() {
        DynamicObject finAp = bill("ap_finapbill", "billno", "AP-200", "org", org, "pricetaxtotal", 100);
        row(finAp, "detailentry", "e_pricetaxtotal", 100);
        DynamicObject plan = row(finAp, "planentity", "planpricetax", 100);
        save(finAp);
        // The D bill's 70 counts but the G bill's does not: 70 + 20 = 90 stays within 100, whereas
        // counting both would reach 160.
        payBill("FKD-1", "D", finAp, plan, 70, true);
        payBill("FKD-0", "G", finAp, plan, 70, true);
        DynamicObject current = payBill("FKD-2", "A", finAp, plan, 20, false);
        assertTrue(validate(current).isEmpty());

        // 40 on top of the linked 70 passes 100, and the message names the entry row and the
        // source payable.
        DynamicObject over = payBill("FKD-3", "A", finAp, plan, 40, false);
        assertEquals("存在超额付款风险，分录第1行上游财务应付单AP-200所关联的付款处理应付金额总和大于财务应付单的应付金额，请检查。",
                validate(over).get(over.getLong("id")));
    }

    @Test
    public void anUnlinkedPlanRowCountsTowardsTheBillTotal() {
        DynamicObject finAp = bill("ap_finapbill", "billno", "AP-201", "org", org, "pricetaxtotal", 100);
        row(finAp, "detailentry", "e_pricetaxtotal", 100);
        DynamicObject linkedPlan = row(finAp, "planentity", "planpricetax", 60);
        DynamicObject freePlan = row(finAp, "planentity", "planpricetax", 40);
        save(finAp);
        // The linked 60 plus 45 on the other plan row is 105, above the bill total of 100.
        payBill("FKD-10", "D", finAp, linkedPlan, 60, true);
        DynamicObject over = payBill("FKD-11", "A", finAp, freePlan, 45, false);
        assertEquals("存在超额付款风险，分录第1行上游财务应付单AP-201所关联的付款处理应付金额总和大于财务应付单的应付金额，请检查。",
                validate(over).get(over.getLong("id")));
    }

    @Test
    public void aReceivableRefundMustRunAgainstItsSign() {
        DynamicObject finAr = bill("ar_finarbill", "billno", "AR-200", "org", org, "pricetaxtotal", -100);
        DynamicObject entry = row(finAr, "entry", "e_pricetaxtotal", -100);
        row(finAr, "planentity", "planpricetax", -100);
        save(finAr);
        // Against a total of −100 a positive 30 passes, while −30, with the bill's own sign, is
        // reported.
        DynamicObject refund = payBill("FKD-4", "A", finAr, entry, 30, false);
        assertTrue(validate(refund).isEmpty());
        DynamicObject sameSign = payBill("FKD-5", "A", finAr, entry, -30, false);
        assertEquals("存在超额付款风险，分录第1行上游财务应收单AR-200所关联的付款处理应付金额总和大于财务应收单的应收金额，请检查。",
                validate(sameSign).get(sameSign.getLong("id")));
    }

    @Test
    public void payBillsFromAnApplicationOverItsApprovedAmountFail() {
        DynamicObject apply = bill("ap_payapply", "billno", "FKSQ-200", "settleorg", org);
        DynamicObject applyRow = row(apply, "entry", "e_approvedamt", 100);
        save(apply);
        payBill("FKD-6", "D", apply, applyRow, 80, true);
        // The application allows 100 by approved amount; the linked 80 plus 30 is 110.
        DynamicObject current = payBill("FKD-7", "A", apply, applyRow, 30, false);
        assertEquals("存在超额付款风险，分录第1行上游付款申请单FKSQ-200所关联的付款处理应付金额总和大于付款申请单的核准金额，请检查。",
                validate(current).get(current.getLong("id")));
        // other source types are not checked
        DynamicObject selfSourced = bill("cas_paybill", "billno", "FKD-8", "sourcebilltype", "cas_paybill");
        assertTrue(validate(save(selfSourced)).isEmpty());
    }
}
