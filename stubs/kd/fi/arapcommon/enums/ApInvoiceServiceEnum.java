// Stand-in for the shared library's invoice-service names (the operation under which a log is filed).
package kd.fi.arapcommon.enums;

public enum ApInvoiceServiceEnum {
    INVOCIEADJUST("invoiceadjust");

    private final String value;

    ApInvoiceServiceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
