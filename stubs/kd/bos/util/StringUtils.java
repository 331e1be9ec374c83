// Stand-in for the host platform's class: string helpers.
package kd.bos.util;

public class StringUtils {

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
