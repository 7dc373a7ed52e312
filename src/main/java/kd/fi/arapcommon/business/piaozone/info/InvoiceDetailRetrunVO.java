/*
 * Response of an invoice-detail query: public fields with read-only getters, with data listing the
 * returned invoices.
 */
package kd.fi.arapcommon.business.piaozone.info;

import java.util.List;

/**
 * 发票云查询发票详情的返回：错误码（"0000" 为成功）、描述、发票
 */
public class InvoiceDetailRetrunVO {

    public String errcode;

    public String description;

    public List<InvoiceVO> data;

    public String getErrcode() {
        return errcode;
    }

    public String getDescription() {
        return description;
    }

    public List<InvoiceVO> getData() {
        return data;
    }
}
