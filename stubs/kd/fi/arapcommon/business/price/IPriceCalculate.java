// Stand-in for the shared library's price calculator: works out unit prices from a line's figures.
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

public interface IPriceCalculate {

    void calculate();

    /** Unit price without tax after the discount. */
    BigDecimal getActunitprice();

    /** Unit price with tax after the discount. */
    BigDecimal getActtaxunitprice();

    /** Unit price without tax before the discount. */
    BigDecimal getUnitprice();
}
