package kd.scm.bid.common.constant;

/**
 * 表单标识
 */
public class FormTypeConstants {

    /**
     * The form id of a bill in the caller's app: "<app>_" + key, where the app is the package segment after
     * kd.scm ("bid" for kd.scm.bid.*).
     */
    public static String getFormConstant(String key, Class<?> caller) {
        // For a caller such as kd.scm.bid.x.Y, segment 2 is "bid", which gives "bid_" + key. A
        // class with fewer than three package segments throws ArrayIndexOutOfBoundsException.
        String[] packages = caller.getName().split("\\.");
        return packages[2] + "_" + key;
    }
}
