// Stand-in for the host platform: the AR/AP initialisation service (the init records ap_init / ar_init per org,
// and the exchange rates bd_exrate).
package kd.bos.ext.fi.plugin.ArApConvert;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InitServiceHelper {

    /** Org id to the org's AR (or AP) init record. */
    public static Map<Long, DynamicObject> loadInitInfos(Set<Long> orgIds, boolean isAr) {
        Map<Long, DynamicObject> infos = new HashMap<>();
        for (DynamicObject info : BusinessDataServiceHelper.load(isAr ? "ar_init" : "ap_init", "org,basecurrency,startdate",
                new QFilter[] {new QFilter("org", "in", orgIds)})) {
            infos.put(info.getLong("org.id"), info);
        }
        return infos;
    }

    public static void checkOrgInit(DynamicObject org, Map<Long, DynamicObject> infos, boolean isAr) {
        if (!infos.containsKey(org.getLong("id"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织%s未完成%s初始化，请检查。", "InitServiceHelper_0", "fi-arapcommon"),
                    org.getString("name"), isAr ? ResManager.loadKDString("应收", "InitServiceHelper_1", "fi-arapcommon")
                            : ResManager.loadKDString("应付", "InitServiceHelper_2", "fi-arapcommon")));
        }
    }

    /**
     * The base currency from the init record; unless the rule maps the rate itself, the exchange rate and
     * quotation from the bill currency to it (1 for the same currency, 0 when no rate is kept).
     */
    public static void setInitValue(DynamicObject bill, DynamicObject info, boolean isSettingForExchange) {
        DynamicObject baseCurrency = info.getDynamicObject("basecurrency");
        bill.set("basecurrency", baseCurrency);
        if (isSettingForExchange) {
            return;
        }
        long currencyId = bill.getLong("currency.id");
        if (currencyId == 0 || currencyId == baseCurrency.getLong("id")) {
            bill.set("exchangerate", BigDecimal.ONE);
            bill.set("quotation", "0");
            return;
        }
        DynamicObject[] rates = BusinessDataServiceHelper.load("bd_exrate", "excval,quotation",
                new QFilter[] {new QFilter("currency", "=", currencyId).and("tocurrency", "=", baseCurrency.getLong("id"))});
        bill.set("exchangerate", rates.length == 0 ? BigDecimal.ZERO : rates[0].getBigDecimal("excval"));
        if (rates.length > 0) {
            bill.set("quotation", rates[0].getString("quotation"));
        }
    }
}
