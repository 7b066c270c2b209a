// Stand-in for the shared library's bill operations.
package kd.fi.arapcommon.enums;

public enum BillOperationEnum {

    SAVE("save");

    private final String value;

    BillOperationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
