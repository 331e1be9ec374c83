// Stand-in for the host platform's class: the cache shared by all users of an app, in memory.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BusinessAppCache implements IBusinessAppCache {

    private static final Map<String, BusinessAppCache> APPS = new ConcurrentHashMap<>();

    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static IBusinessAppCache get(String appId) {
        return APPS.computeIfAbsent(appId, k -> new BusinessAppCache());
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }
}
