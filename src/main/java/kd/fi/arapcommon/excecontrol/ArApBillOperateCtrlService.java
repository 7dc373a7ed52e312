/*
 * Decides whether a bill operation may run without confirmation. It compares the current operation
 * key with the standard operation that ArApStandardOperateParam derives from the entity and
 * operation type, and lets a few payable save variants through. Otherwise it returns a localized
 * warning that names the standard operation.
 */
package kd.fi.arapcommon.excecontrol;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.arapcommon.vo.ArApStandardOperateParam;

/**
 * 应收应付单据操作控制服务
 */
public class ArApBillOperateCtrlService implements IExecCtrlService<Object> {

    @Override
    @SuppressWarnings("unchecked")
    public <T> T execute(Object... param) {
        // 参数不合法时不做控制
        if (param == null || param.length != 1) {
            return null;
        }

        Map<String, Object> msgMap = new HashMap<>(2);
        // The single argument must be a Map of strings holding entityNumber, opType and
        // operatekey; any other type fails on this cast.
        Map<String, String> map = (Map<String, String>) param[0];
        // 入参
        String entityNumber = map.get("entityNumber");
        String opType = map.get("opType");
        String operatekey = map.get("operatekey");

        // 控制参数及标准产品操作定义
        ArApStandardOperateParam opParam = new ArApStandardOperateParam(entityNumber, opType);
        String standardOpNumber = opParam.getStandardOpNumber();
        // 标准产品操作与当前操作一致，正常执行
        if ("unkonw".equals(standardOpNumber) || standardOpNumber.equals(operatekey)) {
            msgMap.put("isSuccess", Boolean.TRUE);
            msgMap.put("errMsg", null);
        }
        // 当前是保存分摊方案，无需确认
        else if ("ap_finapbill".equals(entityNumber) && "save".equals(opType) && "assignsave".equals(operatekey)) {
            msgMap.put("isSuccess", Boolean.TRUE);
            msgMap.put("errMsg", null);
        }
        // 当前是付款申请保存反分摊或保存分摊，无需确认
        else if ("ap_payapply".equals(entityNumber) && "save".equals(opType) && ("antiassign".equals(operatekey) || "assign".equals(operatekey))) {
            msgMap.put("isSuccess", Boolean.TRUE);
            msgMap.put("errMsg", null);
        }
        // 其他继续执行需确认
        else {
            String standardOpName = opParam.getStandardOpName();
            msgMap.put("isSuccess", Boolean.FALSE);
            msgMap.put("errMsg", ResManager.loadKDString(
                    "当前执行的操作为非标准产品的%s类操作，继续执行可能造成数据错误，是否继续？","ArApBillOperateCtrlService_0", "fi-arapcommon", new Object[] { standardOpName }));
        }

        // Returns a two-entry map with isSuccess and errMsg, and errMsg is null whenever isSuccess
        // is true.
        return (T) msgMap;
    }
}
