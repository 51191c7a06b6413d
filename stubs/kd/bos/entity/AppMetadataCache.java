/* Stand-in for the platform's AppMetadataCache (the platform is not here): an app's id is its number here. */
package kd.bos.entity;

public final class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}
