/*
 * Reads the arap application's splitbycorebill parameter as a boolean.
 */
package kd.fi.arapcommon.service.plan.split.helper;

import kd.bos.servicehelper.parameter.AppParameterServiceHelper;

/**
 * 计划行拆分参数
 */
public class PlanSplitServiceHelper {

    /**
     * 应收应付参数：计划行是否按核心单据拆分（应用 arap 的公共参数 splitbycorebill）
     */
    public static boolean isSplitByCoreBill() {
        Object value = AppParameterServiceHelper.getParameter("arap", 0L, "splitbycorebill");
        // Boolean true, "true" and "1" count as on; null or any other value is off.
        return Boolean.TRUE.equals(value) || "true".equals(value) || "1".equals(value);
    }
}
