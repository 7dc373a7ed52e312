/*
 * Tests the services that warn when payables pushed from a purchase-in bill together hold more
 * base quantity than that bill's quantity minus what was returned. purIn saves the source bill,
 * and payable saves a payable bill linked to one source row. The service is run by number with a
 * list of payable ids. It returns a map from bill id to warning, and bills within the limit have
 * no entry.
 */
package kd.fi.arapcommon.excecontrol;

import static kd.fi.arapcommon.TestData.bill;
import static kd.fi.arapcommon.TestData.link;
import static kd.fi.arapcommon.TestData.org;
import static kd.fi.arapcommon.TestData.row;
import static kd.fi.arapcommon.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;

public class QtyExcessServiceTest {

    private final DynamicObject org = org("QTY-ORG");

    /** A purchase-in bill with one row per base quantity, 2 of each returned. */
    private DynamicObject purIn(String billNo, int... baseQtys) {
        // Every row returns 2, so a row of 10 allows 8 in total.
        DynamicObject purIn = bill("im_purinbill", "billno", billNo);
        for (int baseQty : baseQtys) {
            row(purIn, "billentry", "baseqty", baseQty, "returnbaseqty", 2, "entrysettleorg", org);
        }
        return save(purIn);
    }

    /** A payable pushed from the purchase-in row, holding the base quantity. */
    private DynamicObject payable(String entity, String entry, String srcEntity, DynamicObject src, DynamicObject srcRow,
                                  int qty, Object... head) {
        // The bill number is built from the entity and the quantity, for example ap_finapbill-1,
        // so the expected message can name it. The head pairs override header fields.
        DynamicObject bill = bill(entity, "billno", entity + "-" + qty, "org", org, "sourcebilltype", "im_purinbill");
        for (int i = 0; i < head.length; i += 2) {
            bill.set((String) head[i], head[i + 1]);
        }
        DynamicObject row = row(bill, entry, "e_baseunitqty", qty);
        // Source ids are written only when the source is the purchase-in bill. A payable pushed
        // from a business payable gets just the link.
        if ("im_purinbill".equals(srcEntity)) {
            row.set("e_sourcebillid", src.getPkValue());
            row.set("e_sourcebillentryid", srcRow.getPkValue());
        }
        link(row, entry, srcEntity, src, srcRow);
        return save(bill);
    }

    private static DynamicObject firstRow(DynamicObject bill, String entry) {
        return bill.getDynamicObjectCollection(entry).get(0);
    }

    @Test
    public void finApOverTheInMinusReturnedQuantityGivesOneMessagePerBill() {
        DynamicObject purIn = purIn("CGRK-01", 10);
        DynamicObject purInRow = firstRow(purIn, "billentry");
        payable("ap_finapbill", "detailentry", "im_purinbill", purIn, purInRow, 5);
        // 5 + 3 = 8, which equals 10 - 2, so the limit is reached but not passed.
        DynamicObject within = payable("ap_finapbill", "detailentry", "im_purinbill", purIn, purInRow, 3);

        Map<Long, String> result = ExecCtrlHelper.execCustomizeCtrlService("FinApQtyExcessService", null,
                Arrays.asList(within.getPkValue()));
        assertTrue(result.isEmpty());

        // A third payable of 1 brings the total to 9, above 8. The sum in the message counts every
        // payable linked to the row, not only the one checked.
        DynamicObject over = payable("ap_finapbill", "detailentry", "im_purinbill", purIn, purInRow, 1);
        result = ExecCtrlHelper.execCustomizeCtrlService("FinApQtyExcessService", null, Arrays.asList(over.getPkValue()));
        assertEquals("存在超额下推风险，ap_finapbill-1分录第1行上游采购入库单CGRK-01所关联的财务应付单基本数量总和[9]大于采购入库单的基本数量-已退库基本数量[8]，请检查。",
                result.get(over.getLong("id")));
    }

    @Test
    public void busApCountsTheFinancialPayablesOfRevaluedRowsWhenEveryBusinessRowIsExcluded() {
        // Two rows of 10 each, so each row allows 8.
        DynamicObject purIn = purIn("CGRK-02", 10, 10);
        DynamicObject revalued = payable("ap_busbill", "entry", "im_purinbill", purIn, firstRow(purIn, "billentry"), 6,
                "isrevaluation", true);
        // e_srcentryid ties the revalued row to the first purchase-in row.
        firstRow(revalued, "entry").set("e_srcentryid", firstRow(purIn, "billentry").getPkValue());
        save(revalued);
        // 4 on the second row stays within that row's 8, so this bill gets no warning.
        DynamicObject normal = payable("ap_busbill", "entry", "im_purinbill", purIn, purIn.getDynamicObjectCollection("billentry").get(1), 4);
        // the revaluation upgraded the business payable row to a financial one
        payable("ap_finapbill", "detailentry", "ap_busbill", revalued, firstRow(revalued, "entry"), 6);

        Map<Long, String> result = ExecCtrlHelper.execCustomizeCtrlService("BusApQtyExcessService", null,
                Arrays.asList(revalued.getPkValue(), normal.getPkValue()));
        // Only the revalued bill is reported. Its total of 12 matches the business row's 6 plus
        // the 6 on the financial payable pushed from it, and 12 is above 8.
        assertEquals(1, result.size());
        assertEquals("存在超额下推风险，ap_busbill-6分录第1行上游采购入库单CGRK-02所关联的暂估应付单基本数量总和[12]大于采购入库单的基本数量-已退库基本数量[8]，请检查。",
                result.get(revalued.getLong("id")));
    }
}
