/*
 * Posts a SaveVoucherRequestParam to /voucher/save with the configuration matched by buyer tax
 * number. An unmatched tax number throws from the constructor.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import kd.fi.arapcommon.business.piaozone.info.SaveVoucherRequestParam;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;

/**
 * 推送凭证到发票云凭证池，使用购买方税号所属组织的发票云配置
 */
public class GenVoucherActionXh extends AbstractActionXh {

    public GenVoucherActionXh(String buyerTaxNo, SaveVoucherRequestParam param) {
        super(KingdeeInvoiceCloudConfig.getConfigByTaxNo(buyerTaxNo), "/voucher/save", param);
    }
}
