// Stand-in for the host platform's class: an entity with its entries.
package kd.bos.entity;

import java.util.Map;
import java.util.TreeMap;

public class MainEntityType extends EntityType {

    private final Map<String, EntityType> entries = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public MainEntityType(String name) {
        super(name);
    }

    /** A copy with copies of its entries, so properties registered on it leave this type as it is. */
    @Override
    public MainEntityType clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName());
        getFields().values().forEach(copy::addField);
        for (Map.Entry<String, EntityType> entry : entries.entrySet()) {
            EntityType entryCopy = new EntryType(entry.getValue().getName());
            entry.getValue().getFields().values().forEach(entryCopy::addField);
            copy.entries.put(entry.getKey(), entryCopy);
        }
        return copy;
    }

    /** The stand-in indexes properties as they are registered: nothing to rebuild. */
    public void createPropIndexsNoCache() {
    }

    /** The entries, keyed by entry key. */
    public Map<String, EntityType> getAllEntities() {
        return entries;
    }
}
