/*
 * Checks payment apply bills whose source is a finance payable or receivable bill for the risk of
 * paying more than the upstream bill allows. validate reads which of two execution controls are
 * enabled, then runs the check once for payable-sourced bills and once for receivable-sourced
 * bills. Each run adds up the approved amounts of the bills being saved and of other apply bills
 * already linked downstream of the same upstream rows. It compares those sums with the upstream
 * header total and with each upstream row amount. When a sum is over its limit, an error message
 * is added to the affected apply bill.
 */
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 上游应付/应收单申请付款超额付款风险
 */
public class PayApplyExcessValidator extends AbstractExecControlValidator {

    private static final Log logger = LogFactory.getLog(PayApplyExcessValidator.class);
    /**
     * Number of the execution control record that turns on the whole-bill total check.
     */
    private static final String validateBillBillNo = "SZJK-PRE-0064";
    /**
     * Number of the execution control record that turns on the per-row check.
     */
    private static final String validateEntryBillNo = "SZJK-PRE-0019";
    /**
     * Set by initValidateLevel before any check runs; when both flags are false, validate returns
     * without querying anything.
     */
    private boolean isValidateBill = false;
    private boolean isValidateEntry = false;

    @Override
    public Set<String> preparePropertys() {
        // Fields that must be loaded on each apply bill: its source type, each row's approved
        // amount and seq, and the link subentry holding the source bill id and the source row id.
        Set<String> selector = new HashSet<>(64);
        selector.add("sourcebilltype");
        selector.add("e_approvedseleamt");
        selector.add("entry.seq");
        selector.add("entry_lk");
        selector.add("entry_lk_sbillid");
        selector.add("entry_lk_sid");
        return selector;
    }
    
    public void validate() {
        // The enabled controls are read first because they decide whether any work is done at all.
        initValidateLevel();
        logger.info("PayApplyExcessValidator validate isValidateEntry is【 " + isValidateEntry + " 】，isValidateBill【 " + isValidateBill + "】");
        if (!isValidateBill && !isValidateEntry) {
            return;
        }
        // Only apply bills whose source type is the payable or the receivable finance bill are
        // checked; bills from any other source are ignored.
        List<ExtendedDataEntity> directArApBills = new ArrayList<>(64);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject applyBill = dataEntity.getDataEntity();
            String sourceBillType = applyBill.getString("sourcebilltype");
            if ("ap_finapbill".equals(sourceBillType) || "ar_finarbill".equals(sourceBillType)) {
                directArApBills.add(dataEntity);
            }
        }
        if (directArApBills.isEmpty()) {
            return;
        }
        // The payable pass runs first and the receivable pass second; each pass keeps only the
        // bills whose source type matches, so no bill is checked twice.
        downTarExcessValidator(directArApBills, false);
        downTarExcessValidator(directArApBills, true);
    }

    /**
     * 获取启用的管控策略
     */
    private void initValidateLevel() {
        // Both control records are loaded in one cached query, keyed by their numbers.
        QFilter filter = new QFilter("number", "in", Arrays.asList(validateBillBillNo, validateEntryBillNo));
        Map<Object, DynamicObject> execControlMap = BusinessDataServiceHelper.loadFromCache("arap_execcontrol", "number,enable", new QFilter[]{filter});
        if (ObjectUtils.isEmpty(execControlMap)) {
            return;
        }
        for (Entry<Object, DynamicObject> entrySet : execControlMap.entrySet()) {
            DynamicObject execControl = entrySet.getValue();
            // A disabled control is skipped, and a control with no record at all is never seen, so
            // either case leaves its flag false.
            if (!execControl.getBoolean("enable")) {
                continue;
            }
            String number = execControl.getString("number");
            if (validateBillBillNo.equals(number)) {
                isValidateBill = true;
                continue;
            } else if (validateEntryBillNo.equals(number)) {
                isValidateEntry = true;
            }
        }
    }

    /**
     * 下游付款申请超额付款分析
     * @param directArApBills 来源为应付单、应收单的付款申请单集合
     */
    private void downTarExcessValidator(List<ExtendedDataEntity> directArApBills, boolean isAr) {
        logger.info("PayApplyExcessValidator downTarExcessValidator begin . isAr :" + isAr);
        // isAr picks the upstream entity, the settlement parameter key and the message text used
        // for the whole pass.
        String entityKey = isAr ? "ar_finarbill" : "ap_finapbill";
        List<ExtendedDataEntity> applyBills = directArApBills.stream().filter(entity -> entityKey.equals(entity.getDataEntity().getString("sourcebilltype")))
            .collect(Collectors.toList());
        if (ObjectUtils.isEmpty(applyBills)) {
        	return;
        }
        logger.info("PayApplyExcessValidator downTarExcessValidator applyBills :" + applyBills.size());
        Set<Long> srcBillIds = new HashSet<>(64);
        // Only the first link row of each apply row is read, so one upstream bill id is taken per
        // apply row; rows with no link are skipped.
        for (ExtendedDataEntity entity : applyBills) {
            DynamicObject applyBill = entity.getDataEntity();
            DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");
            for (DynamicObject applyRow : entry) {
                DynamicObjectCollection entryLk = applyRow.getDynamicObjectCollection("entry_lk");
                if (EmptyUtils.isEmpty(entryLk)) {
                    continue;
                }
                long srcBillId = entryLk.get(0).getLong("entry_lk_sbillid");
                srcBillIds.add(srcBillId);	
            }
        }
        if (srcBillIds.isEmpty()) {
        	return;
        }
        // 获取上游单据金额
        BillModel billModel = BillModelFactory.getModel(entityKey);
        // The query joins the header with both the detail entry and the plan entry, so each
        // returned row is one detail/plan combination and the header fields repeat across rows.
        List<String> selectors = Arrays.asList("id", billModel.HEAD_ORG, billModel.ENTRY + "." + billModel.E_PRICETAXTOTAL + " " + billModel.E_PRICETAXTOTAL,
            billModel.ENTRY_PK, billModel.P_ENTRY_PK, billModel.P_ENTRY + "." + billModel.P_PLANPRICETAX + " " + billModel.P_PLANPRICETAX, 
             billModel.HEAD_PRICETAXTOTAL,billModel.HEAD_BILLNO);
        DynamicObjectCollection bills = QueryServiceHelper.query(entityKey, String.join(",", selectors), new QFilter[]{new QFilter("id", "in", srcBillIds)});
        if (bills.isEmpty()) {
        	return;
        }
        // Each distinct upstream org is looked up once to read its settlement parameter.
        List<Long> orgIds = bills.stream().map(bill -> bill.getLong(billModel.HEAD_ORG)).distinct().collect(Collectors.toList());
        String settleModelKey = isAr ? "ar_003" : "ap_003";
        Map<Long, Object> settleModelMap = SystemParameterHelper.batchGetAppParameter(isAr, orgIds, settleModelKey);
        Map<Long, BigDecimal> finBillAmountMap = new HashMap<>(64);
        Map<Long, BigDecimal> finRowAmountMap = new HashMap<>(64);
        Map<Long, Set<Long>> finEntryIdMap = new HashMap<>(64);
        Set<Long> detailRowIds = new HashSet<>(64);
        Set<Long> planRowIds = new HashSet<>(64);
        Map<Long, String> billNoMap = new HashMap<>(64);
        for (DynamicObject bill : bills) {
            finBillAmountMap.put(bill.getLong("id"), bill.getBigDecimal(billModel.HEAD_PRICETAXTOTAL));
            // Detail-row amounts and plan-row amounts share one map, each keyed by its own row id.
            finRowAmountMap.put(bill.getLong(billModel.ENTRY_PK),bill.getBigDecimal(billModel.E_PRICETAXTOTAL));
            finRowAmountMap.put(bill.getLong(billModel.P_ENTRY_PK),bill.getBigDecimal(billModel.P_PLANPRICETAX));
            long billId = bill.getLong("id");
            // Both the detail row id and the plan row id of each upstream bill are gathered, so
            // the later totals can look up downstream links from either entry.
            Set<Long> entryIds = finEntryIdMap.getOrDefault(billId, new HashSet<>(64));
            entryIds.add(bill.getLong(billModel.ENTRY_PK));
            entryIds.add(bill.getLong(billModel.P_ENTRY_PK));	//两个下推只会有一个生效
            finEntryIdMap.put(billId, entryIds);
            Object settleMode = settleModelMap.get(bill.getLong(billModel.HEAD_ORG));
            // When the org's parameter equals "1", downstream links are traced from detail entry
            // rows; otherwise they are traced from plan entry rows.
            if ("1".equals(settleMode)) {
            	detailRowIds.add(bill.getLong(billModel.ENTRY_PK));
            } else {
            	planRowIds.add(bill.getLong(billModel.P_ENTRY_PK));
            }
            billNoMap.put(billId, bill.getString(billModel.HEAD_BILLNO));
        }
        
        // 获取下游付款申请单分录id
        final String P_APPLY_ENTITY = "ap_payapply";
        // Maps each upstream row id, detail or plan, to the ids of the apply bill rows pushed down
        // from it; both lookups are merged into this one map.
        Map<Long, Set<Long>> targetRowIdsMap = new HashMap<>(64);
        if(!detailRowIds.isEmpty()){
            Map<Long, Set<Long>> tempTargetRowIdsMap = BOTPHelper.loadTargetRowIdsMap(entityKey, billModel.ENTRY, detailRowIds.toArray(new Long[0]), P_APPLY_ENTITY);
            targetRowIdsMap.putAll(tempTargetRowIdsMap);
        }
        if(!planRowIds.isEmpty()){
        	Map<Long, Set<Long>> tempTargetRowIdsMap = BOTPHelper.loadTargetRowIdsMap(entityKey, billModel.P_ENTRY,planRowIds.toArray(new Long[0]), P_APPLY_ENTITY);
            targetRowIdsMap.putAll(tempTargetRowIdsMap);
        }
        logger.info("PayApplyExcessValidator downTarExcessValidator targetRowIdsMap :" + targetRowIdsMap);
        // 对来源上游应付单、应收单的金额和分录金额进行分析
        Map<Long, BigDecimal> srcBillAmountMap = new HashMap<>(64);
        Map<Long, BigDecimal> srcRowAmountMap = new HashMap<>(64);
        Set<Long> operateApplyIds = new HashSet<>(64);
        // Sums the approved amounts of the bills in this batch. Example: two apply rows of 100 and
        // 50 that link to upstream bill B through rows R1 and R2 give B 150, R1 100 and R2 50.
        for (ExtendedDataEntity entity : applyBills) {
            DynamicObject applyBill = entity.getDataEntity();
            operateApplyIds.add(applyBill.getLong("id"));
            DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");
            for (DynamicObject applyRow : entry) {
                DynamicObjectCollection entryLk = applyRow.getDynamicObjectCollection("entry_lk");
                if (EmptyUtils.isEmpty(entryLk)) {
                    continue;
                }
                long srcBillId = entryLk.get(0).getLong("entry_lk_sbillid");
                long srcRowId = entryLk.get(0).getLong("entry_lk_sid");
                BigDecimal eApprovedseleAmt = applyRow.getBigDecimal("e_approvedseleamt");
                BigDecimal srcBillAmount = srcBillAmountMap.getOrDefault(srcBillId, BigDecimal.ZERO);
                srcBillAmount = srcBillAmount.add(eApprovedseleAmt);
                srcBillAmountMap.put(srcBillId, srcBillAmount);
                BigDecimal srcRowAmount = srcRowAmountMap.getOrDefault(srcRowId, BigDecimal.ZERO);
                srcRowAmount = srcRowAmount.add(eApprovedseleAmt);
                srcRowAmountMap.put(srcRowId, srcRowAmount);
            }
        }
        // 获取其它付款申请单的申请付款金额
        Set<Long> applyRowIds = new HashSet<>(64);
        for (Entry<Long, Set<Long>> entrySet : targetRowIdsMap.entrySet()) {
            applyRowIds.addAll(entrySet.getValue());
        }
        if (!applyRowIds.isEmpty()) {
            String applySelectors = "id,settleorg,entry.id,entry.e_approvedseleamt,billstatus,entry.e_paidamt";
            QFilter filter = new QFilter("settleorg", "in", orgIds);
            filter.and(new QFilter("entry.id", "in", applyRowIds));
            Map<Long, BigDecimal> applyRowAmtMap = new HashMap<>(64);
            try (DataSet applyData = QueryServiceHelper.queryDataSet("query_apply_bills", "ap_payapply", applySelectors,
                new QFilter[]{filter}, "")) {
                for (Row applyRow : applyData) {
                    // Apply bills in this batch are skipped here because their in-memory amounts
                    // were already added above, so they would otherwise be counted twice.
                    if (operateApplyIds.contains(applyRow.getLong("id"))) {
                        continue;
                    }
                    BigDecimal amount;
                    // For rows whose bill status is "D", the paid amount is used; for every other
                    // status, the approved amount is used.
                    if ("D".equals(applyRow.getString("billstatus"))) {
                        amount = applyRow.getBigDecimal("entry.e_paidamt");
                    } else {
                        amount = applyRow.getBigDecimal("entry.e_approvedseleamt");
                    }
                    applyRowAmtMap.put(applyRow.getLong("entry.id"), amount);
                }
            }
            // Adds the amounts of the other linked apply rows to both sums. Example: if R1 already
            // holds 100 and has two other linked rows of 30 and 20, R1 becomes 150, and upstream
            // bill B grows by 50 as well.
            for (Entry<Long, Set<Long>> entrySet : finEntryIdMap.entrySet()) {
                Long finBillId = entrySet.getKey();
                Set<Long> finRowIds = entrySet.getValue();
                BigDecimal srcBillAmount = srcBillAmountMap.getOrDefault(finBillId, BigDecimal.ZERO);
                for (Long finRowId : finRowIds) {
                    BigDecimal srcRowAmount = srcRowAmountMap.getOrDefault(finRowId, BigDecimal.ZERO);
                    Set<Long> tarRowIds = targetRowIdsMap.get(finRowId);
                    // An upstream row with no downstream apply rows keeps only the batch amount
                    // gathered earlier.
                    if (ObjectUtils.isEmpty(tarRowIds)) {
                        continue;
                    }
                    for (Long tarRowId : tarRowIds) {
                        BigDecimal applyRowAmount = applyRowAmtMap.getOrDefault(tarRowId, BigDecimal.ZERO);
                        srcRowAmount = srcRowAmount.add(applyRowAmount);
                        srcBillAmount = srcBillAmount.add(applyRowAmount);
                    }
                    srcRowAmountMap.put(finRowId, srcRowAmount);
                }
                srcBillAmountMap.put(finBillId, srcBillAmount);
            }
        }
        // 对比金额，若超额，报错提示
        Set<Long> excessFinIds = new HashSet<>(64);
        // Compares each upstream bill's accumulated sum with its header price-tax total.
        if (isValidateBill) {
            for (Entry<Long, BigDecimal> entrySet : srcBillAmountMap.entrySet()) {
                Long finBillId = entrySet.getKey();
                BigDecimal srcBillAmount = entrySet.getValue();
                BigDecimal finBillAmount = finBillAmountMap.get(finBillId);
                boolean isExcess = isExcessPay(srcBillAmount, finBillAmount, isAr);
                if (isExcess) {
                    excessFinIds.add(finBillId);
                }
            }
        }
        // Compares each accumulated row sum with that row's amount; flagged row ids go into the
        // same set as flagged bill ids.
        if (isValidateEntry) {
            for (Entry<Long, BigDecimal> entrySet : srcRowAmountMap.entrySet()) {
                Long finRowId = entrySet.getKey();
                BigDecimal srcRowAmount = entrySet.getValue();
                BigDecimal finRowAmount = finRowAmountMap.get(finRowId);
                boolean isExcess = isExcessPay(srcRowAmount, finRowAmount, isAr);
                if (isExcess) {
                    excessFinIds.add(finRowId);
                }
            }
        }
        // 展示错误信息
        showErrorMessage(applyBills, excessFinIds, billNoMap, isAr);
    }

    // 展示错误信息
    private void showErrorMessage(List<ExtendedDataEntity> applyBills, Set<Long> excessFinIds, Map<Long, String> billNoMap, boolean isAr) {
        logger.info("PayApplyExcessValidator showErrorMessage excessFinIds :" + excessFinIds);
        // When nothing is flagged, no message text is loaded and no bill is touched.
        if (ObjectUtils.isEmpty(excessFinIds)) {
        	return;
        }
        // The first placeholder is the apply row's seq and the second is the upstream bill number
        // taken from billNoMap.
        String errorMessage = isAr ? ResManager.loadKDString("存在超额付款风险，分录第%1$s行上游财务应收单%2$s所关联的付款申请单核准金额折结算币别总和大于财务应收单的应收金额，请检查。",
            "PayApplyExcessValidator_1", "fi-arapcommon", new Object[0])
            : ResManager.loadKDString("存在超额付款风险，分录第%1$s行上游财务应付单%2$s所关联的付款申请单核准金额折结算币别总和大于财务应付单的应付金额，请检查。",
            "PayApplyExcessValidator_0", "fi-arapcommon", new Object[0]);

        for (ExtendedDataEntity entity : applyBills) {
            DynamicObject applyBill = entity.getDataEntity();
            DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");
            // Row-level matches are checked first; the bill-level scan runs only when no row of
            // this apply bill matched, so each apply bill gets at most one message per pass.
            boolean isGoOn = true;
            for (DynamicObject applyRow : entry) {
                DynamicObjectCollection entryLk = applyRow.getDynamicObjectCollection("entry_lk");
                if (EmptyUtils.isEmpty(entryLk)) {
                    continue;
                }
                long srcBillId = entryLk.get(0).getLong("entry_lk_sbillid");
                long srcRowId = entryLk.get(0).getLong("entry_lk_sid");
                // Matches on the upstream row id from the link, and stops at the first apply row
                // that matches.
                if (excessFinIds.contains(srcRowId)) {
                    addMessage(entity, String.format(errorMessage, applyRow.getInt("seq"), billNoMap.get(srcBillId)));
                    isGoOn = false;
                    break;
                }
            }
            if (isGoOn) {
                for (DynamicObject applyRow : entry) {
                    DynamicObjectCollection entryLk = applyRow.getDynamicObjectCollection("entry_lk");
                    if (EmptyUtils.isEmpty(entryLk)) {
                        continue;
                    }
                    long srcBillId = entryLk.get(0).getLong("entry_lk_sbillid");
                    // Matches on the upstream bill id; the message still names the seq of the
                    // first matching apply row.
                    if (excessFinIds.contains(srcBillId)) {
                        addMessage(entity, String.format(errorMessage, applyRow.getInt("seq"), billNoMap.get(srcBillId)));
                        break;
                    }
                }
            }
        }
    }

    /**
     * 付款金额与原付款金额比较
     * @param applyPayAmt 累计付款金额
     * @param priceTaxTotal 上游单据价税合计
     * @return 是否超额付
     */
    private boolean isExcessPay(BigDecimal applyPayAmt, BigDecimal priceTaxTotal, boolean isAr) {
        // Returns true in three cases. First, a zero total with any non-zero applied amount, for
        // example total 0 and applied 5. Second, an absolute applied amount greater than the
        // absolute total, for example total 100 and applied -120.
        if (priceTaxTotal.signum() == 0 && applyPayAmt.signum() != 0) {
            return true;
        }
        if (priceTaxTotal.signum() != 0 && applyPayAmt.abs().compareTo(priceTaxTotal.abs()) > 0) {
            return true;
        }
        // The third case applies only to payables: a non-zero applied amount whose sign differs
        // from the total's sign is flagged, for example total 100 and applied -30. On the
        // receivable side, the same sign mismatch passes.
        if (!isAr && applyPayAmt.signum() != 0 && applyPayAmt.signum() != priceTaxTotal.signum()) {
            return true;
        }
        return false;
    }

}
