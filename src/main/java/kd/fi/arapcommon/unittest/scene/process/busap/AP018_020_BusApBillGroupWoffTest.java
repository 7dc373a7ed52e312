/*
 * Tests how auditing financial payable bills reverses earlier purchase payable bills whose entries
 * match them by core bill number, core entry sequence and group number. Each test deletes
 * leftovers by bill number and builds purchase bills and then matching financial bills. It audits
 * the financial bills and sleeps for sleepTime so the asynchronous reversal can finish. It then
 * reloads the purchase bills to check entry quantities and amounts through BusBillTestChecker, and
 * checks the generated adjustment bills (isadjust true) by sourcebillno and srcfinbillid. Unaudit
 * steps restore the original figures before cleanup, and every builder reads the shared org and
 * currencyId fields that initData fills.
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
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;
import kd.fi.arapcommon.util.DateUtils;

import org.junit.Test;

/**
 * 单到冲回按组
 *
 */
public class AP018_020_BusApBillGroupWoffTest extends AbstractJUnitTestPlugIn {
    // 测试组织
    DynamicObject org;
    // 人民币币种Id
    long currencyId;
    /** 延时时间：等待异步冲回完成 */
    private static final long sleepTime = 1000 * 20;

    /**
     * Fills the org and currencyId fields that all four bill builders use, so it has to run before
     * any of them. It also sets parameter ap_004 to "1" for that org.
     */
    @Override
    public void initData() {
        super.initData();
        org = BaseDataTestProvider.getDetailInitOrg();
        currencyId = BaseDataTestProvider.getCurrencyCNY().getLong("id");
        Map<String, Object> params = new HashMap<>(2);
        params.put("ap_004", "1");
        SystemParameterHelper.setSystemParameter(false, org.getLong("id"), params);
        // Reads ap_004 back instead of trusting the write. The assert fails the run early with the
        // org name if reversal is still switched off, since the later checks would then fail for
        // an unrelated reason.
        Object ap_004 = SystemParameterHelper.getAPAppParameter(org.getLong("id"), "ap_004");
        assertTrue(org.getLocaleString("name") + " 单到冲回关闭，不符合成组和核心单据冲回",
                "1".equals(ap_004));
    }

    /**
     * Calls initData explicitly so the shared fields are set when this ordered case runs first.
     */
    @TestMethod(1)
    @DisplayName("initData")
    @Test
    public void testCase1() {
        initData();
    }

    /**
     * Builds six purchase and financial bill pairs that share core bill data and group data in
     * different ways. After one audit it expects every pair reversed, each to its own financial
     * bill, and it expects unaudit to restore every pair.
     */
    @TestMethod(2)
    @DisplayName("核心单据及成组冲回")
    @Test
    public void testCase2() throws InterruptedException {
        String busBillNo1 = "AP018_020_Case2_busApBillNo1";
        String busBillNo2 = "AP018_020_Case2_busApBillNo2";
        String busBillNo3 = "AP018_020_Case2_busApBillNo3";
        String busBillNo4 = "AP018_020_Case2_busApBillNo4";
        String busBillNo5 = "AP018_020_Case2_busApBillNo5";
        String busBillNo6 = "AP018_020_Case2_busApBillNo6";

        String finBillNo1 = "AP018_020_Case2_finApBillNo1";
        String finBillNo2 = "AP018_020_Case2_finApBillNo2";
        String finBillNo3 = "AP018_020_Case2_finApBillNo3";
        String finBillNo4 = "AP018_020_Case2_finApBillNo4";
        String finBillNo5 = "AP018_020_Case2_finApBillNo5";
        String finBillNo6 = "AP018_020_Case2_finApBillNo6";
        // Kept as an array because it also filters the adjustment-bill query below, whose
        // sourcebillno points back to these purchase bills.
        String[] busBillNos = new String[] { busBillNo1, busBillNo2, busBillNo3, busBillNo4, busBillNo5, busBillNo6 };
        // 删除数据
        deleteBill("ap_busbill", busBillNos);
        // In the pairs built next, 1 and 2 match exactly. Pairs 3 and 4 share woffcorebill3 and
        // woffgroup3, so their entries are only told apart by the pay property set on 4. Purchase
        // bill 5 has no group but financial bill 5 has woffgroup5, and purchase bill 6 has
        // woffgroup6 but financial bill 6 has none. The financial bills are created in reverse
        // order, 6 down to 1.
        deleteBill("ap_finapbill", new String[] { finBillNo1, finBillNo2, finBillNo3, finBillNo4, finBillNo5, finBillNo6 });

        /* 准备单据 */

        // 保存1标准采购单据
        DynamicObject busBill1 = prepareBusBill(busBillNo1, "woffcorebill1", "woffgroup1", false);
        // 保存2标准采购单据（按金额基准）
        DynamicObject busBill2 = prepareBusBill(busBillNo2, "woffcorebill2", "woffgroup2", true);
        // 保存3标准采购单据
        DynamicObject busBill3 = prepareBusBill(busBillNo3, "woffcorebill3", "woffgroup3", false);
        // 保存4标准采购单据（按金额基准）
        DynamicObject busBill4 = prepareBusBill(busBillNo4, "woffcorebill3", "woffgroup3", true);
        // 保存5标准采购单据
        DynamicObject busBill5 = prepareBusBill(busBillNo5, "woffcorebill5", "", false);
        // 保存6标准采购单据（按金额基准）
        DynamicObject busBill6 = prepareBusBill(busBillNo6, "woffcorebill6", "woffgroup6", true);
        // 准备的采购单单据ID数组
        Object[] busBillIds =
            new Object[] { busBill1.getLong("id"), busBill2.getLong("id"), busBill3.getLong("id"), busBill4.getLong("id"),
                busBill5.getLong("id"), busBill6.getLong("id") };

        // 保存和提交6财务应付单（按金额基准）
        long finBillId6 = prepareFinBill(finBillNo6, "woffcorebill6", "", true);
        // 保存和提交5财务应付单
        long finBillId5 = prepareFinBill(finBillNo5, "woffcorebill5", "woffgroup5", false);
        // 保存和提交4财务应付单（按金额基准）
        long finBillId4 = prepareFinBill(finBillNo4, "woffcorebill3", "woffgroup3", true);
        // 保存和提交3财务应付单
        long finBillId3 = prepareFinBill(finBillNo3, "woffcorebill3", "woffgroup3", false);
        // 保存和提交2财务应付单（按金额基准）
        long finBillId2 = prepareFinBill(finBillNo2, "woffcorebill2", "woffgroup2", true);
        // 保存和提交1财务应付单
        long finBillId1 = prepareFinBill(finBillNo1, "woffcorebill1", "woffgroup1", false);
        // 准备的财务应付单单据ID数组
        Object[] finBillIds = new Object[] { finBillId6, finBillId5, finBillId4, finBillId3, finBillId2, finBillId1 };

        /* 财务单据审核 */
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", finBillIds);
        // 延时确保事件完成
        Thread.sleep(sleepTime);

        /* 校验冲回结果 */
        // 校验：采购单据交易金额、本位币金额、开票跟踪金额按照预期展示。预期全部冲销
        DynamicObject[] busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        // Each purchase bill has three entries with quantity 1 and prices 0, 10 and 20. A full
        // reversal should leave quantity 0 and both amounts 0 on every entry, in the write-off
        // view and in the invoice-tracking view alike.
        for(DynamicObject busBill : busBills){
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);

            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
        }
        // 校验：应付调整单按照预期生成，且关联源单
        DynamicObject[] woffBills = BusinessDataServiceHelper.load("ap_busbill",
            "id,sourcebillid,sourcebillno,srcfinbillid", new QFilter[] { new QFilter("isadjust", "=", true),
                new QFilter("sourcebillno", "in", busBillNos) });
        // Each adjustment bill is matched to its purchase bill through sourcebillno and must point
        // to the financial bill of the same index through srcfinbillid. This matters most for
        // pairs 3 and 4, which share core bill and group values.
        for(DynamicObject woffBill : woffBills){
            if(busBillNo1.equals(woffBill.getString("sourcebillno"))){
                KDAssert.assertEquals("编号为：" + busBillNo1 + " 匹配财务单错误", true, finBillId1 == woffBill.getLong("srcfinbillid"));
            }
            if(busBillNo2.equals(woffBill.getString("sourcebillno"))){
                KDAssert.assertEquals("编号为：" + busBillNo2 + " 匹配财务单错误", true, finBillId2 == woffBill.getLong("srcfinbillid"));
            }
            if(busBillNo3.equals(woffBill.getString("sourcebillno"))){
                KDAssert.assertEquals("编号为：" + busBillNo3 + " 匹配财务单错误", true, finBillId3 == woffBill.getLong("srcfinbillid"));
            }
            if(busBillNo4.equals(woffBill.getString("sourcebillno"))){
                KDAssert.assertEquals("编号为：" + busBillNo4 + " 匹配财务单错误", true, finBillId4 == woffBill.getLong("srcfinbillid"));
            }
            if(busBillNo5.equals(woffBill.getString("sourcebillno"))){
                KDAssert.assertEquals("编号为：" + busBillNo5 + " 匹配财务单错误", true, finBillId5 == woffBill.getLong("srcfinbillid"));
            }
            if(busBillNo6.equals(woffBill.getString("sourcebillno"))){
                KDAssert.assertEquals("编号为：" + busBillNo6 + " 匹配财务单错误", true, finBillId6 == woffBill.getLong("srcfinbillid"));
            }
        }
        
        /* 财务单据反审核后校验 */
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finBillIds);
        // 校验：采购单据交易金额、本位币金额、开票跟踪金额按照预期展示。恢复为冲销前数据
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        // After unaudit, each entry should return to quantity 1 with amounts equal to its price.
        // Entry 0 gives 1, 0, 0, entry 1 gives 1, 10, 10 and entry 2 gives 1, 20, 20.
        for (DynamicObject busBill : busBills) {
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);

            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);
        }

        /* 清理数据 */
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", finBillIds);
        // Financial bills are deleted first. The purchase bills were created with status C and are
        // unaudited before the delete operation runs on them.
        BusBillTestHelper.executeOperation("unaudit", "ap_busbill", busBillIds);
        BusBillTestHelper.executeOperation("delete", "ap_busbill", busBillIds);
    }

    /**
     * One purchase bill has two entries of quantity 10 at price 10, so each entry is 100. Two
     * financial bills of quantity 8 and 7 are matched against it. Bill 1 is created second but is
     * backdated to yesterday, so it reverses first and takes 7. Bill 2 then covers only the
     * remaining 3 of its 8.
     */
    @TestMethod(3)
    @DisplayName("按记账日期依次冲回：一张暂估两张财务")
    @Test
    public void testCase3() throws InterruptedException {

        String busBillNo = "AP018_020_Case3_busApBillNo";

        String finBillNo1 = "AP018_020_Case3_finApBillNo1";
        String finBillNo2 = "AP018_020_Case3_finApBillNo2";
        String[] busBillNos = new String[] { busBillNo};
        // 删除数据
        deleteBill("ap_busbill", busBillNos);
        deleteBill("ap_finapbill", new String[] { finBillNo1, finBillNo2});

        /* 准备单据 */

        // 保存1标准采购单据
        DynamicObject busBill = prepareBusBill(busBillNo, BigDecimal.TEN, "woffcorebill31", "woffgroup31");
        // 采购单单据ID
        long busBillId = busBill.getLong("id");

        // 保存和提交2财务应付单
        DynamicObject finBill2 = prepareFinBill(finBillNo2, new BigDecimal(8), "woffcorebill31", "woffgroup31");
        // Pauses between saving the two financial bills so that their creation times differ by at
        // least 50 ms.
        Thread.sleep(50L);
        // 保存和提交1财务应付单
        DynamicObject finBill1 = prepareFinBill(finBillNo1, new BigDecimal(7), "woffcorebill31","woffgroup31");
        // 设置记账日期为昨天
        Date date = DateUtils.getLastDay(new Date(), 1);
        // Both bizdate and bookdate are moved back, and the bill is saved again. The builder has
        // already persisted it, so without this save the earlier date would never reach the
        // database.
        finBill1.set("bizdate", date);
        finBill1.set("bookdate", date);
        SaveServiceHelper.save(new DynamicObject[]{finBill1});

        // 准备的财务应付单单据ID数组
        Long finBillIds[] = {finBill2.getLong("id"), finBill1.getLong("id")};

        /* 财务单据审核 */
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", finBillIds);
        // 延时确保事件完成
        Thread.sleep(sleepTime);

        /* 校验冲回结果 */
        // 校验：采购单据交易金额、本位币金额、开票跟踪金额按照预期展示。预期按照记账日期进行冲回，先由最早的财务单1进行冲回
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ap_busbill");
        // Quantities 7 and 3 together use up all 10 on each entry, so the write-off view drops to
        // 0 and 0.
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);

        // Invoice tracking subtracts the full quantity of both financial bills, 10 - 8 - 7 = -5.
        // At price 10 that gives amounts of -50.
        BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(-5), new BigDecimal(-50), new BigDecimal(-50), 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(-5), new BigDecimal(-50), new BigDecimal(-50), 1);
        // 校验：应付调整单按照预期生成，且关联源单
        DynamicObject[] woffBills = BusinessDataServiceHelper.load("ap_busbill",
            "id,sourcebillid,sourcebillno,srcfinbillid,entry.seq,entry.e_quantity,entry.e_pricetaxtotal",
                new QFilter[] { new QFilter("isadjust", "=", true), new QFilter("sourcebillno", "in", busBillNos) });
        // Entry seq 1 carries the group number and is labelled a grouped reversal, while any other
        // entry is labelled a core-bill reversal. The label only appears in the failure message.
        for(DynamicObject woffBill : woffBills){
            DynamicObjectCollection entrys = woffBill.getDynamicObjectCollection("entry");
            for(DynamicObject entry : entrys){
                String woffMode = entry.getInt("seq") == 1 ? "成组冲回" : "核心单据冲回";

                // Uses compareTo through assertEquals(..., 0) so that a stored -7.00 still equals
                // -7 whatever its scale. Bill 1's adjustment entries must show -7, because it
                // reversed first.
                if (finBill1.getLong("id") == woffBill.getLong("srcfinbillid")) {
                    KDAssert.assertEquals(finBillNo1 + "昨天财务单未先" + woffMode, new BigDecimal(-7).compareTo(entry.getBigDecimal("e_quantity")), 0);
                }
                // Bill 2's adjustment entries must show only -3, the part left over after bill 1
                // took 7 out of 10.
                if (finBill2.getLong("id") == woffBill.getLong("srcfinbillid")) {
                    KDAssert.assertEquals(finBillNo2 + "今天财务单未正确" + woffMode, new BigDecimal(-3).compareTo(entry.getBigDecimal("e_quantity")), 0);
                }
            }
        }

        /* 执行冲销，再次校验 */
        List<Long> finWriteBillIds = new ArrayList<>(2);
        // 执行冲销
        for (Long finBillId : finBillIds) {
            // Each financial bill is written off one at a time, and the id of the write-off bill
            // it produces is collected. Those ids are the ones unaudited in the next step.
            FinApBillTestHelper.executeWriteOff(finBillId);
            finWriteBillIds.add(FinApBillTestHelper.getWriteOffBillId(finBillId));
        }
        // 延时确保事件完成
        Thread.sleep(sleepTime);
        // 校验：采购单据交易金额、本位币金额、开票跟踪金额按照预期展示。预期采购数量10个，单价10元。
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ap_busbill");
        // Once both financial bills are written off, the purchase bill returns to its estimate in
        // both views, with quantity 10 and amounts of 100 on each entry.
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        /* 冲销单反审核后校验 */
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finWriteBillIds.toArray());
        // 校验：采购单据交易金额、本位币金额、开票跟踪金额按照预期展示。恢复为冲销前数据
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ap_busbill");
        // Unauditing only the write-off bills should put back the reversed state checked after the
        // first audit. That means 0 in the write-off view and -5 and -50 in invoice tracking.
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);

        BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(-5), new BigDecimal(-50), new BigDecimal(-50), 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(-5), new BigDecimal(-50), new BigDecimal(-50), 1);

        /* 财务单据反审核后校验 */
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finBillIds);
        // 校验：采购单据交易金额、本位币金额、开票跟踪金额按照预期展示。恢复为暂估
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ap_busbill");
        // Unauditing the original financial bills removes the reversal as well, so the purchase
        // bill is fully restored to 10 and 100 on both entries.
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);
        // The financial bills go first, then the purchase bill is unaudited and deleted. Leftovers
        // from a failed run are caught by deleteBill at the start of the next run.
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", finBillIds);
        BusBillTestHelper.executeOperation("unaudit", "ap_busbill", new Object[]{busBillId});
        BusBillTestHelper.executeOperation("delete", "ap_busbill", new Object[]{busBillId});
    }

    /**
     * Repeats a grouped and core-bill reversal with both bills switched to other-payable bill
     * types and a customer as the counterparty. The financial bill's quantity of 10 fully covers
     * the purchase bill.
     */
    @TestMethod(4)
    @DisplayName("核心单据及成组冲回：其他应付")
    @Test
    public void testCase4() throws InterruptedException {

        String busBillNo = "AP018_020_Case4_busApBillNo";

        String finBillNo = "AP018_020_Case4_finApBillNo";
        String[] busBillNos = new String[] { busBillNo};
        // 删除数据
        deleteBill("ap_busbill", busBillNos);
        deleteBill("ap_finapbill", new String[] { finBillNo });

        /* 准备单据 */

        DynamicObject customer = BaseDataTestProvider.getCustomer();
        // 保存1标准采购单据
        DynamicObject busBill = prepareBusBill(busBillNo, BigDecimal.TEN, "woffcorebill41", "woffgroup41");
        // 设置为其他应付
        busBill.set("billtype", 676548715204327424L);
        // The counterparty type and value are changed after the builder has already saved the
        // bill. That is why the bill is saved again on the following lines.
        busBill.set("asstacttype", "bd_customer");
        busBill.set("asstact", customer);
        SaveServiceHelper.save(new DynamicObject[]{busBill});
        // 采购单单据ID
        long busBillId = busBill.getLong("id");

        // 保存和提交财务应付单
        DynamicObject finBill = prepareFinBill(finBillNo, BigDecimal.TEN, "woffcorebill41", "woffgroup41");
        // 设置为其他应付
        finBill.set("billtypeid", 535201617830512640L);
        // The financial bill gets the same customer counterparty as the purchase bill, so that the
        // counterparty fields of both bills agree.
        finBill.set("asstacttype", "bd_customer");
        finBill.set("asstact", customer);
        SaveServiceHelper.save(new DynamicObject[]{finBill});
        // 准备的财务应付单单据ID数组
        Object[] finBillIds = new Object[] { finBill.getLong("id") };

        /* 财务单据审核 */
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", finBillIds);
        // 延时确保事件完成
        Thread.sleep(sleepTime);

        /* 校验冲回结果，校验：采购单据交易金额、本位币金额、开票跟踪金额 已冲回*/
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ap_busbill");
        // A matching quantity of 10 on each entry should clear both entries to zero in both views.
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);

        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);

        // Loads the adjustment bills whose source is this purchase bill, using the same isadjust
        // and sourcebillno filter as the other cases.
        DynamicObject[] woffBills = BusinessDataServiceHelper.load("ap_busbill",
            "id,sourcebillid,sourcebillno,srcfinbillid,entry.seq,entry.e_quantity,entry.e_pricetaxtotal",
            new QFilter[] { new QFilter("isadjust", "=", true), new QFilter("sourcebillno", "in", busBillNos) });
        // Only requires that at least one adjustment bill exists. Per-entry quantities are not
        // checked in this case.
        KDAssert.assertEquals(busBillNo + "未冲回", true, woffBills.length > 0);

        /* 财务单据反审核后校验 */
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finBillIds);
        // 校验：采购单据交易金额、本位币金额、开票跟踪金额按照预期展示。恢复为冲销前数据
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ap_busbill");
        // Unaudit should restore quantity 10 and amounts of 100, the price of 10 times the
        // quantity of 10, on both entries.
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        BusBillTestHelper.executeOperation("delete", "ap_finapbill", finBillIds);
        BusBillTestHelper.executeOperation("unaudit", "ap_busbill", new Object[]{busBillId});
        BusBillTestHelper.executeOperation("delete", "ap_busbill", new Object[]{busBillId});
    }

    /**
     * 创建采购单据
     * @param billNo 采购单单号
     * @param corebillno 核心单据编号
     * @param groupnumber 成组编号
     * @param isAmtBenchMark 是否设置按金额基准的付款性质
     * @return 采购单据
     */
    private DynamicObject prepareBusBill(String billNo, String corebillno, String groupnumber, boolean isAmtBenchMark) {
        // The pay property is loaded on every call but only attached when isAmtBenchMark is true.
        DynamicObject payproperty = BaseDataTestProvider.getPayPropertyByAmtBenchmark();
        // 准备3条采购分录
        List<BusApBillDataDetailVO> entryList = new ArrayList<>(4);
        // 第一行，无成组编号
        BusApBillDataDetailVO detailVO1 =
            BusApBillDataDetailVO.New().setSeq(1).setCorebillno(corebillno).setCorebillentryseq(2L);
        // Entry 1 has no group number, so it can only be matched through the core bill number and
        // core entry sequence 2.
        entryList.add(detailVO1);
        // 第二行，核心单据相同，设置成组编号
        BusApBillDataDetailVO detailVO2 =
            BusApBillDataDetailVO.New().setSeq(2).setCorebillno(corebillno).setCorebillentryseq(3L)
                .setGroupnumber(groupnumber);
        // Entries 2 and 3 share the same group number. Entry 3 sets its group sequence to "8",
        // while entry 2 leaves it unset.
        entryList.add(detailVO2);
        // 第三行，核心单据及成组编号与第二行相同，成组序号为8
        BusApBillDataDetailVO detailVO3 =
            BusApBillDataDetailVO.New().setSeq(3).setCorebillno(corebillno).setCorebillentryseq(4L)
                .setGroupnumber(groupnumber).setGroupseq("8");
        entryList.add(detailVO3);
        // 赋予采购单分录基本数据
        for (int i = 0; i < entryList.size(); i++) {
            BusApBillDataDetailVO detailVO = entryList.get(i);
            // The price is 10 times the list index and the quantity is 1. That gives entry prices
            // and amounts of 0, 10 and 20, which are the values testCase2 checks after unaudit.
            detailVO.setPrice(BigDecimal.TEN.multiply(BigDecimal.valueOf(i))).setQuantity(BigDecimal.ONE);
        }

        BusApBillDataVO billInfo =
            BusApBillDataVO.New().setOrg(org).setBillNo(billNo).setCurrency(currencyId).setExchangerate(BigDecimal.ONE);

        // Created in status C, which is why the tests run unaudit before deleting these bills.
        billInfo.setBillStatus("C");
        if (isAmtBenchMark) {
            billInfo.setPayProperty(payproperty);
        }

        // The provider builds and saves the bill from the header and the entry list, and the
        // returned object is used for its id and type.
        return BusApBillTestDataProvider.buildByPriceAndQuantity(billInfo, entryList);
    }

    /**
     * 创建对应采购单的财务单据
     * @param billNo 财务单单号
     * @param corebillno 核心单据编号
     * @param groupnumber 成组编号
     * @param isAmtBenchMark 是否设置按金额基准的付款性质
     * @return 财务应付单ID
     */
    private long prepareFinBill(String billNo, String corebillno, String groupnumber, boolean isAmtBenchMark) {
        // Mirrors prepareBusBill entry for entry, with core entry sequences 2, 3 and 4, so each
        // financial entry has a purchase entry to reverse.
        DynamicObject payproperty = BaseDataTestProvider.getPayPropertyByAmtBenchmark();
        // 准备财务应付单 3条分录与采购单相对应
        List<FinApBillDataDetailVO> entryList = new ArrayList<>(4);
        // 第一行，与采购单第一行相对应
        FinApBillDataDetailVO detailVO1 =
            FinApBillDataDetailVO.New().setSeq(1).setCorebillno(corebillno).setCorebillentryseq(2L);
        entryList.add(detailVO1);
        // 第二行，与采购单第二行相对应，设置成组编号
        FinApBillDataDetailVO detailVO2 =
            FinApBillDataDetailVO.New().setSeq(2).setCorebillno(corebillno).setCorebillentryseq(3L)
                .setGroupnumber(groupnumber);
        entryList.add(detailVO2);
        // 第三行，与采购单第三行相对应，成组序号为8
        FinApBillDataDetailVO detailVO3 =
            FinApBillDataDetailVO.New().setSeq(3).setCorebillno(corebillno).setCorebillentryseq(4L)
                .setGroupnumber(groupnumber).setGroupseq("8");
        entryList.add(detailVO3);
        // 赋予财务单分录基本数据
        for (int i = 0; i < entryList.size(); i++) {
            FinApBillDataDetailVO detailVO = entryList.get(i);
            // Uses the same price formula, 10 times the index with quantity 1, so every financial
            // entry equals its matching purchase entry in amount.
            detailVO.setPrice(BigDecimal.TEN.multiply(BigDecimal.valueOf(i))).setQuantity(BigDecimal.ONE);
        }
        // Built in status B, so it still needs the explicit audit in the tests to start the
        // reversal.
        FinApBillDataVO billInfo =
            FinApBillDataVO.New().setOrg(org).setBillNo(billNo).setCurrency(currencyId).setExchangerate(BigDecimal.ONE)
                .setBillStatus("B");

        if (isAmtBenchMark) {
            billInfo.setPayProperty(payproperty);
        }

        DynamicObject bill = FinApBillTestDataProvider.buildByPriceAndQuantity(billInfo, entryList);
        // Only the id is returned, so callers in testCase2 cannot change the bill further without
        // loading it again.
        return bill.getLong("id");
    }

    /**
     * 创建采购单据
     * @param billNo 采购单单号
     * @param quantity 数量
     * @param corebillno 核心单据编号
     * @param groupnumber 成组编号
     * @return 采购单据
     */
    private DynamicObject prepareBusBill(String billNo, BigDecimal quantity, String corebillno, String groupnumber) {
        // 准备2条采购分录
        List<BusApBillDataDetailVO> entryList = new ArrayList<>(4);
        // 第一行为标准，成组序号为2
        BusApBillDataDetailVO detailVO = BusApBillDataDetailVO.New().setSeq(1).setQuantity(quantity)
            .setPrice(BigDecimal.TEN).setCorebillno(corebillno).setCorebillentryseq(1L).setGroupnumber(groupnumber)
            .setGroupseq("2");
        // Entry 1 is grouped with group sequence "2", and entry 2 has no group. Both use price 10
        // and the given quantity, so with a quantity of 10 each entry amounts to 100.
        entryList.add(detailVO);
        // 第二行为标准，无成组编号
        BusApBillDataDetailVO detailVO2 = BusApBillDataDetailVO.New().setSeq(2).setQuantity(quantity)
            .setPrice(BigDecimal.TEN).setCorebillno(corebillno).setCorebillentryseq(2L);
        // The ungrouped entry can only match through the core bill number and core entry sequence
        // 2.
        entryList.add(detailVO2);

        BusApBillDataVO billInfo =
            BusApBillDataVO.New().setOrg(org).setBillNo(billNo).setCurrency(currencyId).setExchangerate(BigDecimal.ONE);

        // No pay property is set in this overload, so matching depends only on core bill data and
        // group data.
        billInfo.setBillStatus("C");

        // Returns the saved bill itself so that callers can change fields such as bill type or
        // counterparty and save again.
        return BusApBillTestDataProvider.buildByPriceAndQuantity(billInfo, entryList);
    }

    /**
     * 创建对应采购单的财务单据
     * @param billNo 财务单单号
     * @param quantity 数量
     * @param corebillno 核心单据编号
     * @param groupnumber 成组编号
     * @return 财务应付单
     */
    private DynamicObject prepareFinBill(String billNo, BigDecimal quantity, String corebillno, String groupnumber) {
        // 准备2条对应采购单的财务应付单分录
        List<FinApBillDataDetailVO> entryList = new ArrayList<>(4);
        // 第一行为标准，成组序号为2
        FinApBillDataDetailVO detailVO = FinApBillDataDetailVO.New().setSeq(1).setQuantity(quantity)
            .setPrice(BigDecimal.TEN).setCorebillno(corebillno).setCorebillentryseq(1L).setGroupnumber(groupnumber)
            .setGroupseq("2");
        // The layout matches the two-entry purchase bill: entry 1 is grouped with group sequence
        // "2", and entry 2 is ungrouped at core entry sequence 2.
        entryList.add(detailVO);
        // 第二行为标准，无成组编号
        FinApBillDataDetailVO detailVO2 = FinApBillDataDetailVO.New().setSeq(2).setQuantity(quantity)
            .setPrice(BigDecimal.TEN).setCorebillno(corebillno).setCorebillentryseq(2L);
        entryList.add(detailVO2);

        // Built in status B like the other financial builder, so the test's audit is what starts
        // the reversal.
        FinApBillDataVO billInfo =
                FinApBillDataVO.New().setOrg(org).setBillNo(billNo).setCurrency(currencyId).setExchangerate(BigDecimal.ONE)
                        .setBillStatus("B");

        // Returns the whole bill instead of an id so that testCase3 can backdate it and testCase4
        // can retype it.
        return FinApBillTestDataProvider.buildByPriceAndQuantity(billInfo, entryList);
    }

    /**
     * 删除预置数据，及冲回生成的单据
     * @param entityKey 单据实体标识
     * @param billNos 单据编号
     */
    private void deleteBill(String entityKey, String[] billNos) {
        // 删除依据单据编号
        DeleteServiceHelper.delete(entityKey, new QFilter[] {new QFilter("billno", "in", billNos)});
        // 删除依据源单编号,冲回生成的单据
        DeleteServiceHelper.delete(entityKey, new QFilter[] {new QFilter("sourcebillno", "in", billNos)});
        // 删除关联的交易流水
        DeleteServiceHelper.delete("ap_journal", new QFilter[] {new QFilter("billno", "in", billNos)});

    }


}
