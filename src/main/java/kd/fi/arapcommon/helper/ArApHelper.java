/*
 * Reads the per-organization settlement model parameter, ar_003 for receivables or ap_003 for
 * payables, and maps its value to 1 or 2.
 */
package kd.fi.arapcommon.helper;

/**
 * 应收应付公共方法
 */
public class ArApHelper {

    /**
     * 结算模型：1 按明细行结算，2 按计划行结算
     */
    private static int getSettleParam(Object value) {
        // Only the string "1" gives 1; null or any other value gives 2.
        return "1".equals(value) ? 1 : 2;
    }

    /**
     * 应收结算模型，取参数 ar_003
     */
    public static int getArSettleParam(Object orgPk) {
        return getSettleParam(SystemParameterHelper.getARAppParameter(toOrgId(orgPk), "ar_003"));
    }

    /**
     * 应付结算模型，取参数 ap_003
     */
    public static int getApSettleParam(Object orgPk) {
        return getSettleParam(SystemParameterHelper.getAPAppParameter(toOrgId(orgPk), "ap_003"));
    }

    private static long toOrgId(Object orgPk) {
        // Accepts a Number or a value whose text parses as a long, e.g. "1001" gives 1001L;
        // non-numeric text throws NumberFormatException and null throws NullPointerException.
        return orgPk instanceof Number ? ((Number) orgPk).longValue() : Long.parseLong(orgPk.toString());
    }
}
