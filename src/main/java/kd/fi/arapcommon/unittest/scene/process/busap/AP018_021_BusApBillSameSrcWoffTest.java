/*
 * Tests that auditing a financial payable bill which shares its source bill and source entry ids
 * with an estimated payable bill writes that estimate off, and that unauditing restores it, for a
 * source bill type outside the supply chain. initData turns on parameter ap_004 for the test org,
 * enables newWoffService in ConfigCache, and fills the org and currency fields that both prepare
 * methods read, so it must run before the cases. Each case first clears leftovers with deleteBill
 * and then builds bills through prepareBusBill and prepareFinBill. It audits the financial bills,
 * waits, and checks the estimate's entries. It then unaudits, checks that the write-off is
 * reversed, and deletes everything.
 */
package kd.fi.arapcommon.unittest.scene.process.busap;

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
import kd.fi.arapcommon.unittest.framework.dataprovider.BusApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.BusApBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.BusApBillDataVO;
import kd.fi.arapcommon.unittest.framework.entity.FinApBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.FinApBillDataVO;
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;
import kd.fi.arapcommon.util.DateUtils;

import org.junit.Test;

/**
 * 非供应链源单的暂估应付单同源冲回测试
 */
public class AP018_021_BusApBillSameSrcWoffTest extends AbstractJUnitTestPlugIn {


    /**
     * Test org, set in initData; prepareBusBill and prepareFinBill read it, so they are only valid
     * after initData has run.
     */
    DynamicObject org;

    /**
     * CNY currency id, set in initData together with org.
     */
    long currencyId;

    /**
     * Framework setup hook, also called directly from testCase1.
     */
    @Override
    public void initData() {
        super.initData();

        org = BaseDataTestProvider.getDetailInitOrg();
        currencyId = BaseDataTestProvider.getCurrencyCNY().getLong("id");

        //单到冲回的开关
        Map<String, Object> params = new HashMap<>(2);
        params.put("ap_004", "1");
        SystemParameterHelper.setSystemParameter(false, org.getLong("id"), params);

        Object ap_004 = SystemParameterHelper.getAPAppParameter(org.getLong("id"), "ap_004");
        // Reads the parameter back, so a write that did not take effect stops the run here instead
        // of showing up as wrong write-off figures in the later cases.
        assertTrue(org.getLocaleString("name") + " 单到冲回关闭，不符合成组和核心单据冲回", "1".equals(ap_004));

        // Switches the newWoffService entry of ap_stdconfig on in ConfigCache; every later case
        // runs with this flag set.
        ConfigCache.put("ap_stdconfig", "newWoffService","true");
    }

    @TestMethod(1)
    @DisplayName("initData")
    @Test
    public void testCase1(){
        // Ordered first by @TestMethod(1), so the parameter and config setup happen before the
        // write-off cases.
        initData();
    }

    @TestMethod(2)
    @DisplayName("非供应链源单同源冲回")
    @Test
    public void testCase2() throws InterruptedException {
        // Fixed bill numbers let deleteBill find and remove what an earlier run left behind before
        // new bills are made.
        String busBillNo = "AP018_021_Case2_busApBillNo";
        String finBillNo = "AP018_021_Case2_finApBillNo";

        deleteBill("ap_busbill", new String[] {busBillNo});
        deleteBill("ap_finapbill", new String[] {finBillNo});

        // Both bills use source id 123456, so their entries carry source entry ids 123457 and
        // 123458 (id + seq) and pair up entry for entry. The equal quantity of 10 means the
        // financial bill covers the estimate completely.
        DynamicObject busBill = prepareBusBill(busBillNo, BigDecimal.TEN, 123456L);
        DynamicObject finBill = prepareFinBill(finBillNo, BigDecimal.TEN, 123456L);

        // 审核财务核心单据
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", new Object[] {finBill.getLong("id")});
        //审核单据后sleep一下，确保后台任务也完成
        Thread.sleep(5000);


        // 校验暂估单分录
        busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ap_busbill");
        // After the audit every expected figure is zero, because the financial bill's 10 and -10
        // consume the estimate's 10 and -10 in full; the last argument, 0 or 1, selects the entry.
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO
            , BigDecimal.ZERO
            , BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO
            , BigDecimal.ZERO
            , BigDecimal.ZERO, 1);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO
            , BigDecimal.ZERO
            , BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO
            , BigDecimal.ZERO
            , BigDecimal.ZERO, 1);


        // 反审核财务核心单据
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", new Object[] {finBill.getLong("id")});

        // 校验暂估单冲回已撤销
        busBill = BusinessDataServiceHelper.loadSingle( busBill.getPkValue(), "ap_busbill");
        // Unaudit must bring back the original figures: entry 0 has quantity 10 at price 10,
        // giving 100, and entry 1 has -10 at price 20, giving -200.
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(10L)
            , BigDecimal.valueOf(100L)
            , BigDecimal.valueOf(100L), 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(-10L)
            , BigDecimal.valueOf(-200L)
            , BigDecimal.valueOf(-200L), 1);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(10L)
            , BigDecimal.valueOf(100L)
            , BigDecimal.valueOf(100L), 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(-10L)
            , BigDecimal.valueOf(-200L)
            , BigDecimal.valueOf(-200L), 1);

        // 清理数据
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", new Object[] { finBill.getLong("id")});
        // The estimate was saved in status C, so it is unaudited before it is deleted; the
        // financial bill was already unaudited above.
        BusBillTestHelper.executeOperation("unaudit", "ap_busbill", new Object[] {busBill.getLong("id")});
        BusBillTestHelper.executeOperation("delete", "ap_busbill", new Object[] {busBill.getLong("id")});

    }

    @TestMethod(3)
    @DisplayName("按记账日期依次冲回：一张暂估两张财务")
    @Test
    public void testCase3() throws InterruptedException {
        String busBillNo = "AP018_021_Case3_busApBillNo";
        String finBillNo1 = "AP018_021_Case3_finApBillNo1";
        String finBillNo2 = "AP018_021_Case3_finApBillNo2";
        // Kept as an array because both deleteBill and the write-off bill query below filter on
        // it.
        String[] busBillNos = new String[] {busBillNo};

        //保证清空数据
        deleteBill("ap_busbill", busBillNos);
        deleteBill("ap_finapbill", new String[] {finBillNo1, finBillNo2});

        // 创建暂估应付单
        DynamicObject busBill = prepareBusBill(busBillNo, BigDecimal.TEN, 1234567L);

        //创建同源的两张财务应付单
        DynamicObject finBill2 = prepareFinBill(finBillNo2, new BigDecimal(8), 1234567L);

        // Short pause between the two saves; which bill is written off first is decided by the
        // bookdate set below, not by save order.
        Thread.sleep(50);

        // finBill1 (quantity 7) is saved after finBill2 (quantity 8) but is dated a day earlier,
        // so the expected write-off order is the reverse of creation order.
        DynamicObject finBill1 = prepareFinBill(finBillNo1, new BigDecimal(7), 1234567L);

        //保证区分昨今两天记账日期
        Date date = DateUtils.getLastDay(new Date(), 1);
        finBill1.set("bizdate", date);
        finBill1.set("bookdate", date);
        // Saves again so the moved bizdate and bookdate are stored before the audit reads them.
        SaveServiceHelper.save(new DynamicObject[] {finBill1});

        //先传今天的财务单，再传昨天的财务单
        Object[] finBillIds = new Object[] {finBill2.getLong("id"), finBill1.getLong("id")};

        // 审核财务核心单据
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", finBillIds);
        // Same wait as in case 2, for background work started by the audit.
        Thread.sleep(5000);

        // 校验暂估单分录
        busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ap_busbill");
        // The 7 and 3 written off together cover the estimate's 10, so nothing is left to write
        // off on either entry.
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        // The two financial bills invoice 15 against 10 estimated. Entry 0 is left at 10 - 15 =
        // -5, amount -5 × 10 = -50; entry 1 is left at -10 - (-15) = 5, amount 5 × 20 = 100.
        BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(-5), new BigDecimal(-50), new BigDecimal(-50), 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(5), new BigDecimal(100), new BigDecimal(100), 1);

        //校验回冲分录，先冲较早记账日期
        DynamicObject[] woffBills = BusinessDataServiceHelper.load("ap_busbill",
            "id,sourcebillid,sourcebillno,srcfinbillid,entry.seq,entry.e_quantity,entry.e_pricetaxtotal",
            new QFilter[] { new QFilter("isadjust", "=", true),
                new QFilter("sourcebillno", "in", busBillNos) });
        // Write-off bills are the ap_busbill rows with isadjust true whose sourcebillno is the
        // estimate; srcfinbillid tells which financial bill produced each one.
        for(DynamicObject woffBill : woffBills ){
            DynamicObjectCollection entrys = woffBill.getDynamicObjectCollection("entry");
            for(DynamicObject entry : entrys){
                // 昨天的财务单
                if (finBill1.getLong("id") == woffBill.getLong("srcfinbillid") && entry.getInt("seq") == 1){
                    // Yesterday's bill, booked first, takes all 7 of its quantity, so its seq 1
                    // write-off quantity is -7; compareTo ignores differences in scale.
                    KDAssert.assertEquals(finBillNo1 + "昨天财务单未先冲回", new BigDecimal(-7).compareTo(entry.getBigDecimal("e_quantity")), 0);
                }
                // 今天的财务单
                if (finBill2.getLong("id") == woffBill.getLong("srcfinbillid") && entry.getInt("seq") == 1){
                    // Today's bill gets only the remaining 10 - 7 = 3, even though it has 8 and
                    // comes first in the audit array.
                    KDAssert.assertEquals(finBillNo2 + "今天财务单未正确冲回", new BigDecimal(-3).compareTo(entry.getBigDecimal("e_quantity")), 0);
                }
            }
        }

        // 反审核财务核心单据
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finBillIds);

        // 校验暂估单冲回已撤销
        busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ap_busbill");
        // The same original figures as in case 2 must return once both financial bills are
        // unaudited.
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(10L), BigDecimal.valueOf(100L), BigDecimal.valueOf(100L), 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(-10L), BigDecimal.valueOf(-200L), BigDecimal.valueOf(-200L), 1);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(10L), BigDecimal.valueOf(100L), BigDecimal.valueOf(100L), 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(-10L), BigDecimal.valueOf(-200L), BigDecimal.valueOf(-200L), 1);

        // 清理数据
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", finBillIds);
        // As in case 2, the estimate saved in status C is unaudited before it is deleted.
        BusBillTestHelper.executeOperation("unaudit", "ap_busbill", new Object[] {busBill.getLong("id")});
        BusBillTestHelper.executeOperation("delete", "ap_busbill", new Object[] {busBill.getLong("id")});

    }

    /**
     * Builds and saves an estimated payable bill in status C with source type erkai_test and two
     * entries: quantity q at price 10, and -q at price 20. Each entry gets the caller's srcbillid
     * and the source entry id srcbillid + seq, the same values prepareFinBill writes, so the two
     * bills share their source.
     */
    private DynamicObject prepareBusBill(String billNo, BigDecimal quantity, Long srcbillid) {
        // 创建暂估应付单
        List<BusApBillDataDetailVO> busEntryList = new ArrayList<>(2);
        BusApBillDataDetailVO busDetailVO1 = BusApBillDataDetailVO.New()
            .setSeq(1)
            .setQuantity(quantity)
            .setPrice(BigDecimal.TEN);
        busEntryList.add(busDetailVO1);
        BusApBillDataDetailVO busDetailVO2 = BusApBillDataDetailVO.New()
            .setSeq(2)
            .setQuantity(quantity.negate())
            .setPrice(BigDecimal.valueOf(20));
        busEntryList.add(busDetailVO2);

        BusApBillDataVO busBillInfo = BusApBillDataVO.New()
            .setOrg(org)
            .setBillNo(billNo)
            .setCurrency(currencyId)
            .setExchangerate(BigDecimal.ONE);
        busBillInfo.setBillStatus("C");

        DynamicObject busBill = BusApBillTestDataProvider.buildByPriceAndQuantity(busBillInfo, busEntryList);
        busBill.set("sourcebilltype", "erkai_test");
        for (DynamicObject entry : busBill.getDynamicObjectCollection("entry")){
            entry.set("e_srcbillid", srcbillid);
            // For 123456 this gives 123457 and 123458; seq is read from the built entry, so the
            // ids follow the seq values 1 and 2 set above.
            entry.set("e_srcentryid", srcbillid + entry.getInt("seq"));
        }
        SaveServiceHelper.save(new DynamicObject[] { busBill });

        return busBill;
    }

    /**
     * Same two-entry shape as prepareBusBill, but as a financial payable bill in status B that is
     * left for the test to audit; its entries live in detailentry.
     */
    private DynamicObject prepareFinBill(String billNo, BigDecimal quantity, Long srcbillid) {
        // 创建财务应付单
        List<FinApBillDataDetailVO> entryList = new ArrayList<>(2);
        FinApBillDataDetailVO detailVO1 = FinApBillDataDetailVO.New()
            .setSeq(1)
            .setQuantity(quantity)
            .setPrice(BigDecimal.TEN);
        entryList.add(detailVO1);
        FinApBillDataDetailVO detailVO2 = FinApBillDataDetailVO.New()
            .setSeq(2)
            .setQuantity(quantity.negate())
            .setPrice(BigDecimal.valueOf(20));
        entryList.add(detailVO2);

        FinApBillDataVO billInfo = FinApBillDataVO.New()
            .setOrg(org)
            .setBillNo(billNo)
            .setCurrency(currencyId)
            .setExchangerate(BigDecimal.ONE)
            .setBillStatus("B");

        DynamicObject finBill = FinApBillTestDataProvider.buildByPriceAndQuantity(billInfo, entryList);

        finBill.set("sourcebilltype", "erkai_test");
        for (DynamicObject entry : finBill.getDynamicObjectCollection("detailentry")){
            entry.set("e_sourcebillid", srcbillid);
            // Same formula as in prepareBusBill, so entries with equal seq point to the same
            // source entry.
            entry.set("e_sourcebillentryid", srcbillid + entry.getInt("seq"));
        }
        //保存单据
        SaveServiceHelper.save(new DynamicObject[] { finBill });

        return finBill;
    }

    /**
     * Deletes bills of entityKey by bill number, then bills whose sourcebillno is in the list
     * (this catches write-off bills generated from the estimate), then ap_journal rows with those
     * bill numbers. It runs before each case, so a rerun after a failed cleanup starts from
     * nothing.
     */
    private void deleteBill(String entityKey, String[] billNos) {
        //保证清空数据
        DeleteServiceHelper.delete(entityKey, new QFilter[] { new QFilter("billno", "in", billNos)});
        DeleteServiceHelper.delete(entityKey, new QFilter[] { new QFilter("sourcebillno", "in", billNos)});
        DeleteServiceHelper.delete("ap_journal", new QFilter[] { new QFilter("billno", "in", billNos)});

    }
}
