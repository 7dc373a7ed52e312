/*
 * Three invoice-related transaction businesses, each carrying the fixed key string returned by
 * getKey.
 */
package kd.fi.arapcommon.enums;

/**
 * 应收应付分布式事务的业务编号，未完成事务校验按此编号匹配
 */
public enum ECTxBizEnum {

    // 收票单下推财务应付单
    INVOICE_PUSH_FINAP("fi_ap_invoice_push_finap"),
    // 收票单匹配
    INVOICE_MATCH("fi_ap_invoice_match"),
    // 收票单反写
    INVOICE_WRITEBACK("fi_ap_invoice_writeback"),
    ;

    private final String key;

    ECTxBizEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
