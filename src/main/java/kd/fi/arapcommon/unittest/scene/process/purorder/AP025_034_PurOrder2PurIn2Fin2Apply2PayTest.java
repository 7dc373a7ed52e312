/*
 * Runs one end-to-end payables scenario for a purchase order. The order is pushed to a purchase
 * receipt, and also straight to a pay bill that is saved, set to status C and paid. The receipt
 * then flows to a payable, a payment application and a second pay bill. The test then cancels the
 * order-direct payment, unsettles the settle records linking the payable to the second pay bill,
 * and expects zero on both checked head amounts of the reloaded order.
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
import kd.fi.arapcommon.unittest.framework.dataprovider.PurOrderBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.helper.CasPayBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.PayApplyBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.PurInBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;

import org.junit.Test;

public class AP025_034_PurOrder2PurIn2Fin2Apply2PayTest extends AbstractJUnitTestPlugIn {

	@Override
	public void initData() {
		// Deletes by bill number with an in filter over one-element lists; each number is one that
		// purOrderUnitTest_001 passes to a push helper, so a rerun starts without bills carrying
		// those numbers.
		super.initData();
		// 初始化需要清理的数据
		// 删除采购入库
		List<String> deletePurIns = Collections.singletonList("AP025_034_purIn_1");
		DeleteServiceHelper.delete("im_purinbill", new QFilter[]{new QFilter("billno", "in", deletePurIns)});
		// 删除财务应付
		List<String> deleteFinAps = Collections.singletonList("AP025_034_finApBill_1");
		DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "in", deleteFinAps)});
		// 删除付款申请
		List<String> deleteApplys = Collections.singletonList("AP025_034_payapply_1");
		DeleteServiceHelper.delete("ap_payapply", new QFilter[]{new QFilter("billno", "in", deleteApplys)});
		// 删除付款单
		List<String> deletePayBills = Collections.singletonList("AP025_034_payBill_1");
		DeleteServiceHelper.delete("cas_paybill", new QFilter[]{new QFilter("billno", "in", deletePayBills)});
	}

	@TestMethod(1)
	@DisplayName("采购订单->采购入库->财务应付->付款申请->付款单(物料行)")
	@Test
	public void purOrderUnitTest_001() {
		// The four boolean flags go to the data provider as they stand; the returned order's id is
		// the key for every later push and reload.
		DynamicObject purOrderBillOne = PurOrderBillTestDataProvider.createPurOrderBill(
				"AP025_034_purOrder_1", false, true, false, true);
		long orderOneId = purOrderBillOne.getLong("id");
		// 采购入库单
		DynamicObject[] purInBills = PurInBillTestHelper.fullPushPurInBill("pm_purorderbill",
				Collections.singletonList(orderOneId), "AP025_034_purIn_1");

		// 订单 付款单
		List<Long> orderList = new ArrayList<>(1);
		orderList.add(orderOneId);
		// This pay bill comes from the order directly rather than through the receipt chain, and
		// its ids are kept so the same bills can have their payment cancelled later.
		Long[] payBillIds = pushPaidPayBill(orderList);
		try {
			// Each pause swallows an interrupt, so a wait can end early without failing the test.
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			//ignore
		}
		// 采购入库单 财务应付
		DynamicObject[] finApBills = FinApBillTestHelper.fullPushFinApBill("im_purinbill",
				Collections.singletonList(purInBills[0].getLong("id")),
				"AP025_034_finApBill_1","562850542418677760");
		// 财务应付 付款申请
		DynamicObject[] payApplyBills = PayApplyBillTestHelper.fullPushPayApply("ap_finapbill",
				Collections.singletonList(finApBills[0].getLong("id")), "AP025_034_payapply_1");
		// 付款申请 付款单
		DynamicObject[] payBills1 = CasPayBillTestHelper.fullPushPayBill("ap_payapply",
				Collections.singletonList(payApplyBills[0].getLong("id")), "AP025_034_payBill_1");

		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			//ignore
		}
		// 取消订单直接下推的付款单的付款
		OperateOption CancelPayOption = OperateOption.create();
		// Cancelling payment works on the ids that pushPaidPayBill returned, so only the
		// order-direct pay bills are affected, not the one pushed from the application.
		OperationResult CancelPay = OperationServiceHelper.executeOperate("cancelpay", "cas_paybill",
				payBillIds, CancelPayOption);
		OperationHelper.assertResult(CancelPay);
		try {
			Thread.sleep(6000);
		} catch (InterruptedException e) {
			//ignore
		}
		// 加载核销记录
		DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(new Long[]{finApBills[0].getLong("id")}, new Long[]{payBills1[0].getLong("id")}, false);
		SettleRecordTestHelper.setIsVoucherToTrue(settleRecords);
		// 核销记录反核销
		OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord", settleRecords, OperateOption.create());

		// 检查采购订单是否反写正确
		purOrderBillOne = BusinessDataServiceHelper.loadSingle(orderOneId, "pm_purorderbill");
		PurOrderBillTestChecker.validatePurOrderHeadAmt(purOrderBillOne, BigDecimal.ZERO,
				BigDecimal.ZERO);
	}

	/**
	 * Pushes pay bills from the given orders and saves them through the save operation, asserting
	 * the result. It then reloads them by id, sets billstatus to C with a direct save and runs the
	 * pay operation; it returns the ids rather than the loaded objects.
	 */
	public Long[] pushPaidPayBill(List<Long> purOrderIds) {
		// push付款
		List<DynamicObject> payBillList = BOTPHelper.push("pm_purorderbill", "cas_paybill",
				purOrderIds);
		DynamicObject[] payBillArray = payBillList.toArray(new DynamicObject[0]);
		OperateOption option = OperateOption.create();
		OperationResult save = OperationServiceHelper.executeOperate("save", "cas_paybill",
				payBillArray, option);
		OperationHelper.assertResult(save);
		Long[] payBillIds = Arrays.stream(payBillArray).map(payBill -> payBill.getLong("id"))
				.toArray(Long[]::new);
		// 更改单据状态为“C”
		MainEntityType entityType = EntityMetadataCache.getDataEntityType("cas_paybill");
		// Fresh copies are loaded from the ids so the status change is made on the stored bills
		// after the save operation.
		DynamicObject[] payBills = BusinessDataServiceHelper.load(payBillIds, entityType);
		Arrays.stream(payBills).forEach(payBill -> payBill.set("billstatus", "C"));
		SaveServiceHelper.save(payBills);
		// 付款
		OperateOption payOption = OperateOption.create();
		// Pays the reloaded copies, which hold the saved status "C".
		OperationResult pay = OperationServiceHelper.executeOperate("pay", "cas_paybill",
				payBills, payOption);
		OperationHelper.assertResult(pay);
		return payBillIds;
	}

}
