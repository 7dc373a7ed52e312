/*
 * Decides whether an operation type has a standard operation on a receivable or payable bill, and
 * fixes the result when the object is built. Only the six listed entities and the six listed types
 * qualify. The name lookup uses the same map, so the no-standard marker falls back to itself as
 * its name.
 */
package kd.fi.arapcommon.vo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 应收应付单据的标准产品操作：某操作类型在该单据上的标准操作编码及名称
 */
public class ArApStandardOperateParam {

    /**
     * Marker stored when no standard operation applies; it is never a key of STANDARD_OPS.
     */
    private static final String UNKNOWN = "unkonw";

    private static final List<String> ARAP_BILLS = Arrays.asList("ap_finapbill", "ar_finarbill", "ap_busbill", "ar_busbill", "ap_payapply", "ap_invoice");

    /**
     * Filled once in the static block with localized names and only read afterwards.
     */
    private static final Map<String, String> STANDARD_OPS = new HashMap<>(8);

    static {
        STANDARD_OPS.put("save", ResManager.loadKDString("保存", "ArApStandardOperateParam_0", "fi-arapcommon"));
        STANDARD_OPS.put("submit", ResManager.loadKDString("提交", "ArApStandardOperateParam_1", "fi-arapcommon"));
        STANDARD_OPS.put("unsubmit", ResManager.loadKDString("撤销", "ArApStandardOperateParam_2", "fi-arapcommon"));
        STANDARD_OPS.put("audit", ResManager.loadKDString("审核", "ArApStandardOperateParam_3", "fi-arapcommon"));
        STANDARD_OPS.put("unaudit", ResManager.loadKDString("反审核", "ArApStandardOperateParam_4", "fi-arapcommon"));
        STANDARD_OPS.put("delete", ResManager.loadKDString("删除", "ArApStandardOperateParam_5", "fi-arapcommon"));
    }

    private final String standardOpNumber;

    public ArApStandardOperateParam(String entityNumber, String opType) {
        // Both checks must pass: (ap_finapbill, audit) keeps audit, while (ap_finapbill,
        // pushandsave) and (cas_paybill, audit) both give the marker.
        boolean isStandard = ARAP_BILLS.contains(entityNumber) && STANDARD_OPS.containsKey(opType);
        this.standardOpNumber = isStandard ? opType : UNKNOWN;
    }

    /**
     * @return 标准操作编码；无标准操作时为 "unkonw"
     */
    public String getStandardOpNumber() {
        return standardOpNumber;
    }

    public String getStandardOpName() {
        // For the marker, getOrDefault returns the marker text itself because it is not a key.
        return STANDARD_OPS.getOrDefault(standardOpNumber, standardOpNumber);
    }
}
