// Stand-in for the shared library's calculator that starts from a line's tax-inclusive total T.
// Rule, for quantity q, tax rate r % and, in per-unit mode, a tax-inclusive discount d per unit:
// amount = T / (1 + r/100) at the amount precision; actual tax unit price T / q; actual unit price
// amount / q; unit price (T / q + d) / (1 + r/100). Unit prices keep ten decimals.
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.fi.arapcommon.enums.DiscountModeEnum;

public class PriceTaxTotalCalculator implements IPriceCalculate {

    private static final int PRICE_SCALE = 10;

    private final BigDecimal qty;
    private final BigDecimal priceTaxTotal;
    private final BigDecimal taxRate;
    private final String discountMode;
    private final BigDecimal discountRate;
    private final int precision;
    private BigDecimal actunitprice;
    private BigDecimal acttaxunitprice;
    private BigDecimal unitprice;

    public PriceTaxTotalCalculator(BigDecimal qty, BigDecimal priceTaxTotal, BigDecimal taxRate,
                                   String discountMode, BigDecimal discountRate, int precision) {
        this.qty = qty;
        this.priceTaxTotal = priceTaxTotal;
        this.taxRate = taxRate;
        this.discountMode = discountMode;
        this.discountRate = discountRate;
        this.precision = precision;
    }

    /** As above; the prices, tax and discount amount handed in are worked out anew, not read. */
    public PriceTaxTotalCalculator(boolean isIncludeTax, BigDecimal price, BigDecimal taxPrice, BigDecimal qty,
                                   BigDecimal priceTaxTotal, BigDecimal taxRate, String discountMode,
                                   BigDecimal discountRate, int precision, BigDecimal tax, BigDecimal discountAmount) {
        this(qty, priceTaxTotal, taxRate, discountMode, discountRate, precision);
    }

    @Override
    public void calculate() {
        BigDecimal taxFactor = BigDecimal.ONE.add(taxRate.movePointLeft(2));
        BigDecimal amount = priceTaxTotal.divide(taxFactor, precision, RoundingMode.HALF_UP);
        BigDecimal discount = DiscountModeEnum.PERUNIT.getValue().equals(discountMode) ? discountRate : BigDecimal.ZERO;
        acttaxunitprice = priceTaxTotal.divide(qty, PRICE_SCALE, RoundingMode.HALF_UP);
        actunitprice = amount.divide(qty, PRICE_SCALE, RoundingMode.HALF_UP);
        unitprice = acttaxunitprice.add(discount).divide(taxFactor, PRICE_SCALE, RoundingMode.HALF_UP);
    }

    @Override
    public BigDecimal getActunitprice() {
        return actunitprice;
    }

    @Override
    public BigDecimal getActtaxunitprice() {
        return acttaxunitprice;
    }

    @Override
    public BigDecimal getUnitprice() {
        return unitprice;
    }
}
