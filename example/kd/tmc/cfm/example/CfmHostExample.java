/*
 * Drives each write-back and upgrade service end to end with hand-built data. main saves source
 * bills with save, calls each service entry, and reads the changed fields back with print. bill
 * builds bills and entry rows from alternating name/value pairs. rec wraps one receipt into a
 * single-item parameter list, and sql batches parameter rows on the TMC route. The test classes
 * import bill, save, rec and sql as shared fixtures. Each step in main needs the bills saved just
 * before it, so the order of saves and calls matters.
 */
package kd.tmc.cfm.example;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.mservice.paywriteback.RepayBillPayBillWriteBackService;
import kd.tmc.cfm.mservice.recwriteback.CimInvestIntRecBillWriteBackService;
import kd.tmc.cfm.mservice.recwriteback.CimInvestRepayRecBillWriteBackService;
import kd.tmc.cfm.mservice.recwriteback.LoanBillBondRecBillWriteBackService;
import kd.tmc.cfm.mservice.recwriteback.LoanBillRecBillWriteBackService;
import kd.tmc.cfm.mservice.upgrade.LenderNatureUpgradeService;
import kd.tmc.cfm.mservice.upgrade.RptExportAuthUpgradeService;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam.PayBillInfo;
import kd.tmc.fbp.service.recwriteback.AbstractRecBillWriteBackService;
import kd.tmc.fbp.service.recwriteback.RecBillWriteBackParam;
import kd.tmc.fbp.service.recwriteback.RecBillWriteBackParam.RecBillInfo;

/**
 * Plays the host's part: fills the stand-in bill store and database, then calls each service
 * through its entry as the cash module and the upgrade tool do, and prints what it left behind.
 */
public class CfmHostExample {

    public static void main(String[] args) {
        // 还款单 1000 + 合并利息 50, 付款单 1050
        save(bill("cfm_repaymentbill", "id", 100L, "billno", "HKD-001", "billstatus", "C", "amount", 1000,
                "loancurrency", bill("bd_currency", "id", 1L),
                "loans", List.of(bill("loans", "e_loanbill", bill("cfm_loanbill", "id", 10L), "e_combineinst", true, "e_actintamt", 50))));
        // The pay bill's single entry points back to repayment bill 100 through e_sourcebillid
        // with 1050, the same amount the loop sends in PayBillInfo.
        save(bill("cas_paybill", "id", 500L, "billno", "FKD-001", "billstatus", "A",
                "entry", List.of(bill("entry", "e_sourcebillid", 100L, "e_actamt", 1050))));
        RepayBillPayBillWriteBackService repay = new RepayBillPayBillWriteBackService();
        // Runs on the same bill pair in a fixed order: submit validation first, then save, which
        // the tests show fills paybillno, paybill and lockpayamt, then delete, which clears the
        // link. Printing after each step shows the state at that point.
        for (String operate : Arrays.asList("submitvalidate", "save", "delete")) {
            repay.payBillWriteBack(List.of(new PayBillWriteBackParam(operate,
                    new PayBillInfo(100L, 500L, "FKD-001", 1L, new BigDecimal(1050)))));
            print("repayment bill after " + operate, "cfm_repaymentbill", 100L, "paybillno,paybill.id,lockpayamt");
        }

        // Draw bill 200 has 1000 drawn and nothing paid, so a receipt of 1000 fits. The tests show
        // the limit is drawamount minus payedintamount, for example 1000 - 50 = 950.
        save(bill("cfm_loanbill", "id", 200L, "currency", bill("bd_currency", "id", 1L), "drawamount", 1000, "payedintamount", 0));
        // Receipt 600 is the id that rec always sends. Its payeedate is what a receive without its
        // own date writes into receivedate, as the receipt tests expect.
        save(bill("cas_recbill", "id", 600L, "payeedate", java.sql.Date.valueOf("2026-12-01")));
        LoanBillRecBillWriteBackService loan = new LoanBillRecBillWriteBackService();
        // Save links the receipt before receive stamps the receive date.
        rec(loan, "save", 200L, 1L, "1000", null);
        rec(loan, "receive", 200L, 1L, "1000", null);
        print("draw bill after save and receive", "cfm_loanbill", 200L, "payeebillno,recvbill,receivedate");
        // Currency 2 differs from the draw bill's currency 1, so the service throws. The catch
        // only prints the message so that main goes on.
        try {
            rec(loan, "save", 200L, 2L, "1000", null);
        } catch (RuntimeException e) {
            System.out.println("receipt in another currency refused: " + e.getMessage());
        }

        // The bond draw bill has no paid interest, so the full 800 is accepted.
        save(bill("cfm_loanbill_bond", "id", 210L, "currency", bill("bd_currency", "id", 1L), "drawamount", 800));
        rec(new LoanBillBondRecBillWriteBackService(), "save", 210L, 1L, "800", null);
        print("bond draw bill after save", "cfm_loanbill_bond", 210L, "payeebillno,recvbill");

        save(bill("cim_invest_interestbill", "id", 300L, "currency", bill("bd_currency", "id", 1L), "actualinstamt", 30));
        rec(new CimInvestIntRecBillWriteBackService(), "save", 300L, 1L, "30", null);
        print("interest notice after save", "cim_invest_interestbill", 300L, "recbillno,recvbill");

        // Only the combined entry counts, so the expected receipt is 500 + 20 = 520, the amount
        // passed to rec below.
        save(bill("cim_invest_repaybill", "id", 310L, "loancurrency", bill("bd_currency", "id", 1L), "amount", 500,
                "loans", List.of(bill("loans", "e_combineinst", true, "e_actintamt", 20))));
        rec(new CimInvestRepayRecBillWriteBackService(), "save", 310L, 1L, "520", null);
        print("repayment notice after save", "cim_invest_repaybill", 310L, "recbillno,recvbill");

        // 合同: 1 内部单位, 2 有内部公司的往来单位, 3 无内部公司的往来单位
        sql("insert into t_cfm_loancontractbill_e (fid, floantype, fcreditortype, fcreditorid) values (?, ?, ?, ?)",
                new Object[]{1L, "entrust", "innerunit", 0L}, new Object[]{2L, "loan", "custom", 70L}, new Object[]{3L, "loan", "custom", 71L});
        // Each contract also needs a header row in t_cfm_loancontractbill, because main reads
        // flendernature back from that table.
        sql("insert into t_cfm_loancontractbill (fid) values (?)", new Object[]{1L}, new Object[]{2L}, new Object[]{3L});
        // Partner 70 carries internal company 9 and partner 71 carries 0. The upgrade test expects
        // a custom creditor of the first kind to be ingroup and of the second kind to be outgroup.
        sql("insert into t_bd_bizpartner (fid, finternalcompanyid) values (?, ?)", new Object[]{70L, 9L}, new Object[]{71L, 0L});
        // By the upgrade test's cases, contract 1 (entrust by inner unit) and contract 2 (partner
        // 70) should come out ingroup, and contract 3 (partner 71) outgroup.
        print("lender nature upgrade", new LenderNatureUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "tmc", "cfm.sql"));
        for (Row row : DB.queryDataSet("example", DBRouteConst.TMC, "select fid, flendernature from t_cfm_loancontractbill order by fid")) {
            System.out.println("contract " + row.getLong("fid") + ": " + row.getString("flendernature"));
        }

        RptExportAuthUpgradeService rptExport = new RptExportAuthUpgradeService();
        // A first run, before any role holds the query item, grants nothing.
        rptExport.afterExecuteSqlWithResult("1.0", "1", "sys", "cfm.sql");
        // Role 7 now holds the query item on two of the report forms. The second run should grant
        // it the export item on exactly those forms.
        sql("insert into t_perm_roleitem (froleid, fformid, fitemid) values (?, ?, ?)",
                new Object[]{7L, "bdim_loandynsumrpt", "47150e89000000ac"}, new Object[]{7L, "bdim_repaymentwarnrpt", "47150e89000000ac"});
        print("report export upgrade", rptExport.afterExecuteSqlWithResult("1.0", "1", "sys", "cfm.sql"));
        // Lists every role item, sorted by form then item, so the inserted query rows and any
        // granted export rows appear side by side.
        for (Row row : DB.queryDataSet("example", DBRouteConst.SYS, "select froleid, fformid, fitemid from t_perm_roleitem order by fformid, fitemid")) {
            System.out.println("role " + row.getLong("froleid") + ": " + row.getString("fformid") + " " + row.getString("fitemid"));
        }
    }

    /**
     * A bill or entry row of the given properties; a List value becomes an entry collection.
     */
    public static DynamicObject bill(String entityName, Object... properties) {
        DynamicObject bill = new DynamicObject(entityName);
        // Properties arrive as name/value pairs, so i steps by 2. An odd count makes properties[i
        // + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < properties.length; i += 2) {
            // A List value is appended to the collection held under that name, not stored as a
            // plain value, so services read it back as entry rows.
            if (properties[i + 1] instanceof List) {
                bill.getDynamicObjectCollection((String) properties[i]).addAll((List<DynamicObject>) properties[i + 1]);
            } else {
                bill.set((String) properties[i], properties[i + 1]);
            }
        }
        return bill;
    }

    /**
     * Stores the bill by entity name and id, so print's queryOne and the services can find it
     * later.
     */
    public static void save(DynamicObject bill) {
        QueryServiceHelper.save(bill);
    }

    /**
     * Receipt id 600 and number SKD-001 are fixed, so every call in main and the tests refers to
     * the same receipt. amount is parsed by new BigDecimal(String), so a value like 950.01 keeps
     * its exact cents.
     */
    public static void rec(AbstractRecBillWriteBackService service, String operate, Long sourceBillId, Long currencyId,
                           String amount, Date payeeDate) {
        List<RecBillWriteBackParam> params = Collections.singletonList(new RecBillWriteBackParam(operate,
                new RecBillInfo(sourceBillId, 600L, "SKD-001", currencyId, new BigDecimal(amount), payeeDate)));
        service.recBillWriteBack(params);
    }

    /**
     * Each Object[] is one row of bind values for the placeholders, and all rows run as one batch.
     */
    public static void sql(String sql, Object[]... rows) {
        DB.executeBatch(DBRouteConst.TMC, sql, Arrays.asList(rows));
    }

    /**
     * Prints the property map of the row whose id matches, limited to the comma-separated fields.
     */
    private static void print(String title, String entityName, Long id, String fields) {
        System.out.println(title + ": " + QueryServiceHelper.queryOne(entityName, fields, new QFilter("id", "=", id).toArray()).getProperties());
    }

    /**
     * Shows success, el, log and errorInfo of an upgrade result on one line.
     */
    private static void print(String title, UpgradeResult result) {
        System.out.printf("%s: success=%s el=%s log=%s errorInfo=%s%n", title, result.isSuccess(), result.getEl(), result.getLog(), result.getErrorInfo());
    }
}
