/*
 * Seeds contract, financial org, partner and role item tables with plain SQL, runs the two upgrade
 * services, and reads the rows back to check them. The lender nature test covers each creditor
 * type and loan type case in one batch of twelve contracts. The export test checks that only roles
 * holding the query item receive the granted item, once per form even after repeated runs.
 */
package kd.tmc.cfm.mservice.upgrade;

import static kd.tmc.cfm.example.CfmHostExample.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.tmc.fbp.common.constant.DBRouteConst;

class UpgradeServiceTest {

    @Test
    void lenderNatureFollowsCreditorTypeLoanTypeAndLinkedOrg() {
        // Contracts 2 and 3 are sl loans from banks whose financial orgs come through
        // t_cfm_loancontractbill_ba. Contract 2 reaches orgs 5 and 6, while contract 3 reaches org
        // 5 and org 0.
        sql("insert into t_cfm_loancontractbill_e (fid, floantype, fcreditortype, fcreditorid, fdebtortype, fdebtorid, fdatasource) values (?, ?, ?, ?, ?, ?, ?)",
                new Object[]{1L, "entrust", "innerunit", 0L, null, null, null},
                new Object[]{2L, "sl", "bank", 0L, null, null, null},
                new Object[]{3L, "sl", "bank", 0L, null, null, null},
                new Object[]{4L, "entrust", "bank", 0L, null, null, null},
                new Object[]{5L, "loan", "finorg", 31L, null, null, null},
                new Object[]{6L, "loan", "finorg", 33L, null, null, null},
                new Object[]{7L, "loan", "custom", 70L, null, null, null},
                new Object[]{8L, "loan", "custom", 71L, null, null, null},
                new Object[]{9L, "loan", "other", 0L, null, null, null},
                new Object[]{10L, "linklend", "other", 0L, "custom", 70L, "invest"},
                new Object[]{11L, "loan", "bank", 0L, null, null, null},
                new Object[]{12L, "entrust", "finorg", 34L, null, null, null});
        List<Object[]> ids = new ArrayList<>();
        for (long fid = 1; fid <= 12; fid++) {
            ids.add(new Object[]{fid});
        }
        // Every contract gets a header row, because flendernature is read back from that table.
        sql("insert into t_cfm_loancontractbill (fid) values (?)", ids.toArray(new Object[0][]));
        sql("insert into t_cfm_loancontractbill_ba (fid, ffinorginfoid) values (?, ?)",
                new Object[]{2L, 31L}, new Object[]{2L, 32L}, new Object[]{3L, 31L}, new Object[]{3L, 33L});
        // Financial org info 31 and 32 point to orgs 5 and 6, while 33 and 34 point to org 0.
        sql("insert into t_bd_finorginfo (fid, forgid) values (?, ?)", new Object[]{31L, 5L}, new Object[]{32L, 6L}, new Object[]{33L, 0L}, new Object[]{34L, 0L});
        // Partner 70 carries internal company 9 and partner 71 carries 0.
        sql("insert into t_bd_bizpartner (fid, finternalcompanyid) values (?, ?)", new Object[]{70L, 9L}, new Object[]{71L, 0L});

        assertTrue(new LenderNatureUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "tmc", "cfm.sql").isSuccess());

        Map<Long, String> natures = new HashMap<>();
        for (Row row : DB.queryDataSet("test", DBRouteConst.TMC, "select fid, flendernature from t_cfm_loancontractbill")) {
            natures.put(row.getLong("fid"), row.getString("flendernature"));
        }
        String in = "ingroup";
        String out = "outgroup";
        // The expected results: contract 1 (entrust by inner unit) is in and 4 (entrust by bank)
        // is out. Contract 5 (org 5) is in and 6 (org 0) is out. Contract 7 (partner 70) is in and
        // 8 (partner 71) is out. Contract 9 (other) is out. Contract 10 (linklend from invest,
        // debtor partner 70) is in. Contract 12 (org 0) is out.
        assertEquals(List.of(in, in, out, out, in, out, in, out, out, in, out),
                List.of(natures.get(1L), natures.get(2L), natures.get(3L), natures.get(4L), natures.get(5L),
                        natures.get(6L), natures.get(7L), natures.get(8L), natures.get(9L), natures.get(10L),
                        natures.get(12L)));
        // Contract 11, a plain loan from a bank, is expected to get no nature at all.
        assertEquals(null, natures.get(11L));
    }

    @Test
    void reportExportGrantedOnceToRolesHoldingQueryItem() {
        RptExportAuthUpgradeService service = new RptExportAuthUpgradeService();
        // A first run against an empty role item table still reports success.
        assertTrue(service.afterExecuteSqlWithResult("1.0", "1", "sys", "cfm.sql").isSuccess());
        for (String form : List.of("bdim_loandynsumrpt", "bdim_loandyndetailrpt", "bdim_repaymentwarnrpt")) {
            // Role 1 holds query item 47150e89000000ac on all three report forms. Role 2 holds a
            // different item and must be granted nothing.
            sql("insert into t_perm_roleitem (froleid, fformid, fitemid) values (?, ?, ?)",
                    new Object[]{1L, form, "47150e89000000ac"}, new Object[]{2L, form, "0000000000000001"});
        }

        assertTrue(service.afterExecuteSqlWithResult("1.0", "1", "sys", "cfm.sql").isSuccess());
        // The result of this repeated run is not asserted. The grant list below must still hold
        // exactly one row per form.
        service.afterExecuteSqlWithResult("1.0", "1", "sys", "cfm.sql");

        List<String> granted = new ArrayList<>();
        for (Row row : DB.queryDataSet("test", DBRouteConst.SYS,
                "select froleid, fformid from t_perm_roleitem where fitemid = '4730fc9f000004ae' order by fformid")) {
            granted.add(row.getLong("froleid") + " " + row.getString("fformid"));
        }
        assertEquals(List.of("1 bdim_loandyndetailrpt", "1 bdim_loandynsumrpt", "1 bdim_repaymentwarnrpt"), granted);
    }
}
