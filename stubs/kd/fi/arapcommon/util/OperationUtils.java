// Stand-in for the shared library's permission check: "bos_permission" records (user, app, entity, operation).
package kd.fi.arapcommon.util;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.BillOperationEnum;

public class OperationUtils {

    /** True when the current user may run the operation on the entity in the app. */
    public static boolean hasOperationPermission(String appId, String entity, BillOperationEnum operation) {
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        filter.and("app", "=", appId).and("entity", "=", entity).and("operation", "=", operation.getValue());
        return BusinessDataServiceHelper.loadSingle("bos_permission", "id", new QFilter[]{filter}) != null;
    }
}
