/*
 * Builds one bill of a given entity from header data and detail rows, derives each row's amounts
 * from price and quantity, copies them into the caller's remaining-amount fields, and saves the
 * bill. The entity-specific providers call it with their own entry and field names; rowFields
 * positions matter, since values go to rowFields[1] onward in a fixed order.
 */
package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.unittest.framework.entity.BillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.BillDataVO;

/**
 * 按单价和数量构造并保存测试单据
 */
final class BillTestDataBuilder {

    private BillTestDataBuilder() {
    }

    /**
     * @param rowFields 明细分录及其字段：分录，数量，单价，金额，价税合计，本位币金额，核心单据编号，核心单据行号，成组编号，成组序号
     * @param qtyCopies 与数量相同的字段（如未冲回数量）
     * @param amtCopies 与价税合计相同的字段（如未结算金额）
     * @param locCopies 与本位币金额相同的字段
     */
    static DynamicObject build(String entity, BillDataVO<?> billInfo, List<? extends BillDataDetailVO<?>> details, String[] rowFields,
                               String[] qtyCopies, String[] amtCopies, String[] locCopies) {
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        bill.set("billno", billInfo.billNo);
        bill.set("billstatus", billInfo.billStatus);
        bill.set("org", billInfo.org);
        bill.set("currency", billInfo.currency);
        bill.set("exchangerate", billInfo.exchangerate);
        // Business date is the current time, not taken from billInfo.
        bill.set("bizdate", new Date());
        // payproperty is set only when given; the other header fields are set even if null.
        if (billInfo.payproperty != null) {
            bill.set("payproperty", billInfo.payproperty);
        }
        BigDecimal total = BigDecimal.ZERO;
        for (BillDataDetailVO<?> detail : details) {
            DynamicObject row = bill.getDynamicObjectCollection(rowFields[0]).addNew();
            // seq is written only when positive; zero leaves the row number at its default.
            if (detail.seq > 0) {
                row.set("seq", detail.seq);
            }
            // E.g. price 10, quantity 2 and exchange rate 7 give amount 20 and local amount 140;
            // billInfo.exchangerate must not be null.
            BigDecimal amount = detail.price.multiply(detail.quantity);
            BigDecimal local = amount.multiply(billInfo.exchangerate);
            // The amount fills both the amount and the price-tax-total column; rowFields needs
            // these nine names after the entry name, in this order.
            Object[] values = {detail.quantity, detail.price, amount, amount, local, detail.corebillno, detail.corebillentryseq,
                    detail.groupnumber, detail.groupseq};
            for (int i = 0; i < values.length; i++) {
                row.set(rowFields[i + 1], values[i]);
            }
            set(row, qtyCopies, detail.quantity);
            set(row, amtCopies, amount);
            set(row, locCopies, local);
            total = total.add(amount);
        }
        // The header total is written only for entities with a pricetaxtotal property; it is the
        // sum of row amounts in original currency.
        if (bill.getDataEntityType().getProperty("pricetaxtotal") != null) {
            bill.set("pricetaxtotal", total);
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    private static void set(DynamicObject row, String[] fields, Object value) {
        for (String field : fields) {
            row.set(field, value);
        }
    }
}
