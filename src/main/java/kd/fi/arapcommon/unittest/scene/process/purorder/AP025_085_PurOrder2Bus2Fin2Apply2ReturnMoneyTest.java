/*
 * Tests one purchase-order flow with a pause before each later step. The order is pushed straight
 * to payment bills, which are saved, given billstatus "C" and paid. Then the order goes to an
 * estimated payable, then a finance payable, a payment application and another payment bill. A
 * return-money receipt of 100 is created and linked to that last payment bill. The first payment
 * bills are then cancelled with cancelpay, and the order is reloaded to check that its head
 * amounts are zero. initData deletes earlier runs' bills by their fixed bill numbers.
 */
package kd.fi.arapcommon.unittest.scene.process.purorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.unittest.framework.check.PurOrderBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.CasRecBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.PurOrderBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.CasPayBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.PayApplyBillTestHelper;

import org.junit.Test;

/**
 * @desc: 采购订单->暂估应付->财务应付->付款申请->付款单->退款退票（计划行）
 */
public class AP025_085_PurOrder2Bus2Fin2Apply2ReturnMoneyTest extends AbstractJUnitTestPlugIn {

    public AP025_085_PurOrder2Bus2Fin2Apply2ReturnMoneyTest() {
    }

    @Override
    public void initData() {
        super.initData();
        List<String> deleteBusAps = Collections.singletonList("AP025_085_busApBill_1");
        // Deleting by billno with an "in" filter removes only bills with these exact numbers, so a
        // rerun does not meet bills left by an earlier run.
        DeleteServiceHelper.delete("ap_busbill", new QFilter[]{new QFilter("billno", "in", deleteBusAps)});
        List<String> deleteFinAps = Collections.singletonList("AP025_085_finApBill_1");
        DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "in", deleteFinAps)});
        List<String> deleteApplys = Collections.singletonList("AP025_085_payapply_1");
        DeleteServiceHelper.delete("ap_payapply", new QFilter[]{new QFilter("billno", "in", deleteApplys)});
        List<String> deletePayBills = Collections.singletonList("AP025_085_payBill_1");
        DeleteServiceHelper.delete("cas_paybill", new QFilter[]{new QFilter("billno", "in", deletePayBills)});
        List<String> deleteRecBills = Collections.singletonList("AP025_085_recBill_1");
        DeleteServiceHelper.delete("cas_recbill", new QFilter[]{new QFilter("billno", "in", deleteRecBills)});
    }
    @TestMethod(1)
    @DisplayName("采购订单->暂估应付->财务应付->付款申请->付款单->退款退票(计划行)")
    @Test
    public void purOrderUnitTest_001() {
        //创建采购订单
        DynamicObject purOrderBillOne = PurOrderBillTestDataProvider.createPurOrderBill(
                "AP025_085_purOrder_1", true, true, true);
        long orderOneId = purOrderBillOne.getLong("id");
        List<Long> orderList = new ArrayList<>(1);
        orderList.add(orderOneId);
        //采购订单->付款单
        List<DynamicObject> payBillList = BOTPHelper.push("pm_purorderbill", "cas_paybill", orderList);
        DynamicObject[] payBillArray = payBillList.toArray(new DynamicObject[0]);
        OperateOption option = OperateOption.create();
        OperationResult save = OperationServiceHelper.executeOperate("save", "cas_paybill", payBillArray, option);
        //操作结果断言
        OperationHelper.assertResult(save);
        // The ids come from the saved array, and the bills are reloaded with the cas_paybill
        // metadata, so the status change is made on stored copies.
        Long[] payBillIds = Arrays.stream(payBillArray).map(payBill -> payBill.getLong("id")).toArray(Long[]::new);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cas_paybill");
        DynamicObject[] payBills = BusinessDataServiceHelper.load(payBillIds, entityType);
        // billstatus is set on every reloaded bill and written with SaveServiceHelper.save rather
        // than an operation. The pay operation then runs on these bills.
        Arrays.stream(payBills).forEach(payBill -> payBill.set("billstatus", "C"));

        //保存付款单
        SaveServiceHelper.save(payBills);
        //付款单付款
        OperateOption payOption = OperateOption.create();
        OperationResult pay = OperationServiceHelper.executeOperate("pay", "cas_paybill", payBills, payOption);
        //操作结果断言
        OperationHelper.assertResult(pay);
        // The estimated payable is pushed from the same order only after the directly pushed
        // payment bills have been paid.
        DynamicObject[] busApBills = BusBillTestHelper.fullPushBusApBill("pm_purorderbill", Collections.singletonList(orderOneId), "AP025_085_busApBill_1");
        // 暂估应付->财务应付
        DynamicObject[] finApBills = FinApBillTestHelper.fullPushFinApBill("ap_busbill", Collections.singletonList(busApBills[0].getLong("id")), "AP025_085_finApBill_1");
        //财务应付->付款申请
        DynamicObject[] payApplyBills = PayApplyBillTestHelper.fullPushPayApply("ap_finapbill", Collections.singletonList(finApBills[0].getLong("id")), "AP025_085_payapply_1");
        //付款申请->付款单
        DynamicObject[] payBills1 = CasPayBillTestHelper.fullPushPayBill("ap_payapply", Collections.singletonList(payApplyBills[0].getLong("id")), "AP025_085_payBill_1");
        //等待5秒后再退款
        try {
            // Waits five seconds before the refund. An interrupt is swallowed, so the wait can end
            // early and the test still continues.
            Thread.sleep(5000);
        } catch (InterruptedException ignored) {
        }
        DynamicObject recBill = CasRecBillTestDataProvider.createCasRecBillByReturnMoney("AP025_085_recBill_1", BigDecimal.valueOf(100), true, true);
        // The receipt is linked only to the payment bill pushed from the payment application, not
        // to the payment bills pushed straight from the order.
        CasPayBillTestHelper.executeReturnMoney(this, payBills1[0].getLong("id"), recBill.getLong("id"));

        OperateOption CancelPayOption = OperateOption.create();
        // cancelpay runs on payBillIds, the payment bills pushed straight from the order and paid
        // earlier, after the other bill has been refunded.
        OperationResult CancelPay = OperationServiceHelper.executeOperate("cancelpay", "cas_paybill", payBillIds, CancelPayOption);
        OperationHelper.assertResult(CancelPay);
        try {
            // Waits six seconds before reloading the order. An interrupt is ignored here as well.
            Thread.sleep(6000);
        } catch (InterruptedException ignored) {
        }
        //采购订单校验，表头金额为0
        purOrderBillOne = BusinessDataServiceHelper.loadSingle(orderOneId, "pm_purorderbill");
        // After the refund and cancelpay, both order head amounts are expected to be zero.
        PurOrderBillTestChecker.validatePurOrderHeadAmt(purOrderBillOne, BigDecimal.ZERO, BigDecimal.ZERO);
    }
}
