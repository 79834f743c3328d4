package kd.tmc.fbp.common.enums;

/**
 * Stand-in for the treasury base library's creditor types.
 */
public enum CreditorTypeEnum {
    FINORG("finorg"),
    CUSTOM("custom");

    private final String value;

    CreditorTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
