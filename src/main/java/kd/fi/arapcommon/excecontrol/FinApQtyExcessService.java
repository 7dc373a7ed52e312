/*
 * Detects over-billing of purchase inbound quantities. For payable bills sourced from
 * im_purinbill, it sums the bills' base quantities per source inbound row and adds the quantities
 * of other payable rows already linked to the same inbound rows. It then compares each total with
 * the inbound base quantity minus the returned quantity. execute loads the bills, validate maps
 * each excess inbound row back to the first offending row of each bill, directBillValidator does
 * the comparison, and calculateAllPurBillQtyMap supplies the other linked rows' quantities. The
 * bill label in messages switches on entityName, so the same flow can serve another payable
 * entity.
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPNewHelper;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;

/**
 * 考虑到应付单A关联采购单a和其他单据c，而在此之前，应付单A又关联了其他单据b，且已经通过事件处理过超额的场景。此时我们无法通过正向单据的维度来减应付单A的情况。但是，可以往前，即考虑到单据a如果有下游其他应付单，比如：应付单A、应付单B和应付单C，我们要处理的是应付单B。那么应付单A、应付单B、应付单C可以追溯到采购单a。在校验的时候，只需要
 * 统计关联的上游采购单的所有应付单的入库数量总和，再减去已退库的数量即可。 这样就能知道，是否超额了。
 */
@SuppressWarnings("unchecked")
public class FinApQtyExcessService implements IExecCtrlService<Object> {

    private static final Log logger = LogFactory.getLog(FinApQtyExcessService.class);

    /**
     * Entity used to load the bills and query their linked rows; billModel is built from this
     * initial value when the instance is created, so changing entityName later does not rebuild
     * it.
     */
    protected String entityName = "ap_finapbill";
    protected BillModel billModel = BillModelFactory.getModel(entityName);

    /**
     * 执行事中监控
     */
    @Override
    public Map<Long, String> execute(final Object... param) {
        // Expects one argument, a List of bill ids; returns null for a wrong argument count or an
        // empty list, while a completed run returns a map that may be empty.
        if (param == null || param.length != 1) {
            return null;
        }
        logger.info("FinApQtyExcessService entityName is : " + entityName);
        List<Object> billIds = (List<Object>) param[0];
        if (ObjectUtils.isEmpty(billIds)) {
            return null;
        }

        QFilter filter = new QFilter("id", "in", billIds);
        // Only bills whose source type is purchase inbound are loaded, so ids of other bills drop
        // out without any message.
        filter.and(billModel.HEAD_SOURCEBILLTYPE, "=", "im_purinbill");
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, String.join(",", preparePropertys()),
                new QFilter[] {filter});

        return validate(bills);
    }

    /**
     * 分类处理 direct
     *
     * @param directPurInBills 直接获取上游单据为采购入库单的应付单
     * @return 异常信息
     */
    public Map<Long, String> validate(DynamicObject[] directPurInBills) {
        logger.info("FinApQtyExcessService validate size : " + directPurInBills.length);
        Map<Long, String> errorMessageMap = new HashMap<Long, String>(8);
        if (ObjectUtils.isEmpty(directPurInBills)) {
            return errorMessageMap;
        }

        // Keys are inbound row ids, not payable bill ids.
        Map<Long, String> excessPurInMessage = directBillValidator(directPurInBills);
        if (ObjectUtils.isEmpty(excessPurInMessage)) {
            return errorMessageMap;
        }

        // Each bill gets at most one message, for its first detail row whose source inbound row is
        // in excess; if rows 2 and 4 of bill AP001 both point to excess inbound rows, only row 2's
        // seq is reported.
        for (DynamicObject bill : directPurInBills) {
            DynamicObjectCollection detailEntry = bill.getDynamicObjectCollection(billModel.ENTRY);
            for (DynamicObject detailRow : detailEntry) {
                long eSourceEntryId = detailRow.getLong(billModel.E_SOURCEBILLENTRYID);
                String excessMessage = excessPurInMessage.get(eSourceEntryId);
                if (excessMessage != null) {
                    String message = ResManager.loadKDString("存在超额下推风险，%1$s分录第%2$s行%3$s",
                            "FinApQtyExcessService_0", "fi-arapcommon");
                    errorMessageMap.put(bill.getLong("id"), String.format(message, bill.getString("billno"),
                            detailRow.getInt("seq"), excessMessage));
                    break;
                }
            }
        }
        return errorMessageMap;
    }

    /**
     * 校验对于直接单据维度（财务应付单直接下推的采购入库单）
     *
     * @param directPurInEntities 直接单据维度的应付单
     * @return 存在问题的单据
     */
    protected Map<Long, String> directBillValidator(DynamicObject[] directPurInEntities) {
        // 获取非费用单的应付单上游采购入库单的数量
        Set<Long> purBillIds = new HashSet<Long>(64);
        // Rows of the bills under check; they are excluded later so their quantities are not
        // counted a second time when other linked payable rows are added.
        Set<Long> needRemoveFinApEntryIds = new HashSet<Long>(64);
        // Keyed by inbound row id; it starts with the quantities of the bills under check and
        // later gains those of other linked payable rows.
        Map<Long, BigDecimal> calculatePurBillQtyMap = new HashMap<Long, BigDecimal>(64);
        for (DynamicObject bill : directPurInEntities) {
            DynamicObjectCollection detailEntry = bill.getDynamicObjectCollection(billModel.ENTRY);
            for (DynamicObject detailRow : detailEntry) {
                // The first row with a non-empty expense tag ends the scan of that bill, so that
                // row and any later rows of the bill add nothing.
                if (!ObjectUtils.isEmpty(detailRow.getString("e_expensebillids_tag"))) {
                    // 费用单暂不处理
                    break;
                }
                needRemoveFinApEntryIds.add(detailRow.getLong("id"));

                purBillIds.add(detailRow.getLong(billModel.E_SOURCEBILLID));
                long purEntryId = detailRow.getLong(billModel.E_SOURCEBILLENTRYID);
                // Two rows pointing to inbound row 501 with base quantities 4 and 6 leave 10 under
                // key 501.
                BigDecimal baseQty = calculatePurBillQtyMap.getOrDefault(purEntryId, BigDecimal.ZERO);
                baseQty = baseQty.add(detailRow.getBigDecimal(billModel.E_BASEUNITQTY));
                calculatePurBillQtyMap.put(purEntryId, baseQty);
            }
        }
        // If every bill ended its scan on an expense-tagged first row, nothing is checked and an
        // empty map is returned.
        if (purBillIds.isEmpty()) {
            return new HashMap<Long, String>(8);
        }

        QFilter filter = new QFilter("id", "in", purBillIds);
        String selectors = "billno,billentry.id,billentry.baseqty,billentry.entrysettleorg,billentry.returnbaseqty";
        DynamicObject[] purInBills = BusinessDataServiceHelper.load("im_purinbill", selectors,
                new QFilter[] {filter});

        // Every row of each loaded inbound bill is collected, not only the rows referenced,
        // together with its settlement org; the orgs later limit the linked payable query.
        List<Long> purInEntryIds = new ArrayList<Long>(64);
        Set<Long> orgIds = new HashSet<Long>(64);
        for (DynamicObject purInBill : purInBills) {
            DynamicObjectCollection billEntry = purInBill.getDynamicObjectCollection("billentry");
            for (DynamicObject detailRow : billEntry) {
                purInEntryIds.add(detailRow.getLong("id"));
                orgIds.add(detailRow.getLong("entrysettleorg.id"));
            }
        }

        // Updates calculatePurBillQtyMap in place with the quantities of other linked payable
        // rows.
        calculateAllPurBillQtyMap(purBillIds, calculatePurBillQtyMap, purInEntryIds, orgIds, needRemoveFinApEntryIds);
        Map<Long, String> result = new HashMap<Long, String>(64);

        String billName = "ap_finapbill".equals(entityName)
                ? ResManager.loadKDString("财务应付单", "FinApQtyExcessService_1", "fi-arapcommon")
                : ResManager.loadKDString("暂估应付单", "FinApQtyExcessService_2", "fi-arapcommon");
        for (DynamicObject purInBill : purInBills) {
            DynamicObjectCollection billEntry = purInBill.getDynamicObjectCollection("billentry");
            for (DynamicObject purInRow : billEntry) {
                BigDecimal purInQty = purInRow.getBigDecimal("baseqty")
                        .subtract(purInRow.getBigDecimal("returnbaseqty"));

                BigDecimal calculatePurBillQty = calculatePurBillQtyMap.getOrDefault(purInRow.getLong("id"),
                        BigDecimal.ZERO);

                // 判断超下推
                if (calculatePurBillQty.abs().compareTo(purInQty.abs()) > 0
                        || calculatePurBillQty.multiply(purInQty).signum() < 0) {
                    String message = ResManager.loadKDString(
                            "上游采购入库单%1$s所关联的%2$s基本数量总和[%3$s]大于采购入库单的基本数量-已退库基本数量[%4$s]，请检查。",
                            "FinApQtyExcessService_3", "fi-arapcommon");
                    // Keyed by inbound row id, which validate matches against each payable row's
                    // source entry id.
                    result.put(purInRow.getLong("id"), String.format(message,
                            purInBill.getString("billno"), billName, calculatePurBillQty, purInQty));
                }
            }
        }
        return result;
    }

    /**
     * 计算所有上游采购入库单维度应付单数量总和
     *
     * @param purBillIds 采购入库单Ids
     * @param calculatePurBillQtyMap 当前要保存的应付单行维度，采购入库单
     * @param purInEntryIds 采购入库单分录Ids
     * @param orgIds 结算组织
     */
    protected void calculateAllPurBillQtyMap(Set<Long> purBillIds, Map<Long, BigDecimal> calculatePurBillQtyMap,
            List<Long> purInEntryIds, Set<Long> orgIds, Set<Long> needRemoveFinApEntryIds) {
        // Returns, per inbound row id, the ids of the nearest downstream rows of ap_finapbill;
        // that target entity is used whatever entityName holds.
        Map<Long, List<Long>> targetRowIdsMap = BOTPNewHelper.loadNearTargetRowIds("im_purinbill", "billentry",
                purBillIds.toArray(new Long[0]), purInEntryIds.toArray(new Long[0]), "ap_finapbill");
        if (ObjectUtils.isEmpty(targetRowIdsMap)) {
            return;
        }

        List<Long> finApEntryIds = new ArrayList<Long>(64);

        for (Map.Entry<Long, List<Long>> entrySet : targetRowIdsMap.entrySet()) {
            finApEntryIds.addAll(entrySet.getValue());
        }
        // Removes the rows of the bills under check, whose quantities are already in the map.
        finApEntryIds.removeAll(needRemoveFinApEntryIds);
        if (ObjectUtils.isEmpty(finApEntryIds)) {
            return;
        }
        List<String> selectors = new ArrayList<String>(8);
        selectors.add(billModel.ENTRY_PK);
        selectors.add(billModel.ENTRY + "." + billModel.E_BASEUNITQTY + " " + billModel.E_BASEUNITQTY);
        selectors.add("detailentry.e_expensebillids_tag e_expensebillids_tag");

        // Limits the query to bills whose org is among the inbound rows' settlement orgs.
        QFilter filter = new QFilter(billModel.HEAD_ORG, "in", orgIds);
        filter.and(new QFilter(billModel.ENTRY_PK, "in", finApEntryIds));
        Map<Long, BigDecimal> billEntryQtyMap = new HashMap<Long, BigDecimal>(64);
        try (DataSet finApDataSet = QueryServiceHelper.queryDataSet("queryBill", entityName,
                String.join(",", selectors), new QFilter[] {filter}, "")) {
            for (Row finApBill : finApDataSet) {
                // Expense-tagged rows stay out of billEntryQtyMap, so they later count as zero.
                if (!ObjectUtils.isEmpty(finApBill.getString("e_expensebillids_tag"))) {
                    continue;
                }
                billEntryQtyMap.put(finApBill.getLong(billModel.ENTRY_PK), finApBill.getBigDecimal(billModel.E_BASEUNITQTY));
            }
        }
        if (billEntryQtyMap.isEmpty()) {
            return;
        }
        // For example, inbound row 501 starts at 10 from the bills under check; linked row 9001
        // with quantity 5 and row 9002, which was removed earlier and so is absent and counted as
        // 0, raise it to 15.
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

    /**
     * Fields loaded for each bill in execute; e_expensebillids_tag is read per detail row.
     */
    protected Set<String> preparePropertys() {
        Set<String> selectors = new HashSet<String>(8);
        selectors.add(billModel.HEAD_BILLNO);
        selectors.add(billModel.HEAD_SOURCEBILLTYPE);
        selectors.add(billModel.E_SEQ);
        selectors.add(billModel.E_SOURCEBILLID);
        selectors.add(billModel.E_SOURCEBILLENTRYID);
        selectors.add(billModel.E_BASEUNITQTY);
        selectors.add("e_expensebillids_tag");
        return selectors;
    }

}
