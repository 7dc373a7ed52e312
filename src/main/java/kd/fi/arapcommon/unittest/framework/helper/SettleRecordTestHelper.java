/*
 * Finds the settlement records that link two sets of bills and can mark records as
 * voucher-generated. Loading takes two passes: a filtered query that reads only ids, then a load
 * by id that returns complete records.
 */
package kd.fi.arapcommon.unittest.framework.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 结算记录测试
 */
public class SettleRecordTestHelper {

    /**
     * 主方单据与辅方单据之间的结算记录
     *
     * @param isAsstMain 为 true 时两组单据的主辅方互换
     */
    public static DynamicObject[] loadData(Long[] mainBillIds, Long[] asstBillIds, boolean isAsstMain) {
        // With isAsstMain false, a record matches when its main bill is in mainBillIds and an
        // entry bill is in asstBillIds; true swaps the two arrays.
        QFilter filter = new QFilter("mainbillid", "in", isAsstMain ? asstBillIds : mainBillIds)
                .and("entry.billid", "in", isAsstMain ? mainBillIds : asstBillIds);
        // Only id is selected here, so these objects are not full records and are used just to
        // collect primary keys.
        DynamicObject[] records = BusinessDataServiceHelper.load("ap_settlerecord", "id", new QFilter[] {filter});
        Object[] ids = new Object[records.length];
        for (int i = 0; i < records.length; i++) {
            ids[i] = records[i].getPkValue();
        }
        // 按ID重新加载完整的结算记录（含全部分录）
        return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("ap_settlerecord"));
    }

    public static void setIsVoucherToTrue(DynamicObject[] settleRecords) {
        for (DynamicObject settleRecord : settleRecords) {
            settleRecord.set("isvoucher", true);
        }
        // All records are saved in one call after the flag has been set on each.
        SaveServiceHelper.save(settleRecords);
    }
}
