/*
 * Records one payable's adjustment: the bill id, its invoices' amount, tax and price-tax, the
 * inherited old and new totals, and one EntryAdjustItem per changed detail row. Each item has its
 * own old and new figures and three differences. toString nests the items' text after the bill's
 * own.
 */
package kd.fi.ap.vo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One payable's adjustment: its invoice totals, the old and new totals of the changed rows, and
 * one item per changed detail row. Amounts start at zero.
 */
public class InvoiceAdjustDiffVO extends AdjustAmounts {
    /**
     * Boxed, so null until set, and it then prints as "bill null".
     */
    private Long billId;
    /**
     * The invoice totals start at zero like the inherited figures, so an unset total adds as 0
     * rather than failing on null.
     */
    private BigDecimal invAmount = BigDecimal.ZERO;
    private BigDecimal invTax = BigDecimal.ZERO;
    private BigDecimal invPriceTax = BigDecimal.ZERO;
    /**
     * Final and made with the object; addEntryItem appends to the end and keeps duplicates.
     */
    private final List<EntryAdjustItem> entryItems = new ArrayList<>();

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public BigDecimal getInvAmount() {
        return invAmount;
    }

    public void setInvAmount(BigDecimal value) {
        invAmount = value;
    }

    public BigDecimal getInvTax() {
        return invTax;
    }

    public void setInvTax(BigDecimal value) {
        invTax = value;
    }

    public BigDecimal getInvPriceTax() {
        return invPriceTax;
    }

    public void setInvPriceTax(BigDecimal value) {
        invPriceTax = value;
    }

    /** The live list of row items. */
    public List<EntryAdjustItem> getEntryItems() {
        // Returns the field itself, so adding to it works the same as addEntryItem and removals
        // change this record.
        return entryItems;
    }

    public void addEntryItem(EntryAdjustItem item) {
        entryItems.add(item);
    }

    @Override
    public String toString() {
        return "bill " + billId + ": invoices amount " + invAmount + ", tax " + invTax + ", price-tax " + invPriceTax
                + "; " + amountsText() + "; rows " + entryItems;
    }

    /** One detail row's change; it holds the row it changes. */
    public static class EntryAdjustItem extends AdjustAmounts {
        /**
         * Holds the row object itself rather than its id; a null row still prints, as "row null".
         */
        private DynamicObject detailRow;
        /**
         * The three differences start at zero and are stored exactly as given.
         */
        private BigDecimal amountDiffAmt = BigDecimal.ZERO;
        private BigDecimal taxDiffAmt = BigDecimal.ZERO;
        private BigDecimal priceTaxDiffAmt = BigDecimal.ZERO;

        public DynamicObject getDetailRow() {
            return detailRow;
        }

        public void setDetailRow(DynamicObject detailRow) {
            this.detailRow = detailRow;
        }

        public BigDecimal getAmountDiffAmt() {
            return amountDiffAmt;
        }

        public void setAmountDiffAmt(BigDecimal value) {
            amountDiffAmt = value;
        }

        public BigDecimal getTaxDiffAmt() {
            return taxDiffAmt;
        }

        public void setTaxDiffAmt(BigDecimal value) {
            taxDiffAmt = value;
        }

        public BigDecimal getPriceTaxDiffAmt() {
            return priceTaxDiffAmt;
        }

        public void setPriceTaxDiffAmt(BigDecimal value) {
            priceTaxDiffAmt = value;
        }

        @Override
        public String toString() {
            return "row " + (detailRow == null ? null : detailRow.getPkValue()) + ": " + amountsText()
                    + "; diff amount " + amountDiffAmt + ", tax " + taxDiffAmt + ", price-tax " + priceTaxDiffAmt;
        }
    }
}
