/*
 * Decides whether a bill may be unsettled by scanning the ap_settlerecord settlement records in
 * which it appears as an entry. A record counts as cross-currency when its maincurrency differs
 * from the currency of its first entry. If such a record also holds an entry of another bill, a
 * failed OperationResult with one localized validation message is returned at once; otherwise the
 * result stays successful, including when no records are found.
 */
package kd.fi.arapcommon.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.helper.SettleRecordQueryHelper;

public class AutoUnSettleValidateService {

    // 校验：如果结算记录中存在其他单据参与的异币别结算，不允许反结算。
    public OperationResult unSettleValidate(DynamicObject bill) {
        OperationResult result = new OperationResult();
        String entityName = bill.getDataEntityType().getName();
        Object billId = bill.getPkValue();
        result.setSuccess(true);
        // Only records that list this bill in an entry billid are loaded.
        QFilter filter = new QFilter("entry.billid", "=", billId);
        DynamicObject[] records = SettleRecordQueryHelper.getSettleRecords("ap_settlerecord",
                "maincurrency,currency,billid", entityName, new Object[]{billId}, filter);
        boolean singleAsst = true;
        if(!ObjectUtils.isEmpty(records)){
            for(DynamicObject record : records){
                DynamicObjectCollection entrys = record.getDynamicObjectCollection("entry");
                // 主单据币别和第一个对象的币别不一致就是异币别结算
                boolean diffCurrency = record.getLong("maincurrency.id") != entrys.get(0).getLong("currency.id");
                for (DynamicObject entry : entrys){
                    // The bill's own entries never block; only an entry of another bill inside a
                    // cross-currency record does.
                    if(entry.getLong("billid") != bill.getLong("id")){
                        if(diffCurrency){
                            singleAsst = false;
                            break;
                        }
                    }
                }
                if(!singleAsst){
                    // 存在异币别对象进行了结算则报错
                    result.setSuccess(false);
                    String message = ResManager.loadKDString("已进行异币别结算，无法执行此操作，请先进行反结算后重试。",
                            "AutoUnSettleValidateService_0", "fi-arapcommon", new Object[0]);
                    ValidateResultCollection validateResults = result.getValidateResult();
                    ValidateResult validateResult = new ValidateResult();
                    validateResult.setMessage(message);
                    // The error is registered under an empty key, and the first offending record
                    // ends the scan with success set to false.
                    validateResults.addValidateError("", validateResult);
                    result.setValidateResult(validateResults);
                    return result;
                }
            }
        }
        return result;
    }
}
