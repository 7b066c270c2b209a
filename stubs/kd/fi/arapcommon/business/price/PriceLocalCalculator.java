// Stand-in for the shared library's local-currency calculator. Rule: no caller asks for local-currency
// figures, so it runs the wrapped calculator and hands on its unit prices.
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

public class PriceLocalCalculator {

    private final IPriceCalculate calculator;

    public PriceLocalCalculator(IPriceCalculate calculator, BigDecimal exchangeRate, int localPrecision) {
        this.calculator = calculator;
    }

    public PriceLocalCalculator(IPriceCalculate calculator, BigDecimal exchangeRate, int localPrecision, String quotation) {
        this(calculator, exchangeRate, localPrecision);
    }

    public void calculate() {
        calculator.calculate();
    }

    public BigDecimal getActunitprice() {
        return calculator.getActunitprice();
    }

    public BigDecimal getActtaxunitprice() {
        return calculator.getActtaxunitprice();
    }

    public BigDecimal getUnitprice() {
        return calculator.getUnitprice();
    }
}
