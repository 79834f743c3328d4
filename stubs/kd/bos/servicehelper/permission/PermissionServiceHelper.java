package kd.bos.servicehelper.permission;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.permission.model.PermResult;

/**
 * Stand-in for the host platform's permission service: role items are held in t_perm_roleitem
 * of the one stand-in database.
 */
public class PermissionServiceHelper {
    private static final DBRoute ROUTE = new DBRoute("sys");

    /**
     * Each row is {formId, itemId, newFormId, newItemId, Long[]}: every role holding itemId on
     * formId also gets newItemId on newFormId, once.
     */
    public static PermResult appendPermItemAuthUpgrade(List<Object[]> params, StringBuilder processInfo) {
        try {
            DB.executeBatch(ROUTE, "create table if not exists t_perm_roleitem (froleid bigint, fformid varchar(100), fitemid varchar(100))",
                    Collections.singletonList(new Object[0]));
            String sql = "insert into t_perm_roleitem (froleid, fformid, fitemid) select distinct r.froleid, ?, ? from t_perm_roleitem r"
                    + " where r.fformid = ? and r.fitemid = ? and not exists (select 1 from t_perm_roleitem n"
                    + " where n.froleid = r.froleid and n.fformid = ? and n.fitemid = ?)";
            List<Object[]> rows = params.stream().map(p -> new Object[]{p[2], p[3], p[0], p[1], p[2], p[3]}).collect(Collectors.toList());
            int[] granted = DB.executeBatch(ROUTE, sql, rows);
            for (int i = 0; i < granted.length; i++) {
                processInfo.append(String.format("%s %s: %d roles granted; ", params.get(i)[2], params.get(i)[3], granted[i]));
            }
            return new PermResult(true);
        } catch (KDBizException e) {
            processInfo.append(e.getMessage());
            return new PermResult(false);
        }
    }
}
