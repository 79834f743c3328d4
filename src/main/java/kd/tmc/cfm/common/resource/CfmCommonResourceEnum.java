/*
 * Keeps the merge-refusal messages as format strings. Each one is localized under the key
 * CfmCommonResourceEnum_ plus its constant name, then filled with the caller's arguments.
 */
package kd.tmc.cfm.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 信贷公共提示信息
 */
public enum CfmCommonResourceEnum {
    Push2PayValidator_11("还款单[%s]的资金组织、债权人、付款账号或币种不一致，不能合并生成付款单。"),
    Push2PayValidator_12("债券还款单[%s]的资金组织、付款账号或币种不一致，不能合并生成付款单。");

    private final String message;

    CfmCommonResourceEnum(String message) {
        this.message = message;
    }

    /**
     * The pay write-back test shows %s filled with a list of bill numbers, giving text such as
     * [HKD-1005, HKD-1006].
     */
    public String loadKDString(Object... args) {
        return String.format(ResManager.loadKDString(message, "CfmCommonResourceEnum_" + name(), "tmc-cfm-common"), args);
    }
}
