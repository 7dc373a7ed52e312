/*
 * Immutable copy of one ap_invcloudcfg row, built by KingdeeInvoiceCloudConfig. AbstractActionXh
 * reads it to address and authenticate its requests.
 */
package kd.fi.arapcommon.business.piaozone.info;

/**
 * 组织的发票云配置：企业税号、企业名称（多个以“=”连接）、发票云地址及接入凭证
 */
public class InvoiceCloudCfg {

    /**
     * May hold several tax numbers joined by '='; getConfigByTaxNo splits on that character.
     */
    private final String taxRegnum;

    private final String firmname;

    /**
     * Base address; each action appends its own path.
     */
    private final String url;

    private final String clientId;

    private final String clientSecret;

    public InvoiceCloudCfg(String taxRegnum, String firmname, String url, String clientId, String clientSecret) {
        this.taxRegnum = taxRegnum;
        this.firmname = firmname;
        this.url = url;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public String getTaxRegnum() {
        return taxRegnum;
    }

    public String getFirmname() {
        return firmname;
    }

    public String getUrl() {
        return url;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
