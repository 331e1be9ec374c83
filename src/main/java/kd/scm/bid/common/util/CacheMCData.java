/*
 * Reads one attribute of a portal session from a static concurrent map keyed by session id. A null
 * id, an unknown session or a missing key all give null.
 */
package kd.scm.bid.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 供应商门户的会话缓存：会话 id - (属性 - 值)，由门户登录写入
 */
public class CacheMCData {

    private static final Map<String, Map<String, Object>> SESSIONS = new ConcurrentHashMap<>();

    public static Object getAttribute(String globalSessionId, String key) {
        Map<String, Object> session = globalSessionId == null ? null : SESSIONS.get(globalSessionId);
        return session == null ? null : session.get(key);
    }
}
