/*
 * Writes off financial receivable bills by pushing each bill onto ar_finarbill with a fixed rule
 * and then submitting and auditing it. It finds the write-off bill as the first linked target of
 * the original bill.
 */
package kd.fi.arapcommon.unittest.framework.helper;

/**
 * 财务应收单测试
 */
public class FinArBillTestHelper {

    private static final String WRITE_OFF_RULE = "516550166468103168";

    public static void executeWriteOff(long finBillId) {
        BillPushTestHelper.writeOff("ar_finarbill", WRITE_OFF_RULE, finBillId);
    }

    public static long getWriteOffBillId(long finBillId) {
        return BillPushTestHelper.getWriteOffBillId("ar_finarbill", finBillId);
    }
}
