/*
 * Field list used to load settlement records: header amounts, voucher and write-off flags, and the
 * counterpart entry fields that unSettle reads.
 */
package kd.fi.arapcommon.service.helper;

/**
 * 结算公共方法
 */
public class CommonSettleServiceHelper {

    /**
     * 结算记录的常用字段
     */
    public static String getSettleRecordSelector() {
        return "id,billno,settlerelation,mainbillentity,mainbillid,mainbillentryid,mainsettleamt,iswrittenoff,hadwrittenoff,isvoucher,"
                + "entry.billentity,entry.billid,entry.billentryid,entry.settleamt";
    }
}
