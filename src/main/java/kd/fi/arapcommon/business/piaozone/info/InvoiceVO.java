/*
 * Invoice as returned by the invoice cloud, with public fields only and no behaviour.
 */
package kd.fi.arapcommon.business.piaozone.info;

import java.math.BigDecimal;

/**
 * 发票云中的发票
 */
public class InvoiceVO {

    public String serialNo;

    public String invoiceCode;

    public String invoiceNo;

    public String invoiceType;

    public String buyerTaxNo;

    public BigDecimal totalAmount;
}
