/*
 * Answers whether a project's bid mode has its bid-clearing flag set, loading the project from the
 * app's "_project" form; a null pk, missing project or missing bid mode gives false.
 */
package kd.scm.bid.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 智能清标
 */
public class BidRebmClearUtils {

    /** Whether the project's bid mode includes intelligent bid clearing (duty 17). */
    public static boolean hasBidClear(String appId, Object projectPk) {
        if (projectPk == null) {
            return false;
        }
        DynamicObject project = BusinessDataServiceHelper.loadSingle(projectPk, appId + "_project");
        DynamicObject bidMode = project == null ? null : project.getDynamicObject("bidmode");
        return bidMode != null && bidMode.getBoolean("bidclear");
    }
}
