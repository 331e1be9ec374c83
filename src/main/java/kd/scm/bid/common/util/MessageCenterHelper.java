/*
 * Builds platform message-center notifications for suppliers or for given users, then sends them.
 * The supplier overloads loop over suppliers and write supplierId and supplierBizUser into the
 * caller's shared param map before each call to a single-message builder, so the map is changed
 * and keeps the last supplier's values afterwards. Each builder returns early when the "msg"
 * system parameter for param's appId at the root org is off. Otherwise it collects receivers,
 * fills a MessageInfo from param keys, may append a content URL, and hands the message to
 * sendMessage(MessageInfo). The sendMessage builders read pkId and formId, while sendMessages and
 * sendMessagesToOpetator read id and msgentity and also set a notify type.
 */
package kd.scm.bid.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.sdk.annotation.SdkDeprecated;

public class MessageCenterHelper {
    /**
     * Only entries with a nonzero id and a supplier reference are notified, one message per entry.
     * supplierBizUser is not set here, so whatever value the caller left in param applies to every
     * supplier.
     */
    public static void sendMessage(Map<String, Object> param, DynamicObjectCollection supplierEntryColl, boolean isUrl) {
        for (DynamicObject supplierEntry : supplierEntryColl) {
            if (supplierEntry.getLong("id") != 0 && supplierEntry.getDynamicObject("supplier") != null) {
                param.put("supplierId", (Long) supplierEntry.getDynamicObject("supplier").getPkValue());
                sendMessage(param, isUrl);
            }
        }

    }

    /**
     * The biz user is looked up in supplierBizUsers for each supplier id. A missing entry puts
     * null, which the builder treats as no extra receiver.
     */
    public static void sendMessage(Map<String, Object> param, boolean isUrl, Set<Long> supplierIds, Map supplierBizUsers) {
        for (Long supplierId : supplierIds) {
            param.put("supplierId", supplierId);
            param.put("supplierBizUser", (Long) supplierBizUsers.get(supplierId));
            sendMessage(param, isUrl);
        }

    }

    /**
     * The admin user of supplierId is always a receiver. supplierBizUser is added only when it is
     * non-null, nonzero and different from the admin, so the same user never appears twice. Reads
     * appId, supplierId, pkId, formId, operation, title, content, tplScene and urlParams from
     * param.
     */
    public static void sendMessage(Map<String, Object> param, boolean isUrl) {

        if (!SystemParamHelper.getSystemParameter((String) param.get("appId"),
                OrgUnitHelper.ROOT_ORG_ID, "msg")) {
            return;
        }

        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setType("message");
        messageInfo.setSenderId(Long.parseLong(RequestContext.get().getUserId()));
        messageInfo.setSenderName(RequestContext.get().getUserName());
        List<Long> receiveUserIds = new ArrayList<Long>();
        Long adminUserId = SupplierHelper.listAdminUserIdBySupplier((Long) param.get("supplierId"));
        // 获取供应商管理员
        receiveUserIds.add(adminUserId);
        // 如果有业务联系人则也加入接收人中
        Long supplierBizUser = (Long) param.get("supplierBizUser");
        if (supplierBizUser != null && supplierBizUser != 0) {
            if (!adminUserId.equals(supplierBizUser)) {
                receiveUserIds.add(supplierBizUser);
            }
        }
        messageInfo.setUserIds(receiveUserIds);
        messageInfo.setBizDataId((Long) param.get("pkId"));
        messageInfo.setEntityNumber((String) param.get("formId"));
        messageInfo.setOperation((String) param.get("operation"));
        messageInfo.setTitle((String) param.get("title"));
        messageInfo.setContent((String) param.get("content"));
        messageInfo.setSignleEmail(true);
        messageInfo.setTplScene((String) param.get("tplScene"));
        // 构建url
        @SuppressWarnings("unchecked")
        List<String> urlParams = (List<String>) param.get("urlParams");
        // The URL is built only when isUrl is set and urlParams is non-empty. Each listed name is
        // used both as the query key and as the lookup key into param. Example: urlParams [pkId,
        // formId] with pkId 100 and formId bid_x gives
        // clientUrl?pkId=100&formId=bid_x&checkRightAppId= followed by appId. A name absent from
        // param is written as the text null by string concatenation.
        if (isUrl && urlParams != null && urlParams.size() > 0) {
            StringBuilder buf = new StringBuilder();
            String contentUrl = RequestContext.get().getClientUrl();
            buf.append(contentUrl);
            int urlParamIndex = 0;

            for (String urlParam : urlParams) {
                // The first parameter opens the query string with ?, and later ones are joined
                // with &.
                if (urlParamIndex == 0) {
                    String temp = "?" + urlParam + "=" + param.get(urlParam);
                    buf.append(temp);
                } else {
                    String temp = "&" + urlParam + "=" + param.get(urlParam);
                    buf.append(temp);
                }
                urlParamIndex++;
            }
            // Appended after the loop, which has added at least one parameter, so it is joined
            // with &.
            buf.append("&checkRightAppId=");
            buf.append(param.get("appId"));
            messageInfo.setContentUrl(buf.toString());
        }
        sendMessage(messageInfo);
    }
    
    
    @SdkDeprecated
    public static void sendMessages(HashMap<String, Object> param, boolean isUrl, Set<Long> supplierIds, Map<Long, Long> supplierBizUsers) {
        for (Long supplierId : supplierIds) {
            param.put("supplierId", supplierId);
            param.put("supplierBizUser", supplierBizUsers.get(supplierId));
            sendMessages(param, isUrl);
        }
    }

    /**
     * Differs from sendMessage(Map, boolean) in the keys it reads: id for the business data and
     * msgentity for the entity. It also sets a notify type. Single-email is set later by
     * sendMessage(MessageInfo).
     */
    public static void sendMessages(HashMap<String, Object> param, boolean isUrl) {

        if (!SystemParamHelper.getSystemParameter((String) param.get("appId"),
                OrgUnitHelper.ROOT_ORG_ID, "msg")) {
            return;
        }

        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setType("message");
        messageInfo.setSenderId(Long.parseLong(RequestContext.get().getUserId()));
        messageInfo.setSenderName(RequestContext.get().getUserName());
        List<Long> receiveUserIds = new ArrayList<Long>();
        Long adminUserId = SupplierHelper.listAdminUserIdBySupplier((Long) param.get("supplierId"));
        // 获取供应商管理员
        receiveUserIds.add(adminUserId);
        // 如果有业务联系人则也加入接收人中
        Long supplierBizUser = (Long) param.get("supplierBizUser");
        if (supplierBizUser != null && supplierBizUser != 0) {
            if (!adminUserId.equals(supplierBizUser)) {
                receiveUserIds.add(supplierBizUser);
            }
        }
        messageInfo.setUserIds(receiveUserIds);
        messageInfo.setBizDataId((Long) param.get("id"));
        messageInfo.setEntityNumber((String) param.get("msgentity"));
        messageInfo.setOperation((String) param.get("operation"));
        messageInfo.setTitle((String) param.get("title"));
        String content = (String) param.get("content");
        messageInfo.setContent(content);
        messageInfo.setTplScene((String) param.get("tplScene"));
        // 构建url
        @SuppressWarnings("unchecked")
        List<String> urlParams = (List<String>) param.get("urlParams");
        if (isUrl && urlParams != null && urlParams.size() > 0) {
            String contentUrl = RequestContext.get().getClientUrl();
            StringBuilder buf = new StringBuilder();
            buf.append(contentUrl);

            int urlParamIndex = 0;

            for (String urlParam : urlParams) {
                if (urlParamIndex == 0) {
                    String temp = "?" + urlParam + "=" + param.get(urlParam);
                    buf.append(temp);
                } else {
                    String temp = "&" + urlParam + "=" + param.get(urlParam);
                    buf.append(temp);
                }
                urlParamIndex++;
            }
            buf.append("&checkRightAppId=");
            buf.append(param.get("appId"));
            messageInfo.setContentUrl(buf.toString());
        }

        // The notify type is derived from the template scene and the message entity.
        String notifyType = MessageChannelUtil.getNotifyType((String) param.get("tplScene"),
                (String) param.get("msgentity"));
        messageInfo.setNotifyType(notifyType);

        sendMessage(messageInfo);
    }

    /**
     * Every builder in this class ends here. Single-email is forced on before the message goes to
     * the platform message center, so a caller cannot send it with single-email off.
     */
    public static void sendMessage(MessageInfo messageInfo) {
        messageInfo.setSignleEmail(true);
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    @SdkDeprecated
    public static void sendMessagesToOpetator(HashMap<String, Object> param, boolean isUrl, List<Long> receiveUserIds) {
        sendMessagesToOpetator(param, isUrl, receiveUserIds, MessageChannelUtil.getNotifyType((String) param.get("tplScene"),
                (String) param.get("msgentity")));
    }

    /** As the three-argument form, with the notify type given by the caller. */
    public static void sendMessagesToOpetator(HashMap<String, Object> param, boolean isUrl, List<Long> receiveUserIds, String notifyType) {
        // Unlike the supplier builders, this form takes the receivers as given, with no admin
        // lookup and no duplicate check.
        if (!SystemParamHelper.getSystemParameter((String) param.get("appId"),
                OrgUnitHelper.ROOT_ORG_ID, "msg")) {
            return;
        }
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setType("message");
        messageInfo.setSenderId(Long.parseLong(RequestContext.get().getUserId()));
        messageInfo.setSenderName(RequestContext.get().getUserName());
        messageInfo.setUserIds(receiveUserIds);
        messageInfo.setBizDataId((Long) param.get("id"));
        messageInfo.setEntityNumber((String) param.get("msgentity"));
        messageInfo.setOperation((String) param.get("operation"));
        messageInfo.setTitle((String) param.get("title"));
        messageInfo.setContent((String) param.get("content"));
        messageInfo.setSignleEmail(true);
        messageInfo.setNotifyType(notifyType);
        messageInfo.setTplScene((String) param.get("tplScene"));
        // 构建url
        @SuppressWarnings("unchecked")
        List<String> urlParams = (List<String>) param.get("urlParams");
        if (isUrl && urlParams != null && urlParams.size() > 0) {
            String contentUrl = RequestContext.get().getClientUrl();
            StringBuilder buf = new StringBuilder();
            buf.append(contentUrl);
            int urlParamIndex = 0;

            for (String urlParam : urlParams) {
                if (urlParamIndex == 0) {
                    String temp = "?" + urlParam + "=" + param.get(urlParam);
                    buf.append(temp);
                } else {
                    String temp = "&" + urlParam + "=" + param.get(urlParam);
                    buf.append(temp);
                }
                urlParamIndex++;
            }
            buf.append("&checkRightAppId=");
            buf.append(param.get("appId"));
            messageInfo.setContentUrl(buf.toString());
        }
        sendMessage(messageInfo);
    }

    /**
     * An entry needs a nonzero id and a supplier. A zero invitation user id is dropped by the
     * receiver check in sendMessages, which leaves only the supplier admin as receiver.
     */
    public static void sendMessages(HashMap<String, Object> msgParam, DynamicObjectCollection supplierEntryColl, boolean isUrl) {
        for (DynamicObject supplierEntry : supplierEntryColl) {
            if (supplierEntry.getLong("id") != 0 && supplierEntry.getDynamicObject("supplier") != null) {
                // supplierBizUser is taken from the entry's invitation user.
                msgParam.put("supplierBizUser",supplierEntry.getLong("invitationuser.id"));
                msgParam.put("supplierId", (Long) supplierEntry.getDynamicObject("supplier").getPkValue());
                sendMessages(msgParam, isUrl);

            }
        }
    }

    @SdkDeprecated
    public static void sendMessages(HashMap<String, Object> msgParam, DynamicObject supplierEntry, boolean isUrl) {
        msgParam.put("supplierBizUser", supplierEntry.getLong("invitationuser.id"));
        msgParam.put("supplierId", (Long) supplierEntry.getDynamicObject("supplier").getPkValue());
        
        sendMessages(msgParam, isUrl);
        
    }

}
