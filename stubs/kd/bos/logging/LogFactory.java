// Stand-in for the host platform's class: gives a class its log, written to standard error.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> owner) {
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println(owner.getSimpleName() + ": " + message);
            }

            @Override
            public void error(String message, Throwable e) {
                // The throwable is dropped here; the platform's log records it.
                System.err.println(owner.getSimpleName() + ": " + message);
            }
        };
    }
}
