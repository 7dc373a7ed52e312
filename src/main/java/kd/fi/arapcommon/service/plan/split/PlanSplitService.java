/*
 * Builds plan rows for a bill by grouping its detail rows on a list of dimension fields. The
 * dimensions are either passed in directly or built from the core-bill split setting and a split
 * scheme. execute keys each detail row by its dimension values and collects, per group in
 * DetailGroupData, the row indexes and price-tax totals. It then turns each group into one
 * PlanRowData with ratio 100 and the bill's due date.
 */
package kd.fi.arapcommon.service.plan.split;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.plan.split.entity.DetailGroupData;
import kd.fi.arapcommon.service.plan.split.entity.PlanRowData;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitServiceHelper;

/**
 * 按拆分维度对明细行分组，每组生成一行计划行
 */
public class PlanSplitService {

    /**
     * Ratio given to every plan row.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private final DynamicObject bill;

    private final List<String> dimensions;

    public PlanSplitService(DynamicObject bill, List<String> dimensions) {
        this.bill = bill;
        this.dimensions = dimensions;
    }

    /**
     * 拆分方案的维度；开启按核心单据拆分时加上核心单据维度。无拆分方案时只按核心单据维度（或不拆分）
     */
    public PlanSplitService(DynamicObject bill, DynamicObject scheme) {
        this.bill = bill;
        this.dimensions = new ArrayList<>(8);
        // The bill's entity must be registered in BillModelFactory for the core-bill field names
        // to be read.
        BillModel billModel = BillModelFactory.getModel(bill.getDataEntityType().getName());
        if (PlanSplitServiceHelper.isSplitByCoreBill()) {
            // Core bill number and id come first in the dimension order, before the scheme's
            // dimensions.
            dimensions.add(billModel.E_COREBILLNO);
            dimensions.add(billModel.E_COREBILLID);
        }
        if (scheme != null) {
            // Only the keys of the scheme's dimension map are used, as detail field names.
            dimensions.addAll(PlanSplitSchemeServiceHelper.getDimensionMapByScheme(scheme).keySet());
        }
    }

    /**
     * 明细行按维度取值分组（无维度时为一组），组号按各组首行出现的顺序从1编号；每组一行计划行，比例100，到期日取单据到期日
     */
    public List<PlanRowData> execute() {
        BillModel billModel = BillModelFactory.getModel(bill.getDataEntityType().getName());
        Map<List<Object>, DetailGroupData> groups = new LinkedHashMap<>(8);
        DynamicObjectCollection detailEntries = bill.getDynamicObjectCollection(billModel.ENTRY);
        for (int i = 0; i < detailEntries.size(); i++) {
            DynamicObject detailEntry = detailEntries.get(i);
            Map<String, Object> dimensionMap = new LinkedHashMap<>(8);
            List<Object> groupKey = new ArrayList<>(dimensions.size());
            for (String dimension : dimensions) {
                Object value = detailEntry.get(dimension);
                dimensionMap.put(dimension, value);
                // Reference values are keyed by primary key, so separate objects for the same base
                // data fall into one group.
                groupKey.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            // A new group's number is the current group count plus one (first group 1, second 2),
            // and it keeps the dimension values of its first row. With no dimensions the key is an
            // empty list, so all rows form one group.
            DetailGroupData group = groups.computeIfAbsent(groupKey, k -> new DetailGroupData(dimensionMap, groups.size() + 1));
            // The row's position i is recorded, not its id, together with its price-tax total and
            // its local-currency total.
            group.addDetailRow(i, detailEntry.getBigDecimal(billModel.E_PRICETAXTOTAL), detailEntry.getBigDecimal(billModel.E_PRICETAXTOTALLOC));
        }
        List<PlanRowData> planRowDatas = new ArrayList<>(groups.size());
        for (DetailGroupData group : groups.values()) {
            // Every group gets the bill-level due date.
            planRowDatas.add(new PlanRowData(group, bill.getDate("duedate"), HUNDRED));
        }
        return planRowDatas;
    }
}
