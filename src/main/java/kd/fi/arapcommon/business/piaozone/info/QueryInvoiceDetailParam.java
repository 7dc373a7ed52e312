/*
 * Mutable request body of an invoice-detail query, filled through setters. The organization id is
 * a String here, unlike the Long in QueryInvoiceDetailInfo.
 */
package kd.fi.arapcommon.business.piaozone.info;

import java.util.List;

/**
 * 查询发票详情的请求参数
 */
public class QueryInvoiceDetailParam {

    private String orgId;

    /**
     * One CompanyInfo per company, replacing the '='-joined tax numbers and names of
     * QueryInvoiceDetailInfo.
     */
    private List<CompanyInfo> companyInfo;

    private List<String> serialNos;

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public List<CompanyInfo> getCompanyInfo() {
        return companyInfo;
    }

    public void setCompanyInfo(List<CompanyInfo> companyInfo) {
        this.companyInfo = companyInfo;
    }

    public List<String> getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }
}
