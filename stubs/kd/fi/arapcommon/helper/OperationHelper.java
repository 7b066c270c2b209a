// Stand-in for the shared library's operation helper.
package kd.fi.arapcommon.helper;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

public class OperationHelper {

    /** Throws when the operation did not succeed. */
    public static void assertResult(OperationResult result) {
        if (!result.isSuccess()) {
            throw new KDBizException("operation failed");
        }
    }
}
