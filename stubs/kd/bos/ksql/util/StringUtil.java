// Stand-in for the host platform's class: string helpers of its SQL layer.
package kd.bos.ksql.util;

public class StringUtil {

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
