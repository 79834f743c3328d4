/*
 * Holds the lender nature codes ingroup and outgroup, the same strings the upgrade test expects in
 * flendernature.
 */
package kd.tmc.cfm.common.enums;

/**
 * 放贷方性质
 */
public enum LenderNatureEnum {
    INGROUP("ingroup"),
    OUTGROUP("outgroup");

    private final String value;

    LenderNatureEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
