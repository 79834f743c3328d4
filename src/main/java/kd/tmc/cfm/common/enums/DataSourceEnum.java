/*
 * Holds the data source codes bond and invest. isBond and isInvest compare a raw string with one
 * code and give false for null or any other value.
 */
package kd.tmc.cfm.common.enums;

/**
 * 数据来源
 */
public enum DataSourceEnum {
    BOND("bond"),
    INVEST("invest");

    private final String value;

    DataSourceEnum(String value) {
        this.value = value;
    }

    public static boolean isBond(String value) {
        return BOND.value.equals(value);
    }

    public static boolean isInvest(String value) {
        return INVEST.value.equals(value);
    }
}
