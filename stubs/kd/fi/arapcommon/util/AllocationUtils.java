// Stand-in for the shared library's cost allocation. Rule: each allocation row (`allocentry`) holds a share
// `a_ratio` (percent) of the bill; its `a_amount`/`a_amountbase` are that share of the bill's amounts (2 places).
package kd.fi.arapcommon.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

public class AllocationUtils {

    /** True when the bill has allocation rows whose amounts no longer add up to the bill amount. */
    public static boolean isNeedRecalculate(BigDecimal billAmt, DynamicObject bill) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : bill.getDynamicObjectCollection("allocentry")) {
            sum = sum.add(row.getBigDecimal("a_amount"));
        }
        return !bill.getDynamicObjectCollection("allocentry").isEmpty() && sum.compareTo(billAmt) != 0;
    }

    public static void executeCalculation(BigDecimal billAmt, BigDecimal billLocAmt, DynamicObject bill) {
        for (DynamicObject row : bill.getDynamicObjectCollection("allocentry")) {
            BigDecimal ratio = row.getBigDecimal("a_ratio");
            row.set("a_amount", billAmt.multiply(ratio).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP));
            row.set("a_amountbase", billLocAmt.multiply(ratio).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP));
        }
    }
}
