// Stand-in for the host platform's class: the metadata of the installed apps.
package kd.bos.entity;

public class AppMetadataCache {

    /** The app of that number; the stand-in's apps are known by their numbers ("bid", "rebm" ...). */
    public static AppInfo getAppInfo(String appNumber) {
        if (appNumber == null || appNumber.trim().isEmpty() || appNumber.contains("_")) {
            throw new IllegalArgumentException("no app " + appNumber);
        }
        return new AppInfo(appNumber);
    }
}
