// Stand-in for the host platform's class: attributes kept in a user's session. Nothing in this program sets one,
// so the stand-in's sessions hold none.
package kd.bos.session;

public class SessionManager {

    public static Object getAttributeFromSession(String sessionId, String key) {
        return null;
    }
}
