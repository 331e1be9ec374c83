// Stand-in for the host platform's class: runs an entity's operation on records without a form. The
// operations that write a bill leave it in their status and save it; a key the stand-in does not know fails.
package kd.bos.servicehelper.operation;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    private static final Map<String, String> STATUS = new HashMap<>();

    static {
        STATUS.put("save", "A");
        STATUS.put("submit", "B");
        STATUS.put("unsubmit", "A");
        STATUS.put("audit", "C");
        STATUS.put("submitaudit", "C");
        STATUS.put("unaudit", "A");
    }

    /**
     * Unlike the platform, no validators or operation plugins run; only billstatus changes before
     * the save.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        String status = STATUS.get(operationKey);
        if (status == null) {
            OperationResult failed = new OperationResult(false);
            failed.getAllErrorInfo().add(new OperateErrorInfo(entityNumber + ": no operation " + operationKey));
            return failed;
        }
        for (DynamicObject obj : dataEntities) {
            if (obj == null) {
                OperationResult failed = new OperationResult(false);
                failed.setMessage(entityNumber + ": no data to " + operationKey);
                return failed;
            }
            obj.set("billstatus", status);
        }
        SaveServiceHelper.save(dataEntities);
        return new OperationResult(true);
    }
}
