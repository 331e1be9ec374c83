/*
 * Checks whether the current user holds a permission item, given by its number, for an org within
 * an app and entity.
 */
package kd.scm.bid.formplugin.bill.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class PermissionHepler {
    @SdkDeprecated
    public static boolean checkPermission(String number, Long orgId, String appId, String entityNum) {
        QFilter[] filter = new QFilter[] {
                new QFilter("number", "=", number),};
        DynamicObject permissionObj =
                BusinessDataServiceHelper.loadSingle("perm_permitem", "id,number", filter);
        int hasPermission = 0;
        // An unknown permission number yields false. Otherwise the org-dimension check counts as
        // granted only when it returns 1.
        if (permissionObj != null) {
            Long userId = Long.parseLong(RequestContext.get().getUserId());
            String permItemId = permissionObj.get("id").toString();
            hasPermission = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, appId,
                    entityNum, permItemId);
        }
        return hasPermission == 1 ? true : false;
    }
}
