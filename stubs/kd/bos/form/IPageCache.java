// Stand-in for the host platform's interface: a form's page cache, text values by key.
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    /** A null value removes the key. */
    void put(String key, String value);

    default void remove(String key) {
        put(key, null);
    }
}
