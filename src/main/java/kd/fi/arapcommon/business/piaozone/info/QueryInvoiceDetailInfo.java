/*
 * Immutable per-organization query input. The tax number and company name may each hold several
 * values joined by '=', and serialNo may hold several serial numbers joined by ','.
 */
package kd.fi.arapcommon.business.piaozone.info;

/**
 * 按组织查询发票详情的信息：企业税号、企业名称（多个以“=”连接），流水号（多个以“,”连接）
 */
public class QueryInvoiceDetailInfo {

    private final Long orgId;

    private final String taxNo;

    private final String companyName;

    /**
     * A single comma-joined string, unlike the list in QueryInvoiceDetailParam.
     */
    private final String serialNo;

    public QueryInvoiceDetailInfo(Long orgId, String taxNo, String companyName, String serialNo) {
        this.orgId = orgId;
        this.taxNo = taxNo;
        this.companyName = companyName;
        this.serialNo = serialNo;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getSerialNo() {
        return serialNo;
    }
}
