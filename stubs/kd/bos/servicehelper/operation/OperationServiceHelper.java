// Stand-in for the host platform: runs save, submit, audit, unaudit and delete on the data store; an
// operation whose effect belongs to the product's other apps is not rebuilt and fails, naming itself.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        Object[] pks = Arrays.stream(dataEntities).map(d -> d instanceof DynamicObject ? ((DynamicObject) d).getPkValue() : d).toArray();
        String status = null;
        switch (operationKey) {
            case "save":
                DataStore.save(Arrays.stream(dataEntities).map(DynamicObject.class::cast).toArray(DynamicObject[]::new));
                pks = Arrays.stream(dataEntities).map(d -> ((DynamicObject) d).getPkValue()).toArray();
                break;
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unaudit":
                status = "A";
                break;
            case "delete":
                DataStore.delete(entityNumber, new QFilter[] {new QFilter("id", "in", pks)});
                break;
            default:
                result.setMessage("Operation " + operationKey + " on " + entityNumber + " belongs to another app and is not run here.");
                return result;
        }
        if (status != null) {
            for (DynamicObject bill : DataStore.load(entityNumber, new QFilter[] {new QFilter("id", "in", pks)})) {
                bill.set("billstatus", status);
                DataStore.save(new DynamicObject[] {bill});
            }
        }
        result.setSuccess(true);
        result.getSuccessPkIds().addAll(Arrays.asList(pks));
        return result;
    }
}
