// Stand-in for the shared library's bill statuses.
package kd.fi.arapcommon.enums;

public enum BillStatusEnum {

    SAVE("A");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
