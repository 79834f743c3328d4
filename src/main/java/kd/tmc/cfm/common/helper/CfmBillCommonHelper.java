/*
 * Computes a repayment bill's payable amount from its header amount, its combined-interest entries
 * and its surety repayments.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 信贷单据公共方法
 */
public class CfmBillCommonHelper {

    /**
     * 还款单应付金额: 还款金额 + 合并利息 - 担保代偿金额
     */
    public static BigDecimal getNeedPayAmt(DynamicObject repaymentBill) {
        BigDecimal needPayAmt = repaymentBill.getBigDecimal("amount");
        // Only entries with e_combineinst set add their e_actintamt. For example, amount 1000 with
        // one combined 50 and one uncombined 7 gives 1050.
        for (DynamicObject loan : repaymentBill.getDynamicObjectCollection("loans")) {
            if (loan.getBoolean("e_combineinst")) {
                needPayAmt = needPayAmt.add(loan.getBigDecimal("e_actintamt"));
            }
        }
        // Surety rows are subtracted only when issuretyrepay is set, for example 1050 - 100 = 950.
        if (repaymentBill.getBoolean("issuretyrepay")) {
            for (DynamicObject surety : repaymentBill.getDynamicObjectCollection("entry_surety")) {
                needPayAmt = needPayAmt.subtract(surety.getBigDecimal("suretyrepayamt"));
            }
        }
        return needPayAmt;
    }
}
