/*
 * Lists the payable invoice services, each pairing a multilingual display name with a lowercase
 * string key; getName resolves the localized text through the bridge, and getValue returns the key
 * unchanged.
 */
package kd.fi.arapcommon.enums;

public enum ApInvoiceServiceEnum {
    NOSRCCOLLECT(new MultiLangEnumBridge("收票无源采集", "ApInvoiceServiceEnum_0", "fi-arapcommon"), "nosrccollect"),
    FINAPCOLLECT(new MultiLangEnumBridge("应付有源采集", "ApInvoiceServiceEnum_1", "fi-arapcommon"), "finapcollect"),
    PAYAPPLYCOLLECT(new MultiLangEnumBridge("付款申请有源采集", "ApInvoiceServiceEnum_5", "fi-arapcommon"), "payapplycollect"),
    ASSGININVOICE(new MultiLangEnumBridge("指定发票数据校验及f7打开", "ApInvoiceServiceEnum_2", "fi-arapcommon"), "assgininvoice"),
    INVOCIEADJUST(new MultiLangEnumBridge("收票调差", "ApInvoiceServiceEnum_3", "fi-arapcommon"), "invocieadjust"),
    SYNATTACHMENT(new MultiLangEnumBridge("附件同步", "ApInvoiceServiceEnum_4", "fi-arapcommon"), "synattachment"),
    CLOUDJSONRESOLVE(new MultiLangEnumBridge("发票云返回JSON解析", "ApInvoiceServiceEnum_6", "fi-arapcommon"), "cloudjsonresolve"),
    APPLYDELETEINVROW(new MultiLangEnumBridge("付款申请单删除发票明细", "ApInvoiceServiceEnum_7", "fi-arapcommon"), "applydeleteinvrow"),
    APPLYASSIGNINVOICE(new MultiLangEnumBridge("付款申请单指定发票", "ApInvoiceServiceEnum_8", "fi-arapcommon"), "applyassigninvoice"),
    ;

    /**
     * Holds the default Chinese text, resource key and project for the name; it becomes display
     * text on every getName call and is not resolved at construction.
     */
    private final MultiLangEnumBridge bridge;

    private final String value;

    ApInvoiceServiceEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    /**
     * Returns the fixed key, which does not change with the user's language.
     */
    public String getValue() {
        return this.value;
    }

}
