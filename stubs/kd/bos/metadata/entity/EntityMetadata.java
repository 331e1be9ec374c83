// Stand-in for the host platform's class: an entity's design metadata; its items are the entity's
// declared header fields (entities.json), each with its key as id.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;

public class EntityMetadata {

    private final String number;
    private final List<EntityItem<?>> items = new ArrayList<>();

    public EntityMetadata(String number) {
        this.number = number;
        for (String field : EntityMetadataCache.getDataEntityType(number).getFields().keySet()) {
            EntityItem<Object> item = new EntityItem<>();
            item.setId(field);
            item.setKey(field);
            items.add(item);
        }
    }

    public String getNumber() {
        return number;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
