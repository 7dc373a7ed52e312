/*
 * Immutable pair of a company's tax number and name, used as one item of QueryInvoiceDetailParam's
 * company list.
 */
package kd.fi.arapcommon.business.piaozone.info;

/**
 * 企业信息：税号、名称
 */
public class CompanyInfo {

    private final String taxNo;

    private final String name;

    public CompanyInfo(String taxNo, String name) {
        this.taxNo = taxNo;
        this.name = name;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public String getName() {
        return name;
    }
}
