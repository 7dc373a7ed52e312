/*
 * Calls the ArApBillOperateCtrlService through ExecCtrlHelper with an entity, an operation type
 * and an operation key, then checks the isSuccess flag and the message it returns. A standard type
 * under its own key passes, and a type with no standard operation passes. A standard type under a
 * different key asks for confirmation, and certain assign keys pass as saves.
 */
package kd.fi.arapcommon.excecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ArApBillOperateCtrlServiceTest {

    private static Map<String, Object> operate(String entityNumber, String opType, String operateKey) {
        Map<String, String> param = new HashMap<>();
        param.put("entityNumber", entityNumber);
        param.put("opType", opType);
        param.put("operatekey", operateKey);
        return ExecCtrlHelper.execCustomizeCtrlService("ArApBillOperateCtrlService", null, param);
    }

    @Test
    public void standardOperationsPassAndOthersAskForConfirmation() {
        assertEquals(Boolean.TRUE, operate("ap_finapbill", "audit", "audit").get("isSuccess"));
        // no standard operation defined: not controlled
        assertEquals(Boolean.TRUE, operate("ap_finapbill", "pushandsave", "mypush").get("isSuccess"));

        // audit is a standard type for ar_finarbill but the key myaudit differs from it, so the
        // service returns isSuccess false with a confirmation message.
        Map<String, Object> result = operate("ar_finarbill", "audit", "myaudit");
        assertEquals(Boolean.FALSE, result.get("isSuccess"));
        assertEquals("当前执行的操作为非标准产品的审核类操作，继续执行可能造成数据错误，是否继续？", result.get("errMsg"));
    }

    @Test
    public void assignSavesPassWithoutConfirmation() {
        // assignsave on ap_finapbill, and assign and antiassign on ap_payapply, pass as saves even
        // though their keys differ from save.
        assertEquals(Boolean.TRUE, operate("ap_finapbill", "save", "assignsave").get("isSuccess"));
        assertEquals(Boolean.TRUE, operate("ap_payapply", "save", "assign").get("isSuccess"));
        assertEquals(Boolean.TRUE, operate("ap_payapply", "save", "antiassign").get("isSuccess"));
        // The same assignsave key on ap_busbill is not exempt, so it needs confirmation.
        assertEquals(Boolean.FALSE, operate("ap_busbill", "save", "assignsave").get("isSuccess"));
    }

    @Test
    public void wrongArityGivesNull() {
        // Four arguments are passed instead of three, and the service is expected to return null.
        assertNull(ExecCtrlHelper.execCustomizeCtrlService("ArApBillOperateCtrlService", "default", new HashMap<>(), new HashMap<>()));
    }
}
