/*
 * Base for invoice cloud integrations: subclasses implement the cloud operations, and this class
 * supplies the shared data access they use. The helpers load received invoices (ap_invoice) by id
 * and collect each organization's tax registration number and firm name from the invoice cloud
 * config. They also map invoices to the gl_voucher records generated from them, load those
 * vouchers, and mark invoices as synced. callBackInvCloud parses an action's JSON reply and only
 * logs a failure, so callers get no exception from it.
 */
package kd.fi.arapcommon.invcloud.call;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.info.QueryInvoiceDetailInfo;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.business.piaozone.kingdee.action.AbstractActionXh;
import kd.fi.arapcommon.business.piaozone.kingdee.action.ActionResponse;

/**
 * 发票云调用服务
 */
public abstract class AbstractCallCloudService {

    private static final Log log = LogFactory.getLog(AbstractCallCloudService.class);

    /**
     * Abstract operations that each concrete integration implements; several return Object, so
     * their result type is up to the subclass.
     */
    public abstract Object updateInvoiceCloud(List<Long> invoiceIds);

    public abstract Object releaseInvoice(List<Long> invoiceIds);

    public abstract List<InvoiceVO> queryCloudInvoice(Map<Long, String> orgForSerialMap);

    public abstract Object updateTaxDeduction(List<Long> invoiceIds);

    public abstract Map<String, Object> buildViewInvoiceParam(List<Long> billIds, String entityName, List<String> serialNos);

    public abstract void showInvoiceAssistant(AbstractFormPlugin plugin);

    public abstract Object updateCloudInvoicePool(List<Long> invoiceIds);

    /**
     * 收票单
     */
    protected DynamicObject[] queryInvoices(List<Long> invoiceIds) {
        // Loads only billno, org, serialno, buyertin and synstatus for the given invoice ids.
        return BusinessDataServiceHelper.load("ap_invoice", "billno,org,serialno,buyertin,synstatus",
                new QFilter[] {new QFilter("id", "in", invoiceIds)});
    }

    /**
     * 调用发票云接口，失败时记录错误码和描述
     */
    protected void callBackInvCloud(AbstractActionXh action) {
        // execute() returns JSON text that is parsed into ActionResponse. Only errcode "0000"
        // counts as success; any other code is written to the error log with its description and
        // is not thrown.
        ActionResponse response = JSON.parseObject(action.execute(), ActionResponse.class);
        if (!"0000".equals(response.getErrcode())) {
            log.error("call invoice cloud failed: " + response.getDescription() + "(" + response.getErrcode() + ")");
        }
    }

    /**
     * @param orgForSerialMap key：组织id，value：流水号（多个以“,”连接）
     * @return key：组织id，value：组织的企业税号、企业名称（多个以“=”连接）及流水号
     */
    protected Map<Long, QueryInvoiceDetailInfo> queryInvoiceDetailMap(Map<Long, String> orgForSerialMap) {
        // Builds one entry per organization in the input map, so the result has the same keys.
        Map<Long, QueryInvoiceDetailInfo> infoMap = new HashMap<>(orgForSerialMap.size());
        for (Map.Entry<Long, String> entry : orgForSerialMap.entrySet()) {
            // The organization's invoice cloud config supplies the tax registration number and
            // firm name; the serial-number string is passed on unsplit.
            InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(entry.getKey());
            infoMap.put(entry.getKey(), new QueryInvoiceDetailInfo(entry.getKey(), config.getTaxRegnum(), config.getFirmname(), entry.getValue()));
        }
        return infoMap;
    }

    /**
     * 查看发票的单据
     */
    protected DynamicObject[] getViewInvoiceBill(List<Long> billIds, String entityName) {
        return BusinessDataServiceHelper.load(billIds.toArray(), EntityMetadataCache.getDataEntityType(entityName));
    }

    /**
     * 单据在发票云中的编号：实体_单据ID
     */
    protected String getBillNoCachedInCloud(String entityName, DynamicObject bill) {
        // E.g. entity ap_finapbill and id 123 give "ap_finapbill_123".
        return entityName + "_" + bill.getPkValue();
    }

    /**
     * @return key：发票id，value：由该发票生成的凭证id
     */
    protected Map<Long, List<Long>> getInvoiceForVoucherMap(List<Long> invoiceIds) {
        Map<Long, List<Long>> invoiceForVoucherMap = new HashMap<>(invoiceIds.size());
        // Vouchers are matched on source bill type ap_invoice and on the invoice ids as source
        // bill ids.
        QFilter filter = new QFilter("sourcebilltype", "=", "ap_invoice").and("sourcebillid", "in", invoiceIds);
        for (DynamicObject voucher : BusinessDataServiceHelper.load("gl_voucher", "sourcebillid", new QFilter[] {filter})) {
            // Each voucher id is grouped under its source invoice id; an invoice without a voucher
            // gets no key.
            invoiceForVoucherMap.computeIfAbsent(voucher.getLong("sourcebillid"), k -> new ArrayList<>(2)).add(voucher.getLong("id"));
        }
        return invoiceForVoucherMap;
    }

    /**
     * @return key：凭证id，value：凭证
     */
    protected Map<Long, DynamicObject> getVoucherMap(Map<Long, List<Long>> invoiceForVoucherMap) {
        List<Long> voucherIds = new ArrayList<>(8);
        // Voucher ids from all invoices are merged into one list, so the vouchers are loaded in a
        // single call.
        invoiceForVoucherMap.values().forEach(voucherIds::addAll);
        Map<Long, DynamicObject> voucherMap = new HashMap<>(voucherIds.size());
        for (DynamicObject voucher : BusinessDataServiceHelper.load("gl_voucher", "billno,period,bizdate,bookeddate",
                new QFilter[] {new QFilter("id", "in", voucherIds)})) {
            voucherMap.put(voucher.getLong("id"), voucher);
        }
        return voucherMap;
    }

    /**
     * 发票标记为已同步
     */
    protected void updateInvoiceSynStatus(List<DynamicObject> invoices) {
        for (DynamicObject invoice : invoices) {
            // Sets synstatus to true on each invoice, then saves all of them in one batch call.
            invoice.set("synstatus", true);
        }
        SaveServiceHelper.save(invoices.toArray(new DynamicObject[0]));
    }
}
