/*
 * Builds an AppLogInfo operation-log entry from the caller's operation name and description,
 * adding user, org, client and IP values from the current RequestContext and the time from
 * TimeServiceHelper. The business app id is swapped for the id in the app's cached metadata. It is
 * left empty when the given id is blank, equals "bos" ignoring case, or has no cached app info.
 */
package kd.scm.bid.formplugin.bill.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 
 * Description: 操作日志工具类
 *
 */
public class OperationLogUtil {
    
    /**
     * 构建操作日志实体。
     * @param opName 日志操作名称，例如：提交，作废操作。
     * @param opDescription 日志操作描述，例如：【客户】， 【单据编号】提交，作废。
     * @param bizAppId 当前业务单据所属的appId
     * @param bizEntityNumber 当前业务单据实体编码
     * @return
     */
    @SdkDeprecated
    public static AppLogInfo buildLogInfo(String opName, String opDescription, String bizAppId, String bizEntityNumber) {
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        String appId = "";
        if (StringUtils.isNotBlank(bizAppId) && !StringUtils.equalsIgnoreCase("bos", bizAppId)) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(bizAppId);
            if (null != appInfo) {
                appId = appInfo.getId();
            }
        }
        logInfo.setBizAppID(appId);
        logInfo.setBizObjID(bizEntityNumber);
        logInfo.setOrgID(RequestContext.get().getOrgId());
        logInfo.setOpTime(TimeServiceHelper.now());
        // The same client value from the context fills both client type and client name.
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setClientName(RequestContext.get().getClient());
        logInfo.setOpName(opName);
        logInfo.setOpDescription(opDescription);
        return logInfo;
    }
}
