package kd.fi.ap.enums;

/**
 * Invoice types of the invoice cloud: the cloud's type code and the type's name.
 */
public enum PZInvTypeEnum {

    ELEC_ORDINARY("1", "增值税电子普通发票"),
    ELEC_SPECIAL("2", "增值税电子专用发票"),
    ORDINARY("3", "增值税普通发票"),
    SPECIAL("4", "增值税专用发票"),
    QUOTA("5", "定额发票"),
    PLANE("10", "航空运输电子客票行程单"),
    PAYLETTER("20", "税收缴款书"),
    FINE("21", "非税收入缴款书"),
    OVERSEAS("22", "海关缴款书(境外)"),
    PAID("23", "税收完税证明");

    private final String code;
    private final String name;

    PZInvTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /** The name of the type with the given cloud code; null for an unknown code. */
    public static String getName(String code) {
        for (PZInvTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type.name;
            }
        }
        return null;
    }
}
