// Stand-in for the shared library's settle-version check. Rule: a bill with no "settleversion" is of the old version.
package kd.fi.arapcommon.service.settle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;

public class SettleVersionServiceHelper {

    public static boolean isOldVersion(DynamicObject bill) {
        return ObjectUtils.isEmpty(bill.get("settleversion"));
    }
}
