/*
 * Names the four loan type codes and gives one predicate per code, each comparing a raw string and
 * returning false for null. isBankLoan matches loan while isBanksLoan matches sl, so these two
 * similar names test different codes.
 */
package kd.tmc.cfm.common.enums;

/**
 * 借款类型
 */
public enum LoanTypeEnum {
    LOAN("loan"),
    SL("sl"),
    LINKLEND("linklend"),
    ENTRUST("entrust");

    private final String value;

    LoanTypeEnum(String value) {
        this.value = value;
    }

    public static boolean isBankLoan(String value) {
        return LOAN.value.equals(value);
    }

    public static boolean isBanksLoan(String value) {
        return SL.value.equals(value);
    }

    public static boolean isLinklend(String value) {
        return LINKLEND.value.equals(value);
    }

    public static boolean isEntrustLoan(String value) {
        return ENTRUST.value.equals(value);
    }
}
