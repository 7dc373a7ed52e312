/*
 * Supports deleting business bills that take part in ap_settlerecord settlement records, either as
 * a record's main bill or as an entry. validateSettleRecordForDelete maps each bill to the records
 * it takes part in and labels it has_no_writeoff, has_writeoff_voucher or has_writeoff, checked in
 * that priority order. billDeleteCompensate unsettles the records of the bills passed in as
 * written off, grouped by the key SettleRecordOpHelper assigns, and deletes the automatic journals
 * of all given bills. Both methods obtain records through getSettleRecords.
 */
package kd.fi.arapcommon.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.factory.SettleServiceFactory;
import kd.fi.arapcommon.journal.JournalService;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.SettleRecordOpHelper;

public class BillDeleteProcessSRService {
    private static Log logger = LogFactory.getLog(BillDeleteProcessSRService.class);

    // 已勾销且无关联凭证
    private static final String HAS_WRITEOFF = "has_writeoff";
    // 未全部勾销
    private static final String HAS_NOT_WRITEOFF = "has_no_writeoff";
    // 勾销存在关联凭证
    private static final String HAS_WRITEOFF_VOUCHER = "has_writeoff_voucher";


    /**
     * 校验结算记录的勾销状态
     * @param entity    业务实体
     * @param billIds   业务单据ID列表
     * @return Map<Long, String>    key：单据ID，value：结算记录勾销状态
     */
    public Map<Long, String> validateSettleRecordForDelete(String entity, List<Long> billIds){
        logger.info("validateSettleRecordForDelete begin");
        // 结算记录校验结果
        Map<Long, String> validateMsgResult = new HashMap<>(4);
        // Empty or null inputs give an empty map without any query.
        if (ObjectUtils.isEmpty(entity) || ObjectUtils.isEmpty(billIds)) {
            return validateMsgResult;
        }

        // 获取结算记录
        DynamicObject[] settleRecords = getSettleRecords(billIds);
        // With no records every bill is absent from the result rather than mapped to a status.
        if (ObjectUtils.isEmpty(settleRecords)) {
            logger.info("validateSettleRecordForDelete settleRecords is null");
            return validateMsgResult;
        }

        // 业务单据和结算记录的映射关系
        Map<Long, List<DynamicObject>> billMap = new HashMap<>(billIds.size());
        // Each bill is checked against every loaded record, so the work grows with bills times
        // records.
        for (Long billId : billIds) {
            List<DynamicObject> values = billMap.get(billId);
            if (values == null) {
                values = new ArrayList<>(2);
            }
            for (DynamicObject settleRecord : settleRecords) {
                long mainbillid = settleRecord.getLong("mainbillid");
                // A record whose main bill is this bill is taken without scanning its entries.
                if (mainbillid == billId.longValue()) {
                    values.add(settleRecord);
                } else {
                    // 校验待删除的单据参与的结算记录，即往来对象
                    DynamicObjectCollection entries = settleRecord.getDynamicObjectCollection("entry");
                    for(DynamicObject entry : entries){
                        long asstBillId = entry.getLong("billid");
                        if(asstBillId == billId.longValue()){
                            values.add(settleRecord);
                            // The break adds a record at most once for this bill even if the bill
                            // appears in several of its entries.
                            break;
                        }
                    }
                }
            }
            // Only bills taking part in at least one record get a key.
            if (!ObjectUtils.isEmpty(values)) {
                billMap.put(billId, values);
            }
        }


        for (Map.Entry<Long, List<DynamicObject>> entry : billMap.entrySet()) {
            Long billId = entry.getKey();
            List<DynamicObject> values = entry.getValue();
            if (ObjectUtils.isEmpty(values)) {
                validateMsgResult.put(billId, "");
            }
            // The not-written-off rule wins over vouchers; for example a bill with one written-off
            // record carrying a voucher and one record not written off is labelled
            // has_no_writeoff.
            Optional<DynamicObject> hasNoWriteoff = values.stream().filter(settleRecord -> !settleRecord.getBoolean("iswrittenoff") && !settleRecord.getBoolean("hadwrittenoff")).findAny();
            if(hasNoWriteoff.isPresent()){
                validateMsgResult.put(billId, HAS_NOT_WRITEOFF);
                continue;
            }
            // At this point every record is written off, and any record flagged isvoucher gives
            // has_writeoff_voucher.
            Optional<DynamicObject> hasWriteoffVoucher = values.stream().filter(settleRecord -> settleRecord.getBoolean("isvoucher")).findAny();
            if(hasWriteoffVoucher.isPresent()){
                validateMsgResult.put(billId, HAS_WRITEOFF_VOUCHER);
                continue;
            }
            // 已勾销且无凭证
            validateMsgResult.put(billId, HAS_WRITEOFF);
        }
        logger.info("validateSettleRecordForDelete validateMsgResult:" + validateMsgResult);
        return validateMsgResult;
    }

    /**
     * 业务单据删除的补偿机制
     * 补偿的内容：反勾销和取消自动日记账
     * @param entity    业务实体
     * @param hasWriteoffIds    已勾销且无关联凭证的单据ID列表
     * @param billIds 业务单据ID列表
     */
    public void billDeleteCompensate(String entity, List<Long> hasWriteoffIds, List<Long> billIds){
        logger.info("billDeleteCompensate begin");
        // 反勾销
        if(!ObjectUtils.isEmpty(hasWriteoffIds)){
            // 获取业务单据对应的结算记录
            DynamicObject[] settleRecords = getSettleRecords(hasWriteoffIds);
            // 结算记录按照处理方式进行分类
            Map<String, List<DynamicObject>> map = SettleRecordOpHelper.classfySettleRecord(settleRecords);

            for (Map.Entry<String, List<DynamicObject>> entry : map.entrySet()) {
                // Each group's key selects the settle service whose unSettle handles that group.
                AbstractSettleTemplate service = SettleServiceFactory.getService(entry.getKey());
                // 反结算
                service.unSettle(entry.getValue().toArray(new DynamicObject[0]), false);
            }
            logger.info("billDeleteCompensate Compensatesettlerecord");
        }
        // 取消自动生产日记账
        if(!ObjectUtils.isEmpty(entity) && !ObjectUtils.isEmpty(billIds)){
            logger.info("billDeleteCompensate Compensatejournal");
            // 取消自动生产日记账
            JournalService journalService = new JournalService();
            journalService.deleteJournals(entity, billIds.toArray(new Long[0]));
        }
    }

    /**
     * 获取结算记录
     *
     * 包括单据作为主单据和作为往来对象的结算记录
     */
    private DynamicObject[] getSettleRecords(List<Long> billIds){
        // Both loads use the same selector so the merged records carry the same fields.
        String settleRecordSelector = CommonSettleServiceHelper.getSettleRecordSelector();
        DynamicObject[] mains = BusinessDataServiceHelper.load("ap_settlerecord",
                settleRecordSelector,
                new QFilter[]{new QFilter("mainbillid", "in", billIds)});
        // 主单据已在列表中的结算记录已取出，不重复取
        DynamicObject[] assts = BusinessDataServiceHelper.load("ap_settlerecord",
                settleRecordSelector,
                new QFilter[]{new QFilter("entry.billid", "in", billIds), new QFilter("mainbillid", "not in", billIds)});

        // The result lists main-bill records first, followed by the records where the bills appear
        // only as entries.
        return (DynamicObject[]) ArrayUtils.addAll(mains, assts);
    }
}
