/*
 * Decides whether a repayment bill may be pushed to a pay bill. It returns the first failing
 * reason as a localized message with the bill number filled in, or null when the push may go
 * ahead.
 */
package kd.tmc.cfm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 还款单下推付款单校验
 */
public class PushPayBillVerifyHelper {

    /**
     * @return 错误信息, 可下推时为null
     */
    public static String verifyRepaymentBill(DynamicObject bill, boolean checkStatus, boolean checkAmount) {
        String billNo = bill.getString("billno");
        // One checkStatus flag covers both the status check and the opening-bill check. Status is
        // tested first, so an unaudited opening bill reports only the unaudited message.
        if (checkStatus && !"C".equals(bill.getString("billstatus"))) {
            return String.format(ResManager.loadKDString("还款单[%s]未审核，不能生成付款单。",
                    "PushPayBillVerifyHelper_01", "tmc-cfm-common"), billNo);
        }
        if (checkStatus && bill.getBoolean("isinit")) {
            return String.format(ResManager.loadKDString("还款单[%s]为期初单据，不能生成付款单。",
                    "PushPayBillVerifyHelper_02", "tmc-cfm-common"), billNo);
        }
        // What is left to pay is the payable amount minus lockpayamt, and it must be above zero.
        // For example 950 - 949 = 1 passes, while 950 - 950 = 0 is refused.
        if (checkAmount && CfmBillCommonHelper.getNeedPayAmt(bill).subtract(bill.getBigDecimal("lockpayamt")).signum() <= 0) {
            return String.format(ResManager.loadKDString("还款单[%s]已无可付金额，不能生成付款单。",
                    "PushPayBillVerifyHelper_03", "tmc-cfm-common"), billNo);
        }
        return null;
    }
}
