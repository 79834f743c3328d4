/*
 * Exercises the four receipt write-back services through the shared rec helper, which always sends
 * receipt 600 numbered SKD-001. The draw bill test walks save, receive, cancelreceive and delete
 * in that order and checks the link fields after each step. The other tests check linking,
 * clearing and the amount limit.
 */
package kd.tmc.cfm.mservice.recwriteback;

import static kd.tmc.cfm.example.CfmHostExample.bill;
import static kd.tmc.cfm.example.CfmHostExample.rec;
import static kd.tmc.cfm.example.CfmHostExample.save;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

class RecBillWriteBackServiceTest {

    /**
     * Loads every field any of the four bills uses. Draw bills fill payeebillno and receivedate,
     * while the notices fill recbillno.
     */
    private static DynamicObject load(String entityName, long id) {
        return TmcDataServiceHelper.loadSingle(id, entityName, "payeebillno,recbillno,recvbill,receivedate");
    }

    @Test
    void drawBillLinksReceivesCancelsAndDeletes() {
        LoanBillRecBillWriteBackService service = new LoanBillRecBillWriteBackService();
        // 1000 drawn with 50 interest already paid leaves 950 as the largest receipt allowed.
        save(bill("cfm_loanbill", "id", 2001L, "currency", bill("bd_currency", "id", 1L), "drawamount", 1000, "payedintamount", 50));
        // The payeedate of 1000 ms is what receive falls back to when it is called without a date.
        save(bill("cas_recbill", "id", 600L, "payeedate", new Date(1000L)));

        // 950.01 is one cent over 1000 - 50 = 950 and is refused, while 950 on the next line is
        // accepted.
        assertThrows(KDBizException.class, () -> rec(service, "save", 2001L, 1L, "950.01", null));
        rec(service, "save", 2001L, 1L, "950", null);
        assertEquals("SKD-001", load("cfm_loanbill", 2001L).getString("payeebillno"));
        assertEquals(600L, load("cfm_loanbill", 2001L).getLong("recvbill"));

        // A receive date passed with the call is written as given. A null date takes the receipt's
        // payeedate instead, as the next pair of lines checks.
        rec(service, "receive", 2001L, 1L, "950", new Date(2000L));
        assertEquals(new Date(2000L), load("cfm_loanbill", 2001L).getDate("receivedate"));
        rec(service, "receive", 2001L, 1L, "950", null);
        assertEquals(new Date(1000L), load("cfm_loanbill", 2001L).getDate("receivedate"));

        // cancelreceive clears only receivedate and keeps the link to the receipt.
        rec(service, "cancelreceive", 2001L, 1L, "950", null);
        assertNull(load("cfm_loanbill", 2001L).getDate("receivedate"));
        assertEquals("SKD-001", load("cfm_loanbill", 2001L).getString("payeebillno"));

        // Delete removes the link, leaving payeebillno and recvbill null, whereas the pay side
        // leaves paybillno as an empty string.
        rec(service, "delete", 2001L, 1L, "950", null);
        assertNull(load("cfm_loanbill", 2001L).getString("payeebillno"));
        assertNull(load("cfm_loanbill", 2001L).get("recvbill"));
    }

    @Test
    void bondDrawBillLinksAndReceives() {
        // The bond draw bill follows the same save then receive path, on entity cfm_loanbill_bond.
        LoanBillBondRecBillWriteBackService service = new LoanBillBondRecBillWriteBackService();
        save(bill("cfm_loanbill_bond", "id", 2002L, "currency", bill("bd_currency", "id", 1L), "drawamount", 800));
        rec(service, "save", 2002L, 1L, "800", null);
        rec(service, "receive", 2002L, 1L, "800", new Date(3000L));
        assertEquals("SKD-001", load("cfm_loanbill_bond", 2002L).getString("payeebillno"));
        assertEquals(new Date(3000L), load("cfm_loanbill_bond", 2002L).getDate("receivedate"));
    }

    @Test
    void interestNoticeLinksAndDeleteClears() {
        CimInvestIntRecBillWriteBackService service = new CimInvestIntRecBillWriteBackService();
        save(bill("cim_invest_interestbill", "id", 2003L, "currency", bill("bd_currency", "id", 1L), "actualinstamt", 30));
        // submit links the interest notice the same way save does, filling recbillno.
        rec(service, "submit", 2003L, 1L, "30", null);
        assertEquals("SKD-001", load("cim_invest_interestbill", 2003L).getString("recbillno"));
        rec(service, "delete", 2003L, 1L, "30", null);
        assertNull(load("cim_invest_interestbill", 2003L).getString("recbillno"));
    }

    @Test
    void repaymentNoticeAcceptsAmountPlusCombinedInterestOnly() {
        CimInvestRepayRecBillWriteBackService service = new CimInvestRepayRecBillWriteBackService();
        // Only the combined row's 20 counts, so the limit is 500 + 20 = 520 and the uncombined 7
        // is ignored.
        save(bill("cim_invest_repaybill", "id", 2004L, "loancurrency", bill("bd_currency", "id", 1L), "amount", 500,
                "loans", List.of(bill("loans", "e_combineinst", true, "e_actintamt", 20), bill("loans", "e_actintamt", 7))));
        assertThrows(KDBizException.class, () -> rec(service, "save", 2004L, 1L, "520.01", null));
        assertDoesNotThrow(() -> rec(service, "save", 2004L, 1L, "520", null));
    }
}
