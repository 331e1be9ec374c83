// Stand-in for the host platform's class: string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
