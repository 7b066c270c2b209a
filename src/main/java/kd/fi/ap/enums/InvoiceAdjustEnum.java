package kd.fi.ap.enums;

/** What an invoice adjust-difference job does to a payable. */
public enum InvoiceAdjustEnum {
    /** Return the detail rows to their amounts before the recorded differences. */
    ROLLBACK,
    /** Move the detail rows so that the bill totals equal the invoice totals. */
    ADJUST,
    /** Roll back, then adjust when the bill still qualifies. */
    ROLLBACKTHENADJUST
}
