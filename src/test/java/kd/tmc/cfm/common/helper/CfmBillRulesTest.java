/*
 * Tests the payable-amount formula and the push checks against one fixture bill built with the
 * shared bill helper.
 */
package kd.tmc.cfm.common.helper;

import static kd.tmc.cfm.example.CfmHostExample.bill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class CfmBillRulesTest {

    /**
     * The fixture owes 1000 + 50 combined interest - 100 surety = 950. The second loan row's 7 has
     * no e_combineinst, so it never counts.
     */
    private static DynamicObject repayBill(String billStatus, boolean isInit, int lockPayAmt) {
        return bill("cfm_repaymentbill", "billno", "HKD-1", "billstatus", billStatus, "isinit", isInit, "amount", 1000,
                "lockpayamt", lockPayAmt, "issuretyrepay", true,
                "loans", List.of(bill("loans", "e_combineinst", true, "e_actintamt", 50), bill("loans", "e_actintamt", 7)),
                "entry_surety", List.of(bill("entry_surety", "suretyrepayamt", 100)));
    }

    @Test
    void needPayAmtAddsCombinedInterestAndSubtractsSuretyRepayment() {
        // compareTo is used so the check does not depend on the scale of the computed sum.
        assertEquals(0, new BigDecimal(950).compareTo(CfmBillCommonHelper.getNeedPayAmt(repayBill("C", false, 0))));
        DynamicObject noSurety = repayBill("C", false, 0);
        // Turning off issuretyrepay drops the surety deduction, which leaves 1050.
        noSurety.set("issuretyrepay", false);
        assertEquals(0, new BigDecimal(1050).compareTo(CfmBillCommonHelper.getNeedPayAmt(noSurety)));
    }

    @Test
    void verifyRepaymentBillChecksStatusOpeningAndLeftAmount() {
        assertEquals("还款单[HKD-1]未审核，不能生成付款单。", PushPayBillVerifyHelper.verifyRepaymentBill(repayBill("B", false, 0), true, true));
        assertEquals("还款单[HKD-1]为期初单据，不能生成付款单。", PushPayBillVerifyHelper.verifyRepaymentBill(repayBill("C", true, 0), true, true));
        // lockpayamt 950 leaves 950 - 950 = 0 and is refused. The next line's 949 leaves 1 and
        // passes.
        assertEquals("还款单[HKD-1]已无可付金额，不能生成付款单。", PushPayBillVerifyHelper.verifyRepaymentBill(repayBill("C", false, 950), true, true));
        assertNull(PushPayBillVerifyHelper.verifyRepaymentBill(repayBill("C", false, 949), true, true));
        // With both flags false no check runs, so even an unaudited opening bill with nothing left
        // passes.
        assertNull(PushPayBillVerifyHelper.verifyRepaymentBill(repayBill("B", true, 950), false, false));
    }
}
