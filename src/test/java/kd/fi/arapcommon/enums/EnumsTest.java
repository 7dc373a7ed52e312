/*
 * Pins the display names and stored values of selected invoice service and bill source enum
 * constants, so a change to any of them makes this test fail.
 */
package kd.fi.arapcommon.enums;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EnumsTest {

    @Test
    public void invoiceServicesAndBillSourceTypesKeepTheirNamesAndValues() {
        assertEquals("付款申请有源采集", ApInvoiceServiceEnum.PAYAPPLYCOLLECT.getName());
        assertEquals("payapplycollect", ApInvoiceServiceEnum.PAYAPPLYCOLLECT.getValue());
        assertEquals("发票云返回JSON解析", ApInvoiceServiceEnum.CLOUDJSONRESOLVE.getName());
        assertEquals("glimpt", BillSrcTypeEnum.GLIMPT.getName());
        assertEquals("3", BillSrcTypeEnum.GLIMPT.getValue());
        assertEquals("2", BillSrcTypeEnum.AUTO.getValue());
    }
}
