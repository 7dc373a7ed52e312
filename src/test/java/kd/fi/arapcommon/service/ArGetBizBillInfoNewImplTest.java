/*
 * Tests getBizBillTicketList, which builds ticket JSON for each receivable from sim_vatinvoice
 * bills linked to its rows. One receivable is linked to two sales contracts and three invoices. A
 * second receivable is linked to a single invoice of type 099. Ticket fields are drawn from the
 * invoice, the receivable header and the linked contracts.
 */
package kd.fi.arapcommon.service;

import static kd.fi.arapcommon.TestData.bill;
import static kd.fi.arapcommon.TestData.link;
import static kd.fi.arapcommon.TestData.org;
import static kd.fi.arapcommon.TestData.row;
import static kd.fi.arapcommon.TestData.save;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class ArGetBizBillInfoNewImplTest {

    /**
     * The invoice's single items row is linked to the receivable's first entry row, and orderno
     * carries the serial number.
     */
    private DynamicObject invoice(DynamicObject finAr, String type, String code, String number, String serialNo) {
        DynamicObject invoice = bill("sim_vatinvoice", "invoicetype", type, "invoicecode", code, "invoiceno", number, "orderno", serialNo);
        link(row(invoice, "items"), "items", "ar_finarbill", finAr, finAr.getDynamicObjectCollection("entry").get(0));
        return save(invoice);
    }

    @Test
    public void eachReceivableGetsOneTicketPerLinkedInvoiceOfAKnownType() {
        DynamicObject org = org("TICKET-ORG");
        DynamicObject cny = save(bill("bd_currency", "number", "CNY", "name", "人民币"));
        Date bookDate = new Date();
        DynamicObject finAr = bill("ar_finarbill", "billno", "AR-T1", "org", org, "currency", cny, "bookdate", bookDate);
        DynamicObject arRow = row(finAr, "entry");
        // Both contracts are linked to the same receivable row; their numbers end up comma-joined
        // in contractnumber.
        for (String contractNo : new String[] {"HT-1", "HT-2"}) {
            DynamicObject contract = bill("conm_salcontract", "billno", contractNo);
            DynamicObject contractRow = row(contract, "billentry");
            save(contract);
            link(arRow, "entry", "conm_salcontract", contract, contractRow);
        }
        save(finAr);
        DynamicObject withoutTickets = bill("ar_finarbill", "billno", "AR-T2", "org", org);
        row(withoutTickets, "entry");
        save(withoutTickets);
        DynamicObject ordinary = invoice(finAr, "026", "044001", "00123", "SN-1");
        DynamicObject train = invoice(finAr, "TRAIN", "", "", "SN-2");
        // A type 099 invoice is linked as well, yet only two tickets are expected from the three
        // invoices.
        invoice(finAr, "099", "044002", "00124", "SN-3");
        // This receivable's only invoice is of type 099, so it is left out of the map (size 1)
        // instead of mapping to an empty list.
        invoice(withoutTickets, "099", "044003", "00125", "SN-4");

        Map<Long, List<JSONObject>> result = new ArGetBizBillInfoNewImpl().getBizBillTicketList("ar_finarbill",
                new HashSet<>(Arrays.asList(finAr.getLong("id"), withoutTickets.getLong("id"))));
        assertEquals(1, result.size());
        List<JSONObject> tickets = result.get(finAr.getLong("id"));
        assertEquals(2, tickets.size());
        JSONObject first = tickets.get(0);
        assertEquals("inv_ord_receiver", first.get("tickettype"));
        // seqno joins invoice code and number: "044001" + "00123" = "04400100123". The train
        // invoice has both blank, and its seqno is the serial number SN-2.
        assertEquals("04400100123", first.get("seqno"));
        assertEquals("SN-1", first.get("uniquecode"));
        assertEquals("true", first.get("MatchingStateBetweenBusinessDocumentsAndVatEInvoice"));
        assertEquals("HT-1,HT-2", first.get("contractnumber"));
        assertEquals(ordinary.getPkValue(), first.get("billid"));
        assertEquals(org.getPkValue(), first.get("org"));
        // Both org and costcompany come from the receivable's org.
        assertEquals(org.getPkValue(), first.get("costcompany"));
        assertEquals(cny.getPkValue(), first.get("currency"));
        assertEquals(bookDate, first.get("bookdate"));
        JSONObject second = tickets.get(1);
        assertEquals("rai_receiver", second.get("tickettype"));
        assertEquals("SN-2", second.get("seqno"));
        // The matching flag is a string: "true" for the 026 invoice and "false" for TRAIN.
        assertEquals("false", second.get("MatchingStateBetweenBusinessDocumentsAndVatEInvoice"));
        assertEquals(train.getPkValue(), second.get("billid"));
    }
}
