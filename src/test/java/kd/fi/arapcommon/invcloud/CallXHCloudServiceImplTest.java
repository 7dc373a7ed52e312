/*
 * Tests CallXHCloudServiceImpl against an InvoiceCloudServer started once per class. The server is
 * reached through an ap_invcloudcfg record for one org and seeded with two collected invoices,
 * SN-1 and SN-2. Tests save ap_invoice bills carrying serial numbers, call the service, then
 * inspect the invoice the server stores, the service's return values or the form it shows. The
 * server is a shared static, so locks and vouchers written by one test stay visible to later ones
 * until stop() runs after the class.
 */
package kd.fi.arapcommon.invcloud;

import static kd.fi.arapcommon.TestData.bill;
import static kd.fi.arapcommon.TestData.org;
import static kd.fi.arapcommon.TestData.row;
import static kd.fi.arapcommon.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import invoicecloud.InvoiceCloudServer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.business.piaozone.exception.PZAuthException;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.invcloud.call.CallXHCloudServiceImpl;

public class CallXHCloudServiceImplTest {

    /**
     * Static fields initialize in textual order, so start() runs first and assigns org. The org
     * declaration below has no initializer and so keeps that value; giving it "= null" would wipe
     * it.
     */
    private static final InvoiceCloudServer CLOUD = start();

    private static DynamicObject org;

    private final CallXHCloudServiceImpl service = new CallXHCloudServiceImpl();

    private static InvoiceCloudServer start() {
        try {
            InvoiceCloudServer cloud = new InvoiceCloudServer("arap", "s3cret");
            org = org("INVCLOUD-ORG");
            // taxregnum and firmname each hold two values joined by '='; the assistant test later
            // expects two companies.
            save(bill("ap_invcloudcfg", "org", org, "taxregnum", "91310000A=91310000B", "firmname", "甲公司=乙公司",
                    "url", cloud.getUrl(), "clientid", "arap", "clientsecret", "s3cret"));
            // SN-404 is never collected, so the server does not know it.
            for (String serialNo : new String[] {"SN-1", "SN-2"}) {
                JSONObject invoice = new JSONObject();
                invoice.put("serialNo", serialNo);
                invoice.put("invoiceNo", "NO-" + serialNo);
                invoice.put("buyerTaxNo", "91310000A");
                InvoiceCloudServer.collect(invoice);
            }
            return cloud;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @AfterClass
    public static void stop() {
        CLOUD.stop();
    }

    private static DynamicObject invoice(String billNo, String serialNo) {
        // buyertin matches the buyerTaxNo of the seeded invoices.
        return save(bill("ap_invoice", "billno", billNo, "org", org, "serialno", serialNo, "buyertin", "91310000A"));
    }

    private static List<Long> ids(DynamicObject... bills) {
        return Arrays.stream(bills).map(b -> b.getLong("id")).collect(Collectors.toList());
    }

    @Test
    public void invoicesWithASerialNumberAreUpdatedAndReleasedInTheCloud() {
        DynamicObject sent = invoice("SP-1", "SN-1");
        // A blank serial number and an unknown one in the same call do not stop SN-1 from being
        // updated; no exception is expected.
        service.updateInvoiceCloud(ids(sent, invoice("SP-2", ""), invoice("SP-3", "SN-404")));
        assertEquals("SP-1", InvoiceCloudServer.getInvoice("SN-1").getString("billNo"));
        // expenseId holds the bill's primary key as a string.
        assertEquals(sent.getPkValue().toString(), InvoiceCloudServer.getInvoice("SN-1").getString("expenseId"));
        assertTrue(InvoiceCloudServer.getInvoice("SN-1").getBoolean("locked"));

        // Releasing unlocks the invoice and clears its billNo; a tax deduction then locks it
        // again.
        service.releaseInvoice(ids(sent));
        assertFalse(InvoiceCloudServer.getInvoice("SN-1").getBoolean("locked"));
        assertNull(InvoiceCloudServer.getInvoice("SN-1").getString("billNo"));

        service.updateTaxDeduction(ids(sent));
        assertTrue(InvoiceCloudServer.getInvoice("SN-1").getBoolean("locked"));
    }

    @Test
    public void cloudInvoicesAreQueriedBySerialNumber() {
        // The map pairs an org id with comma-joined serial numbers. The results come back in that
        // order.
        List<InvoiceVO> invoices = service.queryCloudInvoice(Collections.singletonMap(org.getLong("id"), "SN-1,SN-2"));
        assertEquals(Arrays.asList("NO-SN-1", "NO-SN-2"), invoices.stream().map(i -> i.invoiceNo).collect(Collectors.toList()));
        // An empty map gives null, while an unknown serial number throws PZAuthException.
        assertNull(service.queryCloudInvoice(Collections.emptyMap()));
        try {
            service.queryCloudInvoice(Collections.singletonMap(org.getLong("id"), "SN-404"));
            fail();
        } catch (PZAuthException e) {
            assertEquals("发票流水号SN-404不存在", e.getMessage());
        }
    }

    @Test
    public void viewParametersGatherSerialNumbersAndRelatedInvoices() {
        // A comma-separated serial number field is split into a list.
        DynamicObject invoice = invoice("SP-4", "SN-1,SN-2");
        Map<String, Object> params = service.buildViewInvoiceParam(ids(invoice), "ap_invoice", new ArrayList<>());
        assertEquals(Arrays.asList("SN-1", "SN-2"), params.get("serialNos"));
        assertEquals(invoice.getPkValue().toString(), params.get("billId"));
        assertEquals(org.getPkValue().toString(), params.get("orgId"));
        // An invoice bill gives no relevanceExpenseId.
        assertNull(params.get("relevanceExpenseId"));

        DynamicObject apply = bill("ap_payapply", "billno", "FKSQ-9", "settleorg", org);
        // The second row's blank serial number is skipped, so only SN-2 and its invid, as a
        // string, appear.
        row(apply, "inventry", "i_serialno", "SN-2", "invid", invoice.getPkValue());
        row(apply, "inventry", "i_serialno", "", "invid", 1);
        save(apply);
        params = service.buildViewInvoiceParam(ids(apply), "ap_payapply", new ArrayList<>());
        assertEquals(Collections.singletonList("SN-2"), params.get("serialNos"));
        assertEquals(Collections.singletonList(invoice.getPkValue().toString()), params.get("relevanceExpenseId"));
    }

    @Test
    public void theInvoiceAssistantOpensModalWithTheCompaniesOfTheOrg() {
        // The group-pattern option is set in the config cache before the assistant opens.
        ConfigCache.put("ap_stdconfig", "invcloud_grouppattern", "true");
        // The view's model holds a financial payable of the configured org. The anonymous plugin
        // is bound to that view.
        FormView view = new FormView(new DataModel(bill("ap_finapbill", "org", org)));
        AbstractFormPlugin plugin = new AbstractFormPlugin() {
        };
        plugin.setView(view);
        service.showInvoiceAssistant(plugin);

        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("rim_fpzs_main", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals(org.getPkValue(), shown.getCustomParams().get("orgId"));
        assertEquals(2, ((List<?>) shown.getCustomParams().get("companyInfo")).size());
        // The close callback's action id is "selectInvoice_" plus the billId parameter, and it
        // returns to the same plugin.
        assertEquals("selectInvoice_" + shown.getCustomParams().get("billId"), shown.getCloseCallBack().getActionId());
        assertEquals(plugin, shown.getCloseCallBack().getPlugin());
    }

    @Test
    public void onlyInvoicesWhoseVouchersAllReachThePoolAreMarkedSynchronised() {
        DynamicObject pooled = invoice("SP-5", "SN-2");
        DynamicObject unknown = invoice("SP-6", "SN-404");
        // pooled appears twice, giving SP-5 two vouchers and SP-6 one.
        for (DynamicObject invoice : new DynamicObject[] {pooled, pooled, unknown}) {
            save(bill("gl_voucher", "billno", "PZ-" + invoice.getString("billno"), "sourcebilltype", "ap_invoice", "sourcebillid", invoice.getPkValue()));
        }
        service.updateCloudInvoicePool(ids(pooled, unknown));
        // Both vouchers reached SN-2. SN-404 is unknown to the server, so its bill stays
        // unsynchronised.
        assertEquals(2, InvoiceCloudServer.getInvoice("SN-2").getJSONArray("vouchers").size());
        assertTrue(BusinessDataServiceHelper.loadSingle(pooled.getPkValue(), "ap_invoice").getBoolean("synstatus"));
        assertFalse(BusinessDataServiceHelper.loadSingle(unknown.getPkValue(), "ap_invoice").getBoolean("synstatus"));
    }
}
