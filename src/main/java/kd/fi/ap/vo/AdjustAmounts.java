package kd.fi.ap.vo;

import java.math.BigDecimal;

/** Old and new amount, tax and price-tax, in the bill's currency and in local currency; they start at zero. */
public abstract class AdjustAmounts {
    private final Amounts old = new Amounts(), now = new Amounts();

    private static final class Amounts {
        BigDecimal amount = BigDecimal.ZERO, tax = BigDecimal.ZERO, priceTax = BigDecimal.ZERO;
        BigDecimal localAmount = BigDecimal.ZERO, localTax = BigDecimal.ZERO, localPriceTax = BigDecimal.ZERO;

        @Override
        public String toString() {
            return "amount " + amount + ", tax " + tax + ", price-tax " + priceTax + " (local " + localAmount + ", "
                    + localTax + ", " + localPriceTax + ")";
        }
    }

    public BigDecimal getOldAmount() { return old.amount; }
    public void setOldAmount(BigDecimal v) { old.amount = v; }
    public BigDecimal getOldTax() { return old.tax; }
    public void setOldTax(BigDecimal v) { old.tax = v; }
    public BigDecimal getOldPriceTax() { return old.priceTax; }
    public void setOldPriceTax(BigDecimal v) { old.priceTax = v; }
    public BigDecimal getNewAmount() { return now.amount; }
    public void setNewAmount(BigDecimal v) { now.amount = v; }
    public BigDecimal getNewTax() { return now.tax; }
    public void setNewTax(BigDecimal v) { now.tax = v; }
    public BigDecimal getNewPriceTax() { return now.priceTax; }
    public void setNewPriceTax(BigDecimal v) { now.priceTax = v; }
    public BigDecimal getOldLocalAmount() { return old.localAmount; }
    public void setOldLocalAmount(BigDecimal v) { old.localAmount = v; }
    public BigDecimal getOldLocalTax() { return old.localTax; }
    public void setOldLocalTax(BigDecimal v) { old.localTax = v; }
    public BigDecimal getOldLocalPriceTax() { return old.localPriceTax; }
    public void setOldLocalPriceTax(BigDecimal v) { old.localPriceTax = v; }
    public BigDecimal getNewLocalAmount() { return now.localAmount; }
    public void setNewLocalAmount(BigDecimal v) { now.localAmount = v; }
    public BigDecimal getNewLocalTax() { return now.localTax; }
    public void setNewLocalTax(BigDecimal v) { now.localTax = v; }
    public BigDecimal getNewLocalPriceTax() { return now.localPriceTax; }
    public void setNewLocalPriceTax(BigDecimal v) { now.localPriceTax = v; }


    protected String amountsText() {
        return "old " + old + "; new " + now;
    }
}
