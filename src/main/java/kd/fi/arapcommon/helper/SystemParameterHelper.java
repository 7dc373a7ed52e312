/*
 * Reads and saves receivable or payable application parameters per organization through
 * AppParameterServiceHelper. A boolean flag chooses the app number "ar" or "ap".
 */
package kd.fi.arapcommon.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.parameter.AppParameterServiceHelper;

/**
 * 应收/应付系统参数（按组织）
 */
public class SystemParameterHelper {

    private static String getAppNumber(boolean isAr) {
        return isAr ? "ar" : "ap";
    }

    /**
     * @return key：组织id，value：该组织的参数值
     */
    public static Map<Long, Object> batchGetAppParameter(boolean isAr, Collection<Long> orgIds, String key) {
        // Makes one parameter lookup per organization id; a duplicate id ends up as a single map
        // entry.
        Map<Long, Object> values = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            values.put(orgId, AppParameterServiceHelper.getParameter(getAppNumber(isAr), orgId, key));
        }
        return values;
    }

    public static Object getAPAppParameter(long orgId, String key) {
        return AppParameterServiceHelper.getParameter(getAppNumber(false), orgId, key);
    }

    public static Object getARAppParameter(long orgId, String key) {
        return AppParameterServiceHelper.getParameter(getAppNumber(true), orgId, key);
    }

    public static void setSystemParameter(boolean isAr, long orgId, Map<String, Object> params) {
        // Saves the whole parameter map for one organization under the chosen app.
        AppParameterServiceHelper.saveParameters(getAppNumber(isAr), orgId, params);
    }
}
