package kd.fi.ap.enums;

/** How an invoice row (`inventry.i_srctype`) came onto a payable; only these rows count as its invoices. */
public enum InvoiceSrcTypeEnum {
    MANUAL("1"),
    PUSH("2"),
    MATCH("3");

    private final String value;

    InvoiceSrcTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
