/*
 * Exercises the repayment bill's pay write-back through payBillWriteBack. Save, chargeback and
 * delete change the bill's link to its pay bill and its locked amount. The validation operations
 * either pass or throw KDBizException with a localized message. Each test saves its own bills
 * under its own ids before calling the service, then reloads the bill to check what was stored.
 */
package kd.tmc.cfm.mservice.paywriteback;

import static kd.tmc.cfm.example.CfmHostExample.bill;
import static kd.tmc.cfm.example.CfmHostExample.save;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam.PayBillInfo;

class RepayBillPayBillWriteBackServiceTest {
    /**
     * JUnit Jupiter makes a new test instance for each test method, so each test gets its own
     * service.
     */
    private final RepayBillPayBillWriteBackService service = new RepayBillPayBillWriteBackService();

    /**
     * The pay bill number is derived from its id, for example 5001 gives FKD-5001.
     */
    private static PayBillWriteBackParam param(String operate, long billId, long payBillId, long currencyId, String amount) {
        return new PayBillWriteBackParam(operate, new PayBillInfo(billId, payBillId, "FKD-" + payBillId, currencyId, new BigDecimal(amount)));
    }

    /**
     * currency and loancurrency are separate arguments so that the fallback test can leave either
     * one empty.
     */
    private static DynamicObject repayBill(long id, Object currency, Object loancurrency, List<DynamicObject> loans) {
        return bill("cfm_repaymentbill", "id", id, "billno", "HKD-" + id, "billstatus", "C", "amount", 1000,
                "currency", currency, "loancurrency", loancurrency, "loans", loans);
    }

    /**
     * Reloads just the three link fields, so assertions see what the service stored rather than
     * the object that was saved.
     */
    private static DynamicObject load(long id) {
        return TmcDataServiceHelper.loadSingle(id, "cfm_repaymentbill", "paybillno,paybill,lockpayamt");
    }

    @Test
    void saveLinksPayBillAndChargebackOrDeleteRecompute() {
        // No loans and an amount of 1000, with loancurrency 1 matching the currency sent in every
        // param call below.
        save(repayBill(1001L, null, bill("bd_currency", "id", 1L), List.of()));
        save(bill("cas_paybill", "id", 5001L, "billno", "FKD-5001", "billstatus", "A",
                "entry", List.of(bill("entry", "e_sourcebillid", 1001L, "e_actamt", 400))));

        // Save links pay bill 5001 and records its 400 as lockpayamt.
        service.payBillWriteBack(List.of(param("save", 1001L, 5001L, 1L, "400")));
        assertEquals("FKD-5001", load(1001L).getString("paybillno"));
        assertEquals(5001L, load(1001L).getLong("paybill.id"));
        assertEquals(0, new BigDecimal(400).compareTo(load(1001L).getBigDecimal("lockpayamt")));

        // Chargeback brings lockpayamt back to 0 but keeps the pay bill number.
        service.payBillWriteBack(List.of(param("chargeback", 1001L, 5001L, 1L, "400")));
        assertEquals("FKD-5001", load(1001L).getString("paybillno"));
        assertEquals(0, BigDecimal.ZERO.compareTo(load(1001L).getBigDecimal("lockpayamt")));

        // Delete clears the link. paybillno is expected to become an empty string rather than
        // null, and paybill becomes null.
        service.payBillWriteBack(List.of(param("delete", 1001L, 5001L, 1L, "400")));
        assertEquals("", load(1001L).getString("paybillno"));
        assertNull(load(1001L).getDynamicObject("paybill"));
    }

    @Test
    void validationRefusesUnauditedBillAndAcceptsCombinedInterest() {
        // One combined interest of 50 makes the payable amount 1000 + 50 = 1050, which is the
        // amount both validations send.
        List<DynamicObject> loans = List.of(bill("loans", "e_combineinst", true, "e_actintamt", 50));
        DynamicObject unaudited = repayBill(1002L, null, bill("bd_currency", "id", 1L), loans);
        // Status A instead of C makes savevalidate refuse the bill as unaudited.
        unaudited.set("billstatus", "A");
        save(unaudited);
        KDBizException e = assertThrows(KDBizException.class,
                () -> service.payBillWriteBack(List.of(param("savevalidate", 1002L, 5002L, 1L, "1050"))));
        assertEquals("还款单[HKD-1002]未审核，不能生成付款单。", e.getMessage());

        save(repayBill(1003L, null, bill("bd_currency", "id", 1L), loans));
        assertDoesNotThrow(() -> service.payBillWriteBack(List.of(param("payvalidate", 1003L, 5003L, 1L, "1050"))));
    }

    @Test
    void submitValidateRefusesPaidInterestCombinedAgain() {
        // The second loan row has both e_ispayinst and e_combineinst set, so its interest is
        // marked as paid separately and also as combined.
        save(repayBill(1004L, null, bill("bd_currency", "id", 1L), List.of(
                bill("loans", "e_loanbill", bill("cfm_loanbill", "id", 11L)),
                bill("loans", "e_loanbill", bill("cfm_loanbill", "id", 12L), "e_ispayinst", true, "e_combineinst", true, "e_actintamt", 50))));
        // Interest bill 801 comes from loan 12 and repayment 1004. Pay bill 5104 pays it through
        // its entry's source id.
        save(bill("cfm_interestbill", "id", 801L, "billno", "LXD-801", "sourcebillid", 12L, "repaymentid", 1004L));
        save(bill("cas_paybill", "id", 5104L, "billno", "FKD-5104", "billstatus", "F",
                "entry", List.of(bill("entry", "e_sourcebillid", 801L, "e_actamt", 50))));
        // With pay bill 5104 in status F, the submit check passes.
        assertDoesNotThrow(() -> service.payBillWriteBack(List.of(param("submitvalidate", 1004L, 5004L, 1L, "1050"))));

        // Saving 5104 again with status A is the only change between the passing call and the
        // failing call. The refusal names row 2 and LXD-801.
        save(bill("cas_paybill", "id", 5104L, "billstatus", "A"));
        KDBizException e = assertThrows(KDBizException.class,
                () -> service.payBillWriteBack(List.of(param("submitvalidate", 1004L, 5004L, 1L, "1050"))));
        assertEquals("提交校验失败: 该上游对应的还款单:[HKD-1004]的提款信息分录中的第[2]行已经勾选付息,并对应的付息单[LXD-801]已经生成付款单,不能再勾选合并利息。",
                e.getMessage());
    }

    @Test
    void mergeCheckRefusesBillsWithDifferentKeys() {
        // The two bills differ only in textcreditor, and that is enough for the merge check to
        // refuse them together. The message joins their numbers in the order sent.
        save(bill("cfm_repaymentbill", "id", 1005L, "billno", "HKD-1005", "textcreditor", "银行A"));
        save(bill("cfm_repaymentbill", "id", 1006L, "billno", "HKD-1006", "textcreditor", "银行B"));
        KDBizException e = assertThrows(KDBizException.class, () -> service.payBillWriteBack(
                List.of(param("savevalidate", 1005L, 5005L, 1L, "1"), param("savevalidate", 1006L, 5006L, 1L, "1"))));
        assertEquals("还款单[HKD-1005, HKD-1006]的资金组织、债权人、付款账号或币种不一致，不能合并生成付款单。", e.getMessage());

        // With datasource bond, the bond message is used, and its wording leaves out the creditor.
        // Here the two bills differ in accountbank.
        save(bill("cfm_repaymentbill", "id", 1007L, "billno", "HKD-1007", "datasource", "bond", "accountbank", bill("bd_accountbanks", "id", 1L)));
        save(bill("cfm_repaymentbill", "id", 1008L, "billno", "HKD-1008", "datasource", "bond", "accountbank", bill("bd_accountbanks", "id", 2L)));
        e = assertThrows(KDBizException.class, () -> service.payBillWriteBack(
                List.of(param("savevalidate", 1007L, 5007L, 1L, "1"), param("savevalidate", 1008L, 5008L, 1L, "1"))));
        assertEquals("债券还款单[HKD-1007, HKD-1008]的资金组织、付款账号或币种不一致，不能合并生成付款单。", e.getMessage());
    }

    @Test
    void currencyFallsBackToBillCurrencyAndFailsWhenBothEmpty() {
        // Bill 1009 has only currency (id 2) and passes, so an empty loancurrency falls back to
        // currency. Bill 1010 has neither and is refused.
        save(repayBill(1009L, bill("bd_currency", "id", 2L), null, List.of()));
        assertDoesNotThrow(() -> service.payBillWriteBack(List.of(param("savevalidate", 1009L, 5009L, 2L, "1000"))));

        save(repayBill(1010L, null, null, List.of()));
        KDBizException e = assertThrows(KDBizException.class,
                () -> service.payBillWriteBack(List.of(param("savevalidate", 1010L, 5010L, 2L, "1000"))));
        assertEquals("该上游对应的还款单据的币种不能为空。", e.getMessage());
    }
}
