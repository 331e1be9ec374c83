package kd.scm.bid.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 消息渠道: the notify channels configured for a message scene of an entity (msg_template records).
 */
public class MessageChannelUtil {

    /** The channels, comma separated, or null when the scene has none configured. */
    public static String getNotifyType(String tplScene, String msgEntity) {
        // Only a template matching both the scene and the entity number counts.
        DynamicObject template = QueryServiceHelper.queryOne("msg_template", "notifytype",
                new QFilter[]{new QFilter("scene", "=", tplScene), new QFilter("entitynumber", "=", msgEntity)});
        return template == null ? null : template.getString("notifytype");
    }
}
