/*
 * Tests PayApplyExcessValidator run as an execution-control plugin when payment applications are
 * submitted. control saves an enabled, error-type control for ap_payapply at the submit point
 * naming the validator, and removeControls deletes every control after each test so none carries
 * into the next. submit runs whichever validators ExecCtrlHelper returns for ap_payapply/submit
 * over the applications passed through TestData.extended, and gathers their messages. The control
 * number therefore decides the check: SZJK-PRE-0064 compares a whole bill and SZJK-PRE-0019 each
 * detail row.
 */
package kd.fi.arapcommon.validator;

import static kd.fi.arapcommon.TestData.bill;
import static kd.fi.arapcommon.TestData.extended;
import static kd.fi.arapcommon.TestData.link;
import static kd.fi.arapcommon.TestData.org;
import static kd.fi.arapcommon.TestData.row;
import static kd.fi.arapcommon.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;

public class PayApplyExcessValidatorTest {

    private final DynamicObject org = org("APPLY-ORG");

    /**
     * The entity object the controls name as their business object.
     */
    private final DynamicObject applyType = save(bill("bos_entityobject", "number", "ap_payapply", "name", "付款申请单"));

    @After
    public void removeControls() {
        DeleteServiceHelper.delete("arap_execcontrol", new QFilter[] {new QFilter("id", ">", 0)});
    }

    private void control(String number) {
        save(bill("arap_execcontrol", "number", number, "bizobj", applyType, "enable", true, "status", "C", "ctrlmode", "plugin",
                "ctrlpoint", ",submit,", "plugin", PayApplyExcessValidator.class.getName(), "ctrltype", "error"));
    }

    /** A financial bill of 100 with two detail rows of 40 and 60 and one plan row of 100. */
    private DynamicObject finBill(String entity, String entry, String billNo) {
        DynamicObject bill = bill(entity, "billno", billNo, "org", org, "pricetaxtotal", 100);
        row(bill, entry, "e_pricetaxtotal", 40);
        row(bill, entry, "e_pricetaxtotal", 60);
        row(bill, "planentity", "planpricetax", 100);
        return save(bill);
    }

    private DynamicObject apply(String billNo, String status, DynamicObject src, DynamicObject srcRow, int amount) {
        DynamicObject apply = bill("ap_payapply", "billno", billNo, "billstatus", status, "settleorg", org,
                "sourcebilltype", src.getDataEntityType().getName());
        // Paid is half the approved amount by integer division, so 90 gives 45 and 50 gives 25.
        DynamicObject row = row(apply, "entry", "e_approvedseleamt", amount, "e_paidamt", amount / 2);
        link(row, "entry", src.getDataEntityType().getName(), src, srcRow);
        return save(apply);
    }

    /** Submits the applications as the host does: every configured validator of ap_payapply/submit. */
    private List<String> submit(DynamicObject... applies) {
        List<String> messages = new ArrayList<>();
        for (AbstractExecControlValidator validator : ExecCtrlHelper.getExecControlValidator(
                ExecCtrlHelper.getNormalExecControl("ap_payapply", "submit"))) {
            validator.setEntityKey("ap_payapply");
            validator.setDataEntities(extended(applies));
            validator.validate();
            validator.getValidateResult().getValidateErrors().stream().map(ValidateResult::getMessage).forEach(messages::add);
        }
        return messages;
    }

    @Test
    public void billLevelControlCountsTheOtherApplicationsOfTheSamePayable() {
        control("SZJK-PRE-0064");
        DynamicObject finAp = finBill("ap_finapbill", "detailentry", "AP-100");
        DynamicObject plan = finAp.getDynamicObjectCollection("planentity").get(0);
        DynamicObject current = apply("FKSQ-2", "A", finAp, plan, 50);
        // Alone, the application's 50 is within the plan row's 100.
        assertTrue(submit(current).isEmpty());

        // A second application at status B counts with its approved 60: 50 + 60 = 110 over 100
        // gives one message.
        apply("FKSQ-1", "B", finAp, plan, 60);
        assertEquals(Collections.singletonList("存在超额付款风险，分录第1行上游财务应付单AP-100所关联的付款申请单核准金额折结算币别总和大于财务应付单的应付金额，请检查。"),
                submit(current));
    }

    @Test
    public void rowLevelControlComparesEachDetailRowOfAReceivableSettledByDetail() {
        control("SZJK-PRE-0019");
        // ar_003 is set to 1 for this org, the setting under which this test expects each detail
        // row of the receivable to be checked.
        SystemParameterHelper.setSystemParameter(true, org.getLong("id"), Collections.singletonMap("ar_003", "1"));
        DynamicObject finAr = finBill("ar_finarbill", "entry", "AR-100");
        DynamicObject smallRow = finAr.getDynamicObjectCollection("entry").get(0);
        // a paid application counts with its paid amount: 90 / 2
        apply("SKSQ-1", "D", finAr, smallRow, 90);
        // Against the 40 row, 45 paid plus 10 is 55.
        DynamicObject current = apply("SKSQ-2", "A", finAr, smallRow, 10);
        assertEquals(Collections.singletonList("存在超额付款风险，分录第1行上游财务应收单AR-100所关联的付款申请单核准金额折结算币别总和大于财务应收单的应收金额，请检查。"),
                submit(current));
        // the bill as a whole (55 of 100) is not over: no bill-level control configured
    }

    @Test
    public void nothingIsCheckedWithoutAnEnabledControl() {
        DynamicObject finAp = finBill("ap_finapbill", "detailentry", "AP-101");
        DynamicObject plan = finAp.getDynamicObjectCollection("planentity").get(0);
        // Called directly with 500 against 100 and no control saved, the validator still succeeds,
        // so the check depends on an enabled control and not only on the amounts.
        PayApplyExcessValidator validator = new PayApplyExcessValidator();
        validator.setEntityKey("ap_payapply");
        validator.setDataEntities(extended(apply("FKSQ-3", "A", finAp, plan, 500)));
        validator.validate();
        assertTrue(validator.getValidateResult().isSuccess());
    }
}
