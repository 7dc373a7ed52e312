// Stand-in for the host platform: an operation validator; the host sets the entity key and data entities,
// calls validate() and reads the errors it added.
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected String entityKey;

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];

    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public abstract void validate();

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        ValidateResult result = new ValidateResult();
        result.setPkValue(dataEntity.getBillPkId());
        result.setMessage(message);
        validateResult.addValidateError(getClass().getName(), result);
    }
}
