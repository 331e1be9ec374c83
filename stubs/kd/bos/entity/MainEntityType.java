// Stand-in for the host platform's class: an entity with its entries.
package kd.bos.entity;

import java.util.Map;
import java.util.TreeMap;

public class MainEntityType extends EntityType {

    private final Map<String, EntityType> entries = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public MainEntityType(String name) {
        super(name);
    }

    /** The entries, keyed by entry key. */
    public Map<String, EntityType> getAllEntities() {
        return entries;
    }
}
