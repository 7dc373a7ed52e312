/*
 * Tests pushes into payable and receivable bills and write-off pushes, checking the local-currency
 * amounts, unit conversion, book date, exchange rate and plan rows of the results. Each test
 * instance saves an organization, two currencies, AP and AR initialization records with CNY as
 * base currency and a start date, and a USD to CNY rate of 7.1. It then pushes bills through
 * BOTPHelper or ConvertServiceHelper and reads fields from the returned bills. Amounts are
 * compared by value, so 710 and 710.00 count as equal.
 */
package kd.fi.arapcommon.convert;

import static kd.fi.arapcommon.TestData.bill;
import static kd.fi.arapcommon.TestData.org;
import static kd.fi.arapcommon.TestData.row;
import static kd.fi.arapcommon.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;

public class LocAmtConvertPluginTest {

    /**
     * JUnit 4 creates a new instance for each test method, so these field initializers and the
     * constructor save new org, currency, init and rate records before every test.
     */
    private final DynamicObject org = org("CONVERT-ORG");

    private final DynamicObject cny = save(bill("bd_currency", "number", "CNY", "name", "人民币", "amtprecision", 2));

    private final DynamicObject usd = save(bill("bd_currency", "number", "USD", "name", "美元", "amtprecision", 2));

    /**
     * Initialization start date; a pushed bill whose business date is earlier than this is
     * expected to get this date as its book date.
     */
    private final Date startDate = date(2026, 1, 1);

    public LocAmtConvertPluginTest() {
        // AP and AR initialization for the org, both in CNY; pushed bills are expected to take
        // their base currency and book date from these records.
        save(bill("ap_init", "org", org, "basecurrency", cny, "startdate", startDate));
        save(bill("ar_init", "org", org, "basecurrency", cny, "startdate", startDate));
        // One USD converts to 7.1 CNY; in the first test 100 USD becomes 710.00 CNY by multiplying
        // by this rate.
        save(bill("bd_exrate", "currency", usd, "tocurrency", cny, "excval", "7.1", "quotation", "0"));
    }

    private static Date date(int year, int month, int day) {
        // Midnight of the given day in the system default zone, so it compares equal to any date
        // built the same way.
        return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so an expected "710" matches an actual 710.00; a null actual
        // makes compareTo throw.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    private static DynamicObject pushOne(String src, String tgt, DynamicObject bill) {
        // Uses BOTPHelper's overload that takes no rule id, and requires exactly one target.
        List<DynamicObject> targets = BOTPHelper.push(src, tgt, java.util.Collections.singletonList(bill.getLong("id")));
        assertEquals(1, targets.size());
        return targets.get(0);
    }

    /**
     * Covers the usual push path: foreign amounts converted to base currency, a unit converted to
     * the base unit, header totals, book date and source links.
     */
    @Test
    public void pushToAPayableFillsLocalAmountsUnitsAndBookDate() {
        DynamicObject pcs = save(bill("bd_measureunits", "number", "PCS", "precision", 0));
        DynamicObject box = save(bill("bd_measureunits", "number", "BOX", "precision", 0));
        DynamicObject material = save(bill("bd_material", "number", "M01", "baseunit", pcs));
        // BOX converts to PCS at 12 for this material, and the first row relies on that.
        save(bill("bd_unitconversion", "material", material, "fromunit", box, "tounit", pcs, "convertrate", 12));
        // The business date is earlier than startDate, so the book date is expected to become
        // startDate.
        DynamicObject busAp = bill("ap_busbill", "billno", "ZGYF-1", "org", org, "currency", usd, "bizdate", date(2025, 12, 1));
        // Row one is 3 BOX at 100 USD plus 13 tax: in base currency 100 × 7.1 = 710.00, 13 × 7.1 =
        // 92.30 and 113 × 7.1 = 802.30, with base quantity 3 × 12 = 36 PCS.
        row(busAp, "entry", "material", material, "measureunit", box, "e_quantity", 3, "e_amount", 100, "e_tax", 13, "e_pricetaxtotal", 113);
        // Row two has no material or unit, so its conversion rate is expected to be 1 and its
        // given base quantity of 5 is kept; 10.01 × 7.1 = 71.071 rounds to 71.07.
        row(busAp, "entry", "e_quantity", 2, "e_amount", "10.01", "e_tax", 0, "e_pricetaxtotal", "10.01", "e_baseunitqty", 5);
        save(busAp);

        DynamicObject finAp = pushOne("ap_busbill", "ap_finapbill", busAp);
        // The base currency comes from the AP init record, and the rate comes from the USD to CNY
        // rate record.
        assertEquals(cny.getPkValue(), finAp.getDynamicObject("basecurrency").getPkValue());
        assertAmount("7.1", finAp.getBigDecimal("exchangerate"));
        DynamicObjectCollection rows = finAp.getDynamicObjectCollection("detailentry");
        assertAmount("710.00", rows.get(0).getBigDecimal("e_amountbase"));
        assertAmount("92.30", rows.get(0).getBigDecimal("e_taxlocalamt"));
        assertAmount("802.30", rows.get(0).getBigDecimal("e_pricetaxtotalbase"));
        // The unsettled base amount starts equal to the row's price-tax total in base currency.
        assertAmount("802.30", rows.get(0).getBigDecimal("unsettleamtbase"));
        assertAmount("12", rows.get(0).getBigDecimal("e_unitconvertrate"));
        assertAmount("36", rows.get(0).getBigDecimal("e_baseunitqty"));
        assertEquals(pcs.getPkValue(), rows.get(0).getDynamicObject("e_baseunit").getPkValue());
        assertAmount("71.07", rows.get(1).getBigDecimal("e_pricetaxtotalbase"));
        assertAmount("1", rows.get(1).getBigDecimal("e_unitconvertrate"));
        // brought by the rule: kept
        assertAmount("5", rows.get(1).getBigDecimal("e_baseunitqty"));
        // Header totals add up the rounded row values: 802.30 + 71.07 = 873.37.
        assertAmount("873.37", finAp.getBigDecimal("pricetaxtotalbase"));
        assertAmount("873.37", finAp.getBigDecimal("unsettleamountbase"));
        assertEquals(startDate, finAp.getDate("bookdate"));
        // The second target row links back to the second source row through its _lk entry, so row
        // order and source linkage are both kept.
        assertEquals(busAp.getDynamicObjectCollection("entry").get(1).getPkValue(),
                rows.get(1).getDynamicObjectCollection("detailentry_lk").get(0).get("detailentry_lk_sid"));
    }

    @Test
    public void aBillWithoutAnOrgIsSkippedAndTheRestOfTheBatchConverted() {
        // Runs the same scenario for payables and receivables; the third element names the header
        // field that holds the local total for that target type.
        for (String[] types : new String[][] {{"ap_busbill", "ap_finapbill", "pricetaxtotalbase"}, {"ar_busbill", "ar_finarbill", "reclocalamt"}}) {
            // This bill has no org and no business date; it is expected to be skipped without
            // stopping the batch.
            DynamicObject noOrg = bill(types[0], "billno", "NO-ORG", "currency", usd);
            row(noOrg, "entry", "e_amount", 10, "e_pricetaxtotal", 10);
            DynamicObject withOrg = bill(types[0], "billno", "WITH-ORG", "org", org, "currency", usd, "bizdate", date(2025, 12, 1));
            row(withOrg, "entry", "e_amount", 100, "e_pricetaxtotal", 100);
            save(noOrg);
            save(withOrg);
            List<DynamicObject> targets = BOTPHelper.push(types[0], types[1], java.util.Arrays.asList(noOrg.getLong("id"), withOrg.getLong("id")));
            // The test reads the converted bill at index 1 and checks by its billno that it is the
            // one with an org.
            DynamicObject converted = targets.get(1);
            assertEquals("WITH-ORG", converted.getString("billno"));
            // 100 USD × 7.1 = 710 in base currency.
            assertAmount("710", converted.getBigDecimal(types[2]));
            assertEquals(startDate, converted.getDate("bookdate"));
        }
    }

    /**
     * Covers a receivable write-off under indirect quotation, where the last plan row absorbs the
     * rounding and empty rows inherit the first row's project and contract.
     */
    @Test
    public void receivableWriteOffKeepsTheRateAndLetsTheLastPlanRowTakeTheRest() {
        DynamicObject project = save(bill("bd_project", "number", "XM-1"));
        // Rate 3 with quotation "1"; the expected values show that local amounts come from
        // dividing by the rate rather than multiplying.
        DynamicObject finAr = bill("ar_finarbill", "billno", "AR-W1", "org", org, "currency", usd, "exchangerate", 3, "quotation", "1",
                "ispremium", true, "bizdate", date(2026, 3, 1));
        row(finAr, "entry", "e_amount", 60, "e_pricetaxtotal", 60, "project", project, "e_conbillnumber", "HT-9", "e_conbillid", 777);
        row(finAr, "entry", "e_amount", 40, "e_pricetaxtotal", 40);
        // The first plan row is due later than the second, so the expected due date below is the
        // first row's date.
        row(finAr, "planentity", "planpricetax", 50, "planduedate", date(2026, 5, 1));
        row(finAr, "planentity", "planpricetax", 50, "planduedate", date(2026, 4, 1));
        save(finAr);

        DynamicObject writeOff = ConvertServiceHelper.push("ar_finarbill", "ar_finarbill", "516550166468103168", new Object[] {finAr.getPkValue()}).get(0);
        assertAmount("3", writeOff.getBigDecimal("exchangerate"));
        // The source total of 100 is negated and divided by 3, giving -33.33.
        assertAmount("-33.33", writeOff.getBigDecimal("reclocalamt"));
        DynamicObjectCollection plans = writeOff.getDynamicObjectCollection("planentity");
        // The first plan row gets -50 / 3 rounded to -16.67; the last row takes the remainder,
        // -33.33 - (-16.67) = -16.66, instead of its own rounded share.
        assertAmount("-16.67", plans.get(0).getBigDecimal("planpricetaxloc"));
        assertAmount("-16.66", plans.get(1).getBigDecimal("planpricetaxloc"));
        // The unsettled and unlocked plan amounts are the negated plan amount in bill currency,
        // with no conversion applied.
        assertAmount("-50", plans.get(1).getBigDecimal("unplansettleamt"));
        assertAmount("-50", plans.get(1).getBigDecimal("unplanlockamt"));
        assertEquals(date(2026, 5, 1), writeOff.getDate("duedate"));
        // The business date is not earlier than startDate, so it stays as the book date.
        assertEquals(date(2026, 3, 1), writeOff.getDate("bookdate"));
        // a premium bill's rows take the project and contract of the source bill's first row where empty
        DynamicObject second = writeOff.getDynamicObjectCollection("entry").get(1);
        assertEquals(project.getPkValue(), second.getDynamicObject("project").getPkValue());
        assertEquals("HT-9", second.getString("e_conbillnumber"));
        assertEquals(777L, second.getLong("e_conbillid"));
    }

    @Test
    public void aZeroIndirectRateSwitchesToDirectQuotation() {
        // Indirect quotation with rate 0; the expected zeros show that amount × 0 is used instead
        // of dividing by zero.
        DynamicObject finAp = bill("ap_finapbill", "billno", "AP-W1", "org", org, "currency", usd, "exchangerate", 0, "quotation", "1");
        row(finAp, "detailentry", "e_amount", 100, "e_pricetaxtotal", 100);
        row(finAp, "planentity", "planpricetax", 100);
        save(finAp);
        DynamicObject writeOff = ConvertServiceHelper.push("ap_finapbill", "ap_finapbill", "520819751337865216", new Object[] {finAp.getPkValue()}).get(0);
        assertAmount("0", writeOff.getDynamicObjectCollection("detailentry").get(0).getBigDecimal("e_pricetaxtotalbase"));
        assertAmount("0", writeOff.getDynamicObjectCollection("planentity").get(0).getBigDecimal("planpricetaxloc"));
        // The unsettled plan amount is the negated bill-currency amount and does not depend on the
        // zero rate.
        assertAmount("-100", writeOff.getDynamicObjectCollection("planentity").get(0).getBigDecimal("unplansettleamt"));
    }

    @Test
    public void anOrgWithoutInitRecordCannotBePushed() {
        // A new org with no ar_init record, so the push has to fail with the exact message checked
        // below, which includes the org number.
        DynamicObject busAr = bill("ar_busbill", "billno", "ZGYS-1", "org", org("NO-INIT-ORG"), "currency", cny);
        row(busAr, "entry", "e_amount", 10, "e_pricetaxtotal", 10);
        save(busAr);
        try {
            pushOne("ar_busbill", "ar_finarbill", busAr);
            // Reached only when no exception is thrown.
            fail();
        } catch (KDBizException e) {
            assertEquals("组织NO-INIT-ORG未完成应收初始化，请检查。", e.getMessage());
        }
    }

    @Test
    public void writeOffRulesRefuseAutoSaveWhileOthersSave() {
        // Auto-save is switched on for every rule and switched off in finally, so a failing
        // assertion does not leave auto-save on for later tests.
        ConvertServiceHelper.getRules().forEach(rule -> rule.setAutoSave(true));
        try {
            pushWithAutoSave();
        } finally {
            ConvertServiceHelper.getRules().forEach(rule -> rule.setAutoSave(false));
        }
    }

    private void pushWithAutoSave() {
        DynamicObject finAr = bill("ar_finarbill", "billno", "AR-W2", "org", org, "currency", cny);
        row(finAr, "entry", "e_amount", 10, "e_pricetaxtotal", 10);
        save(finAr);
        try {
            // A push through the write-off rule while auto-save is on is expected to be refused
            // with a KDBizException.
            ConvertServiceHelper.push("ar_finarbill", "ar_finarbill", "516550166468103168", new Object[] {finAr.getPkValue()});
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage().startsWith("财务应收单冲销的转换规则不允许打开“下推自动保存”按钮。"));
        }
        DynamicObject busAr = bill("ar_busbill", "billno", "ZGYS-2", "org", org, "currency", cny);
        row(busAr, "entry", "e_amount", 10, "e_pricetaxtotal", 10);
        save(busAr);
        // A push through a rule other than the write-off rule still works while auto-save is on.
        DynamicObject saved = pushOne("ar_busbill", "ar_finarbill", busAr);
        // loadSingle reads from storage, so a value here shows the pushed bill was stored; CNY to
        // CNY leaves the local amount at 10.
        assertAmount("10", BusinessDataServiceHelper.loadSingle(saved.getPkValue(), "ar_finarbill").getBigDecimal("reclocalamt"));
    }
}
