// Stand-in for the shared library's discount modes: none, or an amount off each unit.
package kd.fi.arapcommon.enums;

public enum DiscountModeEnum {

    NULL("NULL"),
    PERUNIT("PERUNIT");

    private final String value;

    DiscountModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
