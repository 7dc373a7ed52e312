/*
 * Tests the ExecCtrlHelper lookups and helpers: selecting saved arap_execcontrol records by
 * business object and operation, creating validators from the class names those records store,
 * running customized services by number with a default, checking amount fields on bills, and
 * formatting a message about identical bills. control() saves a record with a baseline that passes
 * the filter, then applies overrides. As a result, each extra record differs from the kept one in
 * a single attribute.
 */
package kd.fi.arapcommon.excecontrol;

import static kd.fi.arapcommon.TestData.bill;
import static kd.fi.arapcommon.TestData.row;
import static kd.fi.arapcommon.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.exception.AmountCheckExecption;
import kd.fi.arapcommon.validator.PayApplyExcessValidator;

public class ExecCtrlHelperTest {

    /**
     * changes holds alternating field-name/value pairs; an odd count would read past the end of
     * the array.
     */
    private static DynamicObject control(DynamicObject bizobj, String plugin, String ctrlPoint, Object... changes) {
        // These baseline values (enabled, status C, ctrlmode plugin, ctrltype error) are the ones
        // the filter is expected to keep. ctrlpoint is a comma-wrapped list of operations.
        DynamicObject control = bill("arap_execcontrol", "number", "EC-" + ctrlPoint, "bizobj", bizobj, "enable", true,
                "status", "C", "ctrlmode", "plugin", "ctrlpoint", ctrlPoint, "plugin", plugin, "ctrltype", "error");
        for (int i = 0; i < changes.length; i += 2) {
            control.set((String) changes[i], changes[i + 1]);
        }
        return save(control);
    }

    @Test
    public void getNormalExecControlKeepsOnlyEnabledAuditedPluginRecordsOfTheOperation() {
        DynamicObject apply = save(bill("bos_entityobject", "number", "ap_payapply", "name", "付款申请单"));
        String plugin = PayApplyExcessValidator.class.getName();
        DynamicObject kept = control(apply, plugin, ",save,submit,");
        control(apply, plugin, ",save,submit,", "enable", false);
        control(apply, plugin, ",save,submit,", "status", "B");
        control(apply, plugin, ",save,submit,", "ctrlmode", "rule");
        control(apply, plugin, ",save,submit,", "ctrltype", "warn");
        // A blank plugin name excludes the record even though everything else matches.
        control(apply, " ", ",save,submit,");
        // Here only the operation differs: submit is not in the ctrlpoint list.
        control(apply, plugin, ",unsubmit,");

        DynamicObject[] controls = ExecCtrlHelper.getNormalExecControl("ap_payapply", "submit");
        assertEquals(1, controls.length);
        assertEquals(kept.getPkValue(), controls[0].getPkValue());
        // A business object with no records gives an empty array, not null.
        assertEquals(0, ExecCtrlHelper.getNormalExecControl("ap_finapbill", "submit").length);

        List<AbstractExecControlValidator> validators = ExecCtrlHelper.getExecControlValidator(controls);
        // The validator is instantiated from the class name stored in the record's plugin field.
        assertTrue(validators.get(0) instanceof PayApplyExcessValidator);
        assertTrue(ExecCtrlHelper.getExecControlValidator(null).isEmpty());
    }

    @Test
    public void getExecControlValidatorNamesTheBizObjOfAMissingPlugin() {
        DynamicObject payBill = save(bill("bos_entityobject", "number", "cas_paybill", "name", "付款单"));
        control(payBill, "kd.fi.arapcommon.validator.NoSuchValidator", ",audit,");
        try {
            // getExecControl takes the control type explicitly. The plugin class does not exist,
            // so the exception's message must name the business object in brackets.
            ExecCtrlHelper.getExecControlValidator(ExecCtrlHelper.getExecControl("cas_paybill", "audit", "error"));
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("【付款单】"));
        }
    }

    @Test
    public void execCustomizeCtrlServiceGivesTheDefaultForAnEmptyOrUnknownNumber() {
        Object defaultValue = new Object();
        // An empty number and an unknown number both return the very same default object.
        assertSame(defaultValue, ExecCtrlHelper.execCustomizeCtrlService("", defaultValue));
        assertSame(defaultValue, ExecCtrlHelper.execCustomizeCtrlService("NoSuchService", defaultValue));
        // a registered service's own answer comes back, even null
        assertNull(ExecCtrlHelper.execCustomizeCtrlService("ArApBillOperateCtrlService", defaultValue));
    }

    @Test
    public void checkBillAmountChecksTheLockAndSettleFieldsOfEachBillType() {
        DynamicObject payBill = bill("cas_paybill", "billno", "FKD-001");
        // Both groups add up: locked 30 + unlocked 70 = 100, and settled 100 + unsettled 0 = 100,
        // matching the payable amount of 100.
        row(payBill, "entry", "e_payableamt", 100, "e_lockedamt", 30, "e_unlockamt", 70, "e_settledamt", 100, "e_unsettledamt", 0);
        save(payBill);
        Set<Long> ids = Collections.singleton(payBill.getLong("id"));
        ExecCtrlHelper.checkBillAmount("cas_paybill", ids);
        // The same id set, checked under two other entity numbers, raises nothing either.
        ExecCtrlHelper.checkBillAmount("cas_recbill", ids);
        ExecCtrlHelper.checkBillAmount("ap_invoice", ids);

        // Settled 100 + unsettled 10 = 110, which is not 100. The message counts rows from 1.
        payBill.getDynamicObjectCollection("entry").get(0).set("e_unsettledamt", 10);
        save(payBill);
        try {
            ExecCtrlHelper.checkBillAmount("cas_paybill", ids);
            fail();
        } catch (AmountCheckExecption e) {
            assertEquals("单据FKD-001：明细分录第1行“已结算金额”与“未结算金额”之和不等于“应付金额”。", e.getMessage());
        }
    }

    @Test
    public void getSameBillMessageListsAtMostThreeBillNumbers() {
        // An empty list gives null rather than a message.
        assertNull(ExecCtrlHelper.getSameBillMessage(Collections.emptyList(), true));
        // true selects the payment-apply bill name and false the financial payable name. Two
        // numbers are joined with 、 and end with a full stop. Five numbers are cut to the first
        // three, joined with commas and followed by " ...".
        assertEquals("已为您筛选出相同单据信息的付款申请单2条，单据编号为A、B。",
                ExecCtrlHelper.getSameBillMessage(Arrays.asList("A", "B"), true));
        assertEquals("已为您筛选出相同单据信息的财务应付单5条，单据编号为A,B,C ...",
                ExecCtrlHelper.getSameBillMessage(Arrays.asList("A", "B", "C", "D", "E"), false));
    }
}
