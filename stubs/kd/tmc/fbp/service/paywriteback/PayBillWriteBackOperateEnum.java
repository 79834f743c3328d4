package kd.tmc.fbp.service.paywriteback;

/**
 * Stand-in for the treasury base library's pay bill write-back operations.
 */
public enum PayBillWriteBackOperateEnum {
    SAVEVALIDATE("savevalidate", "保存校验"),
    SUBMITVALIDATE("submitvalidate", "提交校验"),
    PAYVALIDATE("payvalidate", "付款校验"),
    SAVE("save", "保存"),
    SUBMIT("submit", "提交"),
    CHARGEBACK("chargeback", "退票"),
    DELETE("delete", "删除"),
    RENOTE("renote", "退单");

    private final String value;
    private final String name;

    PayBillWriteBackOperateEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static PayBillWriteBackOperateEnum getByValue(String value) {
        for (PayBillWriteBackOperateEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }

    public static boolean isValidate(String value) {
        PayBillWriteBackOperateEnum e = getByValue(value);
        return e == SAVEVALIDATE || e == SUBMITVALIDATE || e == PAYVALIDATE;
    }

    public static boolean isDelete(String value) {
        return DELETE.value.equals(value);
    }
}
