// Stand-in for the shared library's operation log: each call saves one record of entity "bos_operationlog".
package kd.fi.arapcommon.service.log;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class LogUtil {

    /** Fields: bizobj (entity), billno, opname, opdescription, success, user (current user id), opdate. */
    public static void addOpLog(String entity, String billNo, String operation, String message, boolean success) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_operationlog");
        log.set("bizobj", entity);
        log.set("billno", billNo);
        log.set("opname", operation);
        log.set("opdescription", message);
        log.set("success", success);
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("opdate", new Date());
        OperationServiceHelper.executeOperate("save", "bos_operationlog", new DynamicObject[]{log}, OperateOption.create());
    }
}
