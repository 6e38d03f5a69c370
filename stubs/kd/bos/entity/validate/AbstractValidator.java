/* Stand-in for the platform: a validator over an operation's data entities, keeping its messages. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private String operationName;
    private final List<Map.Entry<ExtendedDataEntity, String>> errors = new ArrayList<>();

    public void initialize(ExtendedDataEntity[] dataEntities, String operateKey, String operationName) {
        this.dataEntities = dataEntities;
        this.operateKey = operateKey;
        this.operationName = operationName;
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperationName() {
        return operationName;
    }

    /** A message refuses the operation for that data entity. */
    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(Map.entry(dataEntity, message));
    }

    public List<Map.Entry<ExtendedDataEntity, String>> getErrors() {
        return errors;
    }
}
