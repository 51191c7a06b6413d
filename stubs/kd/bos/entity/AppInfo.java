/* Stand-in for the platform's AppInfo (the platform is not here); written from how this module calls it. */
package kd.bos.entity;

public class AppInfo {
    private final String id;

    AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
