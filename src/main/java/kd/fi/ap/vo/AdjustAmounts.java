/*
 * Base for adjustment records: six BigDecimal figures, namely amount, tax and price-tax in the
 * bill's currency and in local currency, each kept twice, as old and as new. Each accessor pair
 * reads or writes one field of one of two private holders, and amountsText renders both holders
 * for the subclasses' toString methods.
 */
package kd.fi.ap.vo;

import java.math.BigDecimal;

/** Old and new amount, tax and price-tax, in the bill's currency and in local currency; they start at zero. */
public abstract class AdjustAmounts {
    /**
     * Final holders made once per object; setters replace the figures inside them, never the
     * holders, so old and new stay separate.
     */
    private final Amounts old = new Amounts();
    private final Amounts now = new Amounts();

    private static final class Amounts {
        /**
         * Starting at ZERO lets an unset figure print and add as 0; the setters store whatever
         * they get, null included.
         */
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal priceTax = BigDecimal.ZERO;
        BigDecimal localAmount = BigDecimal.ZERO;
        BigDecimal localTax = BigDecimal.ZERO;
        BigDecimal localPriceTax = BigDecimal.ZERO;

        @Override
        public String toString() {
            // Renders one holder, e.g. "amount 0, tax 0, price-tax 0 (local 0, 0, 0)" for a fresh
            // one.
            return "amount " + amount + ", tax " + tax + ", price-tax " + priceTax + " (local " + localAmount + ", "
                    + localTax + ", " + localPriceTax + ")";
        }
    }

    public BigDecimal getOldAmount() {
        return old.amount;
    }

    public void setOldAmount(BigDecimal value) {
        old.amount = value;
    }

    public BigDecimal getOldTax() {
        return old.tax;
    }

    public void setOldTax(BigDecimal value) {
        old.tax = value;
    }

    public BigDecimal getOldPriceTax() {
        return old.priceTax;
    }

    public void setOldPriceTax(BigDecimal value) {
        old.priceTax = value;
    }

    public BigDecimal getNewAmount() {
        return now.amount;
    }

    public void setNewAmount(BigDecimal value) {
        now.amount = value;
    }

    public BigDecimal getNewTax() {
        return now.tax;
    }

    public void setNewTax(BigDecimal value) {
        now.tax = value;
    }

    public BigDecimal getNewPriceTax() {
        return now.priceTax;
    }

    public void setNewPriceTax(BigDecimal value) {
        now.priceTax = value;
    }

    public BigDecimal getOldLocalAmount() {
        return old.localAmount;
    }

    public void setOldLocalAmount(BigDecimal value) {
        old.localAmount = value;
    }

    public BigDecimal getOldLocalTax() {
        return old.localTax;
    }

    public void setOldLocalTax(BigDecimal value) {
        old.localTax = value;
    }

    public BigDecimal getOldLocalPriceTax() {
        return old.localPriceTax;
    }

    public void setOldLocalPriceTax(BigDecimal value) {
        old.localPriceTax = value;
    }

    public BigDecimal getNewLocalAmount() {
        return now.localAmount;
    }

    public void setNewLocalAmount(BigDecimal value) {
        now.localAmount = value;
    }

    public BigDecimal getNewLocalTax() {
        return now.localTax;
    }

    public void setNewLocalTax(BigDecimal value) {
        now.localTax = value;
    }

    public BigDecimal getNewLocalPriceTax() {
        return now.localPriceTax;
    }

    public void setNewLocalPriceTax(BigDecimal value) {
        now.localPriceTax = value;
    }

    /**
     * Shared by both subclasses' toString methods so their old and new figures print in the same
     * form.
     */
    protected String amountsText() {
        return "old " + old + "; new " + now;
    }
}
