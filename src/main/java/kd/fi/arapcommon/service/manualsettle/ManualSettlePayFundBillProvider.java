/*
 * Builds the query filter for fund payment bills: the inherited orgPk settlement organization, an
 * optional grid filter, a payee name match when asstact is set, status D, partial payment allowed
 * and unsettled amount strictly positive.
 */
package kd.fi.arapcommon.service.manualsettle;

import kd.bos.orm.query.QFilter;

/**
 * 资金付款单手工核销回调服务
 *
 */
public class ManualSettlePayFundBillProvider extends ManualSettlePayBillProvider {

	public ManualSettlePayFundBillProvider(ManualProviderParam param) {
		super(param);
	}

	// 回调条件
	@Override
	public QFilter getQueryFilter(QFilter gridFilter) {
		QFilter filter = new QFilter("entry.settleorg", "=", orgPk);// 结算组织
		if (null != gridFilter) {
			filter.and(gridFilter);
		}
		// When asstact is null, payee name is not constrained at all.
		if (null != asstact) {
			filter.and("payeename", "=", asstact.getString("name"));
		}
		filter.and("billstatus", "=", "D")// 单据状态
				.and("entry.e_paymenttype.ispartpayment", "=", true) // 允许部分付款
				.and("entry.e_unsettledamt", ">", 0); // 未结算金额
		return filter;
	}
}
