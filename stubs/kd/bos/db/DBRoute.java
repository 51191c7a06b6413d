/* Stand-in for the platform's DBRoute (the platform is not here); written from how this module calls it. */
package kd.bos.db;

public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    /** Stand-in extra: the db key given at construction. */
    public String getRouteKey() {
        return routeKey;
    }
}
