/*
 * Pushes source bills into purchase inbound bills with a null rule id, saves, submits and audits
 * them, and returns the reloaded bills.
 */
package kd.fi.arapcommon.unittest.framework.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 采购入库单测试
 */
public class PurInBillTestHelper {

    /**
     * 下推采购入库单并保存、提交、审核
     */
    public static DynamicObject[] fullPushPurInBill(String srcEntity, List<Long> srcBillIds, String billNo) {
        return BillPushTestHelper.push(srcEntity, "im_purinbill", srcBillIds, billNo, null, "submit", "audit");
    }
}
