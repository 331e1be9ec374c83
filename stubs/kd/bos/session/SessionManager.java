// Stand-in for the host platform's class: attributes kept in a user's session.
package kd.bos.session;

import java.util.HashMap;
import java.util.Map;

public class SessionManager {

    private static final Map<String, Map<String, Object>> SESSIONS = new HashMap<>();

    public static synchronized Object getAttributeFromSession(String sessionId, String key) {
        Map<String, Object> session = SESSIONS.get(sessionId);
        return session == null ? null : session.get(key);
    }

    public static synchronized void setAttributeToSession(String sessionId, String key, Object value) {
        SESSIONS.computeIfAbsent(sessionId, k -> new HashMap<>()).put(key, value);
    }
}
