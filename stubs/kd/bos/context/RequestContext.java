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

    public long getCurrUserId() {
        return Long.parseLong(getUserId());
    }

    public String getTenantCode() {
        return System.getProperty("bos.tenant.code", "tenant");
    }

    public String getUserName() {
        return System.getProperty("bos.user.name", "user" + getUserId());
    }

    public kd.bos.lang.Lang getLang() {
        return kd.bos.lang.Lang.valueOf(System.getProperty("bos.lang", "zh_CN"));
    }

    public String getClientUrl() {
        return System.getProperty("bos.client.url", "http://localhost:8080/ierp");
    }

    public String getClient() {
        // Fixed here, unlike the host, which gives the current request's client.
        return "web";
    }

    public String getLoginIP() {
        return "127.0.0.1";
    }

    public String getGlobalSessionId() {
        return "session" + getUserId();
    }
}
