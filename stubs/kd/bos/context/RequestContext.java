// Stand-in for the host platform's class: the current user and org, from the settings
// bos.user.id and bos.org.id (system properties), with defaults.
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return System.getProperty("bos.user.id", "1001");
    }

    public long getOrgId() {
        return Long.parseLong(System.getProperty("bos.org.id", "100000"));
    }
}
