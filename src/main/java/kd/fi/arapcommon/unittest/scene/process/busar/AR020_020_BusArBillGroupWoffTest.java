/*
 * Checks that auditing receivable finance bills reverses the matching business (provisional)
 * receivable bills by core bill number and group number. Each case clears bills left by earlier
 * runs, builds the business and finance bills through the data providers, audits the finance bills
 * and waits, then checks the business bill rows, the generated adjustment bills and the return of
 * the figures after unaudit. `initData` must run first, because it sets `org` and `currencyId`,
 * which every bill builder reads, and it turns on parameter ar_004. Each case finishes by deleting
 * what it created.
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
import kd.fi.arapcommon.unittest.framework.helper.FinArBillTestHelper;
import kd.fi.arapcommon.util.DateUtils;

import org.junit.Test;

/**
 * 往来核心单据及核心单据成组后的应收单冲回测试
 */
public class AR020_020_BusArBillGroupWoffTest extends AbstractJUnitTestPlugIn {
    /**
     * Wait in milliseconds after an audit or write-off before reloading the business bills, so the
     * reversal started by that operation has finished when the checks read the figures.
     */
    private final static long sleepTime = 20000;
    /**
     * Organisation set by `initData`; every builder puts it on the bills, and ar_004 is set for
     * its id.
     */
    DynamicObject org;
    /**
     * Id of the CNY currency, set by `initData` and placed on every bill together with an exchange
     * rate of one.
     */
    long currencyId;

    /**
     * Loads the org and currency, sets ar_004 to "1" for that org, then reads the value back and
     * fails the run if it is not "1", since the reversal cases below depend on it.
     */
    @Override
    public void initData() {
        super.initData();
        org = BaseDataTestProvider.getDetailInitOrg();
        currencyId = BaseDataTestProvider.getCurrencyCNY().getLong("id");
        // 开启单到冲回
        Map<String, Object> params = new HashMap<>(2);
        params.put("ar_004", "1");
        SystemParameterHelper.setSystemParameter(true, org.getLong("id"), params);
        // The value is read back rather than trusted from the write, so a parameter that did not
        // take effect stops the run here instead of causing confusing failures later.
        Object ar_004 = SystemParameterHelper.getARAppParameter(org.getLong("id"), "ar_004");
        assertTrue(org.getLocaleString("name") + " 单到冲回关闭，不符合成组和核心单据冲回", "1".equals(ar_004));
    }

    @TestMethod(1)
    @DisplayName("initData")
    @Test
    public void testCase1() {
        // Runs the setup as the first ordered test method, so the fields are filled before cases 2
        // to 4 run.
        initData();
    }

    @TestMethod(2)
    @DisplayName("核心单据及成组冲回")
    @Test
    public void testCase2() throws InterruptedException {
        // Six pairs of business and finance bills share core bill numbers, so each pair covers one
        // combination of group number and amount-benchmark flag.
        String busBillNo1 = "AR020_020_Case2_busArBillNo1";
        String busBillNo2 = "AR020_020_Case2_busArBillNo2";
        String busBillNo3 = "AR020_020_Case2_busArBillNo3";
        String busBillNo4 = "AR020_020_Case2_busArBillNo4";
        String busBillNo5 = "AR020_020_Case2_busArBillNo5";
        String busBillNo6 = "AR020_020_Case2_busArBillNo6";

        String finBillNo1 = "AR020_020_Case2_finArBillNo1";
        String finBillNo2 = "AR020_020_Case2_finArBillNo2";
        String finBillNo3 = "AR020_020_Case2_finArBillNo3";
        String finBillNo4 = "AR020_020_Case2_finArBillNo4";
        String finBillNo5 = "AR020_020_Case2_finArBillNo5";
        String finBillNo6 = "AR020_020_Case2_finArBillNo6";

        // 清理数据
        String[] busBillNos = {busBillNo1, busBillNo2, busBillNo3, busBillNo4, busBillNo5, busBillNo6};
        // Deleting by number first means a rerun after a failed run does not collide with bills,
        // adjustment bills or journal rows left behind.
        deleteBill("ar_busbill", busBillNos);
        deleteBill("ar_finarbill", new String[]{finBillNo1, finBillNo2, finBillNo3, finBillNo4, finBillNo5, finBillNo6});

        // Each business bill has three rows with quantity 1 and prices 0, 10 and 20; rows 2 and 3
        // also carry the group number.
        DynamicObject busBill1 = prepareBusBill(busBillNo1, "woffcorebill1", "woffgroup1", false);
        DynamicObject busBill2 = prepareBusBill(busBillNo2, "woffcorebill2", "woffgroup2", true);
        DynamicObject busBill3 = prepareBusBill(busBillNo3, "woffcorebill3", "woffgroup3", false);
        DynamicObject busBill4 = prepareBusBill(busBillNo4, "woffcorebill3", "woffgroup3", true);
        // Bill 5 has an empty group number on the business side, while its finance bill below uses
        // "woffgroup5".
        DynamicObject busBill5 = prepareBusBill(busBillNo5, "woffcorebill5", "", false);
        // Bill 6 is the reverse of bill 5: it has a group number on the business side, while its
        // finance bill is built with an empty one.
        DynamicObject busBill6 = prepareBusBill(busBillNo6, "woffcorebill6", "woffgroup6", true);
        Object[] busBillIds = new Object[]{
                busBill1.getLong("id"), busBill2.getLong("id"), busBill3.getLong("id"),
                busBill4.getLong("id"), busBill5.getLong("id"), busBill6.getLong("id")};

        // The finance bills are built in the opposite order to the business bills, and the
        // assertions below still expect each one to pair with the business bill of the same index.
        long finBillId6 = prepareFinBill(finBillNo6, "woffcorebill6", "", true);
        long finBillId5 = prepareFinBill(finBillNo5, "woffcorebill5", "woffgroup5", false);
        long finBillId4 = prepareFinBill(finBillNo4, "woffcorebill3", "woffgroup3", true);
        long finBillId3 = prepareFinBill(finBillNo3, "woffcorebill3", "woffgroup3", false);
        long finBillId2 = prepareFinBill(finBillNo2, "woffcorebill2", "woffgroup2", true);
        long finBillId1 = prepareFinBill(finBillNo1, "woffcorebill1", "woffgroup1", false);
        Object[] finBillIds = new Object[]{finBillId6, finBillId5, finBillId4, finBillId3, finBillId2, finBillId1};

        // 第一次审核，busbill冲应收调整单
        BusBillTestHelper.executeOperation("audit", "ar_finarbill", finBillIds);
        // Auditing the finance bills starts the reversal; the sleep comes before the reload so
        // that the results can be seen.
        Thread.sleep(sleepTime);
        DynamicObject[] busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        for (DynamicObject busBill : busBills) {
            // After the audit every row of every business bill has to read zero, because each
            // finance row has the same quantity and price as the business row it reverses.
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
        }

        // Adjustment bills are found by the `isadjust` flag and by a source bill number among the
        // six business bills; `srcfinbillid` records which finance bill produced each one.
        DynamicObject[] woffBills = BusinessDataServiceHelper.load("ar_busbill", "id,sourcebillid,sourcebillno,srcfinbillid"
                , new QFilter[]{new QFilter("isadjust", "=", true), new QFilter("sourcebillno", "in", busBillNos)});
        // Each adjustment bill has to name the finance bill with the same index as its source
        // business bill, for example busBillNo3 with finBillId3, even though bills 3 and 4 share
        // "woffcorebill3" and "woffgroup3".
        for (DynamicObject woffBill : woffBills) {
            if (busBillNo1.equals(woffBill.getString("sourcebillno"))) {
                KDAssert.assertEquals("编号为：" + busBillNo1 + " 匹配财务单错误", true,
                        finBillId1 == woffBill.getLong("srcfinbillid"));
            }
            if (busBillNo2.equals(woffBill.getString("sourcebillno"))) {
                KDAssert.assertEquals("编号为：" + busBillNo2 + " 匹配财务单错误", true,
                        finBillId2 == woffBill.getLong("srcfinbillid"));
            }
            if (busBillNo3.equals(woffBill.getString("sourcebillno"))) {
                KDAssert.assertEquals("编号为：" + busBillNo3 + " 匹配财务单错误", true,
                        finBillId3 == woffBill.getLong("srcfinbillid"));
            }
            if (busBillNo4.equals(woffBill.getString("sourcebillno"))) {
                KDAssert.assertEquals("编号为：" + busBillNo4 + " 匹配财务单错误", true,
                        finBillId4 == woffBill.getLong("srcfinbillid"));
            }
            if (busBillNo5.equals(woffBill.getString("sourcebillno"))) {
                KDAssert.assertEquals("编号为：" + busBillNo5 + " 匹配财务单错误", true,
                        finBillId5 == woffBill.getLong("srcfinbillid"));
            }
            if (busBillNo6.equals(woffBill.getString("sourcebillno"))) {
                KDAssert.assertEquals("编号为：" + busBillNo6 + " 匹配财务单错误", true,
                        finBillId6 == woffBill.getLong("srcfinbillid"));
            }
        }
        // 反审核，冲回数量及价税合计恢复
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finBillIds);
        // No sleep follows the unaudit; the figures are read back immediately.
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        for (DynamicObject busBill : busBills) {
            // 第一行：核心单据
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            // 第二行：核心单据 + 成组
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
            // 第三行：核心单据 + 成组
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);

            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);
        }

        // 清理现场
        BusBillTestHelper.executeOperation("delete", "ar_finarbill", finBillIds);
        // The business bills were built with status "C", so they are unaudited before the delete;
        // the finance bills were already unaudited above and are deleted directly.
        BusBillTestHelper.executeOperation("unaudit", "ar_busbill", busBillIds);
        BusBillTestHelper.executeOperation("delete", "ar_busbill", busBillIds);
    }

    @TestMethod(3)
    @DisplayName("按记账日期依次冲回：一张暂估两张财务")
    @Test
    public void testCase3() throws InterruptedException {
        // One business bill with two rows of quantity 10 at price 10 is reversed by two finance
        // bills of 8 and 7 on the same core bill and group.
        String busBillNo = "AR020_020_Case3_busArBillNo";
        String finBillNo1 = "AR020_020_Case3_finArBillNo1";
        String finBillNo2 = "AR020_020_Case3_finArBillNo2";

        // 清理数据
        String[] busBillNos = {busBillNo};
        deleteBill("ar_busbill", busBillNos);
        deleteBill("ar_finarbill", new String[]{finBillNo1, finBillNo2});

        // Row 1 carries the group number with group sequence "2", and row 2 carries only the core
        // bill number, so each reversal mode covers one row.
        DynamicObject busBill = prepareBusBill(busBillNo, BigDecimal.TEN, "woffcorebill31", "woffgroup31");
        long busBillId = busBill.getLong("id");
        // 今天财务
        DynamicObject finBill2 = prepareFinBill(finBillNo2, new BigDecimal(8), "woffcorebill31", "woffgroup31");
        // The short pause keeps the two finance bills from being created in the same instant.
        Thread.sleep(50);
        // 昨天财务
        DynamicObject finBill1 = prepareFinBill(finBillNo1, new BigDecimal(7), "woffcorebill31", "woffgroup31");
        // The bill dates of finBill1 are moved to the date `getLastDay` returns for an offset of
        // 1, then saved, so its book date is earlier than finBill2's.
        Date date = DateUtils.getLastDay(new Date(), 1);
        finBill1.set("bizdate", date);
        finBill1.set("bookdate", date);
        SaveServiceHelper.save(new DynamicObject[]{finBill1});
        // finBill2 comes first in the array, so a result of -7 on finBill1 shows that the reversal
        // is ordered by book date and not by position in this list.
        Long[] finBillIds = new Long[]{finBill2.getLong("id"), finBill1.getLong("id")};

        // 校验
        BusBillTestHelper.executeOperation("audit", "ar_finarbill", finBillIds);
        Thread.sleep(sleepTime);
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ar_busbill");

        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        // The two finance bills total 8 + 7 = 15 against 10 on each row; the 5 over the business
        // quantity shows as -5 in quantity and -5 × 10 = -50 in amount.
        BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(-5), new BigDecimal(-50), new BigDecimal(-50), 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(-5), new BigDecimal(-50), new BigDecimal(-50), 1);
        // The entry fields are loaded as well, so the quantity that each adjustment bill took off
        // each row can be checked.
        DynamicObject[] woffBills = BusinessDataServiceHelper.load("ar_busbill"
                , "id,sourcebillid,sourcebillno,srcfinbillid,entry.seq,entry.e_quantity,entry.e_pricetaxtotal"
                , new QFilter[]{new QFilter("isadjust", "=", true),
                        new QFilter("sourcebillno", "in", busBillNos)});
        for (DynamicObject woffBill : woffBills) {
            DynamicObjectCollection entrys = woffBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                // Entry seq 1 comes from the business row that carries the group number, so it is
                // labelled as a group reversal and any other row as a core bill reversal; the
                // label is only used in the assertion message.
                String woffMode = entry.getInt("seq") == 1 ? "成组冲回" : "核心单据冲回";
                // The earlier bill, finBill1, is reversed first and takes its full 7 of the 10 on
                // each row.
                if (finBill1.getLong("id") == woffBill.getLong("srcfinbillid")) {
                    // 数量
                    KDAssert.assertEquals(finBillNo1 + "昨天财务单未先" + woffMode, new BigDecimal(-7)
                            .compareTo(entry.getBigDecimal("e_quantity")), 0);
                }
                // The later bill, finBill2, only gets what finBill1 left: 10 - 7 = 3, so its
                // adjustment entries hold -3 and not -8.
                if (finBill2.getLong("id") == woffBill.getLong("srcfinbillid")) {
                    // 数量
                    KDAssert.assertEquals(finBillNo2 + "今天财务单未正确" + woffMode, new BigDecimal(-3)
                            .compareTo(entry.getBigDecimal("e_quantity")), 0);
                }
            }
        }

        // Each finance bill is written off and the id of the resulting write-off bill is kept, so
        // that those bills can be unaudited further down.
        List<Long> finWriteBillIds = new ArrayList<>(2);
        for (Long finBillId : finBillIds) {
            FinArBillTestHelper.executeWriteOff(finBillId);
            finWriteBillIds.add(FinArBillTestHelper.getWriteOffBillId(finBillId));
        }
        // After both write-offs the business rows are back at 10, 100, 100 for both the reversal
        // and the invoice figures.
        Thread.sleep(sleepTime);
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ar_busbill");
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        // 反审核核销单
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finWriteBillIds.toArray());
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ar_busbill");
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(-5), new BigDecimal(-50), new BigDecimal(-50), 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(-5), new BigDecimal(-50), new BigDecimal(-50), 1);

        // 反审核财务单
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finBillIds);
        // Unauditing the finance bills themselves returns the business bill to its full 10 and 100
        // on both rows.
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ar_busbill");
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        // 清理现场
        BusBillTestHelper.executeOperation("delete", "ar_finarbill", finBillIds);
        // Only the business bill needs an unaudit before its delete, as in case 2.
        BusBillTestHelper.executeOperation("unaudit", "ar_busbill", new Object[]{busBillId});
        BusBillTestHelper.executeOperation("delete", "ar_busbill", new Object[]{busBillId});
    }

    @TestMethod(4)
    @DisplayName("核心单据及成组冲回：其他应收")
    @Test
    public void testCase4() throws InterruptedException {
        // Same reversal as case 2, but both bills take the supplier as their business contact
        // instead of the default one.
        String busBillNo = "AR020_020_Case4_busArBillNo";
        String finBillNo = "AR020_020_Case4_finArBillNo";

        // 清理数据
        String[] busBillNos = {busBillNo};
        deleteBill("ar_busbill", busBillNos);
        deleteBill("ar_finarbill", new String[]{finBillNo});

        // One supplier record is placed on both bills, so the contact fields on the business bill
        // and the finance bill are the same.
        DynamicObject supplier = BaseDataTestProvider.getSupplier();
        // 核心单据、成组的业务往来类型为供应商

        DynamicObject busBill = prepareBusBill(busBillNo, BigDecimal.TEN, "woffcorebill41", "woffgroup41");
        // 设置业务往来类型为供应商
        busBill.set("billtype", 665765867887304704L);
        // The contact type and the contact are set together with the bill type, and the bill is
        // saved again so the reversal sees the new values.
        busBill.set("asstacttype", "bd_supplier");
        busBill.set("asstact", supplier);
        SaveServiceHelper.save(new DynamicObject[]{busBill});
        long busBillId = busBill.getLong("id");

        DynamicObject finBill = prepareFinBill(finBillNo, BigDecimal.TEN, "woffcorebill41", "woffgroup41");
        // The finance bill gets its own bill type id and the same supplier fields as the business
        // bill, and is then saved.
        finBill.set("billtype", 580984824236356608L);
        finBill.set("asstacttype", "bd_supplier");
        finBill.set("asstact", supplier);
        SaveServiceHelper.save(new DynamicObject[]{finBill});
        Object[] finBillIds = new Object[]{finBill.getLong("id")};

        // 第一次审核，busbill冲应收调整单
        BusBillTestHelper.executeOperation("audit", "ar_finarbill", finBillIds);
        Thread.sleep(sleepTime);
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ar_busbill");
        // The finance quantity equals the business quantity, 10 on each row, so both the reversal
        // and the invoice figures go to exactly zero.
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);

        DynamicObject[] woffBills = BusinessDataServiceHelper.load("ar_busbill"
                , "id,sourcebillid,sourcebillno,srcfinbillid,entry.seq,entry.e_quantity,entry.e_pricetaxtotal"
                , new QFilter[]{new QFilter("isadjust", "=", true),
                        new QFilter("sourcebillno", "in", busBillNos)});

        // Here it is only required that at least one adjustment bill exists for the business bill;
        // its entries are not checked.
        KDAssert.assertEquals(busBillNo + "未冲回", true, woffBills.length > 0);

        // 反审核，冲回数量价税合计回到10,100,100
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finBillIds);
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ar_busbill");
        // Unauditing restores quantity 10 and 10 × 10 = 100 on both rows.
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        // 清理现场
        BusBillTestHelper.executeOperation("delete", "ar_finarbill", finBillIds);
        // Only the business bill needs an unaudit before its delete, as in case 2.
        BusBillTestHelper.executeOperation("unaudit", "ar_busbill", new Object[]{busBillId});
        BusBillTestHelper.executeOperation("delete", "ar_busbill", new Object[]{busBillId});
    }

    /**
     * finArBill、busArBill 只是类型不同，字段名和字段逻辑都保持一致
     *
     * @param billNo            单据编号
     * @param corebillno        核心单据编号
     * @param groupnumber       成组编号
     * @param isAmtBenchMark    是否金额基准
     */
    private DynamicObject prepareBusBill(String billNo, String corebillno, String groupnumber, boolean isAmtBenchMark) {
        // 金额基准的收款性质
        DynamicObject payproperty = BaseDataTestProvider.getRecPropertyAmtBenchmark();
        // The three rows share the core bill number with core entry seqs 2, 3 and 4; row 1 has no
        // group number, and rows 2 and 3 share it, with row 3 also carrying group sequence "8".
        List<BusArBillDataDetailVO> entryList = new ArrayList<>(4);
        BusArBillDataDetailVO detailVO1 = BusArBillDataDetailVO.New().setSeq(1).setCorebillno(corebillno)
                .setCorebillentryseq(2L);
        entryList.add(detailVO1);
        // 第二、三行为成组、核心单据
        BusArBillDataDetailVO detailVO2 = BusArBillDataDetailVO.New().setSeq(2).setCorebillno(corebillno)
                .setCorebillentryseq(3L).setGroupnumber(groupnumber);
        entryList.add(detailVO2);

        BusArBillDataDetailVO detailVO3 = BusArBillDataDetailVO.New().setSeq(3).setCorebillno(corebillno)
                .setCorebillentryseq(4L).setGroupnumber(groupnumber).setGroupseq("8");
        entryList.add(detailVO3);
        // Price is 10 × the row index, which gives 0, 10 and 20, and every row gets quantity 1,
        // which are the figures case 2 expects after unaudit.
        for (int i = 0; i < entryList.size(); i++) {
            BusArBillDataDetailVO detailVO = entryList.get(i);
            detailVO.setPrice(BigDecimal.TEN.multiply(BigDecimal.valueOf(i)))
                    .setQuantity(BigDecimal.ONE);
        }
        // Status "C" is set directly on the business bill header, which is why every case unaudits
        // it before deleting it.
        BusArBillDataVO billInfo = BusArBillDataVO.New().setOrg(org)
                .setBillNo(billNo).setCurrency(currencyId).setExchangerate(BigDecimal.ONE)
                .setBillStatus("C");

        // The amount-benchmark receipt property is fetched each time but only placed on the bill
        // when the flag is true.
        if (isAmtBenchMark) {
            billInfo.setPayProperty(payproperty);
        }
        // Returns the bill built by the provider; case 2 reads its id and its type for the later
        // loads.
        return BusArBillTestDataProvider.buildByPriceAndQuantity(billInfo, entryList);
    }

    /**
     * finArBill、busArBill 只是类型不同，字段名和字段逻辑都保持一致
     *
     * @param billNo            单据编号
     * @param corebillno        核心单据编号
     * @param groupnumber       成组编号
     * @param isAmtBenchMark    是否金额基准
     */
    private long prepareFinBill(String billNo, String corebillno, String groupnumber, boolean isAmtBenchMark) {
        // 金额基准的收款性质
        DynamicObject payproperty = BaseDataTestProvider.getRecPropertyAmtBenchmark();
        // Rows are built exactly as in the business builder above, so each finance row has the
        // same core entry seq, group number, price and quantity as its business counterpart.
        List<FinArBillDataDetailVO> entryList = new ArrayList<>(4);
        FinArBillDataDetailVO detailVO1 = FinArBillDataDetailVO.New().setSeq(1).setCorebillno(corebillno)
                .setCorebillentryseq(2L);
        entryList.add(detailVO1);
        // 第二、三行为成组、核心单据
        FinArBillDataDetailVO detailVO2 = FinArBillDataDetailVO.New().setSeq(2).setCorebillno(corebillno)
                .setCorebillentryseq(3L).setGroupnumber(groupnumber);
        entryList.add(detailVO2);

        FinArBillDataDetailVO detailVO3 = FinArBillDataDetailVO.New().setSeq(3).setCorebillno(corebillno)
                .setCorebillentryseq(4L).setGroupnumber(groupnumber).setGroupseq("8");
        entryList.add(detailVO3);
        // Same prices of 0, 10 and 20 with quantity 1 as the business rows, so the reversal in
        // case 2 cancels each row exactly.
        for (int i = 0; i < entryList.size(); i++) {
            FinArBillDataDetailVO detailVO = entryList.get(i);
            detailVO.setPrice(BigDecimal.TEN.multiply(BigDecimal.valueOf(i)))
                    .setQuantity(BigDecimal.ONE);
        }
        // Finance bills are built with status "B", which leaves them for the test to audit itself.
        FinArBillDataVO billInfo = FinArBillDataVO
                .New()
                .setOrg(org)
                .setBillNo(billNo)
                .setCurrency(currencyId)
                .setExchangerate(BigDecimal.ONE)
                .setBillStatus("B");

        if (isAmtBenchMark) {
            billInfo.setPayProperty(payproperty);
        }
        DynamicObject bill = FinArBillTestDataProvider.buildByPriceAndQuantity(billInfo, entryList);
        // Only the id is returned, because case 2 needs nothing else from these bills.
        return bill.getLong("id");
    }

    /**
     * finArBill、busArBill 只是类型不同，字段名和字段逻辑都保持一致
     *
     * @param billNo            单据编号
     * @param quantity          数量
     * @param corebillno        核心单据编号
     * @param groupnumber       成组编号
     */
    private DynamicObject prepareBusBill(String billNo, BigDecimal quantity, String corebillno, String groupnumber) {
        // Two rows of the given quantity at price 10 each, one matched by core bill and group and
        // one by core bill only.
        List<BusArBillDataDetailVO> entryList = new ArrayList<>(4);
        // Row 1 has core entry seq 1 and the group number with group sequence "2", which case 3
        // takes as the group reversal row.
        BusArBillDataDetailVO detailVO = BusArBillDataDetailVO.New().setSeq(1).setQuantity(quantity)
                .setPrice(BigDecimal.TEN).setCorebillno(corebillno).setCorebillentryseq(1L)
                .setGroupnumber(groupnumber).setGroupseq("2");
        entryList.add(detailVO);

        // Row 2 has core entry seq 2 and no group number, so only its core bill number can match
        // it.
        BusArBillDataDetailVO detailVO2 = BusArBillDataDetailVO.New().setSeq(2).setQuantity(quantity)
                .setPrice(BigDecimal.TEN).setCorebillno(corebillno).setCorebillentryseq(2L);
        entryList.add(detailVO2);
        // Unlike the three-row builder, this one never sets a receipt property on the bill.
        BusArBillDataVO billInfo = BusArBillDataVO.New().setOrg(org).setBillNo(billNo)
                .setCurrency(currencyId).setExchangerate(BigDecimal.ONE);
        billInfo.setBillStatus("C");
        // Case 4 changes and saves the returned bill again, so the full object is returned and not
        // only its id.
        return BusArBillTestDataProvider.buildByPriceAndQuantity(billInfo, entryList);
    }

    /**
     * finArBill、busArBill 只是类型不同，字段名和字段逻辑都保持一致
     *
     * @param billNo            单据编号
     * @param quantity          数量
     * @param corebillno        核心单据编号
     * @param groupnumber       成组编号
     */
    private DynamicObject prepareFinBill(String billNo, BigDecimal quantity, String corebillno, String groupnumber) {
        // Rows match the two-row business builder one for one, so quantity is the only thing that
        // differs between the two sides in cases 3 and 4.
        List<FinArBillDataDetailVO> entryList = new ArrayList<>(4);
        FinArBillDataDetailVO detailVO = FinArBillDataDetailVO.New().setSeq(1).setQuantity(quantity)
                .setPrice(BigDecimal.TEN).setCorebillno(corebillno).setCorebillentryseq(1L)
                .setGroupnumber(groupnumber).setGroupseq("2");
        entryList.add(detailVO);

        FinArBillDataDetailVO detailVO2 = FinArBillDataDetailVO.New().setSeq(2).setQuantity(quantity)
                .setPrice(BigDecimal.TEN).setCorebillno(corebillno).setCorebillentryseq(2L);
        entryList.add(detailVO2);

        // Status "B" as in the other finance builder, leaving the audit to the test.
        FinArBillDataVO billInfo = FinArBillDataVO
                .New()
                .setOrg(org)
                .setBillNo(billNo)
                .setCurrency(currencyId)
                .setExchangerate(BigDecimal.ONE)
                .setBillStatus("B");

        // The full object is returned, because case 3 changes its dates and case 4 its contact
        // before saving again.
        return FinArBillTestDataProvider.buildByPriceAndQuantity(billInfo, entryList);
    }

    /**
     * Removes bills of the given entity by number, then the bills generated from them, then their
     * journal rows, so that a case starts with no leftovers from an earlier run.
     */
    private void deleteBill(String entityKey, String[] billNos) {
        DeleteServiceHelper.delete(entityKey, new QFilter[]{new QFilter("billno", "in", billNos)});
        // Adjustment bills carry the original number in `sourcebillno`, so this second delete
        // clears the reversal bills created by an earlier run.
        DeleteServiceHelper.delete(entityKey, new QFilter[]{new QFilter("sourcebillno", "in", billNos)});
        // Journal rows are always cleared in "ar_journal", whichever entity is passed in, by
        // matching their billno against the same numbers.
        DeleteServiceHelper.delete("ar_journal", new QFilter[]{new QFilter("billno", "in", billNos)});
    }
}
