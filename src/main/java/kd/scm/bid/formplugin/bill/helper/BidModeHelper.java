/*
 * Answers bid-mode questions by reloading the bid_bidmode record, referenced by a project or given
 * directly, and reading its flags. isPublicBidding(appId, projectId) loads the project entity
 * named from appId and defers to the project overload.
 */
package kd.scm.bid.formplugin.bill.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class BidModeHelper {
    @SdkDeprecated
    public static boolean isPublicBidding(DynamicObject bidProject) {
        // The flag is read from a fresh load of the bid mode by primary key. A project without a
        // bid mode counts as not public.
        DynamicObject bidModel = bidProject.getDynamicObject("bidmode");
        if (bidModel != null) {
            DynamicObject realBidModel = BusinessDataServiceHelper.loadSingle(bidModel.getPkValue(),
                "bid_bidmode", "opentenderflag");
            if (realBidModel.getBoolean("opentenderflag")) {
                return true;
            }
        }
        return false;
    }

    @SdkDeprecated
    public static boolean isPublicBiddingByModel(DynamicObject bidModel) {

        // Same check as the project form, starting from the bid mode itself; null gives false.
        if (bidModel != null) {
            DynamicObject realBidModel = BusinessDataServiceHelper.loadSingle(bidModel.getPkValue(),
                "bid_bidmode", "opentenderflag");
            if (realBidModel.getBoolean("opentenderflag")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取两个字段是否有勾选
     * 
     * @param bidModel
     *            标识
     * @return
     */
    @SdkDeprecated
    public static Map<String, Boolean> hasPublicOrOpen(DynamicObject bidModel) {
        // When bidModel is null the map is empty, so get on bidpublish or bidopen returns null
        // rather than false.
        Map<String, Boolean> result = new HashMap<String, Boolean>();
        if (bidModel != null) {
            DynamicObject realBidModel =
                BusinessDataServiceHelper.loadSingle(bidModel.getPkValue(), "bid_bidmode");
            result.put("bidpublish", realBidModel.getBoolean("bidpublish"));
            result.put("bidopen", realBidModel.getBoolean("bidopen"));
        }
        return result;
    }

    public static boolean isPublicBidding(String appId, Object projectId) {
        if (projectId == null) {
            return false;
        }
        // The entity name is appId plus _project; for appId bid the project entity is bid_project.
        MainEntityType type = EntityMetadataCache.getDataEntityType(appId + "_project");
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(projectId, type);
        return BidModeHelper.isPublicBidding(bidProject);
    }

}
