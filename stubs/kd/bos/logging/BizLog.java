// Stand-in for the host platform's class: the business log, kept in memory.
package kd.bos.logging;

import java.util.ArrayList;
import java.util.List;

public class BizLog {

    private static final List<String> LINES = new ArrayList<>();

    public static synchronized void log(String message) {
        LINES.add(message);
    }
}
