/*
 * Thin entry points for estimated payable tests. One method pushes source bills to ap_busbill with
 * a null rule id and then submits and audits them. The other runs any named operation through the
 * shared helper.
 */
package kd.fi.arapcommon.unittest.framework.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 暂估单测试
 */
public class BusBillTestHelper {

    /**
     * 下推暂估应付单并保存、提交、审核
     */
    public static DynamicObject[] fullPushBusApBill(String srcEntity, List<Long> srcBillIds, String billNo) {
        return BillPushTestHelper.push(srcEntity, "ap_busbill", srcBillIds, billNo, null, "submit", "audit");
    }

    /**
     * 执行操作并断言成功
     */
    public static void executeOperation(String operation, String entity, Object[] billIds) {
        BillPushTestHelper.execute(operation, entity, billIds);
    }
}
