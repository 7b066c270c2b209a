// Stand-in for the shared library's special invoice types: the platform's value and the cloud's type code.
package kd.fi.arapcommon.enums;

public enum InvoiceType {

    PLANE("10"),
    PAYLETTER("20"),
    FINE("21"),
    OVERSEAS("22"),
    PAID("23");

    private final String cloudType;

    InvoiceType(String cloudType) {
        this.cloudType = cloudType;
    }

    public String getValue() {
        return name();
    }

    /** The value of the type with the given cloud code; null for other codes. */
    public static String getValue(String cloudType) {
        for (InvoiceType type : values()) {
            if (type.cloudType.equals(cloudType)) {
                return type.getValue();
            }
        }
        return null;
    }
}
