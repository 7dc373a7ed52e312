/*
 * Tests the manual settlement providers' query filters and servlet filters. Each provider is built
 * from a ManualProviderParam holding an org key and a supplier. A query filter is checked by
 * loading cas_paybill or cas_recbill bills with it and comparing their numbers. Each extra pay
 * bill differs from FK-1 in one field: status, sign, org, payment type, unlocked or unsettled
 * amount. getServletFilter takes a payable bill, and text() flattens its rows for comparison.
 */
package kd.fi.arapcommon.service;

import static kd.fi.arapcommon.TestData.bill;
import static kd.fi.arapcommon.TestData.org;
import static kd.fi.arapcommon.TestData.row;
import static kd.fi.arapcommon.TestData.save;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.service.manualsettle.ManualProviderParam;
import kd.fi.arapcommon.service.manualsettle.ManualSettlePayBillApServletProvider;
import kd.fi.arapcommon.service.manualsettle.ManualSettlePayFundBillProvider;
import kd.fi.arapcommon.service.manualsettle.ManualSettleRecBillServletProvider;

public class ManualSettleProviderTest {

    private final DynamicObject org = org("MANUAL-ORG");

    private final DynamicObject otherOrg = org("OTHER-ORG");

    private final DynamicObject supplier = save(bill("bd_supplier", "number", "S01", "name", "华南供应商"));

    private final DynamicObject partPay = save(bill("bd_paymenttype", "number", "P01", "ispartpayment", true));

    private final DynamicObject wholePay = save(bill("bd_paymenttype", "number", "P02", "ispartpayment", false));

    private final DynamicObject partRec = save(bill("bd_receivingtype", "number", "R01", "ispartreceivable", true));

    private DynamicObject payBill(String billNo, String status, DynamicObject settleOrg, DynamicObject payType, int unsettled, int unlocked) {
        DynamicObject payBill = bill("cas_paybill", "billno", billNo, "billstatus", status, "payeename", "华南供应商");
        row(payBill, "entry", "settleorg", settleOrg, "e_paymenttype", payType, "e_unsettledamt", unsettled, "e_unlockamt", unlocked);
        return save(payBill);
    }

    private static List<String> billNos(String entity, QFilter filter) {
        List<String> billNos = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "billno", new QFilter[] {filter})) {
            billNos.add(bill.getString("billno"));
        }
        return billNos;
    }

    @Test
    public void queryFiltersSelectExactlyTheBillsTheyDescribe() {
        // FK-2 has status F and a negative unsettled amount, FK-3 another org, FK-4 status C, FK-5
        // a non-partial payment type, FK-6 nothing unlocked and FK-7 nothing unsettled.
        payBill("FK-1", "D", org, partPay, 10, 10);
        payBill("FK-2", "F", org, partPay, -10, 5);
        payBill("FK-3", "D", otherOrg, partPay, 10, 10);
        payBill("FK-4", "C", org, partPay, 10, 10);
        payBill("FK-5", "D", org, wholePay, 10, 10);
        payBill("FK-6", "D", org, partPay, 10, 0);
        payBill("FK-7", "D", org, partPay, 0, 10);
        ManualProviderParam param = new ManualProviderParam(org.getPkValue(), supplier);

        // The AP provider keeps F bills and negative amounts but drops FK-6. The fund provider
        // keeps FK-6 but drops FK-2. Both reject FK-3, FK-4, FK-5 and FK-7.
        assertEquals(Arrays.asList("FK-1", "FK-2"), billNos("cas_paybill", new ManualSettlePayBillApServletProvider(param).getQueryFilter(null)));
        assertEquals(Arrays.asList("FK-1", "FK-6"), billNos("cas_paybill", new ManualSettlePayFundBillProvider(param).getQueryFilter(null)));
        // A filter passed in narrows the provider's own filter, leaving only FK-2.
        assertEquals(Arrays.asList("FK-2"), billNos("cas_paybill",
                new ManualSettlePayBillApServletProvider(param).getQueryFilter(new QFilter("billno", "like", "%2"))));

        DynamicObject recBill = bill("cas_recbill", "billno", "SK-1", "billstatus", "D");
        // Receipt rows use e_settleorg and e_receivingtype, where pay rows use settleorg and
        // e_paymenttype.
        row(recBill, "entry", "e_settleorg", org, "e_receivingtype", partRec, "e_unsettledamt", 10, "e_unlockamt", 10);
        save(recBill);
        assertEquals(Arrays.asList("SK-1"), billNos("cas_recbill", new ManualSettleRecBillServletProvider(param).getQueryFilter(null)));
    }

    @Test
    public void servletFiltersGiveTheThreeDefaultRows() {
        DynamicObject cny = save(bill("bd_currency", "number", "CNY", "name", "人民币"));
        DynamicObject finAp = bill("ap_finapbill", "asstacttype", "bd_supplier", "asstact", supplier, "currency", cny);
        // The supplier is null here; the rows are built from the payable's asstacttype, asstact
        // and currency.
        ManualProviderParam param = new ManualProviderParam(org.getPkValue(), null);
        List<SimpleFilterRow> rows = new ManualSettlePayFundBillProvider(param).getServletFilter(finAp).getFilterRow();
        // Three rows: counterparty type, counterparty name and currency name. The two pay
        // providers agree, while the receipt provider uses the payer fields.
        assertEquals("itempayeetype 105 bd_supplier|itempayee.name 800 华南供应商|currency.name 67 人民币|", text(rows));
        assertEquals(text(rows), text(new ManualSettlePayBillApServletProvider(param).getServletFilter(finAp).getFilterRow()));
        assertEquals("itempayertype 105 bd_supplier|itempayer.name 800 华南供应商|currency.name 67 人民币|",
                text(new ManualSettleRecBillServletProvider(param).getServletFilter(finAp).getFilterRow()));
    }

    /**
     * Each row becomes field, compare type and first value, each ended by '|', so row order is
     * part of the comparison.
     */
    private static String text(List<SimpleFilterRow> rows) {
        StringBuilder text = new StringBuilder();
        rows.forEach(r -> text.append(r.getFieldName()).append(' ').append(r.getCompareType()).append(' ')
                .append(r.getValue().get(0).getValue()).append('|'));
        return text.toString();
    }
}
