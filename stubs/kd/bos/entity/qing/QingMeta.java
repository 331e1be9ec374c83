// Stand-in for the host platform's class: what a chart's data is made of.
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.List;

public class QingMeta {

    private final List<EntryEntity> entryEntities = new ArrayList<>();
    private final List<Field> columns = new ArrayList<>();

    public void addEntryEntity(EntryEntity entity) {
        entryEntities.add(entity);
    }

    public void addColumn(Field column) {
        columns.add(column);
    }

    public List<Field> getColumns() {
        return columns;
    }
}
