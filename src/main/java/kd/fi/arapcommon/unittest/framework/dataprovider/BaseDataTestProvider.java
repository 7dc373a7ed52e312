/*
 * Supplies the base data the tests build bills on, such as organization, currency, customer,
 * supplier, material and pay or receipt properties, each found by a fixed number and created on
 * first use. get looks the record up by number and, if absent, hands number, name and any extra
 * field pairs to save, which builds and saves a new object. getDetailInitOrg also makes sure
 * payable and receivable initialization records and the ap_003 and ar_003 parameters exist for the
 * organization.
 */
package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/**
 * 测试基础资料：按编号加载，不存在时创建
 */
public class BaseDataTestProvider {

    /**
     * 已完成应收、应付初始化且按明细行结算的测试组织
     */
    public static DynamicObject getDetailInitOrg() {
        DynamicObject org = get("bos_org", "arap_ut_org", "应收应付测试组织");
        for (String init : new String[] {"ap_init", "ar_init"}) {
            // Setup runs once per module: only when no ap_init or ar_init record exists for the
            // org are the record saved and the parameter set, so repeat calls leave existing setup
            // alone.
            if (BusinessDataServiceHelper.load(init, "id", new QFilter[] {new QFilter("org", "=", org.getPkValue())}).length == 0) {
                // Base currency is CNY and the start date is the epoch.
                save(init, "org", org, "basecurrency", getCurrencyCNY(), "startdate", new Date(0));
                // The boolean is true for ar_init, and the parameter key follows it: ar_003 for
                // receivables, ap_003 for payables, each set to "1".
                SystemParameterHelper.setSystemParameter("ar_init".equals(init), org.getLong("id"),
                        Collections.singletonMap("ar_init".equals(init) ? "ar_003" : "ap_003", "1"));
            }
        }
        return org;
    }

    public static DynamicObject getCurrencyCNY() {
        return get("bd_currency", "CNY", "人民币", "amtprecision", 2);
    }

    public static DynamicObject getCustomer() {
        return get("bd_customer", "arap_ut_customer", "应收测试客户");
    }

    public static DynamicObject getSupplier() {
        return get("bd_supplier", "arap_ut_supplier", "应付测试供应商");
    }

    /**
     * 库存物料（基本单位：个）
     */
    public static DynamicObject getStockMaterial() {
        // The unit lookup runs before the material lookup, so the unit record is ensured even when
        // the material already exists.
        return get("bd_material", "arap_ut_material", "应收应付测试物料", "baseunit", get("bd_measureunits", "arap_ut_pcs", "个"));
    }

    /**
     * 按金额基准的付款性质
     */
    public static DynamicObject getPayPropertyByAmtBenchmark() {
        return get("ap_payproperty", "arap_ut_amtbenchmark", "按金额基准", "isbasedonamt", true);
    }

    /**
     * 按金额基准的收款性质
     */
    public static DynamicObject getRecPropertyAmtBenchmark() {
        return get("ar_recproperty", "arap_ut_amtbenchmark", "按金额基准", "isbasedonamt", true);
    }

    private static DynamicObject get(String entity, String number, String name, Object... fields) {
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, "number", new QFilter[] {new QFilter("number", "=", number)});
        // An existing record is returned as found; extra fields apply only when creating, so
        // changing them here does not update data already saved.
        if (found.length > 0) {
            return found[0];
        }
        // Four slots for the number and name pairs, then the caller's pairs; e.g. getCurrencyCNY
        // gives number, CNY, name, its name, amtprecision, 2.
        Object[] all = new Object[fields.length + 4];
        System.arraycopy(new Object[] {"number", number, "name", name}, 0, all, 0, 4);
        System.arraycopy(fields, 0, all, 4, fields.length);
        return save(entity, all);
    }

    private static DynamicObject save(String entity, Object... fields) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        // fields alternate property name and value, so the count must be even; the object is saved
        // as built, with no bill operation run on it.
        for (int i = 0; i < fields.length; i += 2) {
            object.set((String) fields[i], fields[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {object});
        return object;
    }
}
