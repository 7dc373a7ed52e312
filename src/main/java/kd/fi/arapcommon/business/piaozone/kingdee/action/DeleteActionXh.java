/*
 * Posts a release request to /invoice/release using the organization's configuration. That
 * configuration is looked up in the constructor, which can throw PZAuthException before anything
 * is sent.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;

/**
 * 解除发票云中发票与单据的关联（释放发票）
 */
public class DeleteActionXh extends AbstractActionXh {

    public DeleteActionXh(DynamicObject org, Object invoiceId, DynamicObject invoice) {
        super(KingdeeInvoiceCloudConfig.getConfig(org), "/invoice/release", body(invoiceId, invoice));
    }

    /**
     * Sends the invoice's serialno and the invoice id as a string; String.valueOf turns a null id
     * into "null".
     */
    private static Map<String, Object> body(Object invoiceId, DynamicObject invoice) {
        Map<String, Object> body = new HashMap<>(2);
        body.put("serialNo", invoice.getString("serialno"));
        body.put("expenseId", String.valueOf(invoiceId));
        return body;
    }
}
