/*
 * Pushes source bills into payment applications through the shared helper. One method runs submit
 * and audit after the save, and the other stops once the bills are saved.
 */
package kd.fi.arapcommon.unittest.framework.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 付款申请单测试
 */
public class PayApplyBillTestHelper {

    /**
     * 下推付款申请单并保存、提交、审核
     */
    public static DynamicObject[] fullPushPayApply(String srcEntity, List<Long> srcBillIds, String billNo) {
        return BillPushTestHelper.push(srcEntity, "ap_payapply", srcBillIds, billNo, null, "submit", "audit");
    }

    /**
     * 下推付款申请单并保存
     */
    public static DynamicObject[] pushPayApplyBill(String srcEntity, List<Long> srcBillIds, String billNo) {
        // No operations follow, so the returned applications are saved but neither submitted nor
        // audited.
        return BillPushTestHelper.push(srcEntity, "ap_payapply", srcBillIds, billNo, null);
    }
}
