// Stand-in for the shared library's payment-plan builder. Rule: each bill gets one plan row for its
// whole price-tax total (transaction and local), unlocked and unsettled, due on the header due date.
package kd.fi.arapcommon.service.plan.split;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class PlanSplitAndBuilder {

    public static void splitAndBuild(DynamicObject... bills) {
        for (DynamicObject bill : bills) {
            DynamicObjectCollection plans = bill.getDynamicObjectCollection("planentity");
            plans.clear();
            DynamicObject plan = plans.addNew();
            BigDecimal total = bill.getBigDecimal("pricetaxtotal");
            BigDecimal localTotal = bill.getBigDecimal("pricetaxtotalbase");
            plan.set("planduedate", bill.getDate("duedate"));
            plan.set("p_payrate", new BigDecimal("100"));
            plan.set("planpricetax", total);
            plan.set("planpricetaxloc", localTotal);
            plan.set("unplanlockamt", total);
            plan.set("planlockedamt", BigDecimal.ZERO);
            plan.set("unplansettleamt", total);
            plan.set("unplansettlelocamt", localTotal);
        }
    }
}
