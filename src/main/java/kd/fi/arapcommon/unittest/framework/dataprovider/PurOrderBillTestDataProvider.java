/*
 * Creates and saves purchase orders for tests, optionally submitting and auditing them. The two
 * shorter overloads fall through to the full one, with two rows of 2 × 10 and non-stock material
 * by default. The full one builds the material rows, splits their total into two payment plan
 * rows, saves through the save operation and asserts each operation's result.
 */
package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.helper.OperationHelper;

/**
 * 采购订单测试数据
 */
public class PurOrderBillTestDataProvider {

    /**
     * Default quantities and prices for the two-row order, paired by index with PRICES.
     */
    private static final BigDecimal[] QTYS = {BigDecimal.valueOf(2), BigDecimal.valueOf(2)};

    private static final BigDecimal[] PRICES = {BigDecimal.TEN, BigDecimal.TEN};

    /**
     * 两行物料各 2 × 10、合计 40 的采购订单，付款计划 10 和 30
     *
     * @param isPlanSettle 是否按付款计划结算
     * @param isAudit      是否提交并审核
     * @param isPrepay     是否预付
     */
    public static DynamicObject createPurOrderBill(String billNo, boolean isPlanSettle, boolean isAudit, boolean isPrepay) {
        return createPurOrderBill(billNo, isPlanSettle, isAudit, isPrepay, false);
    }

    /**
     * @param isStock 物料行是否为库存物料（可入库）
     */
    public static DynamicObject createPurOrderBill(String billNo, boolean isPlanSettle, boolean isAudit, boolean isPrepay, boolean isStock) {
        return createPurOrderBill(billNo, QTYS, PRICES, isPlanSettle, isAudit, isPrepay, isStock);
    }

    /**
     * 按数量、单价构造采购订单，付款计划为合计的 1/4 和 3/4
     */
    public static DynamicObject createPurOrderBill(String billNo, BigDecimal[] qtys, BigDecimal[] prices, boolean isPlanSettle,
                                                   boolean isAudit, boolean isPrepay, boolean isStock) {
        DynamicObject order = new DynamicObject(EntityMetadataCache.getDataEntityType("pm_purorderbill"));
        order.set("billno", billNo);
        order.set("billstatus", "A");
        order.set("org", BaseDataTestProvider.getDetailInitOrg());
        order.set("supplier", BaseDataTestProvider.getSupplier());
        order.set("currency", BaseDataTestProvider.getCurrencyCNY());
        order.set("exchangerate", BigDecimal.ONE);
        order.set("bizdate", new Date());
        order.set("settlebyplan", isPlanSettle);
        order.set("isprepay", isPrepay);
        BigDecimal total = BigDecimal.ZERO;
        // qtys and prices pair by index, so prices needs at least as many entries as qtys.
        for (int i = 0; i < qtys.length; i++) {
            DynamicObject row = order.getDynamicObjectCollection("billentry").addNew();
            // Non-stock rows carry no material at all.
            row.set("material", isStock ? BaseDataTestProvider.getStockMaterial() : null);
            row.set("qty", qtys[i]);
            row.set("price", prices[i]);
            row.set("amount", qtys[i].multiply(prices[i]));
            total = total.add(qtys[i].multiply(prices[i]));
        }
        // Dividing by 4 always has an exact decimal result, so no rounding mode is needed; e.g. a
        // total of 40 gives a first plan of 10.
        BigDecimal firstPlan = total.divide(BigDecimal.valueOf(4));
        order.getDynamicObjectCollection("purbillentry_pay").addNew().set("payamount", firstPlan);
        // The second plan is taken as the remainder, so the two plans add up to the total; 40
        // minus 10 gives 30.
        order.getDynamicObjectCollection("purbillentry_pay").addNew().set("payamount", total.subtract(firstPlan));
        OperationHelper.assertResult(OperationServiceHelper.executeOperate("save", "pm_purorderbill", new DynamicObject[] {order}, OperateOption.create()));
        if (isAudit) {
            // Submit must come before audit; both go by primary key.
            for (String operation : new String[] {"submit", "audit"}) {
                OperationHelper.assertResult(OperationServiceHelper.executeOperate(operation, "pm_purorderbill",
                        new Object[] {order.getPkValue()}, OperateOption.create()));
            }
            // The operations work on the stored bill, so the returned in-memory object is marked
            // audited by hand to match.
            order.set("billstatus", "C");
        }
        return order;
    }
}
