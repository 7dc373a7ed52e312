/*
 * Reads a JSON file whose keys are entity names and whose values are arrays of bills, then builds
 * and saves one DynamicObject per bill. Every ap_payapply in the store is then wrapped and passed
 * to each exec-control validator configured for its submit operation, and the errors are printed
 * per bill. Afterwards the ids of every ap_finapbill go to FinApLockAmtCtrlService through
 * ExecCtrlHelper. Loading must finish first, because both checks query the store rather than using
 * the parsed objects.
 */
package example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;

/**
 * Plays the host: loads the bills of a JSON file (entity name to bills, in order) into the stand-in store,
 * runs the exec-control checks configured for submitting payment applications, then the exec-control
 * service FinApLockAmtCtrlService on the file's payables.
 */
public class ExecControlExample {

    public static void main(String[] args) throws Exception {
        // args[0] is the file path. The whole file is decoded as UTF-8 before fastjson parses it,
        // so a missing argument or an unreadable file ends main with an exception.
        JSONObject file = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        for (Map.Entry<String, Object> bills : file.entrySet()) {
            for (Object bill : (JSONArray) bills.getValue()) {
                // The map key selects the entity type, so each bill's field names must be
                // properties of that entity.
                DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(bills.getKey()));
                fill(object, (JSONObject) bill);
                // Each bill is saved by itself right after it is filled.
                SaveServiceHelper.save(new DynamicObject[] {object});
            }
        }

        // An empty filter array loads every payment application in the store, not only those read
        // from the file.
        DynamicObject[] applies = BusinessDataServiceHelper.load("ap_payapply", "id", new QFilter[0]);
        List<AbstractExecControlValidator> validators = ExecCtrlHelper.getExecControlValidator(
                ExecCtrlHelper.getNormalExecControl("ap_payapply", "submit"));
        for (AbstractExecControlValidator validator : validators) {
            validator.setEntityKey("ap_payapply");
            // Each validator gets its own wrapper array over the same loaded bills, and its entity
            // key and data are set before validate() is called.
            ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[applies.length];
            for (int i = 0; i < applies.length; i++) {
                dataEntities[i] = new ExtendedDataEntity(applies[i]);
            }
            validator.setDataEntities(dataEntities);
            validator.validate();
            // Prints the validator's class name and its error count, then one line per error with
            // the bill's primary key.
            System.out.println(validator.getClass().getSimpleName() + ": " + validator.getValidateResult().getValidateErrors().size() + " error(s)");
            for (ValidateResult error : validator.getValidateResult().getValidateErrors()) {
                System.out.println("  bill " + error.getPkValue() + ": " + error.getMessage());
            }
        }

        // Collects the ids of every payable in the store; the set is passed as the service's
        // second argument.
        Set<Long> payableIds = new HashSet<>();
        for (DynamicObject payable : BusinessDataServiceHelper.load("ap_finapbill", "id", new QFilter[0])) {
            payableIds.add(payable.getLong("id"));
        }
        try {
            // The number must match a registration in ExecCtrlServiceFactory. The service is
            // called with null and the id set.
            Object result = ExecCtrlHelper.execCustomizeCtrlService("FinApLockAmtCtrlService", null, payableIds);
            System.out.println("FinApLockAmtCtrlService: passed (" + result + ")");
        } catch (KDBizException e) {
            System.out.println("FinApLockAmtCtrlService: " + e.getMessage());
        }
    }

    /**
     * Copies JSON fields onto the object. Each element of a JSON array becomes a new row of the
     * entry collection named by the key and is filled recursively. Any other value, including a
     * nested object that is not in an array, is set directly.
     */
    private static void fill(DynamicObject object, JSONObject fields) {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            if (field.getValue() instanceof JSONArray) {
                for (Object row : (JSONArray) field.getValue()) {
                    // addNew appends a row, so rows keep their array order and nested arrays
                    // become sub-entries.
                    fill(object.getDynamicObjectCollection(field.getKey()).addNew(), (JSONObject) row);
                }
            } else {
                object.set(field.getKey(), field.getValue());
            }
        }
    }
}
