/*
 * Base for manual write-off callbacks. It is built from a settlement organization and
 * counterparty, plus the field names a bill type uses for its settlement organization and its
 * payer or payee. From these it builds a query filter that limits the list to that organization.
 * It also builds a filter condition matching a given bill's counterparty type, counterparty name
 * and currency.
 */
package kd.fi.arapcommon.service.manualsettle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;

/**
 * 手工核销回调服务：结算组织下的单据，默认按往来单位类型、往来单位、币别过滤
 */
public abstract class AbstractManualSettleProvider {

    protected final Object orgPk;

    protected final DynamicObject asstact;

    private final String settleOrgField;

    private final String asstactField;

    protected AbstractManualSettleProvider(ManualProviderParam param, String settleOrgField, String asstactField) {
        this.orgPk = param.getOrgPk();
        this.asstact = param.getAsstact();
        this.settleOrgField = settleOrgField;
        this.asstactField = asstactField;
    }

    // 回调条件：结算组织及列表过滤条件
    public QFilter getQueryFilter(QFilter gridFilter) {
        // The organization filter always applies, and the grid filter is joined to it only when
        // one is given.
        QFilter filter = new QFilter(settleOrgField, "=", orgPk);
        if (null != gridFilter) {
            filter.and(gridFilter);
        }
        return filter;
    }

    // 个性化条件：往来单位类型、往来单位、币别与应收/应付单一致
    public FilterCondition getServletFilter(DynamicObject bill) {
        List<SimpleFilterRow> rows = new ArrayList<>(3);
        // The type field key is the counterparty field plus "type", e.g. itempayee gives
        // itempayeetype; the compare type codes are used as written.
        rows.add(row(asstactField + "type", "105", bill.getString("asstacttype")));
        rows.add(row(asstactField + ".name", "800", bill.getString("asstact.name")));
        rows.add(row("currency.name", "67", bill.getString("currency.name")));
        FilterCondition condition = new FilterCondition();
        condition.setFilterRow(rows);
        return condition;
    }

    private static SimpleFilterRow row(String fieldName, String compareType, String value) {
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName(fieldName);
        row.setCompareType(compareType);
        row.setLogic("0");
        FilterValue filterValue = new FilterValue();
        filterValue.setValue(value);
        // Each row compares against a single value taken from the bill.
        row.setValue(Collections.singletonList(filterValue));
        return row;
    }
}
