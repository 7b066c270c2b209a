// Stand-in for the shared library's push result: the target bills and the conversion result.
package kd.fi.arapcommon.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;

public class PushResult {

    private final List<DynamicObject> targetBills;
    private final ConvertOperationResult convertResult;

    public PushResult(List<DynamicObject> targetBills, ConvertOperationResult convertResult) {
        this.targetBills = targetBills;
        this.convertResult = convertResult;
    }

    public List<DynamicObject> getTargetBills() {
        return targetBills;
    }

    public ConvertOperationResult getConvertResult() {
        return convertResult;
    }
}
