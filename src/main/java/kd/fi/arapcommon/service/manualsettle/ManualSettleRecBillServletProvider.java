/*
 * Supplies the filters for manual settlement of receipt bills. getQueryFilter starts from the
 * inherited orgPk on entry.e_settleorg and ANDs in any grid filter. It then keeps only status D
 * bills whose entries allow partial receipt and have non-zero unsettled and unlocked amounts.
 * getServletFilter builds a condition with three rows, payer type, payer name and currency, each
 * taken from finarbill.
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
 * 收款单手工核销回调服务
 */
public class ManualSettleRecBillServletProvider extends ManualSettleRecBillProvider {
    public ManualSettleRecBillServletProvider(ManualProviderParam param) {
        super(param);
    }

    // 回调条件
    @Override
    public QFilter getQueryFilter(QFilter gridFilter) {
        QFilter filter = new QFilter("entry.e_settleorg", "=", orgPk);// 结算组织
        if (null != gridFilter) {
            filter.and(gridFilter);
        }
        // Unlike the payment-bill provider, only status D qualifies here; the <> 0 tests admit
        // negative unsettled or unlocked amounts as well as positive ones.
        filter.and("billstatus", "=", "D")// 单据状态
                .and("entry.e_receivingtype.ispartreceivable", "=", true) // 允许部分收款
                .and("entry.e_unsettledamt", "<>", 0) // 未结算金额
                .and("entry.e_unlockamt", "<>", 0); // 未锁金额

        return filter;
    }

    @Override
    public FilterCondition getServletFilter(DynamicObject finarbill) {
        FilterCondition fc = new FilterCondition();
        List<SimpleFilterRow> rows = new ArrayList<SimpleFilterRow>();
        // The list is attached to fc before any row exists; the three rows below are appended to
        // this same list object.
        fc.setFilterRow(rows);

        // 构造往来单位条件
        SimpleFilterRow payertypeRow = new SimpleFilterRow(); // 往来单位类型
        // All three rows are filled the same way: field name, logic 0 and a one-element value list
        // read with finarbill.getString, so finarbill must not be null.
        payertypeRow.setCompareType("105");
        payertypeRow.setFieldName("itempayertype");
        payertypeRow.setLogic("0");
        List<FilterValue> asstActTypeValues = new ArrayList<FilterValue>();
        FilterValue asstActTypeValue = new FilterValue();
        asstActTypeValue.setValue(finarbill.getString("asstacttype"));
        asstActTypeValues.add(asstActTypeValue);
        payertypeRow.setValue(asstActTypeValues);
        rows.add(payertypeRow);

        SimpleFilterRow asstActRow = new SimpleFilterRow(); // 往来单位
        asstActRow.setCompareType("800");
        asstActRow.setFieldName("itempayer.name");
        asstActRow.setLogic("0");
        List<FilterValue> asstactValues = new ArrayList<FilterValue>();
        FilterValue asstactValue = new FilterValue();
        asstactValue.setValue(finarbill.getString("asstact.name"));
        asstactValues.add(asstactValue);
        asstActRow.setValue(asstactValues);
        rows.add(asstActRow);

        // 构造币别条件
        SimpleFilterRow currencyRow = new SimpleFilterRow(); // 币别
        currencyRow.setCompareType("67");
        currencyRow.setFieldName("currency.name");
        currencyRow.setLogic("0");
        List<FilterValue> currencyValues = new ArrayList<FilterValue>();
        FilterValue currencyValue = new FilterValue();
        currencyValue.setValue(finarbill.getString("currency.name"));
        currencyValues.add(currencyValue);
        currencyRow.setValue(currencyValues);
        rows.add(currencyRow);

        return fc;
    }
}
