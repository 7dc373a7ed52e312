/*
 * Runs one purchase-to-pay scenario from start to end. A purchase order is created and fully
 * pushed into an inbound bill. A payment bill is then pushed straight from the order and paid.
 * Next the inbound bill is carried through business payable, financial payable, payment
 * application and a second payment bill, and money is returned on that second payment through a
 * receipt bill. Finally the payment made from the order is cancelled, and the order's two head
 * amounts are checked to be zero. initData first deletes the fixed-number bills a previous run
 * left behind, and fixed sleeps let asynchronous processing settle between stages.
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
import kd.fi.arapcommon.unittest.framework.helper.PurInBillTestHelper;

import org.junit.Test;

/**
 * 采购订单 -> 采购入库 -> 应付单 -> 付款申请单 -> 付款单 -> 退款退票
 * AP025_086测试场景
 */
public class AP025_086_PurOrder2PurIn2Bus2Fin2Apply2ReturnMoneyTest extends AbstractJUnitTestPlugIn {

    @Override
    public void initData() {
        // Deletes each downstream bill type by the fixed bill number the test gives it, so a rerun
        // can create them again under the same numbers; each list holds a single number matched
        // through an "in" filter.
        super.initData();
        List<String> deletePurIns = Collections.singletonList("AP025_086_purIn_1");
        DeleteServiceHelper.delete("im_purinbill", new QFilter[]{new QFilter("billno", "in", deletePurIns)});
        List<String> deleteBusAps = Collections.singletonList("AP025_086_busApBill_1");
        DeleteServiceHelper.delete("ap_busbill", new QFilter[]{new QFilter("billno", "in", deleteBusAps)});
        List<String> deleteFinAps = Collections.singletonList("AP025_086_finApBill_1");
        DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "in", deleteFinAps)});
        List<String> deleteApplys = Collections.singletonList("AP025_086_payapply_1");
        DeleteServiceHelper.delete("ap_payapply", new QFilter[]{new QFilter("billno", "in", deleteApplys)});
        List<String> deletePayBills = Collections.singletonList("AP025_086_payBill_1");
        DeleteServiceHelper.delete("cas_paybill", new QFilter[]{new QFilter("billno", "in", deletePayBills)});
        List<String> deleteRecBills = Collections.singletonList("AP025_086_recBill_1");
        DeleteServiceHelper.delete("cas_recbill", new QFilter[]{new QFilter("billno", "in", deleteRecBills)});
    }

    @TestMethod(1)
    @DisplayName("采购订单->采购入库->暂估应付->财务应付->付款申请->付款单->退款退票(物料行)")
    @Test
    public void purOrderUnitTest_001() {
        // 物料
        DynamicObject purOrderBillOne = PurOrderBillTestDataProvider.createPurOrderBill("AP025_086_purOrder_1", false, true, false, true);
        long orderOneId = purOrderBillOne.getLong("id");
        DynamicObject[] purInBills;
        // The whole order is pushed into inbound bill AP025_086_purIn_1; only element 0 of the
        // result feeds the business payable push below.
        purInBills = PurInBillTestHelper.fullPushPurInBill("pm_purorderbill", Collections.singletonList(orderOneId), "AP025_086_purIn_1");

        List<Long> orderList = new ArrayList<>(1);
        orderList.add(orderOneId);
        // This payment bill is pushed from the order itself and paid before any payable exists;
        // its ids are kept because the later cancelpay targets this payment, not the one reached
        // through the payment application.
        Long[] payBillIds = pushPaidPayBill(orderList);
        try {
            // Waits 5 seconds so asynchronous effects of the payment finish before payables are
            // built; an interruption is swallowed and the test simply continues.
            Thread.sleep(5000L);
        } catch (InterruptedException e) {
        }

        // Each push takes element 0 of the previous stage as its single source: inbound bill to
        // business payable to financial payable to payment application to payment bill, each
        // stamped with its fixed number.
        DynamicObject[] busApBills = BusBillTestHelper.fullPushBusApBill("im_purinbill", Collections.singletonList(purInBills[0].getLong("id")), "AP025_086_busApBill_1");
        DynamicObject[] finApBills = FinApBillTestHelper.fullPushFinApBill("ap_busbill", Collections.singletonList(busApBills[0].getLong("id")), "AP025_086_finApBill_1");
        DynamicObject[] payApplyBills = PayApplyBillTestHelper.fullPushPayApply("ap_finapbill", Collections.singletonList(finApBills[0].getLong("id")), "AP025_086_payapply_1");
        DynamicObject[] payBills1 = CasPayBillTestHelper.fullPushPayBill("ap_payapply", Collections.singletonList(payApplyBills[0].getLong("id")), "AP025_086_payBill_1");

        // 等待异步处理完成
        try {
            Thread.sleep(5000L);
        } catch (InterruptedException e) {
        }

        // Creates the receipt bill of amount 100 that serves as the returned money.
        DynamicObject recBill = CasRecBillTestDataProvider.createCasRecBillByReturnMoney("AP025_086_recBill_1", BigDecimal.valueOf(100L), false, false);
        // Ties the return to payBills1[0], the payment reached through the application chain, and
        // to the new receipt bill.
        CasPayBillTestHelper.executeReturnMoney(this, payBills1[0].getLong("id"), recBill.getLong("id"));

        OperateOption CancelPayOption = OperateOption.create();
        // 取消付款
        OperationResult CancelPay = OperationServiceHelper.executeOperate("cancelpay", "cas_paybill", payBillIds, CancelPayOption);
        OperationHelper.assertResult(CancelPay);

        // 等待异步取消付款完成
        try {
            // Waits 6 seconds for the asynchronous side of the cancellation before reading the
            // order back.
            Thread.sleep(6000L);
        } catch (InterruptedException e) {
        }

        // 验证 测试金额
        purOrderBillOne = BusinessDataServiceHelper.loadSingle(orderOneId, "pm_purorderbill");
        // The order is reloaded from storage, because the object created at the start holds stale
        // amounts; both expected head amounts are zero.
        PurOrderBillTestChecker.validatePurOrderHeadAmt(purOrderBillOne, BigDecimal.ZERO, BigDecimal.ZERO);
    }

    /**
     * Pushes payment bills from the given orders, saves them, reloads them, forces billstatus to C
     * and runs pay, returning the saved ids. The ids exist only after the save, which is why they
     * are read from payBillArray at that point.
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
        // The status is written onto the loaded objects and stored with SaveServiceHelper rather
        // than through an operation, so the pay operation that follows runs on bills already
        // marked C.
        Arrays.stream(payBills).forEach(payBill -> payBill.set("billstatus", "C"));
        SaveServiceHelper.save(payBills);
        OperateOption payOption = OperateOption.create();
        OperationResult pay = OperationServiceHelper.executeOperate("pay", "cas_paybill", payBills, payOption);
        // Fails the test if pay reports an error; the returned ids are what a caller needs for
        // cancelpay.
        OperationHelper.assertResult(pay);
        return payBillIds;
    }
}
