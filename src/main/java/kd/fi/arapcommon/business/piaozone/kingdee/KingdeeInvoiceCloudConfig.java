/*
 * Looks up invoice-cloud settings in ap_invcloudcfg and turns the found row into an
 * InvoiceCloudCfg. When no row is found it throws PZAuthException naming the organization id or
 * tax number. Lookup is either by organization or by a tax number contained in a row's '='-joined
 * taxregnum. The group-pattern flag comes from ConfigCache.
 */
package kd.fi.arapcommon.business.piaozone.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.business.piaozone.exception.PZAuthException;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;

/**
 * 发票云配置：按组织保存的发票云设置（ap_invcloudcfg）
 */
public class KingdeeInvoiceCloudConfig {

    /**
     * The same five fields are selected for every lookup and read back by toConfig.
     */
    private static final String SELECTORS = "taxregnum,firmname,url,clientid,clientsecret";

    public static InvoiceCloudCfg getConfig(long orgId) {
        // The org id, as text, is also what the error message names if nothing is configured.
        return toConfig(load(new QFilter("org", "=", orgId)), String.valueOf(orgId));
    }

    public static InvoiceCloudCfg getConfig(DynamicObject org) {
        return getConfig(org.getLong("id"));
    }

    /**
     * 企业税号所属组织的发票云配置
     */
    public static InvoiceCloudCfg getConfigByTaxNo(String taxNo) {
        // Scans every row unfiltered, because the tax number may sit inside a joined value. For
        // example, taxregnum "A=B" matches taxNo "B". If several rows contain it, the last one
        // loaded wins.
        DynamicObject found = null;
        for (DynamicObject setting : BusinessDataServiceHelper.load("ap_invcloudcfg", SELECTORS, new QFilter[0])) {
            for (String settingTaxNo : setting.getString("taxregnum").split("=")) {
                if (settingTaxNo.equals(taxNo)) {
                    found = setting;
                }
            }
        }
        return toConfig(found, taxNo);
    }

    /**
     * 是否集团模式：一个组织对应多个企业税号（配置 ap_stdconfig.invcloud_grouppattern）
     */
    public static boolean isGroupPattern() {
        // Anything other than the exact string "true", including an unset key, means false.
        return "true".equals(ConfigCache.get("ap_stdconfig", "invcloud_grouppattern"));
    }

    private static DynamicObject load(QFilter filter) {
        DynamicObject[] settings = BusinessDataServiceHelper.load("ap_invcloudcfg", SELECTORS, new QFilter[] {filter});
        // When an organization has several rows, only the first one returned is used.
        return settings.length == 0 ? null : settings[0];
    }

    /**
     * owner only fills the error text.
     */
    private static InvoiceCloudCfg toConfig(DynamicObject setting, String owner) {
        if (setting == null) {
            throw new PZAuthException(new ErrorCode("invcloud_config_missing",
                    String.format(ResManager.loadKDString("%s未配置发票云。", "KingdeeInvoiceCloudConfig_0", "fi-arapcommon"), owner)));
        }
        return new InvoiceCloudCfg(setting.getString("taxregnum"), setting.getString("firmname"), setting.getString("url"),
                setting.getString("clientid"), setting.getString("clientsecret"));
    }
}
