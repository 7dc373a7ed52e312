/*
 * Reverses settlements. It reloads the given settlement records and, when asked, refuses any
 * record that already generated a voucher. Then, for the main bill row and each counterpart row,
 * it takes the settled amount off the settled field and adds it back to the unsettled field, and
 * finally deletes the records. Rows are found by matching a bill's entry property name against a
 * fixed table, so only entries named detailentry, planentity or entry are written back.
 */
package kd.fi.arapcommon.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;

/**
 * 结算服务模板：反结算
 */
public abstract class AbstractSettleTemplate {

    /**
     * 各分录的 [已结算金额, 未结算金额] 字段
     */
    private static final Map<String, String[]> SETTLE_FIELDS = new HashMap<>(4);

    static {
        SETTLE_FIELDS.put("detailentry", new String[] {"settledamt", "unsettleamt"});
        SETTLE_FIELDS.put("planentity", new String[] {"plansettledamt", "unplansettleamt"});
        SETTLE_FIELDS.put("entry", new String[] {"e_settledamt", "e_unsettledamt"});
    }

    /**
     * 反结算：结算金额回写到主方单据行及各往来单据行的未结算金额，并删除结算记录
     *
     * @param settleRecords  结算记录（按ID重新加载完整记录，重复的只处理一次）
     * @param isCheckVoucher 是否校验：已生成凭证的结算记录不能反结算
     */
    public void unSettle(DynamicObject[] settleRecords, boolean isCheckVoucher) {
        // Collecting ids in a LinkedHashSet drops repeated records, so each record is reversed
        // once.
        Set<Object> recordIds = new LinkedHashSet<>(settleRecords.length);
        for (DynamicObject settleRecord : settleRecords) {
            recordIds.add(settleRecord.getPkValue());
        }
        QFilter[] byIds = new QFilter[] {new QFilter("id", "in", recordIds)};
        // Records are reloaded with the shared selector, so amounts and entries come from stored
        // data rather than from the caller's objects.
        DynamicObject[] records = BusinessDataServiceHelper.load("ap_settlerecord", CommonSettleServiceHelper.getSettleRecordSelector(), byIds);
        // Every record is checked before any write-back, so one record with a voucher stops the
        // whole batch before anything is changed.
        for (DynamicObject record : records) {
            if (isCheckVoucher && record.getBoolean("isvoucher")) {
                throw new KDBizException(String.format(ResManager.loadKDString("结算记录%s已生成凭证，不能反结算。", "AbstractSettleTemplate_0",
                        "fi-arapcommon"), record.getString("billno")));
            }
        }
        for (DynamicObject record : records) {
            // The main side reverses mainsettleamt on the main bill row; then each counterpart
            // entry reverses its own settleamt.
            writeBack(record.getString("mainbillentity"), record.getLong("mainbillid"), record.getLong("mainbillentryid"),
                    record.getBigDecimal("mainsettleamt"));
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                writeBack(entry.getString("billentity"), entry.getLong("billid"), entry.getLong("billentryid"), entry.getBigDecimal("settleamt"));
            }
        }
        // The records are deleted with the same id filter, after all write-backs have been done.
        DeleteServiceHelper.delete("ap_settlerecord", byIds);
    }

    /**
     * 单据行的已结算金额减去、未结算金额加上结算金额；单据已不存在时不回写
     */
    private void writeBack(String entity, long billId, long rowId, BigDecimal settleAmt) {
        // Each call loads and saves its bill separately, so a bill touched by several rows is
        // loaded and saved once per row.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entity);
        if (bill == null) {
            return;
        }
        // Scans the bill's properties for a known entry name; any property not in SETTLE_FIELDS is
        // skipped.
        for (DynamicProperty property : bill.getDataEntityType().getProperties()) {
            String[] fields = SETTLE_FIELDS.get(property.getName());
            if (fields == null) {
                continue;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection(property.getName())) {
                // E.g. settled 100, unsettled 0 and amount 40 give settled 60, unsettled 40. The
                // method returns after the first matching row; if no row matches, nothing is
                // saved.
                if (row.getLong("id") == rowId) {
                    row.set(fields[0], row.getBigDecimal(fields[0]).subtract(settleAmt));
                    row.set(fields[1], row.getBigDecimal(fields[1]).add(settleAmt));
                    SaveServiceHelper.save(new DynamicObject[] {bill});
                    return;
                }
            }
        }
    }
}
