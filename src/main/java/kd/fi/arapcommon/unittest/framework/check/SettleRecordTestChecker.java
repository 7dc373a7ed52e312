/*
 * Verifies settlement between two groups of bills: settle records linking them must exist and
 * balance, and every bill on both sides must have a journal entry.
 */
package kd.fi.arapcommon.unittest.framework.check;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;

/**
 * 结算记录校验
 */
public class SettleRecordTestChecker {

    /**
     * 两组单据之间有结算记录，每条记录主方结算金额等于各往来对象结算金额之和，且各单据已生成交易流水
     *
     * @param isAsstMain 为 true 时两组单据的主辅方互换
     */
    public static void checkSettleAmtAndJournal(Long[] mainBillIds, Long[] asstBillIds, boolean isAsstMain) {
        DynamicObject[] records = SettleRecordTestHelper.loadData(mainBillIds, asstBillIds, isAsstMain);
        KDAssert.assertTrue("结算：单据之间没有结算记录", records.length > 0);
        for (DynamicObject record : records) {
            // Sum of settleamt over the record's entry rows; e.g. entries of 30 and 10 must match
            // a main settle amount of 40, compared by value so 40.00 also passes.
            BigDecimal asstAmt = BigDecimal.ZERO;
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                asstAmt = asstAmt.add(entry.getBigDecimal("settleamt"));
            }
            KDAssert.assertEquals("结算：结算记录" + record.getString("billno") + "主方与往来对象结算金额不等", 0,
                    record.getBigDecimal("mainsettleamt").compareTo(asstAmt));
        }
        // Each bill ID from both groups needs at least one journal with it as source bill, found
        // in either ap_journal or ar_journal; one in either table is enough.
        for (Long[] billIds : new Long[][] {mainBillIds, asstBillIds}) {
            for (Long billId : billIds) {
                boolean hasJournal = BusinessDataServiceHelper.load("ap_journal", "id", new QFilter[] {new QFilter("sourcebillid", "=", billId)}).length
                        + BusinessDataServiceHelper.load("ar_journal", "id", new QFilter[] {new QFilter("sourcebillid", "=", billId)}).length > 0;
                KDAssert.assertTrue("结算：单据" + billId + "没有交易流水", hasJournal);
            }
        }
    }
}
