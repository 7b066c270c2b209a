package kd.fi.ap.enums;

/**
 * Discount modes of a payable's detail row.
 */
public enum DiscountModeEnum {

    NULL("NULL");

    private final String value;

    DiscountModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
