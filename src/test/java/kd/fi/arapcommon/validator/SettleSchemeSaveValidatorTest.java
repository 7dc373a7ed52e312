/*
 * Checks the AR/AP settlement scheme save validator: each test builds a scheme bill with org rows
 * and settle-rule rows, runs SettleSchemeSaveValidator for AR or AP, and compares the error
 * messages in their order. The constructor sets ar_003 and ap_003 to "1" for BY-DETAIL only; the
 * tests then expect plan-entry fields to be refused for that org and detail-entry fields for
 * BY-PLAN, whose parameters stay unset.
 */
package kd.fi.arapcommon.validator;

import static kd.fi.arapcommon.TestData.bill;
import static kd.fi.arapcommon.TestData.extended;
import static kd.fi.arapcommon.TestData.org;
import static kd.fi.arapcommon.TestData.row;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.helper.SystemParameterHelper;

public class SettleSchemeSaveValidatorTest {

    private final DynamicObject byDetail = org("BY-DETAIL");

    private final DynamicObject byPlan = org("BY-PLAN");

    public SettleSchemeSaveValidatorTest() {
        // JUnit builds a new instance for each test, so this runs before every test; true goes
        // with the ar_ key and false with the ap_ key.
        SystemParameterHelper.setSystemParameter(true, byDetail.getLong("id"), Collections.singletonMap("ar_003", "1"));
        SystemParameterHelper.setSystemParameter(false, byDetail.getLong("id"), Collections.singletonMap("ap_003", "1"));
    }

    /**
     * One orgentry row per org, in the order given; with no orgs the entry stays empty.
     */
    private static DynamicObject scheme(boolean isAr, DynamicObject... orgs) {
        DynamicObject scheme = bill(isAr ? "ar_settlescheme" : "ap_settlescheme", "number", "JSFA-01");
        for (DynamicObject org : orgs) {
            row(scheme, "orgentry", "org", org);
        }
        return scheme;
    }

    /**
     * A null main field stores an empty string, meaning no match fields; otherwise one pair, e.g.
     * "planentity.planpricetax" and "entry.e_payableamt" give
     * [{"mainfield":"planentity.planpricetax","asstfield":"entry.e_payableamt"}].
     */
    private static void rule(DynamicObject scheme, String relation, String mainDateSrc, String mainField, String asstField) {
        String matchFields = mainField == null ? "" : "[{\"mainfield\":\"" + mainField + "\",\"asstfield\":\"" + asstField + "\"}]";
        row(scheme, "ruleentry", "settlerelation", relation, "maindatesrc", mainDateSrc, "asstdatesrc", "bizdate",
                "matchfieldinfo", matchFields);
    }

    private static List<String> validate(boolean isAr, DynamicObject scheme) {
        SettleSchemeSaveValidator validator = new SettleSchemeSaveValidator(isAr);
        // Taking the key from the scheme's own type lets one helper serve both entities; the
        // assertions rely on messages coming back in reporting order.
        validator.setEntityKey(scheme.getDataEntityType().getName());
        validator.setDataEntities(extended(scheme));
        validator.validate();
        return validator.getValidateResult().getValidateErrors().stream().map(e -> e.getMessage()).collect(Collectors.toList());
    }

    @Test
    public void ruleAndOrgEntriesMustHoldDataWithoutRepeatedOrgs() {
        // An empty scheme gives the rule entry error before the org entry error.
        assertEquals(Arrays.asList("结算执行规则分录无有效数据。", "适用组织分录无有效数据。"), validate(true, scheme(true)));
        DynamicObject repeated = scheme(false, byPlan, byPlan);
        rule(repeated, "payself", "bizdate", null, null);
        assertEquals(Collections.singletonList("适用组织分录有重复的组织,请检查。"), validate(false, repeated));
    }

    @Test
    public void fieldsMustMatchTheSettleModelOfTheOrgs() {
        DynamicObject arScheme = scheme(true, byDetail);
        // For BY-DETAIL both the plan-entry date source and the plan-entry main field misfit, so
        // two messages follow.
        rule(arScheme, "recsettle", "planentity.planduedate", "planentity.planpricetax", "entry.e_receivableamt");
        assertEquals(Arrays.asList("结算执行规则分录存在与适用组织.结算模型不符的字段,请检查。",
                "结算执行规则分录主方匹配字段存在与适用组织.结算模型不符的字段，请检查。"), validate(true, arScheme));

        DynamicObject apScheme = scheme(false, byPlan);
        // For BY-PLAN the plan-entry date source passes; only the detail-entry main field is
        // refused.
        rule(apScheme, "appaysettle", "planentity.planduedate", "detailentry.e_pricetaxtotal", "entry.e_payableamt");
        assertEquals(Collections.singletonList("结算执行规则分录主方匹配字段存在与适用组织.结算模型不符的字段，请检查。"), validate(false, apScheme));

        DynamicObject mixed = scheme(false, byDetail, byPlan);
        // Orgs of both models fail as mixed models, not as a field misfit.
        rule(mixed, "appaysettle", "planentity.planduedate", null, null);
        assertEquals(Collections.singletonList("结算执行规则分录存在分录字段，但适用组织.结算模型不同,请检查。"), validate(false, mixed));

        DynamicObject blankFirst = scheme(false);
        // The blank first row is passed over and BY-PLAN still decides.
        row(blankFirst, "orgentry");
        row(blankFirst, "orgentry", "org", byPlan);
        rule(blankFirst, "appaysettle", "planentity.planduedate", "detailentry.e_pricetaxtotal", "entry.e_payableamt");
        assertEquals(Collections.singletonList("结算执行规则分录主方匹配字段存在与适用组织.结算模型不符的字段，请检查。"), validate(false, blankFirst));
        DynamicObject allBlank = scheme(false);
        // With only a blank row the entry counts as empty, and no field message is added.
        row(allBlank, "orgentry");
        rule(allBlank, "appaysettle", "planentity.planduedate", "detailentry.e_pricetaxtotal", "entry.e_payableamt");
        assertEquals(Collections.singletonList("适用组织分录无有效数据。"), validate(false, allBlank));

        DynamicObject fitting = scheme(false, byPlan);
        rule(fitting, "appaysettle", "bizdate", "planentity.planpricetax", "entry.e_payableamt");
        assertEquals(Collections.emptyList(), validate(false, fitting));
    }
}
