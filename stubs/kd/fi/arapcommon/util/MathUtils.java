// Stand-in for the shared library's math utilities.
package kd.fi.arapcommon.util;

import java.math.BigDecimal;

public class MathUtils {

    /** The sum of the values, nulls skipped. */
    public static BigDecimal sumBigDecimal(BigDecimal... values) {
        BigDecimal sum = BigDecimal.ZERO;
        for (BigDecimal value : values) {
            sum = value == null ? sum : sum.add(value);
        }
        return sum;
    }
}
