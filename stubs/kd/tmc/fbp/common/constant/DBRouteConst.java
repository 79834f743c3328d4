package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

/**
 * Stand-in for the treasury base library's database routes.
 */
public class DBRouteConst {
    public static final DBRoute TMC = new DBRoute("tmc");
    public static final DBRoute SYS = new DBRoute("sys");
}
