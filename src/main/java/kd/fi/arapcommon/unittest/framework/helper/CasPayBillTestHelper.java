/*
 * Drives payment bill tests on cas_paybill in three ways: a push followed by submit and audit, a
 * push that then forces a status directly, and a return-money operation against a receipt bill.
 * The two push paths use the shared push helper, while the return-money path builds its own
 * operation options.
 */
package kd.fi.arapcommon.unittest.framework.helper;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.helper.OperationHelper;

/**
 * 付款单测试
 */
public class CasPayBillTestHelper {

    /**
     * 下推付款单并保存、提交、审核
     */
    public static DynamicObject[] fullPushPayBill(String srcEntity, List<Long> srcBillIds, String billNo) {
        return BillPushTestHelper.push(srcEntity, "cas_paybill", srcBillIds, billNo, null, "submit", "audit");
    }

    /**
     * 下推付款单并保存，单据状态直接置为 billStatus
     */
    public static DynamicObject[] fullPushPayBill(String srcEntity, List<Long> srcBillIds, String billStatus, String billNo) {
        // No operations are passed, so the pushed bills are only saved before their status is
        // overwritten.
        DynamicObject[] payBills = BillPushTestHelper.push(srcEntity, "cas_paybill", srcBillIds, billNo, null);
        for (DynamicObject payBill : payBills) {
            payBill.set("billstatus", billStatus);
        }
        // The forced status goes straight to storage with a plain save and never passes through
        // the submit or audit operations.
        SaveServiceHelper.save(payBills);
        return payBills;
    }

    /**
     * 付款单按收款单退款退票
     */
    public static void executeReturnMoney(AbstractJUnitTestPlugIn plugIn, long payBillId, long recBillId) {
        OperateOption option = OperateOption.create();
        // The receipt bill id and the calling test class's simple name are passed as option
        // variables for the returnmoney operation to read.
        option.setVariableValue("recbillid", String.valueOf(recBillId));
        option.setVariableValue("scene", plugIn.getClass().getSimpleName());
        OperationHelper.assertResult(OperationServiceHelper.executeOperate("returnmoney", "cas_paybill", new Object[] {payBillId}, option));
    }
}
