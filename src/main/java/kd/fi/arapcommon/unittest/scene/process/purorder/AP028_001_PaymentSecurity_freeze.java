/*
 * Checks the freeze state of a financial payable built from purchase orders as payment bills are
 * pushed from those orders, paid and cancelled. testCase1 follows one order with material-line
 * settlement: the payable must be allfreeze before payment, unfreeze after it, allfreeze again
 * after cancellation, and it is then paid again and pushed into a payment application. testCase2
 * uses two plan-line orders with only the first one paid, and checks a partly frozen head with
 * per-entry states, then checks that everything is unfrozen once the second order is paid.
 * pushPaidPayBill is the shared way to produce a paid payment bill from orders, and fixed sleeps
 * wait for the asynchronous freeze updates.
 */
package kd.fi.arapcommon.unittest.scene.process.purorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.unittest.framework.dataprovider.PurOrderBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.PayApplyBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.PurInBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.PurOrderBillTestHelper;

import org.junit.Test;

/**
 * 账务冻结：采购订单--采购入库--业务应付--应付单-- 采购订单付款单 --付款申请单
 */
public class AP028_001_PaymentSecurity_freeze extends AbstractJUnitTestPlugIn {

    // 物料行结算 全部冻结 -> 付款单付款 全部解冻 ->取消付款 全部冻结->再次付款
    @TestMethod(1)
    @DisplayName("物料行结算")
    @Test
    public void testCase1() throws Exception {
        // The quantity and price arrays are passed together and line up by index: 10 at price 10
        // and 20 at price 20.
        BigDecimal[] qtys = {BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
        BigDecimal[] prices = {BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
        // 采购订单
        DynamicObject purOrderBill = PurOrderBillTestHelper.getAuditStatusPurOrderBill(qtys, prices, false, true);
        long purOrderBillId = purOrderBill.getLong("id");
        // 采购入库
        DynamicObject[] purInBills;
        // Bill numbers take a freshly generated global id, so repeated runs never reuse a number;
        // this class has no initData cleanup.
        purInBills = PurInBillTestHelper.fullPushPurInBill("pm_purorderbill", Collections.singletonList(purOrderBillId), "CGRK-" + DBServiceHelper.genGlobalLongId());
        DynamicObject purInBill = purInBills[0];
        long purInBillId = purInBill.getLong("id");
        // 业务应付
        DynamicObject[] busApBills = BusBillTestHelper.fullPushBusApBill("im_purinbill", Collections.singletonList(purInBillId), "APUB-" + DBServiceHelper.genGlobalLongId());
        DynamicObject busApBill = busApBills[0];
        long busApBillId = busApBill.getLong("id");
        // 应付单
        DynamicObject[] finApBills = FinApBillTestHelper.fullPushFinApBill("ap_busbill", Collections.singletonList(busApBillId), "AP-" + DBServiceHelper.genGlobalLongId());
        DynamicObject finApBill = finApBills[0];
        long finApBillId = finApBill.getLong("id");

        // 直接 查询数据库
        DynamicObjectCollection apBills = QueryServiceHelper.query("ap_finapbill", "id,freezestate", new QFilter[]{new QFilter("id", "=", finApBillId)});
        String freezeState = apBills.get(0).getString("freezestate");
        // At this point nothing has been paid from the order, so the whole payable must be
        // allfreeze.
        KDAssert.assertEquals("冻结状态有误", "allfreeze", freezeState);

        // 采购订单付款单
        List<Long> orderBillIds = new ArrayList<>(2);
        orderBillIds.add(purOrderBillId);
        // Paying from the order is what should release the freeze; the ids are kept for the
        // cancellation below.
        Long[] payBillIds = pushPaidPayBill(orderBillIds);
        // 等待解冻
        Thread.sleep(20000L);
        apBills = QueryServiceHelper.query("ap_finapbill", "id,freezestate", new QFilter[]{new QFilter("id", "=", finApBillId)});
        freezeState = apBills.get(0).getString("freezestate");
        KDAssert.assertEquals("冻结状态有误", "unfreeze", freezeState);
        // 取消付款
        OperateOption CancelPayOption = OperateOption.create();
        // Cancels the same payment bills, which should put the payable back to allfreeze after the
        // 5 second wait.
        OperationResult CancelPay = OperationServiceHelper.executeOperate("cancelpay", "cas_paybill", payBillIds, CancelPayOption);
        OperationHelper.assertResult(CancelPay);

        Thread.sleep(5000L);
        apBills = QueryServiceHelper.query("ap_finapbill", "id,freezestate", new QFilter[]{new QFilter("id", "=", finApBillId)});
        freezeState = apBills.get(0).getString("freezestate");
        KDAssert.assertEquals("冻结状态有误", "allfreeze", freezeState);
        // 再次付款
        OperationResult pay = OperationServiceHelper.executeOperate("pay", "cas_paybill", payBillIds, CancelPayOption);
        OperationHelper.assertResult(pay);
        Thread.sleep(20000L);

        // After the repayment and its wait, a payment application is pushed from the payable under
        // a fixed number; no assertion follows this push.
        PayApplyBillTestHelper.pushPayApplyBill("ap_finapbill", Collections.singletonList(finApBillId), "AP028_001_payapply_1");

        // Removes that payment application by its fixed number, so the next run can push it again
        // under the same number.
        DeleteServiceHelper.delete("ap_payapply", new QFilter[]{new QFilter("billno", "=", "AP028_001_payapply_1")});
    }

    // 计划行结算 订单1已付款 部分冻结 -> 订单2付款后 全部解冻
    @TestMethod(2)
    @DisplayName("计划行结算")
    @Test
    public void testCase2() throws Exception {
        // 采购订单1
        DynamicObject purOrderBillOne = PurOrderBillTestDataProvider.createPurOrderBill("AP028_001_purOrder_1", true, true, false, true);
        // Both orders are created under fixed numbers with identical flags; only the first is paid
        // before the inbound bill is pushed.
        long orderOneId = purOrderBillOne.getLong("id");
        // 采购订单2
        DynamicObject purOrderBill2 = PurOrderBillTestDataProvider.createPurOrderBill("AP028_001_purOrder_2", true, true, false, true);
        long order2Id = purOrderBill2.getLong("id");

        // Only order one is paid here, which is the cause of the partial freeze checked below.
        pushPaidPayBill(Collections.singletonList(orderOneId));

        List<Long> purBillIds = new ArrayList<>(16);
        purBillIds.add(orderOneId);
        purBillIds.add(order2Id);
        // 采购入库 (通过2个采购订单单推单)
        DynamicObject[] purInBills;
        // Both orders are pushed together and only the first inbound bill is used, so the lines of
        // both orders are expected to land on that single bill and flow into one payable.
        purInBills = PurInBillTestHelper.fullPushPurInBill("pm_purorderbill", purBillIds, "CGRK-" + DBServiceHelper.genGlobalLongId());
        DynamicObject purInBill = purInBills[0];
        long purInBillId = purInBill.getLong("id");
        // 业务应付
        DynamicObject[] busApBills = BusBillTestHelper.fullPushBusApBill("im_purinbill", Collections.singletonList(purInBillId), "APUB-" + DBServiceHelper.genGlobalLongId());
        DynamicObject busApBill = busApBills[0];
        long busApBillId = busApBill.getLong("id");
        // 应付单
        DynamicObject[] finApBills = FinApBillTestHelper.fullPushFinApBill("ap_busbill", Collections.singletonList(busApBillId), "AP-" + DBServiceHelper.genGlobalLongId());
        DynamicObject finApBill = finApBills[0];
        long finApBillId = finApBill.getLong("id");
        // Selecting plan-entry fields returns one row per plan entry, each carrying the head
        // freezestate together with that entry's own state and core bill id, so the loop checks
        // every plan entry.
        DynamicObjectCollection apBills = QueryServiceHelper.query("ap_finapbill", "id,freezestate,planentity.e_freezestate,planentity.plancorebillid", new QFilter[]{new QFilter("id", "=", finApBillId)});
        for (DynamicObject bill:apBills) {
            String freezeState = bill.getString("freezestate");
            // With one of the two orders paid, the head must show partfreeze.
            KDAssert.assertEquals("冻结状态有误", "partfreeze", freezeState);
            long coreBillId = bill.getLong("planentity.plancorebillid");
            String entryFreezeState = bill.getString("planentity.e_freezestate");
            // Entries whose core bill is the paid order one must be unfreeze, and those of order
            // two must be allfreeze. No sleep precedes this check, because order one was paid
            // before the payable existed.
            if(orderOneId==coreBillId){
                KDAssert.assertEquals("冻结状态有误", "unfreeze", entryFreezeState);
            }else{
                KDAssert.assertEquals("冻结状态有误", "allfreeze", entryFreezeState);
            }
        }

        // 采购订单付款单
        pushPaidPayBill(Collections.singletonList(order2Id));
        // Order two has just been paid, so this waits 20 seconds for the asynchronous unfreeze.
        Thread.sleep(20000L);

        // The re-query must now show unfreeze on the head and on every plan entry.
        apBills = QueryServiceHelper.query("ap_finapbill", "id,freezestate,planentity.e_freezestate,planentity.plancorebillid", new QFilter[]{new QFilter("id", "=", finApBillId)});
        for (DynamicObject bill:apBills) {
            String freezeState = bill.getString("freezestate");
            KDAssert.assertEquals("冻结状态有误", "unfreeze", freezeState);
            String entryFreezeState = bill.getString("planentity.e_freezestate");
            KDAssert.assertEquals("冻结状态有误", "unfreeze", entryFreezeState);
        }
    }

    /**
     * Same flow as in the payment tests: push payment bills from the orders, save, collect the
     * ids, reload, set billstatus C by direct save, run pay, and return the ids. testCase2 ignores
     * the return value, while testCase1 needs it for cancelpay and the second pay.
     */
    public Long[] pushPaidPayBill(List<Long> purOrderIds) {
        List<DynamicObject> payBillList = BOTPHelper.push("pm_purorderbill", "cas_paybill", purOrderIds);
        DynamicObject[] payBillArray = payBillList.toArray(new DynamicObject[0]);
        OperateOption option = OperateOption.create();
        OperationResult save = OperationServiceHelper.executeOperate("save", "cas_paybill", payBillArray, option);
        OperationHelper.assertResult(save);
        // id集合
        Long[] payBillIds = Arrays.stream(payBillArray).map(payBill -> payBill.getLong("id"))
                .toArray(Long[]::new);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cas_paybill");
        DynamicObject[] payBills = BusinessDataServiceHelper.load(payBillIds, entityType);
        Arrays.stream(payBills).forEach(payBill -> payBill.set("billstatus", "C"));
        SaveServiceHelper.save(payBills);
        OperateOption payOption = OperateOption.create();
        OperationResult pay = OperationServiceHelper.executeOperate("pay", "cas_paybill", payBills, payOption);
        OperationHelper.assertResult(pay);
        return payBillIds;
    }
}
