// Stand-in for the host platform's class: how an operation ended.
package kd.bos.entity.operate.result;

public class OperationResult {

    private final boolean success;

    public OperationResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    private final kd.bos.entity.validate.ValidateResultCollection validateResult = new kd.bos.entity.validate.ValidateResultCollection();
    private final java.util.List<OperateErrorInfo> allErrorInfo = new java.util.ArrayList<>();
    private String message;

    public kd.bos.entity.validate.ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public java.util.List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
