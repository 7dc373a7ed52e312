/*
 * Creates an audited purchase order for tests by handing quantities, prices and flags to the data
 * provider together with a generated bill number.
 */
package kd.fi.arapcommon.unittest.framework.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.arapcommon.unittest.framework.dataprovider.PurOrderBillTestDataProvider;

/**
 * 采购订单测试
 */
public class PurOrderBillTestHelper {

    /**
     * 按数量、单价生成已审核的采购订单
     *
     * @param isPlanSettle 是否按付款计划结算
     * @param isStock      物料行是否为库存物料
     */
    public static DynamicObject getAuditStatusPurOrderBill(BigDecimal[] qtys, BigDecimal[] prices, boolean isPlanSettle, boolean isStock) {
        // The number is CGDD- followed by a newly generated global id, so repeated calls never
        // reuse a bill number.
        return PurOrderBillTestDataProvider.createPurOrderBill("CGDD-" + DBServiceHelper.genGlobalLongId(), qtys, prices, isPlanSettle,
                true, false, isStock);
    }
}
