package kd.scm.bid.common.util;

import kd.bos.entity.EntityMetadataCache;

/**
 * 动态对象工具
 */
public class BidDynamicObjectUtil {

    /**
     * The entity's header fields, comma-joined, for a load that is saved back whole.
     */
    public static String getSelectProperties(String entityName) {
        return String.join(",", EntityMetadataCache.getDataEntityType(entityName).getFields().keySet());
    }
}
