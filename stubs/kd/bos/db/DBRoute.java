package kd.bos.db;

/**
 * Stand-in for the host platform's database route: a name; every route reaches one database.
 */
public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }
}
