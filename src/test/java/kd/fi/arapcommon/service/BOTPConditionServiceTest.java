/*
 * Tests BOTPConditionService.isMatch and getFormulaFieldsName on JSON conditions. A condition may
 * hold a filterCondition with one filter row, an expression string, or both. The constructor's
 * boolean chooses whether an entry-field condition must hold on every row (true) or on any row
 * (false).
 */
package kd.fi.arapcommon.service;

import static kd.fi.arapcommon.TestData.bill;
import static kd.fi.arapcommon.TestData.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;

public class BOTPConditionServiceTest {

    private static String condition(String filterField, String filterValue, String expression) {
        // A null field leaves the filter part out entirely.
        String filter = filterField == null ? "" : "\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"" + filterField
                + "\",\"compareType\":\"67\",\"logic\":\"0\",\"value\":[{\"value\":\"" + filterValue + "\"}]}]}";
        String expr = expression == null ? "" : "\"expression\":\"" + expression + "\"";
        // The comma is added only when both parts are present; with neither, the condition is
        // "{}".
        return "{" + filter + (filter.isEmpty() || expr.isEmpty() ? "" : ",") + expr + "}";
    }

    private static DynamicObject finAp(String status, int... rowAmounts) {
        DynamicObject finAp = bill("ap_finapbill", "billstatus", status);
        for (int amount : rowAmounts) {
            row(finAp, "detailentry", "e_pricetaxtotal", amount);
        }
        return finAp;
    }

    @Test
    public void headerConditionsAndEmptyOnes() {
        BOTPConditionService service = new BOTPConditionService("ap_finapbill", true);
        String audited = condition("billstatus", "C", null);
        assertTrue(service.isMatch(finAp("C"), audited));
        assertFalse(service.isMatch(finAp("A"), audited));
        assertFalse(service.isMatch(finAp("C"), condition(null, null, "billstatus <> 'C'")));
        // An empty condition matches any bill, and a null bill matches any condition.
        assertTrue(service.isMatch(finAp("A"), ""));
        assertTrue(service.isMatch(null, audited));
    }

    @Test
    public void entryConditionsMatchAllRowsOrAnyRow() {
        String over50 = condition(null, null, "e_pricetaxtotal > 50 and billstatus = 'C'");
        // Rows of 60 and 40: in every-row mode, 40 fails; in any-row mode, 60 is enough.
        assertFalse(new BOTPConditionService("ap_finapbill", true).isMatch(finAp("C", 60, 40), over50));
        assertTrue(new BOTPConditionService("ap_finapbill", false).isMatch(finAp("C", 60, 40), over50));
        assertTrue(new BOTPConditionService("ap_finapbill", true).isMatch(finAp("C", 60, 70), over50));
        // Status A fails the header part even though both rows exceed 50.
        assertFalse(new BOTPConditionService("ap_finapbill", false).isMatch(finAp("A", 60, 70), over50));
    }

    @Test
    public void filterAndExpressionMustBothMatch() {
        BOTPConditionService service = new BOTPConditionService("ap_finapbill", false);
        String both = condition("billstatus", "C", "e_pricetaxtotal > 50");
        assertTrue(service.isMatch(finAp("C", 60), both));
        assertFalse(service.isMatch(finAp("A", 60), both));
        // The filter passes here, but 40 fails the expression, so the whole condition fails.
        assertFalse(service.isMatch(finAp("C", 40), both));
    }

    @Test
    public void multiLanguageTextComparesByItsText() {
        DynamicObject customer = bill("bd_customer", "number", "C01", "name", "华北客户");
        BOTPConditionService service = new BOTPConditionService("bd_customer", true);
        // A multi-language name is compared by its text, in the filter and in the expression
        // alike.
        assertTrue(service.isMatch(customer, condition("name", "华北客户", null)));
        assertFalse(service.isMatch(customer, condition(null, null, "name = '华南客户'")));
    }

    @Test
    public void formulaFieldsNameEveryFieldOfTheCondition() {
        BOTPConditionService service = new BOTPConditionService("ap_finapbill", true);
        // Fields from the filter and the expression are combined, including the dotted reference
        // org.number.
        assertEquals(new HashSet<>(Arrays.asList("billstatus", "e_pricetaxtotal", "org.number")),
                service.getFormulaFieldsName(condition("billstatus", "C", "e_pricetaxtotal > 50 and org.number = '01'")));
        assertEquals(new HashSet<>(Arrays.asList("e_pricetaxtotal")), service.getFormulaFieldsName(condition(null, null, "e_pricetaxtotal > 50")));
    }
}
