package kd.fi.ap.business.fin;

import java.math.BigDecimal;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Locks a disposed amount on a payable's payment plan rows and saves the payable.
 */
public class PlanEntryDisposer {

    /**
     * Moves the amount from unlocked to locked on the plan rows in row order, never past a row's
     * unlocked amount, then saves the bill.
     */
    public void saveDispose(DynamicObject bill, BigDecimal amount) {
        BigDecimal remain = amount;
        for (DynamicObject plan : bill.getDynamicObjectCollection("planentity")) {
            if (remain.signum() <= 0) {
                break;
            }
            BigDecimal lockAmt = remain.min(plan.getBigDecimal("unplanlockamt"));
            plan.set("unplanlockamt", plan.getBigDecimal("unplanlockamt").subtract(lockAmt));
            plan.set("planlockedamt", plan.getBigDecimal("planlockedamt").add(lockAmt));
            remain = remain.subtract(lockAmt);
        }
        OperationServiceHelper.executeOperate("save", bill.getDataEntityType().getName(), new DynamicObject[]{bill}, OperateOption.create());
    }
}
