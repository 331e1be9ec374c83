package kd.scm.bid.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 应用系统参数: an app's parameters at an org, as saved by its parameter form ("<app>_parameter").
 */
public class SystemParamHelper {

    /** The boolean parameter; false when the org has no parameters saved. */
    public static boolean getSystemParameter(String appId, Long orgId, String key) {
        // The entity is the app id plus "_parameter", e.g. "bid_parameter"; only the requested key
        // is loaded.
        DynamicObject parameter = BusinessDataServiceHelper.loadSingle(appId + "_parameter", key,
                new QFilter[]{new QFilter("org", "=", orgId)});
        return parameter != null && parameter.getBoolean(key);
    }

    /** The parameter's value as saved, or its default (a checkbox's false) when the org has no parameters saved. */
    public static Object getSystemParameterValue(String appId, long orgId, String key) {
        DynamicObject parameter = BusinessDataServiceHelper.loadSingle(appId + "_parameter", key,
                new QFilter[]{new QFilter("org", "=", orgId)});
        // A new, unsaved object supplies the field's default when the org has no saved row.
        return (parameter == null ? BusinessDataServiceHelper.newDynamicObject(appId + "_parameter") : parameter).get(key);
    }
}
