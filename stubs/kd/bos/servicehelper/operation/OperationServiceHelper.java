// Stand-in for the host platform's operation service: "save" stores the objects in the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DataStore;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] objs, OperateOption option) {
        if (!"save".equals(operationKey)) {
            throw new UnsupportedOperationException("the stand-in host runs only the save operation");
        }
        DataStore.save(entity, objs);
        return new OperationResult(true);
    }
}
