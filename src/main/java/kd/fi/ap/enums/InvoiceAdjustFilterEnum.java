package kd.fi.ap.enums;

/** Why a payable is not adjusted. */
public enum InvoiceAdjustFilterEnum {
    /** The gap to the invoices is wider than the organisation's `ap022_condition`. */
    DATANOTINRANGE,
    /** One of its invoices is also linked to another payable. */
    OTHERBILLOCCUPY,
    /** Any other reason (parameter off, status, no rows, voided invoices, settled, flags...). */
    OTHERS
}
