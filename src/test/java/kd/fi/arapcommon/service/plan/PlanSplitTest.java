/*
 * Tests the payment-plan split in three parts. PlanSplitAndBuilder builds plan rows from a
 * payable's detail rows. PlanSplitAndFiller fills in the rows after a rate or amount is edited on
 * a form. PlanRowSplitService rebuilds a form view's plan rows. Splitting by core bill follows the
 * arap app parameter that splitByCoreBill writes, so each test sets it first. The payables stay in
 * memory and are wrapped in a FormView over a DataModel only where a view is needed; values()
 * turns the resulting rows into plain lists to assert on.
 */
package kd.fi.arapcommon.service.plan;

import static kd.fi.arapcommon.TestData.bill;
import static kd.fi.arapcommon.TestData.row;
import static kd.fi.arapcommon.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormView;
import kd.bos.servicehelper.parameter.AppParameterServiceHelper;
import kd.fi.arapcommon.service.plan.split.PlanRowSplitService;
import kd.fi.arapcommon.service.plan.split.PlanSplitAndBuilder;
import kd.fi.arapcommon.service.plan.split.PlanSplitAndFiller;

public class PlanSplitTest {

    private final DynamicObject transfer = save(bill("bd_settlementtype", "number", "JSFS01", "name", "电汇"));

    private final DynamicObject cash = save(bill("bd_settlementtype", "number", "JSFS02", "name", "现金"));

    /**
     * First day of the given month in a fixed year at local midnight, so expected due dates equal
     * the Date the code stores.
     */
    private static Date date(int month) {
        return Date.from(LocalDate.of(2026, month, 1).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Saved for org 0 in the arap app, so the value outlives the test that wrote it.
     */
    private static void splitByCoreBill(boolean on) {
        AppParameterServiceHelper.saveParameters("arap", 0L, Collections.singletonMap("splitbycorebill", on));
    }

    /** A payable with rows of 100, 50 and 30 (local: twice) on core bills A, B, A; plan rows given. */
    private DynamicObject finAp(int planRows) {
        DynamicObject finAp = bill("ap_finapbill", "billno", "AP-P1", "billstatus", "A", "duedate", date(6), "settlementtype", transfer);
        int[] amounts = {100, 50, 30};
        String[] coreBills = {"A", "B", "A"};
        for (int i = 0; i < 3; i++) {
            // Totals per core bill: A is 100 + 30 = 130 (local 260) and B is 50 (local 100). Core
            // bill id is 2 only on the middle row.
            row(finAp, "detailentry", "e_pricetaxtotal", amounts[i], "e_pricetaxtotalbase", amounts[i] * 2,
                    "e_corebillno", coreBills[i], "e_corebillid", i == 1 ? 2 : 1);
        }
        for (int i = 0; i < planRows; i++) {
            // Placeholder rows of 1 that a rebuild is expected to replace.
            row(finAp, "planentity", "planpricetax", 1);
        }
        return finAp;
    }

    /**
     * BigDecimals become plain strings without trailing zeros, so 130.00 reads 130. References
     * become their number, and anything else is kept as is.
     */
    private static List<Object> values(DynamicObjectCollection rows, String field) {
        List<Object> values = new ArrayList<>();
        rows.forEach(row -> values.add(row.get(field) instanceof BigDecimal ? ((BigDecimal) row.get(field)).stripTrailingZeros().toPlainString()
                : row.get(field) instanceof DynamicObject ? ((DynamicObject) row.get(field)).getString("number") : row.get(field)));
        return values;
    }

    @Test
    public void theExtensionPointRebuildsTheFormsPlanRowsByCoreBill() {
        splitByCoreBill(true);
        DynamicObject finAp = finAp(3);
        // The cash type on the second old plan row is expected on the second new row, while the
        // first keeps the bill's transfer type.
        finAp.getDynamicObjectCollection("planentity").get(1).set("plansettletype", cash);
        FormView view = new FormView(new DataModel(finAp));
        PlanRowSplitService.getInstance().splitPlanEntry(view);

        DynamicObjectCollection plans = finAp.getDynamicObjectCollection("planentity");
        assertEquals(List.of("130", "50"), values(plans, "planpricetax"));
        assertEquals(List.of("260", "100"), values(plans, "planpricetaxloc"));
        assertEquals(List.of("130", "50"), values(plans, "unplansettleamt"));
        assertEquals(List.of("A", "B"), values(plans, "plancorebillno"));
        assertEquals(List.of("JSFS01", "JSFS02"), values(plans, "plansettletype"));
        assertEquals(List.of("100", "100"), values(plans, "p_recorpayrate"));
        // Plan rows get dimension ids 1 and 2, and each detail row gets the id of its core bill's
        // plan row: A rows 1, B row 2.
        assertEquals(List.of(1, 2), values(plans, "p_splitdimensionid"));
        assertEquals(date(6), plans.get(1).getDate("planduedate"));
        assertEquals(List.of(1, 2, 1), values(finAp.getDynamicObjectCollection("detailentry"), "e_splitdimensionid"));
        // The plan entry is reported as updated so the view redraws it.
        assertTrue(view.getUpdatedKeys().contains("planentity"));
    }

    @Test
    public void byRateAShortfallAddsABalancingRowAndTheLastRowTakesTheRest() {
        splitByCoreBill(false);
        DynamicObject finAp = finAp(0);
        finAp.set("isbyrecorpayrate", true);
        // The currency's amount precision of 2 sets the rounding of derived amounts.
        finAp.set("currency", save(bill("bd_currency", "number", "CNY", "amtprecision", 2)));
        // With no plan rows and no core-bill split, the build yields one row for all 180.
        PlanSplitAndBuilder.splitAndBuild(finAp, null);
        DynamicObjectCollection plans = finAp.getDynamicObjectCollection("planentity");
        plans.get(0).set("p_recorpayrate", new BigDecimal("33.33"));
        FormView view = new FormView(new DataModel(finAp));

        // Editing row 0 to 33.33% leaves a shortfall, so a balancing row is added at 100 − 33.33 =
        // 66.67%. Row 0 becomes 180 × 33.33% = 59.994, rounded to 59.99, and the last row takes
        // 180 − 59.99 = 120.01.
        PlanSplitAndFiller.calAmountPlanForView(view, 0);
        assertEquals(List.of("33.33", "66.67"), values(plans, "p_recorpayrate"));
        assertEquals(List.of("59.99", "120.01"), values(plans, "planpricetax"));
        assertEquals(List.of(1, 2), values(plans, "seq"));

        // 33.33 + 70 = 103.33% within one dimension, so only the rate tip results.
        plans.get(1).set("p_recorpayrate", 70);
        PlanSplitAndFiller.calAmountPlanForView(view, 1);
        assertEquals(List.of("相同拆分维度的付款计划行付款比例(%)之和不允许大于100%。"), view.getTips());
    }

    @Test
    public void byAmountAShortfallAddsABalancingRowAndRatesFollowTheAmounts() {
        splitByCoreBill(false);
        DynamicObject finAp = finAp(0);
        PlanSplitAndBuilder.splitAndBuild(finAp, null);
        DynamicObjectCollection plans = finAp.getDynamicObjectCollection("planentity");
        plans.get(0).set("planpricetax", 45);
        plans.get(0).set("planpricetaxloc", 90);
        FormView view = new FormView(new DataModel(finAp));

        // Row 0 at 45 (local 90) leaves 135 (local 270) for the balancing row, and the rates
        // follow as 45 / 180 = 25% and 75%.
        PlanSplitAndFiller.calAmountPlanForView(view, 0);
        assertEquals(List.of("45", "135"), values(plans, "planpricetax"));
        assertEquals(List.of("90", "270"), values(plans, "planpricetaxloc"));
        assertEquals(List.of("25", "75"), values(plans, "p_recorpayrate"));

        // 45 + 200 = 245 exceeds the 180 of the detail rows, so the amount tip is shown.
        plans.get(1).set("planpricetax", 200);
        PlanSplitAndFiller.calAmountPlanForView(view, 1);
        assertEquals(List.of("相同拆分维度的付款计划行应付金额之和不允许大于对应拆分维度的明细行应付金额之和。"), view.getTips());
    }

    @Test
    public void splitAndBuildVariantsUseTheMatchingSchemeAndSetTheDueDate() {
        splitByCoreBill(false);
        // FA-1 matches status A and splits by e_corebillid into plancorebillid; FA-0 matches
        // status C and has no dimension rows.
        DynamicObject scheme = bill("arap_plansplitscheme", "number", "FA-1", "billentity", "ap_finapbill", "enable", true,
                "condition", "{\"expression\":\"billstatus = 'A'\"}");
        row(scheme, "dimensionentry", "dimension", "e_corebillid", "planfield", "plancorebillid");
        save(scheme);
        save(bill("arap_plansplitscheme", "number", "FA-0", "billentity", "ap_finapbill", "enable", true,
                "condition", "{\"expression\":\"billstatus = 'C'\"}"));

        DynamicObject matching = finAp(2);
        matching.set("duedate", null);
        DynamicObject audited = finAp(1);
        audited.set("billstatus", "C");
        // The array variant picks a scheme per bill. matching gets FA-1, rows for core bill ids 1
        // and 2 marked unfreeze, and its empty due date left empty. audited gets FA-0 and one row
        // of 180.
        PlanSplitAndBuilder.splitAndBuild(new DynamicObject[] {matching, audited});
        assertEquals("FA-1", matching.getDynamicObject("splitscheme").getString("number"));
        assertEquals(List.of(1L, 2L), values(matching.getDynamicObjectCollection("planentity"), "plancorebillid"));
        assertEquals(List.of("unfreeze", "unfreeze"), values(matching.getDynamicObjectCollection("planentity"), "e_freezestate"));
        assertNull(matching.getDate("duedate"));
        assertEquals("FA-0", audited.getDynamicObject("splitscheme").getString("number"));
        assertEquals(List.of("180"), values(audited.getDynamicObjectCollection("planentity"), "planpricetax"));

        DynamicObject byApi = finAp(0);
        byApi.set("duedate", null);
        byApi.getDynamicObjectCollection("planentity").clear();
        // The API variant yields 130 and 50, the totals for core bill ids 1 and 2, and also leaves
        // the empty due date empty.
        PlanSplitAndBuilder.splitAndBuildByApi(new DynamicObject[] {byApi});
        assertEquals(List.of("130", "50"), values(byApi.getDynamicObjectCollection("planentity"), "planpricetax"));
        assertNull(byApi.getDate("duedate"));

        DynamicObject withScheme = finAp(0);
        // With a null second argument, the single-bill call builds one row of 180, keeps the due
        // date and sets no scheme.
        PlanSplitAndBuilder.splitAndBuild(withScheme, null);
        assertEquals(List.of("180"), values(withScheme.getDynamicObjectCollection("planentity"), "planpricetax"));
        assertEquals(date(6), withScheme.getDate("duedate"));
        assertNull(withScheme.getDynamicObject("splitscheme"));
    }
}
