/*
 * Pushes source bills into target bills through a conversion rule, gives the targets bill numbers
 * and saves them, runs further operations on them by id, and then reloads them. The write-off
 * helpers follow the same path with the source and target set to one entity. Each save and
 * operation result is passed to OperationHelper.assertResult.
 */
package kd.fi.arapcommon.unittest.framework.helper;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;

/**
 * 下推并执行操作
 */
final class BillPushTestHelper {

    private BillPushTestHelper() {
    }

    /**
     * 下推生成目标单，保存后依次执行操作（如提交、审核），目标单编号为 billNo（多张时加序号）；返回执行后的目标单
     */
    static DynamicObject[] push(String srcEntity, String tgtEntity, List<Long> srcBillIds, String billNo, String ruleId, String... operations) {
        DynamicObject[] targets = BOTPHelper.push(srcEntity, tgtEntity, srcBillIds, ruleId).toArray(new DynamicObject[0]);
        for (int i = 0; i < targets.length; i++) {
            // A single target takes billNo as it is, while several targets get a 1-based suffix:
            // billNo X with three targets gives X_1, X_2 and X_3.
            targets[i].set("billno", targets.length == 1 ? billNo : billNo + "_" + (i + 1));
        }
        // Saving comes first so that each target has a primary key, because the operations that
        // follow work on ids and not on the objects.
        OperationHelper.assertResult(OperationServiceHelper.executeOperate("save", tgtEntity, targets, OperateOption.create()));
        Object[] ids = new Object[targets.length];
        for (int i = 0; i < targets.length; i++) {
            ids[i] = targets[i].getPkValue();
        }
        // Operations run in the order given, such as submit before audit; when none are passed,
        // the targets are only saved.
        for (String operation : operations) {
            execute(operation, tgtEntity, ids);
        }
        // Reloads from storage so the returned bills show their state after the operations, not
        // the in-memory objects that were pushed.
        return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(tgtEntity));
    }

    static void execute(String operation, String entity, Object[] ids) {
        OperationHelper.assertResult(OperationServiceHelper.executeOperate(operation, entity, ids, OperateOption.create()));
    }

    /**
     * 按冲销转换规则生成冲销单并保存、提交、审核
     */
    static void writeOff(String entity, String ruleId, long billId) {
        // Source and target are the same entity, and the write-off bill is numbered WOFF- followed
        // by the source bill's id.
        push(entity, entity, Collections.singletonList(billId), "WOFF-" + billId, ruleId, "submit", "audit");
    }

    /**
     * 单据下推的第一张同类单据（冲销单）
     */
    static long getWriteOffBillId(String entity, long billId) {
        // Takes the first target id that is linked to billId within the same entity.
        return BOTPHelper.loadNearTarBillIds(entity, entity, new Long[] {billId}).get(billId).get(0);
    }
}
