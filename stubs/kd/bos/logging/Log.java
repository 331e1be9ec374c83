// Stand-in for the host platform's interface: a log.
package kd.bos.logging;

public interface Log {

    void info(String message);

    void error(String message, Throwable e);
}
