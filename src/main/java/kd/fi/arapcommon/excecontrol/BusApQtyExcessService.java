/*
 * Checks purchase-in quantity excess for business payable bills by extending the financial payable
 * check. While validating direct bills, it first records the source purchase-in rows of bills
 * marked as revaluation upgrades and then defers to the parent. When per-row totals are computed,
 * each purchase-in row's downstream targets are split. Recorded rows sum quantities from financial
 * payable rows, and the rest sum from business payable rows, in both cases skipping rows tagged
 * with expense bill ids. The recorded set is instance state shared between these two steps.
 */
package kd.fi.arapcommon.excecontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPNewHelper;
import kd.fi.arapcommon.model.BillModelFactory;

/**
 * 采购入库数量校验 - 业务应付
 */
public class BusApQtyExcessService extends FinApQtyExcessService {

    private static final Log logger = LogFactory.getLog(BusApQtyExcessService.class);

    /**
     * 暂估升级的业务应付对应的来源采购入库单行ID
     */
    private final Set<Long> hadRevaluationPurInIds = new HashSet<>(64);

    /**
     * Points the inherited entity name and bill model at ap_busbill, so the billModel field names
     * used below resolve for business payables.
     */
    public BusApQtyExcessService() {
        entityName = "ap_busbill";
        billModel = BillModelFactory.getModel(entityName);
    }

    @Override
    public Set<String> preparePropertys() {
        // Adds the revaluation flag and the source entry id so that directBillValidator can read
        // them from the loaded bills.
        Set<String> selectors = super.preparePropertys();
        // 是否暂估升级
        selectors.add("isrevaluation");
        // 来源采购入库单行ID
        selectors.add("e_srcentryid");
        return selectors;
    }

    /**
     * The set is filled before delegating to the parent, so it is ready when
     * calculateAllPurBillQtyMap routes rows; ids are only ever added, so they persist for the life
     * of this instance.
     */
    @Override
    protected Map<Long, String> directBillValidator(DynamicObject[] directPurInEntities) {
        // 先遍历，打标签
        for (DynamicObject bill : directPurInEntities) {
            // 只处理暂估升级的单据
            if (bill.getBoolean("isrevaluation")) {
                // 明细
                DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
                // Rows are scanned in order and the loop breaks at the first row with an expense
                // bill tag, so later rows of that bill are not recorded even if they are untagged.
                for (DynamicObject busRow : entry) {
                    // 遇到进项税票升级的应付行，不再记录后续行
                    if (!ObjectUtils.isEmpty(busRow.getString("e_expensebillids_tag"))) {
                        break;
                    }
                    // 暂估升级的应付行，记下来源采购入库单行ID
                    hadRevaluationPurInIds.add(busRow.getLong("e_srcentryid"));
                }
            }
        }
        // 再执行父类校验
        return super.directBillValidator(directPurInEntities);
    }

    @Override
    protected void calculateAllPurBillQtyMap(Set<Long> purBillIds, Map<Long, BigDecimal> calculatePurBillQtyMap, List<Long> purInEntryIds,
                                             Set<Long> orgIds, Set<Long> needRemoveFinApEntryIds) {
        // 采购入库单行下游的全部目标行
        Map<Long, Map<String, List<Long>>> allTargetRowIdsMap = BOTPNewHelper.loadAllTargetRowIds("im_purinbill",
                "billentry", purBillIds.toArray(new Long[0]), purInEntryIds.toArray(new Long[0]));
        // 正常生成的业务应付单
        Map<Long, List<Long>> targetBusRowIdsMap = new HashMap<>(64);
        // 暂估升级后的财务应付单
        Map<Long, List<Long>> targetFinRowIdsMap = new HashMap<>(64);
        for (Map.Entry<Long, Map<String, List<Long>>> entry : allTargetRowIdsMap.entrySet()) {
            Long purEntryId = entry.getKey();
            // 暂估升级的取财务应付
            if (hadRevaluationPurInIds.contains(purEntryId)) {
                // A missing target type yields an empty list, so the purchase-in row still enters
                // the map and keeps its prior total, or gets zero.
                List<Long> targetEntryIds = entry.getValue().getOrDefault("ap_finapbill", new ArrayList<>(16));
                targetFinRowIdsMap.put(purEntryId, targetEntryIds);
            }
            // 正常生成的业务应付
            else {
                List<Long> targetEntryIds = entry.getValue().getOrDefault("ap_busbill", new ArrayList<>(16));
                targetBusRowIdsMap.put(purEntryId, targetEntryIds);
            }
        }

        // 正常生成的业务应付单
        if (!targetBusRowIdsMap.isEmpty()) {
            // 去除需排除的应付行
            List<Long> busEntryIds = new ArrayList<>(64);
            for (Map.Entry<Long, List<Long>> entrySet : targetBusRowIdsMap.entrySet()) {
                busEntryIds.addAll(entrySet.getValue());
            }
            // Excluded payable rows are dropped only from the query list; they stay in
            // targetBusRowIdsMap, so calculatePurBillQty finds no quantity for them and adds zero.
            busEntryIds.removeAll(needRemoveFinApEntryIds);
            // 使用Id查询正常生成的业务应付单计算数量
            List<String> selectors = new ArrayList<>(8);
            selectors.add(billModel.ENTRY_PK);
            selectors.add(billModel.ENTRY + "." + billModel.E_BASEUNITQTY + " " + billModel.E_BASEUNITQTY);
            selectors.add("entry.e_expensebillids_tag e_expensebillids_tag");
            // 过滤条件
            QFilter filter = new QFilter(billModel.HEAD_ORG, "in", orgIds);
            // Rows must match both the organization filter and the row id filter, so rows outside
            // the given organizations also contribute zero.
            filter.and(new QFilter(billModel.ENTRY_PK, "in", busEntryIds));
            Map<Long, BigDecimal> billEntryQtyMap = new HashMap<>(64);
            try (DataSet busBillDataSet = QueryServiceHelper.queryDataSet("queryBill", entityName, String.join(",", selectors), new QFilter[]{filter}, "")) {
                for (Row busBill : busBillDataSet) {
                    // 排除进项税升级的应付行
                    if (!ObjectUtils.isEmpty(busBill.getString("e_expensebillids_tag"))) {
                        // Rows upgraded from input tax invoices are skipped, so, like excluded
                        // rows, they add nothing to the purchase-in total.
                        continue;
                    }

                    billEntryQtyMap.put(busBill.getLong(billModel.ENTRY_PK), busBill.getBigDecimal(billModel.E_BASEUNITQTY));
                }
            }
            calculatePurBillQty(calculatePurBillQtyMap, targetBusRowIdsMap, billEntryQtyMap);
        }

        // 暂估升级的为财务应付单，单独查询
        if (!targetFinRowIdsMap.isEmpty()) {
            List<Long> finApEntryIds = new ArrayList<>(64);
            for (Map.Entry<Long, List<Long>> entrySet : targetFinRowIdsMap.entrySet()) {
                finApEntryIds.addAll(entrySet.getValue());
            }
            // 无目标行，直接返回
            if (ObjectUtils.isEmpty(finApEntryIds)) {
                // An empty id list means there is no financial payable row to count, so the query
                // is skipped; the business payable totals above are already stored.
                return;
            }
            List<String> selectors = new ArrayList<>(8);
            // Financial payables keep these rows under detailentry rather than entry, so the
            // fields are named explicitly here instead of through billModel.
            selectors.add("detailentry.id");
            selectors.add("detailentry.e_baseunitqty e_baseunitqty");
            selectors.add("detailentry.e_expensebillids_tag e_expensebillids_tag");
            // 过滤条件
            QFilter filter = new QFilter(billModel.HEAD_ORG, "in", orgIds);
            filter.and(new QFilter("detailentry.id", "in", finApEntryIds));
            Map<Long, BigDecimal> billEntryQtyMap = new HashMap<>(64);
            try (DataSet finApDataSet = QueryServiceHelper.queryDataSet("queryBill", "ap_finapbill", String.join(",", selectors), new QFilter[]{filter}, "")) {
                for (Row finApBill : finApDataSet) {
                    // 排除进项税升级的应付行
                    if (!ObjectUtils.isEmpty(finApBill.getString("e_expensebillids_tag"))) {
                        continue;
                    }

                    billEntryQtyMap.put(finApBill.getLong("detailentry.id"), finApBill.getBigDecimal("e_baseunitqty"));
                }
            }
            calculatePurBillQty(calculatePurBillQtyMap, targetFinRowIdsMap, billEntryQtyMap);
        }
    }

    /**
     * 按采购入库单行累加关联应付行的基本数量
     */
    private void calculatePurBillQty(Map<Long, BigDecimal> calculatePurBillQtyMap, Map<Long, List<Long>> targetRowIdsMap, Map<Long, BigDecimal> billEntryQtyMap) {
        // Adds onto any total already in the map, so the business and financial passes accumulate;
        // for example, an existing 3 with target rows of quantity 2 and one with no quantity found
        // gives 5.
        for (Map.Entry<Long, List<Long>> entrySet : targetRowIdsMap.entrySet()) {
            Long purInEntryId = entrySet.getKey();
            List<Long> apEntryIds = entrySet.getValue();
            BigDecimal calculatePurBillQty = calculatePurBillQtyMap.getOrDefault(purInEntryId, BigDecimal.ZERO);
            for (Long apEntryId : apEntryIds) {
                BigDecimal apEntryQty = billEntryQtyMap.getOrDefault(apEntryId, BigDecimal.ZERO);
                calculatePurBillQty = calculatePurBillQty.add(apEntryQty);
            }
            calculatePurBillQtyMap.put(purInEntryId, calculatePurBillQty);
        }
    }

}
