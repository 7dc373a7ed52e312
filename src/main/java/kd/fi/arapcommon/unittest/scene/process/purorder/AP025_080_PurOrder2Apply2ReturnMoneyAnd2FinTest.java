/*
 * Tests one purchase-order flow: the order is pushed to a payment application, then to a payment
 * bill, and separately to a finance payable, after which the payment bill is paid and a
 * return-money receipt of 20 is created. initData first deletes bills and settle records that
 * carry this class's fixed bill numbers, so each run starts from the same data. Two private checks
 * reload the order, payment bill, payment application and finance payable by id and compare their
 * stored amounts and statuses with fixed expected values.
 */
package kd.fi.arapcommon.unittest.scene.process.purorder;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.unittest.framework.check.CasPayBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.PayApplyBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.PurOrderBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SettleRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.CasRecBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.PurOrderBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.helper.CasPayBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.PayApplyBillTestHelper;

import org.junit.Test;

public class AP025_080_PurOrder2Apply2ReturnMoneyAnd2FinTest extends AbstractJUnitTestPlugIn {

    public AP025_080_PurOrder2Apply2ReturnMoneyAnd2FinTest() {
    }

    @Override
    public void initData() {
        super.initData();
        // Each delete uses an "in" filter on billno, so only bills with these exact numbers are
        // removed, and a number that does not exist yet matches nothing.
        List<String> deleteFinAps = Arrays.asList("AP025_080_finApBill_1", "AP025_080_finApBill_2");
        DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "in", deleteFinAps)});
        List<String> deleteApplys = Arrays.asList("AP025_080_payapply_1", "AP025_080_payapply_2");
        DeleteServiceHelper.delete("ap_payapply", new QFilter[]{new QFilter("billno", "in", deleteApplys)});
        List<String> deletePayBills = Arrays.asList("AP025_080_payBill_1", "AP025_080_payBill_2");
        DeleteServiceHelper.delete("cas_paybill", new QFilter[]{new QFilter("billno", "in", deletePayBills)});
        List<String> deleteRecBills = Arrays.asList("AP025_080_recBill_1", "AP025_080_recBill_2");
        DeleteServiceHelper.delete("cas_recbill", new QFilter[]{new QFilter("billno", "in", deleteRecBills)});
        // Settle records are matched on billno using the finance payable and payment bill numbers,
        // so records carrying those numbers are cleared along with the bills.
        List<String> deleteRecords = Arrays.asList("AP025_080_finApBill_1", "AP025_080_finApBill_2", "AP025_080_payBill_1", "AP025_080_payBill_2");
        DeleteServiceHelper.delete("ap_settlerecord", new QFilter[]{new QFilter("billno", "in", deleteRecords)});
    }

    @TestMethod(1)
    @DisplayName("采购订单->付款申请单->付款单->退款退票 AND 采购订单->财务应付(物料行)（先退款后应付审核）")
    @Test
    public void purOrderUnitTest_001() {
    }

    @TestMethod(2)
    @DisplayName("采购订单->付款申请单->付款单->退款退票 AND 采购订单->财务应付(物料行)（先应付审核后退款）")
    @Test
    public void purOrderUnitTest_002() {
        // 创建采购订单
        DynamicObject purOrderBillOne = PurOrderBillTestDataProvider.createPurOrderBill("AP025_080_purOrder_2", false, true, false);
        // This one order id is the source of both pushes, so the payment application and the
        // finance payable come from the same order.
        long orderOneId = purOrderBillOne.getLong("id");
        // 采购订单->付款申请单
        DynamicObject[] payapplys = PayApplyBillTestHelper.fullPushPayApply("pm_purorderbill", Collections.singletonList(orderOneId), "AP025_080_payapply_2");
        //付款申请单->付款单
        DynamicObject[] payBills = CasPayBillTestHelper.fullPushPayBill("ap_payapply", Collections.singletonList(payapplys[0].getLong("id")), "C", "AP025_080_payBill_2");
        // Only the first element of each pushed array is used, so each push must return at least
        // one bill or indexing fails.
        long payBillId = payBills[0].getLong("id");
        // 采购订单->财务应付
        DynamicObject[] finApBills = FinApBillTestHelper.fullPushFinApBill("pm_purorderbill", Collections.singletonList(orderOneId), "AP025_080_finApBill_2");
        // The finance payable is pushed before the payment bill is paid and before the receipt is
        // created, which is the order of steps named in this test's display name.
        long finBillId = finApBills[0].getLong("id");
        // 付款单付款
        OperationServiceHelper.executeOperate("pay", "cas_paybill", new Long[]{payBillId}, OperateOption.create());
        // 按退款生成收款单
        DynamicObject recBill = CasRecBillTestDataProvider.createCasRecBillByReturnMoney("AP025_080_recBill_2", BigDecimal.valueOf(20), false, false);
    }

    /**
     * Loads each bill fresh by id, so the checks see stored values rather than objects held in
     * memory. Expected results: order head 20/20 and closestatus "B"; payment bill header "I" with
     * two entry rows; a settle record linking the payment bill to the receipt; and the payment
     * application in "Inpayment" with 20/20.
     */
    private void validateData(long orderId, long finBillId, long payApplyId, long payBillId, long recBillId) {
        //采购订单校验
        DynamicObject purOrderBillOne = BusinessDataServiceHelper.loadSingle(orderId, "pm_purorderbill");
        PurOrderBillTestChecker.validatePurOrderHeadAmt(purOrderBillOne, BigDecimal.valueOf(20), BigDecimal.valueOf(20));
        PurOrderBillTestChecker.validatePurOrderPayEntry(purOrderBillOne, BigDecimal.valueOf(10), BigDecimal.ZERO, BigDecimal.valueOf(30), BigDecimal.valueOf(20));
        PurOrderBillTestChecker.validatePurOrderApDataByFull(orderId);
        assertEquals("采购订单应为关闭态", true, "B".equals(purOrderBillOne.getString("closestatus")));

        //付款单校验 付款单 状态变更为退款
        DynamicObject casPayBill = BusinessDataServiceHelper.loadSingle(payBillId, "cas_paybill");
        assertEquals("付款单表头状态应为退款状态", true, "I".equals(casPayBill.getString("billstatus")));
        DynamicObjectCollection entry = casPayBill.getDynamicObjectCollection("entry");
        //分录退款、锁定、结算金额校验
        CasPayBillTestChecker.validateCasPayBillRefundAndLockAndSettleAmt(entry.get(0), BigDecimal.valueOf(10), BigDecimal.valueOf(10), BigDecimal.ZERO, BigDecimal.valueOf(10), BigDecimal.valueOf(10), BigDecimal.ZERO, BigDecimal.ZERO);
        CasPayBillTestChecker.validateCasPayBillRefundAndLockAndSettleAmt(entry.get(1), BigDecimal.valueOf(10), BigDecimal.valueOf(30), BigDecimal.ZERO, BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.ZERO, BigDecimal.ZERO);

        //结算记录校验
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{payBillId}, new Long[]{recBillId}, false);


        //付款申请单校验
        DynamicObject payapply = BusinessDataServiceHelper.loadSingle(payApplyId, "ap_payapply");
        PayApplyBillTestChecker.validatorPayApply(payapply, "Inpayment",
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(20), BigDecimal.valueOf(20));

    }

    /**
     * Expects a partly settled finance payable: head 80/80 with 20 locked and settled. Detail rows
     * are 40 each (40 + 40 = 80, matching the single plan row of 80). Only detail row 0 and the
     * plan row carry the 20; detail row 1 has zero there.
     */
    private void validateFinApBill(long finBillId, long payBillId) {
        //财务应付校验
        DynamicObject finBill = BusinessDataServiceHelper.loadSingle(finBillId, "ap_finapbill");
        assertEquals("源单应为部分结算", "partsettle", finBill.getString("settlestatus"));
        FinApBillTestChecker.validateApFinHeadSettleAmt(finBill, BigDecimal.valueOf(80), BigDecimal.valueOf(80), BigDecimal.valueOf(20), BigDecimal.valueOf(20));
        DynamicObjectCollection detailEntry = finBill.getDynamicObjectCollection("detailentry");
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry.get(0), BigDecimal.valueOf(20), BigDecimal.valueOf(40), BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(40), BigDecimal.valueOf(40));
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry.get(1), BigDecimal.ZERO, BigDecimal.valueOf(40), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(40), BigDecimal.valueOf(40));
        DynamicObjectCollection planEntity = finBill.getDynamicObjectCollection("planentity");
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntity.get(0), BigDecimal.valueOf(20), BigDecimal.valueOf(80), BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(80), BigDecimal.valueOf(80));

        //付款单校验
        DynamicObject casPayBill = BusinessDataServiceHelper.loadSingle(payBillId, "cas_paybill");
        DynamicObjectCollection entry = casPayBill.getDynamicObjectCollection("entry");
        // The expected values are read from each entry's own e_payableamt and e_payablelocamt, so
        // the loop checks every entry whatever its amount, not against fixed numbers.
        for (DynamicObject detail : entry) {
            BigDecimal ePayableAmt = detail.getBigDecimal("e_payableamt");
            BigDecimal ePayableLocAmt = detail.getBigDecimal("e_payablelocamt");
            CasPayBillTestChecker.validateCasPayDetailLockAmt(detail, ePayableAmt, BigDecimal.ZERO);
            CasPayBillTestChecker.validateCasPayDetailSettleAmt(detail, ePayableAmt, ePayableLocAmt, BigDecimal.ZERO, BigDecimal.ZERO);
        }

        //结算记录校验
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{finBillId}, new Long[]{payBillId}, false);
    }
}
