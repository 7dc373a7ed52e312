/*
 * Splits a bill's detail rows into groups by the split dimensions and writes one plan row per
 * group, then keeps each group's plan rows consistent with its detail totals after an edit.
 * splitAndFill builds the dimension list from the core-bill setting and the bill's split scheme,
 * and passes it to PlanSplitService. It then resizes the plan entry to the result, fills amounts,
 * dates, rates and dimension values, and tags each detail row with its split-dimension id.
 * calAmountPlanForView relies on those ids to find the plan and detail rows of one group. It adds
 * a remainder row when the group is short, then recomputes either the amounts from the rates or
 * the rates from the amounts through the private helpers.
 */
package kd.fi.arapcommon.service.plan.split;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.plan.split.entity.DetailGroupData;
import kd.fi.arapcommon.service.plan.split.entity.PlanRowData;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitServiceHelper;

/**
 * 按拆分维度对明细行进行拆分并填充到计划行中
 */
public class PlanSplitAndFiller {

    /**
     * Rebuilds the whole plan entry from the current detail rows of the bill shown in the view;
     * existing plan rows are reused by index and overwritten.
     */
    public static void splitAndFill(IFormView view) {

        IDataModel model = view.getModel();

        // All model writes up to endInit happen inside this bracket, and the affected controls are
        // refreshed explicitly with updateView afterwards.
        model.beginInit();

        DynamicObject dataEntity = model.getDataEntity(true);
        String entityName = dataEntity.getDataEntityType().getName();
        BillModel billModel = BillModelFactory.getModel(entityName);
        // 拆分方案

        DynamicObject splitScheme = (DynamicObject)model.getValue(billModel.HEAD_SPLITSCHEME);

        // The order matters only for grouping: core-bill number and id come first when splitting
        // by core bill, followed by the scheme's own dimensions; with neither, the list stays
        // empty.
        List<String> dimensions = new ArrayList<>(8);
        if (PlanSplitServiceHelper.isSplitByCoreBill()) {
            dimensions.add(billModel.E_COREBILLNO);
            dimensions.add(billModel.E_COREBILLID);
        }

        if (splitScheme != null) {
            dimensions.addAll(PlanSplitSchemeServiceHelper.getDimensionsBySchemeId(splitScheme.getLong("id"),
                splitScheme.getDynamicObjectType()));
        }

        // Each returned PlanRowData carries a detail group (dimension values, summed price-tax
        // totals, split-dimension id) plus a due date and rate, one per plan row to write.
        PlanSplitService splitService = new PlanSplitService(dataEntity, dimensions);
        List<PlanRowData> planRowDatas = splitService.execute();

        int currentPlanRowCount = model.getEntryRowCount(billModel.P_ENTRY);
        // Positive means rows must be added, negative means surplus rows exist; zero leaves the
        // entry size unchanged.
        int diffRowCount = planRowDatas.size() - currentPlanRowCount;
        // 设置计划分录的行数
        if (diffRowCount > 0) {
            model.batchCreateNewEntryRow(billModel.P_ENTRY, diffRowCount);
        } else if (diffRowCount < 0) {
            // Surplus rows are removed from the end, e.g. 5 current rows and 3 plan rows give diff
            // -2 and delete indexes 4 and 3.
            int[] deleteRowIndexs = new int[Math.abs(diffRowCount)];
            for (int i = 0; i < Math.abs(diffRowCount); i++) {
                deleteRowIndexs[i] = currentPlanRowCount - i - 1;
            }
            model.deleteEntryRows(billModel.P_ENTRY, deleteRowIndexs);
        }

        // 表头结算方式
        DynamicObject settlementType = (DynamicObject)model.getValue(billModel.HEAD_SETTLEMENTTYPE);
        // With no header settlement type, 0 is used as the id written to new plan rows.
        Long settleTypeId = settlementType == null ? 0L : settlementType.getLong("id");

        // 明细维度和计划维度的映射
        Map<String, String> dimensionMappings = new HashMap<>(8);
        // This map must cover the same dimensions as the list passed to the split service, so each
        // detail dimension value lands in its plan field.
        if (PlanSplitServiceHelper.isSplitByCoreBill()) {
            dimensionMappings.put(billModel.E_COREBILLNO, billModel.P_COREBILLNO);
            dimensionMappings.put(billModel.E_COREBILLID, billModel.P_COREBILLID);
        }
        if (splitScheme != null) {
            dimensionMappings.putAll(PlanSplitSchemeServiceHelper.getDimensionMapBySchemeId(splitScheme.getLong("id"),
                splitScheme.getDynamicObjectType()));
        }

        int size = planRowDatas.size();
        // Row i of the entry is filled from the i-th plan row data, which relies on the resize
        // above having made the counts equal.
        for (int i = 0; i < size; i++) {
            // 填充计划行
            PlanRowData planRowData = planRowDatas.get(i);
            DetailGroupData groupData = planRowData.getGroupData();
            Map<String, Object> dimensionMap = groupData.getDimensionMap();
            // 维度信息
            for (Map.Entry<String, String> dimensionMapping : dimensionMappings.entrySet()) {
                String detailKey = dimensionMapping.getKey();
                String planKey = dimensionMapping.getValue();
                // A dimension missing from the group's map yields null, which is written as is.
                Object dimensionValue = dimensionMap.get(detailKey);
                model.setValue(planKey, dimensionValue, i);
            }

            // 同一维度明细行汇总的价税合计
            BigDecimal priceTaxTotal = groupData.getPriceTaxTotal();
            // The planned amount and both unplanned balances (lock and settle) all start at the
            // group's full price-tax total, so nothing is yet locked or settled.
            model.setValue(billModel.P_PLANPRICETAX, priceTaxTotal, i);
            model.setValue(billModel.P_UNPLANLOCKAMT, priceTaxTotal, i);
            model.setValue(billModel.P_UNPLANSETTLEAMT, priceTaxTotal, i);
            BigDecimal priceTaxTotalLocal = groupData.getPriceTaxTotalLocal();
            model.setValue(billModel.P_PLANPRICETAXLOC, priceTaxTotalLocal, i);
            model.setValue(billModel.P_UNPLANSETTLELOCAMT, priceTaxTotalLocal, i);

            // 计划到期日
            model.setValue(billModel.P_PLANDUEDATE, planRowData.getDueDate(), i);

            // A reused row keeps the settlement type it already had; only rows still without one
            // get the header's value.
            if (model.getValue(billModel.P_PLANSETTLETYPE, i) == null) { // 计划结算方式未设置时取表头结算方式
                model.setValue(billModel.P_PLANSETTLETYPE, settleTypeId, i);
            }

            // 收付款比例和拆分维度标识
            model.setValue(billModel.P_RECORPAY_RATE, planRowData.getRate(), i);
            // This id links the plan row to its detail rows and is what calAmountPlanForView later
            // groups by.
            model.setValue(billModel.P_SPLITDIMENSION_ID, groupData.getSplitDimensionId(), i);
        }

        // Maps each detail row index to the split-dimension id of the group it fell into.
        Map<Integer, Integer> detailEntryToSplitDimensionId =
            PlanRowData.convertDetailSplitDimension(planRowDatas);

        // A detail row whose index has no entry in the map gets null as its split-dimension id.
        int detailEntrySize = model.getEntryRowCount(billModel.ENTRY);
        for (int i = 0; i < detailEntrySize; i++) {
            // 设置明细-拆分维度标识
            model.setValue(billModel.E_SPLITDIMENSION_ID, detailEntryToSplitDimensionId.get(i), i);
        }

        // After endInit the plan entry is refreshed as a whole, and the detail split-dimension
        // field cell by cell for each detail row.
        model.endInit();
        view.updateView(billModel.P_ENTRY);
        for (int i = 0; i < detailEntrySize; i++) {
            view.updateView(billModel.E_SPLITDIMENSION_ID, i);
        }
    }

    /**
     * 同一拆分维度的计划行补足差额行，并重新计算金额或比例
     * 
     * @param view 单据页面
     * @param rowIndex 当前计划行行号
     */
    public static void calAmountPlanForView(IFormView view, int rowIndex) {
        // Reads through both the model and the bill entity; rows inserted via the model are seen
        // by re-reading the entity's collection later.
        IDataModel model = view.getModel();
        DynamicObject finBill = view.getModel().getDataEntity(true);
        BigDecimal hundred = new BigDecimal(100);
        String entityName = finBill.getDataEntityType().getName();
        BillModel billModel = BillModelFactory.getModel(entityName);
        /* 明细中该拆分维度的原币金额之和 */
        BigDecimal totalAllAmount;
        /* 明细中该拆分维度的本位币金额之和 */
        BigDecimal totalAllAmountloc;

        /* 该拆分维度计划行的比例之和 */
        BigDecimal rateTotal;

        DynamicObjectCollection firstPlanEntry = finBill.getDynamicObjectCollection(billModel.P_ENTRY);
        DynamicObjectCollection detailEntrys = finBill.getDynamicObjectCollection(billModel.ENTRY);

        // 当前行的拆分维度
        int p_splitdimensionid = firstPlanEntry.get(rowIndex).getInt("p_splitdimensionid");

        // Collects every plan row sharing the edited row's split-dimension id, the edited row
        // included.
        DynamicObjectCollection firstDimePlanEntry = getPlanEntrysBySplitdimensionid(firstPlanEntry, p_splitdimensionid);

        // If no plan row carries that id, nothing is recalculated and the view is not refreshed.
        if (firstDimePlanEntry.isEmpty()) {
            return;
        }

        totalAllAmount = BigDecimal.ZERO;
        totalAllAmountloc = BigDecimal.ZERO;

        // Sums original and local price-tax totals of the detail rows in the same split dimension;
        // these are the targets the plan rows must add up to.
        for (DynamicObject detailEntry : detailEntrys) {
            int e_splitdimensionid = detailEntry.getInt("e_splitdimensionid");
            if (e_splitdimensionid == p_splitdimensionid) {

                totalAllAmount = totalAllAmount.add(detailEntry.getBigDecimal(billModel.E_PRICETAXTOTAL));
                totalAllAmountloc = totalAllAmountloc.add(detailEntry.getBigDecimal(billModel.E_PRICETAXTOTALLOC));
            }
        }

        // The header flag chooses the mode: by rate the amounts follow the percentages, otherwise
        // the percentages follow the amounts.
        boolean isPayRate = finBill.getBoolean(billModel.HEAD_ISBYRECORPAY_RATE);

        if (isPayRate) {
            rateTotal = BigDecimal.ZERO;

            for (DynamicObject entry : firstDimePlanEntry) {
                BigDecimal rate = entry.getBigDecimal(billModel.P_RECORPAY_RATE);
                rateTotal = rateTotal.add(rate);
            }
            // The edited row's own rate must be positive before a remainder row is added, so
            // zeroing a rate does not spawn a new row.
            BigDecimal currentRowIndexRate = (BigDecimal)model.getValue(billModel.P_RECORPAY_RATE, rowIndex);
            // 按比例时重新计算金额，第一步是汇总是否超过了100%
            if (rateTotal.compareTo(hundred) < 0 && currentRowIndexRate.compareTo(BigDecimal.ZERO) > 0) {
                // A remainder row goes directly below the edited row; e.g. rates 30 and 50 total
                // 80, so the new row gets 20.
                int i = model.insertEntryRow(billModel.P_ENTRY, rowIndex + 1);
                MainEntityType entityType = model.getDataEntityType();
                EntityType type = entityType.getAllEntities().get(billModel.P_ENTRY);
                Set<String> planEntryFields = type.getFields().keySet();
                // Every plan entry field is copied from the edited row so the new row inherits its
                // dimensions, due date and settlement type before the rate is overridden.
                model.beginInit();
                for (String field : planEntryFields) {
                    model.setValue(field, model.getValue(field, rowIndex), i);
                }
                model.setValue(billModel.P_RECORPAY_RATE, hundred.subtract(rateTotal), i);
                model.endInit();
                // Setting the total to exactly 100 lets the recalculation give the last row the
                // rounding remainder; over 100 only a tip is shown and no remainder is applied.
                rateTotal = hundred;
            } else if (rateTotal.compareTo(hundred) > 0) {
                String fieldName = model.getProperty(billModel.P_RECORPAY_RATE).getDisplayName().getLocaleValue();
                String entryName = model.getProperty(billModel.P_ENTRY).getDisplayName().getLocaleValue();
                view.showTipNotification(
                    String.format(ResManager.loadKDString("相同拆分维度的%1$s行%2$s之和不允许大于100%%。",
                        "PlanSplitAndFiller_0", "fi-arapcommon", new Object[] {}), entryName, fieldName));
            }
            // Re-read after a possible insert so the new row takes part in the recalculation.
            DynamicObjectCollection secondPlanEntry = finBill.getDynamicObjectCollection(billModel.P_ENTRY);
            // 按百分比重新计算计划行金额
            DynamicObjectCollection secondDimePlanEntry =
                getPlanEntrysBySplitdimensionid(secondPlanEntry, p_splitdimensionid);
            reCaculatePayPlanEntryByRate(secondDimePlanEntry, rateTotal, totalAllAmount, totalAllAmountloc, finBill);

        } else {

            // Original and local plan amounts of the group are summed separately and compared by
            // absolute value, so negative (red) bills behave like positive ones.
            BigDecimal currentDimeTotalAmount = BigDecimal.ZERO;
            BigDecimal currentDimeTotalAmountLoc = BigDecimal.ZERO;
            for (DynamicObject entry : firstDimePlanEntry) {
                currentDimeTotalAmount = currentDimeTotalAmount.add(entry.getBigDecimal(billModel.P_PLANPRICETAX));
                currentDimeTotalAmountLoc =
                    currentDimeTotalAmountLoc.add(entry.getBigDecimal(billModel.P_PLANPRICETAXLOC));
            }
            // 以金额标准时重新计算百分比，第一步是汇总是否超过了分录的金额
            if (currentDimeTotalAmount.abs().compareTo(totalAllAmount.abs()) < 0
                && currentDimeTotalAmountLoc.abs().compareTo(totalAllAmountloc.abs()) < 0) {
                // A remainder row is added only when both currencies fall short; e.g. detail total
                // 1000 and plan total 600 gives a new row of 400 in each amount field.
                int i = model.insertEntryRow(billModel.P_ENTRY, rowIndex + 1);
                MainEntityType entityType = model.getDataEntityType();
                EntityType type = entityType.getAllEntities().get(billModel.P_ENTRY);
                Set<String> planEntryFields = type.getFields().keySet();
                model.beginInit();
                for (String field : planEntryFields) {
                    model.setValue(field, model.getValue(field, rowIndex), i);
                }
                model.setValue(billModel.P_PLANPRICETAX, totalAllAmount.subtract(currentDimeTotalAmount), i);
                model.setValue(billModel.P_UNPLANLOCKAMT, totalAllAmount.subtract(currentDimeTotalAmount), i);
                model.setValue(billModel.P_UNPLANSETTLEAMT, totalAllAmount.subtract(currentDimeTotalAmount), i);
                model.setValue(billModel.P_PLANPRICETAXLOC, totalAllAmountloc.subtract(currentDimeTotalAmountLoc), i);
                model.setValue(billModel.P_UNPLANSETTLELOCAMT, totalAllAmountloc.subtract(currentDimeTotalAmountLoc), i);

                model.endInit();
            } else if (currentDimeTotalAmount.abs().compareTo(totalAllAmount.abs()) > 0) {
                String fieldName = model.getProperty(billModel.P_PLANPRICETAX).getDisplayName().getLocaleValue();
                String entryName = model.getProperty(billModel.P_ENTRY).getDisplayName().getLocaleValue();
                view.showTipNotification(String.format(
                    ResManager.loadKDString("相同拆分维度的%1$s行%2$s之和不允许大于对应拆分维度的明细行%3$s之和。", "PlanSplitAndFiller_1",
                        "fi-arapcommon", new Object[] {}),
                    entryName, fieldName, fieldName));
            }
            // 按金额重新计算比例
            DynamicObjectCollection secondPlanEntry = finBill.getDynamicObjectCollection(billModel.P_ENTRY);
            DynamicObjectCollection secondDimePlanEntry =
                getPlanEntrysBySplitdimensionid(secondPlanEntry, p_splitdimensionid);
            // Rates are then rederived from the amounts, including the newly inserted row.
            reCaculatePlanEntryByAmount(secondDimePlanEntry, totalAllAmount, finBill);
        }

        view.updateView(billModel.P_ENTRY);

    }

    // 从计划行中获取指定拆分维度的计划行
    private static DynamicObjectCollection getPlanEntrysBySplitdimensionid(DynamicObjectCollection planEntry,
        int p_splitdimensionid) {

        // A new collection that only gathers references to the matching rows, so setting values on
        // its elements changes the bill's plan rows.
        DynamicObjectCollection dimePlanEntry = new DynamicObjectCollection();
        for (DynamicObject entry : planEntry) {
            if (p_splitdimensionid == entry.getInt("p_splitdimensionid")) {
                dimePlanEntry.add(entry);
            }
        }
        return dimePlanEntry;
    }

    /**
     * 按照金额重新计算比例
     * 
     * @param dimePlanEntry 相同拆分维度的计划行
     * @param totalAllAmount 该拆分维度的明细行金额之和
     */
    private static void reCaculatePlanEntryByAmount(DynamicObjectCollection dimePlanEntry, BigDecimal totalAllAmount,
        DynamicObject finBill) {
        // Currency precision for rounding amounts; rates themselves are always kept at 2 decimals.
        BigDecimal hundred = new BigDecimal(100);
        int precision = getPrecision(finBill);

        String entityName = finBill.getDataEntityType().getName();
        BillModel billModel = BillModelFactory.getModel(entityName);

        // Null amounts are skipped; the rest are rounded to the currency precision before summing.
        BigDecimal amountTotal = BigDecimal.ZERO;
        for (DynamicObject entry : dimePlanEntry) {
            BigDecimal amount = entry.getBigDecimal(billModel.P_PLANPRICETAX);
            if (amount == null) {
                continue;
            }
            amount = amount.setScale(precision, RoundingMode.HALF_UP);
            amountTotal = amountTotal.add(amount);
        }

        BigDecimal rateTotal = BigDecimal.ZERO;
        for (int i = 0; i < dimePlanEntry.size(); i++) {
            DynamicObject entry = dimePlanEntry.get(i);
            BigDecimal amount = entry.getBigDecimal(billModel.P_PLANPRICETAX);
            BigDecimal rate;
            // The last row takes 100 minus the earlier rates only when the amounts add up exactly
            // to the detail total, e.g. 333.33, 333.33, 333.34 of 1000 give 33.33, 33.33 and 34
            // minus nothing extra, i.e. 33.34.
            if (amountTotal.compareTo(totalAllAmount) == 0 && i == dimePlanEntry.size() - 1) {
                rate = hundred.subtract(rateTotal);
            } else {
                amount = amount.setScale(precision, RoundingMode.HALF_UP);
                if (totalAllAmount.compareTo(BigDecimal.ZERO) == 0) {
                    rate = BigDecimal.ZERO;
                } else {
                    // A zero detail total gives every row rate 0 instead of dividing by zero.
                    rate = amount.multiply(hundred).divide(totalAllAmount, 2, RoundingMode.HALF_UP);
                }
            }
            rateTotal = rateTotal.add(rate);
            entry.set(billModel.P_RECORPAY_RATE, rate);
        }
    }

    /**
     * 按百分比重新计算计划行金额
     * 
     * @param dimePlanEntry 同拆分维度的计划行
     * @param rateTotal 同拆分维度的总百分比
     * @param totalAllAmount 该拆分维度的明细行金额之和
     * @param finBill 单据实体
     */
    private static void reCaculatePayPlanEntryByRate(DynamicObjectCollection dimePlanEntry, BigDecimal rateTotal,
        BigDecimal totalAllAmount, BigDecimal totalAllAmountLoc, DynamicObject finBill) {

        // Amounts are derived from each row's rate as a share of the group's detail totals,
        // writing planned and unplanned fields alike.
        BigDecimal hundred = new BigDecimal(100);
        BigDecimal priceTaxTotal;
        BigDecimal priceTaxTotalLocal;
        BigDecimal amountTotal = BigDecimal.ZERO;
        BigDecimal amountTotalLocal = BigDecimal.ZERO;

        int precision = getPrecision(finBill);
        int basePrecision = getBasePrecision(finBill);

        String entityName = finBill.getDataEntityType().getName();
        BillModel billModel = BillModelFactory.getModel(entityName);
        // Quotation and exchange rate from the header decide how each original amount is converted
        // to local currency.
        String quotation = finBill.getString(billModel.HEAD_QUOTATION);
        BigDecimal exchange = finBill.getBigDecimal(billModel.HEAD_EXCHANGERATE);

        for (int i = 0; i < dimePlanEntry.size(); i++) {
            DynamicObject entry = dimePlanEntry.get(i);
            BigDecimal rate = entry.getBigDecimal(billModel.P_RECORPAY_RATE);
            // A null or zero rate gives zero amounts, even on the last row.
            if (rate == null || BigDecimal.ZERO.compareTo(rate) == 0) {
                priceTaxTotal = BigDecimal.ZERO;
                priceTaxTotalLocal = BigDecimal.ZERO;
            } else {

                // With rates summing to exactly 100, the last row takes the remainder in both
                // currencies so the group matches the detail totals; e.g. total 10.00 with 33.33,
                // 33.33, 33.34 gives 3.33, 3.33 and 3.34.
                if (rateTotal.compareTo(hundred) == 0 && i == dimePlanEntry.size() - 1) {
                    priceTaxTotal = totalAllAmount.subtract(amountTotal);
                    priceTaxTotalLocal = totalAllAmountLoc.subtract(amountTotalLocal);
                } else {
                    // Other rows are total times rate over 100 at the currency precision, and
                    // their local amount is converted from that rounded figure, not from the local
                    // total.
                    priceTaxTotal = totalAllAmount.multiply(rate).divide(hundred, precision, RoundingMode.HALF_UP);
                    priceTaxTotalLocal = getLocalAmt(priceTaxTotal, quotation, exchange, basePrecision);
                }
            }

            // Running totals include zero-rate rows (adding zero), so the last row's remainder
            // reflects only amounts already assigned.
            amountTotal = amountTotal.add(priceTaxTotal);
            amountTotalLocal = amountTotalLocal.add(priceTaxTotalLocal);

            entry.set(billModel.P_PLANPRICETAX, priceTaxTotal);
            entry.set(billModel.P_UNPLANLOCKAMT, priceTaxTotal);
            entry.set(billModel.P_UNPLANSETTLEAMT, priceTaxTotal);

            entry.set(billModel.P_PLANPRICETAXLOC, priceTaxTotalLocal);
            entry.set(billModel.P_UNPLANSETTLELOCAMT, priceTaxTotalLocal);
        }
    }

    /**
     * Falls back to 2 decimals when the bill has no currency; otherwise uses the currency's amount
     * precision.
     */
    private static int getPrecision(DynamicObject finBill) {
        int precision = 2;
        DynamicObject currency = finBill.getDynamicObject("currency");
        if (!ObjectUtils.isEmpty(currency)) {
            precision = currency.getInt("amtprecision");
        }
        return precision;
    }

    /**
     * Same rule for the base (local) currency, used to round converted local amounts.
     */
    private static int getBasePrecision(DynamicObject finBill) {
        int basePrecision = 2;
        DynamicObject basecurrency = finBill.getDynamicObject("basecurrency");
        if (!ObjectUtils.isEmpty(basecurrency)) {
            basePrecision = basecurrency.getInt("amtprecision");
        }
        return basePrecision;
    }

    // 报价方式为 "1" 时按间接汇率折算本位币
    private static BigDecimal getLocalAmt(BigDecimal amount, String quotation, BigDecimal exchange, int precision) {
        // Quotation "1" divides by the rate, anything else multiplies; e.g. 100 at rate 7 gives
        // 14.29 versus 700.00 at 2 decimals.
        if ("1".equals(quotation)) {
            return amount.divide(exchange, precision, RoundingMode.HALF_UP);
        } else {
            return amount.multiply(exchange).setScale(precision, RoundingMode.HALF_UP);
        }
    }

}
