/*
 * Checks the unit-test framework's own helpers. A data provider must save the bill it describes.
 * The push helper must link each pushed row to its source row. A checker must throw an
 * AssertionError whose message names the entry, row and field that differ. busAp builds and saves
 * a two-row business payable through BusApBillTestDataProvider for the first and last tests.
 */
package kd.fi.arapcommon.unittest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.unittest.framework.check.BusBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.BusApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.PurOrderBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.BusApBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.BusApBillDataVO;
import kd.fi.arapcommon.unittest.framework.helper.PurInBillTestHelper;

public class FrameworkTest {

    private static DynamicObject busAp() {
        // Exchange rate 2 doubles local amounts: row 1 is 3 × 10 = 30, local 60; row 2 is 1 × 5 =
        // 5.
        BusApBillDataVO billInfo = BusApBillDataVO.New().setOrg(BaseDataTestProvider.getDetailInitOrg()).setBillNo("ZG-1")
                .setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id")).setExchangerate(new BigDecimal(2)).setBillStatus("C");
        return BusApBillTestDataProvider.buildByPriceAndQuantity(billInfo, Arrays.asList(
                BusApBillDataDetailVO.New().setQuantity(new BigDecimal(3)).setPrice(BigDecimal.TEN).setCorebillno("HX-1"),
                BusApBillDataDetailVO.New().setQuantity(BigDecimal.ONE).setPrice(new BigDecimal(5)).setGroupnumber("G1")));
    }

    @Test
    public void providersSaveTheBillTheyDescribe() {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(busAp().getPkValue(), "ap_busbill");
        assertEquals("C", stored.getString("billstatus"));
        DynamicObjectCollection rows = stored.getDynamicObjectCollection("entry");
        assertEquals(0, new BigDecimal(30).compareTo(rows.get(0).getBigDecimal("e_pricetaxtotal")));
        assertEquals(0, new BigDecimal(60).compareTo(rows.get(0).getBigDecimal("e_unwofflocamt")));
        assertEquals("HX-1", rows.get(0).getString("e_corebillno"));
        assertEquals("G1", rows.get(1).getString("e_groupnumber"));

        DynamicObject order = PurOrderBillTestDataProvider.createPurOrderBill("CGDD-1", false, true, false, true);
        assertEquals("C", BusinessDataServiceHelper.loadSingle(order.getPkValue(), "pm_purorderbill").getString("billstatus"));
    }

    @Test
    public void pushHelpersLinkEachTargetRowToItsSource() {
        DynamicObject order = PurOrderBillTestDataProvider.createPurOrderBill("CGDD-2", false, true, false, true);
        // Pushes the whole order into purchase inbound bills numbered CGRK-2 and takes the first
        // one returned.
        DynamicObject purIn = PurInBillTestHelper.fullPushPurInBill("pm_purorderbill", Collections.singletonList(order.getLong("id")), "CGRK-2")[0];
        assertEquals("C", purIn.getString("billstatus"));
        assertEquals("CGRK-2", purIn.getString("billno"));
        DynamicObjectCollection rows = purIn.getDynamicObjectCollection("billentry");
        for (int i = 0; i < rows.size(); i++) {
            // Each target row's first link row points to the order row at the same index and to
            // the order itself.
            DynamicObject link = rows.get(i).getDynamicObjectCollection("billentry_lk").get(0);
            assertEquals(order.getDynamicObjectCollection("billentry").get(i).getPkValue(), link.get("billentry_lk_sid"));
            assertEquals(order.getPkValue(), link.get("billentry_lk_sbillid"));
        }
    }

    @Test
    public void checkersFailOnAWrongAmount() {
        DynamicObject busAp = busAp();
        // Row index 0 holds quantity 3, amount 30 and local 60, so this check throws nothing.
        BusBillTestChecker.entryCheckByWoff(busAp, new BigDecimal(3), new BigDecimal(30), new BigDecimal(60), 0);
        try {
            // Row index 1 holds 5, not 6, so the checker throws; its message counts rows from 1,
            // hence 第2行.
            BusBillTestChecker.entryCheckByInvoice(busAp, BigDecimal.ONE, new BigDecimal(6), new BigDecimal(10), 1);
            fail();
        } catch (AssertionError e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("暂估冲回（开票跟踪）：entry第2行“未开票金额”应为6，实际为5"));
        }
    }
}
