package kd.scm.bid.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

/**
 * 动态对象工具
 */
public class BidDynamicObjectUtil {

    /**
     * The entity's header fields, comma-joined, for a load that is saved back whole.
     */
    public static String getSelectProperties(String entityName) {
        // Entries are not included; use getAllSelectProperties when entry rows are needed.
        return String.join(",", EntityMetadataCache.getDataEntityType(entityName).getFields().keySet());
    }

    /**
     * Every field of the entity, comma-joined: the header's, then each entry's key and its fields.
     */
    public static String getAllSelectProperties(String entityName) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        // The list holds header fields first, then for each entry its key and its fields, in the
        // metadata maps' order.
        List<String> properties = new ArrayList<>(type.getFields().keySet());
        for (Map.Entry<String, EntityType> entry : type.getAllEntities().entrySet()) {
            // The entry's own key is listed ahead of its fields.
            properties.add(entry.getKey());
            properties.addAll(entry.getValue().getFields().keySet());
        }
        return String.join(",", properties);
    }
}
