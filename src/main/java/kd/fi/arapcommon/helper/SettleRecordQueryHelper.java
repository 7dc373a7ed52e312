/*
 * Finds settlement records in which the given bills take part, either as main bill or as
 * counterpart entry. It collects matching record ids first and then reloads those records with the
 * requested fields.
 */
package kd.fi.arapcommon.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 结算记录查询
 */
public class SettleRecordQueryHelper {

    /**
     * 单据参与（作为主方或往来对象）且满足过滤条件的结算记录，按ID重新加载，返回含全部分录的结算记录
     *
     * @param entity     结算记录实体
     * @param selectors  结算记录字段
     * @param entityName 单据实体
     * @param billIds    单据ID
     * @param filter     附加过滤条件，可为空
     */
    public static DynamicObject[] getSettleRecords(String entity, String selectors, String entityName, Object[] billIds, QFilter filter) {
        QFilter asMain = new QFilter("mainbillentity", "=", entityName).and("mainbillid", "in", billIds);
        QFilter asAsst = new QFilter("entry.billentity", "=", entityName).and("entry.billid", "in", billIds);
        // A LinkedHashSet drops a record found both as main and as counterpart, and keeps ids in
        // the order they were first found.
        Set<Object> recordIds = new LinkedHashSet<>(16);
        for (QFilter participation : new QFilter[] {asMain, asAsst}) {
            // This pass loads ids only; the extra filter is applied together with each
            // participation filter.
            for (DynamicObject record : BusinessDataServiceHelper.load(entity, "id", new QFilter[] {participation, filter})) {
                recordIds.add(record.getPkValue());
            }
        }
        // The second load by id returns each record once with all of its entries, not only the
        // entries that matched a bill.
        return BusinessDataServiceHelper.load(entity, selectors, new QFilter[] {new QFilter("id", "in", recordIds)});
    }
}
