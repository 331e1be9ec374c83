// Stand-in for the host platform's class: a form's design metadata. Its items are the grids of the
// entity's declared entries (entities.json), each with a column per declared entry field.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;

public class FormMetadata {

    private final String entityId;

    public FormMetadata(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    /** The stand-in's items read the entity's declared fields themselves. */
    public void bindEntityMetadata(EntityMetadata entityMetadata) {
    }

    public List<ControlAp<?>> getItems() {
        List<ControlAp<?>> items = new ArrayList<>();
        for (EntityType entry : EntityMetadataCache.getDataEntityType(entityId).getAllEntities().values()) {
            EntryAp entryAp = new EntryAp();
            entryAp.setId(entry.getName());
            entryAp.setKey(entry.getName());
            for (String field : entry.getFields().keySet()) {
                EntryFieldAp column = new EntryFieldAp();
                column.setId(field);
                column.setKey(field);
                entryAp.getItems().add(column);
            }
            items.add(entryAp);
        }
        return items;
    }
}
