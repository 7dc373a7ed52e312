/*
 * Blocks deletion of bills that still have unfinished distributed transactions of the kinds passed
 * in. It first loads the unfinished transaction numbers for all bill ids in one TxCheckUtil call
 * and inverts the result into a map from bill id to transaction numbers. It then adds one error to
 * each bill holding a number among the configured enum keys.
 */
package kd.fi.arapcommon.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.fi.arapcommon.enums.ECTxBizEnum;

/**
 * 未完成分布式事务校验
 */
public class UnFinishECValidator extends AbstractValidator {
    /**
     * Only a transaction whose business number equals the key of one of these enums blocks a bill.
     */
    private final List<ECTxBizEnum> ecTxEnums;


    public UnFinishECValidator(List<ECTxBizEnum> ecTxEnums) {
        this.ecTxEnums = ecTxEnums;
    }

    @Override
    public void validate() {
        Map<String, List<String>> unFinishedTxInfoMap = getECUnFinishInvoiceIds();
        // When no bill has an unfinished transaction there is nothing to report, so the per-bill
        // loop is skipped.
        if (ObjectUtils.isEmpty(unFinishedTxInfoMap)) return;

        dataLoop:
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject invoice = dataEntity.getDataEntity();
            List<String> unFinishedTxs = unFinishedTxInfoMap.get(invoice.getString("id"));
            if (ObjectUtils.isEmpty(unFinishedTxs)) continue;
            Set<String> needValidateTxs = ecTxEnums.stream().map(ECTxBizEnum::getKey).collect(Collectors.toSet());
            for (String unFinishedTx : unFinishedTxs) {
                if (needValidateTxs.contains(unFinishedTx)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("存在未完成的分布式事务，不能删除，请通过“联查>联查事务日志”功能查看对应的信息或在“分布式管理-分布式事务-事务查询”菜单查看相关信息。", "InvoiceDeleteValidator_0", "fi-ap-opplugin"));
                    // Jumps to the next bill, so each bill gets at most one message however many
                    // matching transactions it has.
                    continue dataLoop;
                }
            }
        }
    }

    /**
     * 获取分布式事务为未完成的id信息
     *
     * @return key：单据id，value：未完成的分布式事务业务编号集合
     */
    private Map<String, List<String>> getECUnFinishInvoiceIds() {
        List<String> idList = new ArrayList<>(64);
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject bill = data.getDataEntity();
            idList.add(bill.getString("id"));
        }
        Map<String, List<String>> unFinishedTxInfoMap = new HashMap<>(64);
        Map<String, List<String>> unfinishedTxBusinessInfo = TxCheckUtil.loadUnfinishedTxBusinessInfo(idList);
        if (ObjectUtils.isEmpty(unfinishedTxBusinessInfo)) {
            return unFinishedTxInfoMap;
        }

        // The service result maps a transaction number to bill ids, and this loop inverts it:
        // {txA: [1, 2], txB: [2]} becomes {1: [txA], 2: [txA, txB]}.
        for (Map.Entry<String, List<String>> entrySet : unfinishedTxBusinessInfo.entrySet()) {
            String txBizNo = entrySet.getKey();
            List<String> billIds = entrySet.getValue();
            for (String billId : billIds) {
                List<String> txBizNos = unFinishedTxInfoMap.getOrDefault(billId, new ArrayList<>(8));
                txBizNos.add(txBizNo);
                unFinishedTxInfoMap.put(billId, txBizNos);
            }

        }
        return unFinishedTxInfoMap;
    }
}
