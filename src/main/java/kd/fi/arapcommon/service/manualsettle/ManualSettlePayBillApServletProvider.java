/*
 * Supplies the filters used when manually settling payment bills against a payable bill.
 * getQueryFilter narrows candidate bills to the inherited orgPk settlement organization, any grid
 * filter and the status and open-amount rules. getServletFilter builds a three-row condition from
 * the passed bill's counterparty type, counterparty name and currency. The two methods share no
 * state, and only getQueryFilter reads orgPk.
 */
package kd.fi.arapcommon.service.manualsettle;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;

/**
 * 付款单手工核销回调条件及个性化条件
 *
 */
public class ManualSettlePayBillApServletProvider extends ManualSettlePayBillProvider {
	public ManualSettlePayBillApServletProvider(ManualProviderParam param) {
		super(param);
	}

	// 回调条件
	@Override
	public QFilter getQueryFilter(QFilter gridFilter) {
		// A null gridFilter is skipped, so the result still keeps the organization, status and
		// amount rules.
		QFilter filter = new QFilter("entry.settleorg", "=", orgPk);// 结算组织
		if (null != gridFilter) {
			filter.and(gridFilter);
		}
		// Status must be D, F or I, and entries must allow partial payment with unsettled and
		// unlocked amounts both non-zero; using <> keeps negative balances in the result.
		filter.and("billstatus", "in", new String[] { "D", "F", "I" })// 单据状态
				.and("entry.e_paymenttype.ispartpayment", "=", true) // 允许部分付款
				.and("entry.e_unsettledamt", "<>", 0) // 未结算金额
				.and("entry.e_unlockamt", "<>", 0); // 未锁定金额
		return filter;
	}

	// 个性化条件
	@Override
	public FilterCondition getServletFilter(DynamicObject finapbill) {

		FilterCondition fc = new FilterCondition();
		List<SimpleFilterRow> rows = new ArrayList<SimpleFilterRow>();

		// Each row wraps one value read from finapbill in a single-element FilterValue list with
		// logic 0; getString is called on finapbill directly, so it must not be null.
		SimpleFilterRow asstacttypeRow = new SimpleFilterRow(); // 往来单位类型
		asstacttypeRow.setCompareType("105");
		asstacttypeRow.setFieldName("itempayeetype");
		asstacttypeRow.setLogic("0");
		List<FilterValue> asstacttypeValues = new ArrayList<FilterValue>();
		FilterValue asstacttypeValue = new FilterValue();
		asstacttypeValue.setValue(finapbill.getString("asstacttype"));
		asstacttypeValues.add(asstacttypeValue);
		asstacttypeRow.setValue(asstacttypeValues);
		rows.add(asstacttypeRow);

		SimpleFilterRow asstActRow = new SimpleFilterRow(); // 往来单位
		asstActRow.setCompareType("800");
		asstActRow.setFieldName("itempayee.name");
		asstActRow.setLogic("0");
		List<FilterValue> asstActValues = new ArrayList<FilterValue>();
		FilterValue asstActValue = new FilterValue();
		asstActValue.setValue(finapbill.getString("asstact.name"));
		asstActValues.add(asstActValue);
		asstActRow.setValue(asstActValues);
		rows.add(asstActRow);

		SimpleFilterRow currencyRow = new SimpleFilterRow(); // 币别
		currencyRow.setCompareType("67");
		currencyRow.setFieldName("currency.name");
		currencyRow.setLogic("0");
		List<FilterValue> currencyValues = new ArrayList<FilterValue>();
		FilterValue currencyValue = new FilterValue();
		currencyValue.setValue(finapbill.getString("currency.name"));
		currencyValues.add(currencyValue);
		currencyRow.setValue(currencyValues);
		rows.add(currencyRow);

		fc.setFilterRow(rows);
		return fc;
	}
}
