/*
 * Rebuilds a financial bill's plan entries from its detail entries. A split scheme is matched or
 * supplied, PlanSplitService turns the bill into a list of PlanRowData, and each element becomes
 * one new plan entry with its amounts, due date, rate, the header settlement type and the mapped
 * dimension values. Existing plan entries are cleared first, so every call replaces rather than
 * appends. Each detail entry is then stamped with the split dimension ID of its group so it can be
 * traced back to its plan row. The API and explicit-scheme variants also recompute the header due
 * date from the new plan rows, while the array variant does not.
 */
package kd.fi.arapcommon.service.plan.split;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.plan.split.entity.DetailGroupData;
import kd.fi.arapcommon.service.plan.split.entity.PlanRowData;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitServiceHelper;

/**
 * 计划拆分生成计划行的方法抽象。
 */
public class PlanSplitAndBuilder {

    /**
     * 进行拆分并构造计划行
     *
     * @param finBill 财务单据
     */
    public static void splitAndBuild(DynamicObject finBill) {
        // Wraps the bill in a one-element array, so this path never recalculates the header due
        // date either.
        splitAndBuild(new DynamicObject[] {finBill});
    }

    /**
     * Processes the bills in order and changes each in place; nothing is returned or saved here. A
     * null array fails on the length check, while an empty array returns with no effect.
     */
    public static void splitAndBuild(DynamicObject[] finBills) {
        if (finBills.length == 0) {
            return;
        }

        // Entity name, bill model and candidate schemes are all taken from the first bill and
        // reused for every bill in the loop, so bills passed together must share one entity type.
        String entityName = finBills[0].getDataEntityType().getName();

        // 需要参与匹配的拆分方案
        DynamicObject[] needMatchSchemes = PlanSplitSchemeServiceHelper.getMatchSchemes(finBills[0]);

        BillModel billModel = BillModelFactory.getModel(entityName);
        for (DynamicObject finBill : finBills) {

            // 清空原有的计划收付款，重新生成
            DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection(billModel.P_ENTRY);
            // Here the plan entries are emptied before the scheme is matched and the split runs,
            // whereas splitAndBuildByApi empties them after the split.
            planEntries.clear();

            // 匹配拆分方案
            DynamicObject matchScheme = PlanSplitSchemeServiceHelper.matchSingleScheme(finBill, needMatchSchemes);

            // 按照拆分方案拆分
            PlanSplitService splitService = new PlanSplitService(finBill, matchScheme);
            // Each returned PlanRowData becomes exactly one plan entry, in list order.
            List<PlanRowData> planRowDatas = splitService.execute();
            // Keys are detail-entry field names and values are plan-entry field names; every plan
            // row copies each mapped value out of its group's dimension map.
            Map<String, String> dimensionMappings = new HashMap<>(8);

            // 开启按源单拆分配置
            if (PlanSplitServiceHelper.isSplitByCoreBill()) {
                // Core bill number and ID are mapped first, so a scheme dimension with the same
                // detail key, added by putAll afterwards, overwrites them.
                dimensionMappings.put(billModel.E_COREBILLNO, billModel.P_COREBILLNO);
                dimensionMappings.put(billModel.E_COREBILLID, billModel.P_COREBILLID);
            }

            // The scheme is stored on the header only when one matched; a null match leaves the
            // existing header scheme value as it was.
            if (matchScheme != null) {
                // 存在拆分方案，将拆分方案和相关的拆分维度信息存入
                finBill.set(billModel.HEAD_SPLITSCHEME, matchScheme);
                dimensionMappings.putAll(PlanSplitSchemeServiceHelper.getDimensionMapByScheme(matchScheme));
            }

            // Read once per bill, and the same settlement type object is set on every plan row of
            // that bill.
            DynamicObject settlementType = finBill.getDynamicObject(billModel.HEAD_SETTLEMENTTYPE);
            DynamicObjectType planEntryType = planEntries.getDynamicObjectType();

            Map<String, Object> dimensionMap;
            for (int i = 0; i < planRowDatas.size(); i++) {
                PlanRowData planRowData = planRowDatas.get(i);
                DetailGroupData groupData = planRowData.getGroupData();
                dimensionMap = groupData.getDimensionMap();

                DynamicObject planEntry = new DynamicObject(planEntryType);
                // Seq is 1-based in split order, e.g. three PlanRowData give seq 1, 2 and 3.
                planEntry.set("seq", i + 1);

                // 写入分组依据
                for (Map.Entry<String, String> dimensionMapping : dimensionMappings.entrySet()) {
                    String detailKey = dimensionMapping.getKey();
                    String planKey = dimensionMapping.getValue();
                    // A mapped detail field absent from the group's dimension map yields null,
                    // which is then written into the plan field.
                    Object dimensionValue = dimensionMap.get(detailKey);
                    planEntry.set(planKey, dimensionValue);
                }

                // 金额信息写入
                // 计划金额信息
                BigDecimal priceTaxTotal = groupData.getPriceTaxTotal();
                // A group with a tax-inclusive total of 1000 gets plan amount 1000 and, as a fresh
                // row, 1000 still to lock and 1000 still to settle.
                planEntry.set(billModel.P_PLANPRICETAX, priceTaxTotal);
                planEntry.set(billModel.P_UNPLANLOCKAMT, priceTaxTotal); // 待锁金额(先默认和计划金额相等)
                planEntry.set(billModel.P_UNPLANSETTLEAMT, priceTaxTotal); // 待核销金额(先默认和计划金额相等)

                // 本位币金额信息写入
                BigDecimal priceTaxTotalLocal = groupData.getPriceTaxTotalLocal();
                // Only the plan amount and the unsettled amount get local-currency values here; no
                // local unlock amount is written.
                planEntry.set(billModel.P_PLANPRICETAXLOC, priceTaxTotalLocal);
                planEntry.set(billModel.P_UNPLANSETTLELOCAMT, priceTaxTotalLocal);// 待核销本位币金额(先默认和计划金额相等)

                // 计划日期
                planEntry.set(billModel.P_PLANDUEDATE, planRowData.getDueDate());

                // 结算方式
                planEntry.set(billModel.P_PLANSETTLETYPE, settlementType);

                // 汇率
                planEntry.set(billModel.P_RECORPAY_RATE, planRowData.getRate());

                // 拆分维度ID，用于明细行溯源计划行
                planEntry.set(billModel.P_SPLITDIMENSION_ID, groupData.getSplitDimensionId());

                // Only the ap_finapbill entity gets an explicit freeze state; other entity types
                // leave that field at its default.
                if ("ap_finapbill".equals(entityName)) {
                    // 冻结状态：未冻结
                    planEntry.set("e_freezestate", "unfreeze");
                }

                planEntries.add(planEntry);
            }

            // 溯源明细行拆分维度
            Map<Integer, Integer> detailEntryToSplitDimensionId =
                PlanRowData.convertDetailSplitDimension(planRowDatas);
            int detailEntryRow;
            DynamicObject detailEntry;
            DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection(billModel.ENTRY);
            int detailEntrySize = detailEntries.size();
            for (detailEntryRow = 0; detailEntryRow < detailEntrySize; detailEntryRow++) {
                detailEntry = detailEntries.get(detailEntryRow);
                // Detail rows are looked up by 0-based position in ENTRY, and a row absent from
                // the map gets null; e.g. a map {0:1, 1:2} on three detail rows sets 1, 2 and
                // null.
                detailEntry.set(billModel.E_SPLITDIMENSION_ID, detailEntryToSplitDimensionId.get(detailEntryRow));
            }
        }
    }

    /**
     * @param finBills 财务单据
     */
    public static void splitAndBuildByApi(DynamicObject[] finBills) {
        // Same flow as splitAndBuild(DynamicObject[]), except that plan entries are cleared after
        // the split and the header due date is recomputed for each bill; an empty array returns at
        // once.
        if (finBills.length == 0) {
            return;
        }

        // As in the array variant, entity type, model and candidate schemes come from the first
        // bill only.
        String entityName = finBills[0].getDataEntityType().getName();

        // 需要参与匹配的拆分方案
        DynamicObject[] needMatchSchemes = PlanSplitSchemeServiceHelper.getMatchSchemes(finBills[0]);

        BillModel billModel = BillModelFactory.getModel(entityName);
        for (DynamicObject finBill : finBills) {

            // 匹配拆分方案
            DynamicObject matchScheme = PlanSplitSchemeServiceHelper.matchSingleScheme(finBill, needMatchSchemes);

            // 按照拆分方案拆分
            PlanSplitService splitService = new PlanSplitService(finBill, matchScheme);
            List<PlanRowData> planRowDatas = splitService.execute();
            Map<String, String> dimensionMappings = new HashMap<>(8);

            // 开启按源单拆分配置
            if (PlanSplitServiceHelper.isSplitByCoreBill()) {
                dimensionMappings.put(billModel.E_COREBILLNO, billModel.P_COREBILLNO);
                dimensionMappings.put(billModel.E_COREBILLID, billModel.P_COREBILLID);
            }

            if (matchScheme != null) {
                // 存在拆分方案，将拆分方案和相关的拆分维度信息存入
                finBill.set(billModel.HEAD_SPLITSCHEME, matchScheme);
                dimensionMappings.putAll(PlanSplitSchemeServiceHelper.getDimensionMapByScheme(matchScheme));
            }

            DynamicObject settlementType = finBill.getDynamicObject(billModel.HEAD_SETTLEMENTTYPE);
            // Plan entries are fetched and cleared only after PlanSplitService.execute has run for
            // this bill.
            DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection(billModel.P_ENTRY);
            planEntries.clear();// 清空原有的计划收付款，重新生成
            DynamicObjectType planEntryType = planEntries.getDynamicObjectType();

            Map<String, Object> dimensionMap;
            for (int i = 0; i < planRowDatas.size(); i++) {
                PlanRowData planRowData = planRowDatas.get(i);
                DetailGroupData groupData = planRowData.getGroupData();
                dimensionMap = groupData.getDimensionMap();

                DynamicObject planEntry = new DynamicObject(planEntryType);
                planEntry.set("seq", i + 1);

                // 写入分组依据
                for (Map.Entry<String, String> dimensionMapping : dimensionMappings.entrySet()) {
                    String detailKey = dimensionMapping.getKey();
                    String planKey = dimensionMapping.getValue();
                    Object dimensionValue = dimensionMap.get(detailKey);
                    planEntry.set(planKey, dimensionValue);
                }

                // 金额信息写入
                // 计划金额信息
                BigDecimal priceTaxTotal = groupData.getPriceTaxTotal();
                planEntry.set(billModel.P_PLANPRICETAX, priceTaxTotal);
                planEntry.set(billModel.P_UNPLANLOCKAMT, priceTaxTotal); // 待锁金额(先默认和计划金额相等)
                planEntry.set(billModel.P_UNPLANSETTLEAMT, priceTaxTotal); // 待核销金额(先默认和计划金额相等)

                // 本位币金额信息写入
                BigDecimal priceTaxTotalLocal = groupData.getPriceTaxTotalLocal();
                planEntry.set(billModel.P_PLANPRICETAXLOC, priceTaxTotalLocal);
                planEntry.set(billModel.P_UNPLANSETTLELOCAMT, priceTaxTotalLocal);// 待核销本位币金额(先默认和计划金额相等)

                // 计划日期
                planEntry.set(billModel.P_PLANDUEDATE, planRowData.getDueDate());

                // 结算方式
                planEntry.set(billModel.P_PLANSETTLETYPE, settlementType);

                // 汇率
                planEntry.set(billModel.P_RECORPAY_RATE, planRowData.getRate());

                // 拆分维度ID，用于明细行溯源计划行
                planEntry.set(billModel.P_SPLITDIMENSION_ID, groupData.getSplitDimensionId());

                if ("ap_finapbill".equals(entityName)) {
                    // 冻结状态：未冻结
                    planEntry.set("e_freezestate", "unfreeze");
                }

                planEntries.add(planEntry);
            }

            // 溯源明细行拆分维度
            Map<Integer, Integer> detailEntryToSplitDimensionId =
                    PlanRowData.convertDetailSplitDimension(planRowDatas);
            int detailEntryRow;
            DynamicObject detailEntry;
            DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection(billModel.ENTRY);
            int detailEntrySize = detailEntries.size();
            for (detailEntryRow = 0; detailEntryRow < detailEntrySize; detailEntryRow++) {
                detailEntry = detailEntries.get(detailEntryRow);
                detailEntry.set(billModel.E_SPLITDIMENSION_ID, detailEntryToSplitDimensionId.get(detailEntryRow));
            }

            // Runs after the new plan rows are added so the header due date reflects them; see
            // setHeadDueDate for why it can only move later.
            setHeadDueDate(finBill);
        }
    }

    /**
     * Uses the caller's scheme without any matching; a null scheme records no scheme and no scheme
     * dimensions. Otherwise it builds plan rows like the other variants and recomputes the header
     * due date. Only one bill is handled, so its own entity type selects the model.
     */
    public static void splitAndBuild(DynamicObject finBill, DynamicObject matchScheme) {
        String entityName = finBill.getDataEntityType().getName();

        BillModel billModel = BillModelFactory.getModel(entityName);
        // 按照拆分方案拆分
        PlanSplitService splitService = new PlanSplitService(finBill, matchScheme);
        List<PlanRowData> planRowDatas = splitService.execute();
        Map<String, String> dimensionMappings = new HashMap<>(8);

        // 开启按源单拆分配置
        if (PlanSplitServiceHelper.isSplitByCoreBill()) {
            dimensionMappings.put(billModel.E_COREBILLNO, billModel.P_COREBILLNO);
            dimensionMappings.put(billModel.E_COREBILLID, billModel.P_COREBILLID);
        }

        if (matchScheme != null) {
            // 存在拆分方案，将拆分方案和相关的拆分维度信息存入
            finBill.set(billModel.HEAD_SPLITSCHEME, matchScheme);
            dimensionMappings.putAll(PlanSplitSchemeServiceHelper.getDimensionMapByScheme(matchScheme));
        }

        DynamicObject settlementType = finBill.getDynamicObject(billModel.HEAD_SETTLEMENTTYPE);
        DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection(billModel.P_ENTRY);
        planEntries.clear();// 清空原有的计划收付款，重新生成
        DynamicObjectType planEntryType = planEntries.getDynamicObjectType();

        Map<String, Object> dimensionMap;
        for (int i = 0; i < planRowDatas.size(); i++) {
            PlanRowData planRowData = planRowDatas.get(i);
            DetailGroupData groupData = planRowData.getGroupData();
            dimensionMap = groupData.getDimensionMap();

            DynamicObject planEntry = new DynamicObject(planEntryType);
            planEntry.set("seq", i + 1);

            // 写入分组依据
            for (Map.Entry<String, String> dimensionMapping : dimensionMappings.entrySet()) {
                String detailKey = dimensionMapping.getKey();
                String planKey = dimensionMapping.getValue();
                Object dimensionValue = dimensionMap.get(detailKey);
                planEntry.set(planKey, dimensionValue);
            }

            // 金额信息写入
            // 计划金额信息
            BigDecimal priceTaxTotal = groupData.getPriceTaxTotal();
            planEntry.set(billModel.P_PLANPRICETAX, priceTaxTotal);
            planEntry.set(billModel.P_UNPLANLOCKAMT, priceTaxTotal); // 待锁金额(先默认和计划金额相等)
            planEntry.set(billModel.P_UNPLANSETTLEAMT, priceTaxTotal); // 待核销金额(先默认和计划金额相等)

            // 本位币金额信息写入
            BigDecimal priceTaxTotalLocal = groupData.getPriceTaxTotalLocal();
            planEntry.set(billModel.P_PLANPRICETAXLOC, priceTaxTotalLocal);
            planEntry.set(billModel.P_UNPLANSETTLELOCAMT, priceTaxTotalLocal);// 待核销本位币金额(先默认和计划金额相等)

            // 计划日期
            planEntry.set(billModel.P_PLANDUEDATE, planRowData.getDueDate());

            // 结算方式
            planEntry.set(billModel.P_PLANSETTLETYPE, settlementType);

            // 汇率
            planEntry.set(billModel.P_RECORPAY_RATE, planRowData.getRate());

            // 拆分维度ID，用于明细行溯源计划行
            planEntry.set(billModel.P_SPLITDIMENSION_ID, groupData.getSplitDimensionId());

            if ("ap_finapbill".equals(entityName)) {
                // 冻结状态：未冻结
                planEntry.set("e_freezestate", "unfreeze");
            }

            planEntries.add(planEntry);
        }

        // 溯源明细行拆分维度
        Map<Integer, Integer> detailEntryToSplitDimensionId =
                PlanRowData.convertDetailSplitDimension(planRowDatas);
        int detailEntryRow;
        DynamicObject detailEntry;
        DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection(billModel.ENTRY);
        int detailEntrySize = detailEntries.size();
        for (detailEntryRow = 0; detailEntryRow < detailEntrySize; detailEntryRow++) {
            detailEntry = detailEntries.get(detailEntryRow);
            detailEntry.set(billModel.E_SPLITDIMENSION_ID, detailEntryToSplitDimensionId.get(detailEntryRow));
        }

        setHeadDueDate(finBill);

    }

    // set财务单据的到期日，数据源至计划收款的到期日的最大值
    private static void setHeadDueDate(DynamicObject finArBill) {
        // Starts from the current header due date, so the result is never earlier than it: with
        // header day 10 and plan days 5 and 20 the result is day 20, and with plan days 5 and 8 it
        // stays day 10.
        Date planMaxDuedate = finArBill.getDate("duedate");
        // Reads the fixed keys planentity, planduedate and duedate rather than billModel fields,
        // so every bill passed here must have fields with those names.
        DynamicObjectCollection planEntries = finArBill.getDynamicObjectCollection("planentity");
        for (DynamicObject planEntry : planEntries) {
            Date planEntryDueDate = planEntry.getDate("planduedate");
            // A null running date adopts the next plan date even if that is null; later non-null
            // dates then compete normally, and a null plan date never replaces a set value.
            if (planMaxDuedate == null) {
                planMaxDuedate = planEntryDueDate;
            } else if (planEntryDueDate != null) {
                planMaxDuedate = planEntryDueDate.after(planMaxDuedate) ? planEntryDueDate : planMaxDuedate;
            }
        }
        // With no plan rows the header due date is written back unchanged.
        finArBill.set("duedate", planMaxDuedate);
    }
}
