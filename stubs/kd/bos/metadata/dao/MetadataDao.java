// Stand-in for the host platform's class: reads design metadata. A form's or entity's id is its number.
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {

    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    /** A FormMetadata or an EntityMetadata. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return category == MetaCategory.Form ? new FormMetadata(id) : new EntityMetadata(id);
    }
}
