// Stand-in for the host platform's interface: an app's shared cache of texts.
package kd.bos.entity.cache;

public interface IBusinessAppCache {

    void put(String key, String value);

    <T> T get(String key, Class<T> type);
}
