/*
 * Runs a scenario where a purchase order is pushed in full to a pay bill and to a payable, and the
 * payment is then refunded through a receipt bill created for return money of 40. After the
 * refund, the reloaded order must show zero head amounts and zero pay-entry values. A further paid
 * pay bill is then pushed, the payable is unaudited and deleted, and the order's payable data must
 * check as zero. initData removes bills and settle records carrying the bill numbers this test
 * uses.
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
import kd.fi.arapcommon.unittest.framework.helper.CasPayBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;

import org.junit.Test;

public class AP025_078_PurOrder2ReturnMoneyAnd2FinTest extends AbstractJUnitTestPlugIn {

	@Override
	public void initData() {
		// Settle records are deleted by the payable and pay bill numbers, so the same bill numbers
		// are also used as filter values against a second entity.
		super.initData();
		// 初始化需要清理的数据
		// 删除财务应付
		List<String> deleteFinAps = Collections.singletonList("AP025_078_finApBill_1");
		DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "in", deleteFinAps)});
		// 删除付款单
		List<String> deletePayBills = Collections.singletonList("AP025_078_payBill_1");
		DeleteServiceHelper.delete("cas_paybill", new QFilter[]{new QFilter("billno", "in", deletePayBills)});
		// 删除收款单
		List<String> deleteRecBills = Collections.singletonList("AP025_078_recBill_1");
		DeleteServiceHelper.delete("cas_recbill", new QFilter[]{new QFilter("billno", "in", deleteRecBills)});
		// 删除核销记录
		List<String> deleteRecords = Arrays.asList("AP025_078_finApBill_1","AP025_078_payBill_1");
		DeleteServiceHelper.delete("ap_settlerecord", new QFilter[]{new QFilter("billno", "in", deleteRecords)});
	}

	@TestMethod(1)
	@DisplayName("采购订单->付款单->退款退票 AND 采购订单->财务应付(物料行)")
	@Test
	public void purOrderUnitTest_001() {
		DynamicObject purOrderBillOne = PurOrderBillTestDataProvider.createPurOrderBill(
				"AP025_078_purOrder_1", false, true, false);
		long orderOneId = purOrderBillOne.getLong("id");

		// 订单 付款单
		List<Long> orderList = new ArrayList<>(1);
		orderList.add(orderOneId);
		DynamicObject[] payBills = CasPayBillTestHelper.fullPushPayBill("pm_purorderbill",
				Collections.singletonList(orderOneId), "AP025_078_payBill_1");

		purOrderBillOne = BusinessDataServiceHelper.loadSingle(orderOneId, "pm_purorderbill");
		// After the full push to a pay bill, both checked head amounts are expected to be 40, the
		// same amount later used for the return-money receipt.
		PurOrderBillTestChecker.validatePurOrderHeadAmt(purOrderBillOne, BigDecimal.valueOf(40),
				BigDecimal.valueOf(40));
		// 采购订单 财务应付
		DynamicObject[] finApBills = FinApBillTestHelper.fullPushFinApBill("pm_purorderbill",
				Collections.singletonList(orderOneId), "AP025_078_finApBill_1");
		PurOrderBillTestChecker.validatePurOrderApDataByFull(orderOneId);
		// The receipt bill amount of 40 equals the paid amount checked on the order head;
		// executeReturnMoney links it to the first pushed pay bill and is given this test
		// instance.
		DynamicObject recBill = CasRecBillTestDataProvider.createCasRecBillByReturnMoney("AP025_078_recBill_1",
				BigDecimal.valueOf(40),false,false);
		CasPayBillTestHelper.executeReturnMoney(this, payBills[0].getLong("id"), recBill.getLong("id"));
		try {
			Thread.sleep(6000);
		} catch (InterruptedException e) {
			//ignore
		}

		// 检查前置单据应付金额、退款的金额
		purOrderBillOne = BusinessDataServiceHelper.loadSingle(orderOneId, "pm_purorderbill");
		PurOrderBillTestChecker.validatePurOrderHeadAmt(purOrderBillOne,
				BigDecimal.ZERO, BigDecimal.ZERO);
		PurOrderBillTestChecker.validatePurOrderPayEntry(purOrderBillOne,
				BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);

		// 订单 付款单
		pushPaidPayBill(orderList);

		// 反审核下游财务应付
		Long[] finApIds = new Long[]{finApBills[0].getLong("id")};
		// Unaudit runs first and delete second on the same payable id array; the paid pay bill
		// pushed just before stays in place.
		OperationServiceHelper.executeOperate("unaudit", "ap_finapbill",
				finApIds, OperateOption.create());
		// 删除 财务应付
		OperationServiceHelper.executeOperate("delete","ap_finapbill",finApIds,OperateOption.create());

		// The pause comes after the payable is removed and before the check that the order's
		// payable data is back at zero.
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			//ignore
		}
		// 检查上下游的数据
		PurOrderBillTestChecker.validatePurOrderApDataByZero(orderOneId);
	}

	/**
	 * Follows the same steps as the helper in the other order test: push from the orders, save
	 * through the operation, reload by id, set billstatus to C with a direct save, then pay. It
	 * returns the ids of the pushed bills, which this test does not use.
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
		// The pay operation receives these reloaded objects, which carry the status set here.
		DynamicObject[] payBills = BusinessDataServiceHelper.load(payBillIds, entityType);
		Arrays.stream(payBills).forEach(payBill -> payBill.set("billstatus", "C"));
		SaveServiceHelper.save(payBills);
		// 付款
		OperateOption payOption = OperateOption.create();
		OperationResult pay = OperationServiceHelper.executeOperate("pay", "cas_paybill",
				payBills, payOption);
		OperationHelper.assertResult(pay);
		return payBillIds;
	}

}
