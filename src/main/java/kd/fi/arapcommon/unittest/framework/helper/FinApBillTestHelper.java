/*
 * Pushes financial payable bills through the shared helper with submit and audit. It writes a bill
 * off by pushing it onto ap_finapbill with a fixed write-off rule, and it finds the write-off bill
 * as the first linked target of the original bill.
 */
package kd.fi.arapcommon.unittest.framework.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 财务应付单测试
 */
public class FinApBillTestHelper {

    /**
     * Conversion rule id used for every write-off push of a payable bill.
     */
    private static final String WRITE_OFF_RULE = "520819751337865216";

    /**
     * 下推财务应付单并保存、提交、审核
     */
    public static DynamicObject[] fullPushFinApBill(String srcEntity, List<Long> srcBillIds, String billNo) {
        // Delegates with a null rule id.
        return fullPushFinApBill(srcEntity, srcBillIds, billNo, null);
    }

    /**
     * 按指定转换规则下推财务应付单并保存、提交、审核
     */
    public static DynamicObject[] fullPushFinApBill(String srcEntity, List<Long> srcBillIds, String billNo, String ruleId) {
        return BillPushTestHelper.push(srcEntity, "ap_finapbill", srcBillIds, billNo, ruleId, "submit", "audit");
    }

    public static void executeWriteOff(long finBillId) {
        BillPushTestHelper.writeOff("ap_finapbill", WRITE_OFF_RULE, finBillId);
    }

    public static long getWriteOffBillId(long finBillId) {
        return BillPushTestHelper.getWriteOffBillId("ap_finapbill", finBillId);
    }
}
