/*
 * Tests how an AR business bill is written off (冲回) by finance bills that carry the same source
 * bill and entry ids. initData enables parameter ar_004 for the test org and sets the config flag
 * newWoffService. Each case first deletes leftovers by bill number and builds a business bill and
 * one or more finance bills with matching source ids. It then audits the finance bills, reloads
 * the business bill and checks the woff and invoice figures of entries 0 and 1. Finally it
 * unaudits the finance bills, checks that the full amounts return, and deletes everything.
 */
package kd.fi.arapcommon.unittest.scene.process.busar;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.unittest.framework.check.BusBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.BusArBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinArBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.BusArBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.BusArBillDataVO;
import kd.fi.arapcommon.unittest.framework.entity.FinArBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.FinArBillDataVO;
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;
import kd.fi.arapcommon.util.DateUtils;

import org.junit.Test;

public class AR020_021_BusArBillSameSrcWoffTest extends AbstractJUnitTestPlugIn {

    DynamicObject org;
    long currencyId;

    @Override
    public void initData() {
        super.initData();
        this.org = BaseDataTestProvider.getDetailInitOrg();
        this.currencyId = BaseDataTestProvider.getCurrencyCNY().getLong("id");
        Map<String, Object> params = new HashMap<>(2);
        params.put("ar_004", "1");
        SystemParameterHelper.setSystemParameter(true, this.org.getLong("id"), params);
        Object ar_004 = SystemParameterHelper.getARAppParameter(this.org.getLong("id"), "ar_004");
        assertTrue(this.org.getLocaleString("name") + " 单到冲回关闭，不符合成组和核心单据冲回", "1".equals(ar_004));

        // Sets the config entry ap_stdconfig / newWoffService to "true" in ConfigCache so the
        // audits below run with that flag on.
        ConfigCache.put("ap_stdconfig", "newWoffService", "true");
    }

    @TestMethod(1)
    @DisplayName("initData")
    @Test
    public void testCase1() {
        // Runs the setup as the first ordered test, so the org and currency fields are filled
        // before cases 2 and 3 use them.
        this.initData();
    }

    @TestMethod(2)
    @DisplayName("非供应链源单同源冲回")
    @Test
    public void testCase2() throws InterruptedException {
        final String busBillNo = "AR020_021_Case2_busArBillNo";
        final String finBillNo = "AR020_021_Case2_finArBillNo";
        deleteBill("ar_busbill", new String[]{busBillNo});
        deleteBill("ar_finarbill", new String[]{finBillNo});

        // Both bills use source id 123456, so their entries get source entry ids 123457 and 123458
        // and line up seq by seq. Each bill has quantity 10 at price 20 (200) and quantity -10 at
        // price 10 (-100).
        DynamicObject busBill = prepareBusBill(busBillNo, BigDecimal.TEN, 123456L);
        DynamicObject finBill = prepareFinBill(finBillNo, BigDecimal.TEN, 123456L);

        BusBillTestHelper.executeOperation("audit", "ar_finarbill", new Object[]{finBill.getLong("id")});
        // Pauses five seconds after the audit so the reload reads the state the audit left behind.
        Thread.sleep(5000);

        // 检查冲回情况
        busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ar_busbill");
        // The finance bill's quantities equal the business bill's, so auditing it is expected to
        // bring both entries' woff and invoice figures down to zero.
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);

        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);

        // 2.1 反审核发票
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", new Object[]{finBill.getLong("id")});

        busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ar_busbill");
        // After unaudit, the full original figures must return: entry 0 is 10 × 20 = 200 and entry
        // 1 is -10 × 10 = -100.
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(200), BigDecimal.valueOf(200), 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-100), BigDecimal.valueOf(-100), 1);

        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(200), BigDecimal.valueOf(200), 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-100), BigDecimal.valueOf(-100), 1);

        // 3.1 删除财务单据，回到原始状态
        BusBillTestHelper.executeOperation("delete", "ar_finarbill", new Object[]{finBill.getLong("id")});
        // The business bill is unaudited before it is deleted. The finance bill is deleted first,
        // while it is unaudited.
        BusBillTestHelper.executeOperation("unaudit", "ar_busbill", new Object[]{busBill.getLong("id")});
        BusBillTestHelper.executeOperation("delete", "ar_busbill", new Object[]{busBill.getLong("id")});
    }

    @TestMethod(3)
    @DisplayName("按记账日期依次冲回：一张暂估两张财务")
    @Test
    public void testCase3() throws InterruptedException{
        final String busBillNo = "AR020_021_Case3_busArBillNo";
        final String finBillNo1 = "AR020_021_Case3_finArBillNo1";
        final String finBillNo2 = "AR020_021_Case3_finArBillNo2";
        final String[] busBillNos = {busBillNo};
        deleteBill("ar_busbill", busBillNos);
        deleteBill("ar_finarbill", new String[]{finBillNo1, finBillNo2});

        // The business bill again has quantities 10 and -10. The two finance bills total 8 + 7 =
        // 15 on entry 1 and -15 on entry 2, which is more than the bill holds.
        DynamicObject busBill = prepareBusBill(busBillNo, BigDecimal.TEN, 1234567L);
        //1.1 创建财务单数量为8
        DynamicObject finBill2 = prepareFinBill(finBillNo2, new BigDecimal(8), 1234567L);

        // Puts a short gap between the two finance bill saves. The order the case asserts rests on
        // bookdate, which is moved to yesterday for finBill1 below.
        Thread.sleep(50L);

        //1.1 创建财务单数量为7，日期为昨天
        DynamicObject finBill1 = prepareFinBill(finBillNo1, new BigDecimal(7), 1234567L);
        // Sets bizdate and bookdate to one day earlier and saves again. This makes finBill1 the
        // older bill even though it was created second.
        Date date = DateUtils.getLastDay(new Date(),1);
        finBill1.set("bizdate", date);
        finBill1.set("bookdate", date);
        SaveServiceHelper.save(new DynamicObject[]{ finBill1 });

        // Today's bill comes first in the id array, so the -7 / -3 split asserted below cannot
        // come from array order alone.
        Object[] finBillIds = new Object[]{ finBill2.getLong("id"), finBill1.getLong("id") };

        BusBillTestHelper.executeOperation("audit", "ar_finarbill", finBillIds);

        Thread.sleep(5000);

        // 检查冲回情况
        busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ar_busbill");
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);

        // Invoice figures go past zero: entry 0 is 10 - 15 = -5, and -5 × 20 = -100. Entry 1 is
        // -10 + 15 = 5, and 5 × 10 = 50. The woff figures above stay at zero.
        BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(-5), new BigDecimal(-100), new BigDecimal(-100), 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 1);

        // 检查是否冲回正确
        // 1、昨天的冲回数量应该是-7
        // 2、今天的冲回数量应该是-3
        DynamicObject[] woffBills = BusinessDataServiceHelper.load("ar_busbill",
                "id,sourcebillid,sourcebillno,srcfinbillid,entry.seq,entry.e_quantity,entry.e_pricetaxtotal",
                new QFilter[]{
                        new QFilter("isadjust", "=", Boolean.TRUE),
                        new QFilter("sourcebillno", "in", busBillNos)});
        for (DynamicObject woffBill : woffBills) {
            DynamicObjectCollection entrys = woffBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                // Only seq 1 is checked. Yesterday's bill must take -7 first, leaving 10 - 7 = 3,
                // so today's bill offsets only -3 and not its full 8.
                if (finBill1.getLong("id") == woffBill.getLong("srcfinbillid") && entry.getInt("seq") == 1) {
                    // assertEquals compares the compareTo result with 0, so it passes only when
                    // the entry quantity equals -7 numerically, whatever its scale.
                    KDAssert.assertEquals(finBillNo1 + "昨天财务单未先冲回", new BigDecimal(-7).compareTo(entry.getBigDecimal("e_quantity")), 0);
                }
                if (finBill2.getLong("id") == woffBill.getLong("srcfinbillid") && entry.getInt("seq") == 1) {
                    KDAssert.assertEquals(finBillNo2 + "今天财务单未正确冲回", new BigDecimal(-3).compareTo(entry.getBigDecimal("e_quantity")),0);
                }
            }
        }



        // 反审核发票
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finBillIds);

        // 检查冲回情况
        busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ar_busbill");
        // Unaudit of both finance bills must restore the original 200 / -100 figures on both
        // entries.
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(200), BigDecimal.valueOf(200), 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-100), BigDecimal.valueOf(-100), 1);

        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(200), BigDecimal.valueOf(200), 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-100), BigDecimal.valueOf(-100), 1);

        // 删除财务单据，回到原始状态
        BusBillTestHelper.executeOperation("delete", "ar_finarbill", finBillIds);
        BusBillTestHelper.executeOperation("unaudit", "ar_busbill", new Object[]{busBill.getLong("id")});
        BusBillTestHelper.executeOperation("delete", "ar_busbill", new Object[]{busBill.getLong("id")});
    }

    /**
     * Builds and saves a two-entry business bill with quantity at price 20 and the negated
     * quantity at price 10, using status "C". The caller passes the source id that is shared with
     * the finance bills.
     */
    private DynamicObject prepareBusBill(String billNo, BigDecimal quantity, Long srcbillid) {
        List<BusArBillDataDetailVO> busEntryList = new ArrayList<>(2);
        BusArBillDataDetailVO busDetailVO1 = BusArBillDataDetailVO.New()
                .setSeq(1)
                .setQuantity(quantity)
                .setPrice(BigDecimal.valueOf(20));
        busEntryList.add(busDetailVO1);
        BusArBillDataDetailVO busDetailVO2 = BusArBillDataDetailVO.New()
                .setSeq(2)
                .setQuantity(quantity.negate())
                .setPrice(BigDecimal.TEN);
        busEntryList.add(busDetailVO2);

        BusArBillDataVO busBillInfo = BusArBillDataVO.New()
                .setOrg(this.org)
                .setBillNo(billNo)
                .setCurrency(this.currencyId)
                .setExchangerate(BigDecimal.ONE)
                .setBillStatus("C");
        DynamicObject busBill = BusArBillTestDataProvider.buildByPriceAndQuantity(busBillInfo, busEntryList);

        // 需要人为设置源单Id
        busBill.set("sourcebilltype", "erkai_test");
        for (DynamicObject entry : busBill.getDynamicObjectCollection("entry")) {
            entry.set("e_srcbillid", srcbillid);
            entry.set("e_srcentryid", srcbillid + entry.getInt("seq"));
        }
        // Saving here gives the bill its id and pk, which the caller's audit, reload and delete
        // operations use.
        SaveServiceHelper.save(new DynamicObject[]{ busBill });

        return busBill;
    }

    /**
     * Mirrors prepareBusBill for the finance bill with status "B". The source bill id goes into
     * e_srcid here, not into e_srcbillid.
     */
    private DynamicObject prepareFinBill(String billNo, BigDecimal quantity, Long srcbillid) {
        List<FinArBillDataDetailVO> entryList = new ArrayList<>(2);
        FinArBillDataDetailVO detailVO1 = FinArBillDataDetailVO.New()
                .setSeq(1)
                .setQuantity(quantity)
                .setPrice(BigDecimal.valueOf(20));
        entryList.add(detailVO1);
        FinArBillDataDetailVO detailVO2 = FinArBillDataDetailVO.New()
                .setSeq(2)
                .setQuantity(quantity.negate())
                .setPrice(BigDecimal.TEN);
        entryList.add(detailVO2);

        FinArBillDataVO billInfo = FinArBillDataVO.New()
                .setOrg(this.org)
                .setBillNo(billNo)
                .setCurrency(this.currencyId)
                .setExchangerate(BigDecimal.ONE)
                .setBillStatus("B");
        DynamicObject finBill = FinArBillTestDataProvider.buildByPriceAndQuantity(billInfo, entryList);

        // 需要人为设置源单Id
        finBill.set("sourcebilltype", "erkai_test");
        for (DynamicObject entry : finBill.getDynamicObjectCollection("entry")) {
            entry.set("e_srcid", srcbillid);
            entry.set("e_srcentryid", srcbillid + entry.getInt("seq"));
        }
        // Saved once here. testCase3 changes the dates afterwards and saves again.
        SaveServiceHelper.save(new DynamicObject[]{ finBill });

        return finBill;
    }

    /**
     * Clears leftovers from earlier runs. It deletes bills of the given entity by billno, then by
     * sourcebillno to catch the generated adjustment bills, then ar_journal rows with those
     * numbers whatever the entity.
     */
    private void deleteBill(String entityKey, String[] billNos) {
        DeleteServiceHelper.delete(entityKey, new QFilter[]{new QFilter("billno", "in", billNos)});
        DeleteServiceHelper.delete(entityKey, new QFilter[]{new QFilter("sourcebillno", "in", billNos)});
        DeleteServiceHelper.delete("ar_journal", new QFilter[]{new QFilter("billno", "in", billNos)});
    }

}
