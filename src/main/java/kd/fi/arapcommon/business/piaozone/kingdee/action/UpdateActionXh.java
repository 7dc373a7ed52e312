/*
 * Posts an invoice update to /invoice/update with a configuration the caller passes in, unlike the
 * release and voucher actions, which look theirs up.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;

/**
 * 更新发票云中的发票：关联的单据（收票单）
 */
public class UpdateActionXh extends AbstractActionXh {

    public UpdateActionXh(InvoiceCloudCfg config, Object invoiceId, String billNo, DynamicObject invoice) {
        super(config, "/invoice/update", body(invoiceId, billNo, invoice));
    }

    /**
     * Carries the serial number, the bill number and the invoice id as a string; three entries in
     * all.
     */
    private static Map<String, Object> body(Object invoiceId, String billNo, DynamicObject invoice) {
        Map<String, Object> body = new HashMap<>(4);
        body.put("serialNo", invoice.getString("serialno"));
        body.put("billNo", billNo);
        body.put("expenseId", String.valueOf(invoiceId));
        return body;
    }
}
