/*
 * Builds and sends supplier invitation result messages for the bid app and one other app. Both
 * entry points reload the invitation by its id from the appId-prefixed invitation entity, walk its
 * section rows and their supplier rows, and turn each chosen row into an IntationEntity through
 * buildInfo. Each entity is then saved as one message record and passed to sendMsg, which picks a
 * success or fail template by the entity's type and sends to the user ids collected for it. The
 * public path takes every enrollment row, the private path only accepted ones.
 */
package kd.scm.bid.formplugin.bill.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.util.MessageCenterHelper;
import kd.scm.bid.common.util.MessageChannelUtil;
import kd.scm.bid.common.util.SupplierHelper;
import kd.scm.bid.formplugin.bill.entity.IntationEntity;

/**
 * @description: 邀请供应商
 **/

public class InvItationMessageAuxiliary {

    /**
     * 公开 信息
     * @param supplierInvitation DynamicObject
     * @param appId appid
     * @param bidProject DynamicObject
     */
    public void publicIntationMessage(DynamicObject supplierInvitation,String appId, DynamicObject bidProject){
        // The passed object supplies only its key; all later reads use the reloaded record.
        long invitationId=(Long)supplierInvitation.getPkValue();
        supplierInvitation = BusinessDataServiceHelper.loadSingle(invitationId, appId + "_supplierinvitation");
        DynamicObjectCollection bidEnrollSectionColl = supplierInvitation.getDynamicObjectCollection("bidenrollsection");
        DynamicObjectCollection bidSectionColl = supplierInvitation.getDynamicObjectCollection("bidsection");
        // This returns early when there are no bid sections, although the rows read below come
        // from bidenrollsection.
        if(bidSectionColl==null || bidSectionColl.isEmpty()){
            return;
        }
        List<IntationEntity> intationEntityList = new ArrayList<IntationEntity>();
        // Every supplierenrollentry row in every enrollment section yields one entity, with no
        // status check.
        bidEnrollSectionColl.forEach(second-> {
                    String sectionName = second.getString("entrysectionname");
                    DynamicObjectCollection supplierEntrys = second.getDynamicObjectCollection("supplierenrollentry");
                    supplierEntrys.forEach(subRow->{
                                IntationEntity intationEntity = buildInfo(appId, subRow, sectionName,bidProject,invitationId);
                                intationEntityList.add(intationEntity);
                            });
            });
        if(intationEntityList.isEmpty()){
            return;
        }
        intationEntityList.forEach(intationEntity->{
            DynamicObject msgObj;
            // Any appId other than bid uses the rebm send-message entity.
            if("bid".equals(appId)){
                msgObj = BusinessDataServiceHelper.newDynamicObject("bid_invitationsendmessage");
            }else{
                msgObj = BusinessDataServiceHelper.newDynamicObject("rebm_invitationsendmessag");
            }
            msgObj.set("invitationid",intationEntity.getInvitationid());
            msgObj.set("section",intationEntity.getSectionName());
            msgObj.set("projectname",intationEntity.getProjectname());
            msgObj.set("project",intationEntity.getProjectId());
            msgObj.set("supplier_name",intationEntity.getSupplierName());
            msgObj.set("suppliercomment",intationEntity.getSuppliercomment());
            msgObj.set("type",intationEntity.getType());
            // Each message is saved on its own before sending, so the record exists when sendMsg
            // reads its key.
            SaveServiceHelper.save(new DynamicObject[]{msgObj});
            sendMsg(appId, msgObj, intationEntity);

        });
    }
    /**
     * Returns one entity for a supplier row of either entry type; the row's entity type name picks
     * the fields: supplierentry rows use supplier, isrecommend, projectpartner and
     * suppliercomment, other rows use enrollsupplier, isinvitation, applyuser and
     * enrollsuppliercomment, and type is "1" when the flag is true, else "0".
     */
    public IntationEntity buildInfo(String appId, DynamicObject subRow,String sectionName, DynamicObject bidProject,Long invitationId){
        IntationEntity intationEntity = new IntationEntity();
        DynamicObject supplier;
        if("supplierentry".equals(subRow.getDynamicObjectType().getName())){
            supplier = subRow.getDynamicObject("supplier");
        }else{
            supplier = subRow.getDynamicObject("enrollsupplier");
        }
        // The name is taken before the swap below, so it is the row's own supplier name.
        intationEntity.setSupplierName(supplier.getString("name"));
        intationEntity.setSectionName(sectionName);
        intationEntity.setProjectname(bidProject.getString("name"));
        intationEntity.setProjectId(bidProject.getPkValue());
        intationEntity.setInvitationid(String.valueOf(invitationId));
        // Outside the bid app the supplier is replaced by the linked system supplier when one is
        // found, and only that id is used to find the admin user.
        if (!"bid".equals(appId)) {
            DynamicObject bdSupplier = SupplierHelper.getSysSupByRESMSup(supplier.getLong("id"));
            if (bdSupplier != null) {
                supplier = bdSupplier;
            }
        }
        // The supplier's admin user is added first, then the row's partner or applicant if set;
        // with neither, the list holds one entry.
        Long adminUserId = SupplierHelper.listAdminUserIdBySupplier(supplier.getLong("id"));
        intationEntity.getReceiveuserIdList().add(adminUserId);
        if("supplierentry".equals(subRow.getDynamicObjectType().getName())) {
            if (subRow.getBoolean("isrecommend")) {
                intationEntity.setType("1");
            } else {
                intationEntity.setType("0");
            }
            DynamicObject user = subRow.getDynamicObject("projectpartner");
            if (null != user) {
                intationEntity.getReceiveuserIdList().add(user.getLong("id"));
            }

            intationEntity.setSuppliercomment(subRow.getString("suppliercomment"));

        }else{
            if (subRow.getBoolean("isinvitation")) {
                intationEntity.setType("1");
            } else {
                intationEntity.setType("0");
            }
            DynamicObject user = subRow.getDynamicObject("applyuser");
            if (null != user) {
                intationEntity.getReceiveuserIdList().add(user.getLong("id"));
            }
            intationEntity.setSuppliercomment(subRow.getString("enrollsuppliercomment"));
        }
        return intationEntity;
    }

    /**
     * 私有邀请 信息
     * @param supplierInvitation DynamicObject
     * @param appId appid
     * @param bidProject DynamicObject
     */
    public void privateInvitation(DynamicObject supplierInvitation,String appId, DynamicObject bidProject) {
        // The id is read from the id field here, while the public path uses the primary key.
        Long invitationId = supplierInvitation.getLong("id");
        supplierInvitation = BusinessDataServiceHelper.loadSingle(invitationId, appId + "_supplierinvitation");
        DynamicObjectCollection bidSectionColl = supplierInvitation.getDynamicObjectCollection("bidsection");
        long sourcebillid=supplierInvitation.getLong("sourcebillid");
        // A nonzero source bill id marks a repeated invitation, in which only accepted rows
        // flagged isnew are messaged; with sourcebillid 0 every accepted row is.
        boolean isAgain=sourcebillid!=0;
        List<IntationEntity> intationEntityList = new ArrayList<IntationEntity>();
        bidSectionColl.forEach(second-> {
            String sectionName = second.getString("sectionname");
            DynamicObjectCollection supplierEntrys = second.getDynamicObjectCollection("supplierentry");
            supplierEntrys.forEach(subRow->{
                // Rows in any status other than ACCEPTED are skipped in both cases.
                String invitationstatus = subRow.getString("invitationstatus");
                if("ACCEPTED".equals(invitationstatus)) {
                    if (isAgain) {
                        if (subRow.getBoolean("isnew")) {
                            IntationEntity intationEntity = buildInfo(appId, subRow, sectionName,bidProject,invitationId);
                            intationEntityList.add(intationEntity);
                        }
                    } else {
                        IntationEntity intationEntity = buildInfo(appId, subRow, sectionName,bidProject,invitationId);
                        intationEntityList.add(intationEntity);
                    }
                }

            });
        });
        if(intationEntityList.isEmpty()){
            return;
        }
        intationEntityList.forEach(intationEntity->{
            DynamicObject msgObj;
            if("bid".equals(appId)){
                msgObj = BusinessDataServiceHelper.newDynamicObject("bid_invitationsendmessage");
            }else{
                msgObj = BusinessDataServiceHelper.newDynamicObject("rebm_invitationsendmessag");
            }
            msgObj.set("invitationid",intationEntity.getInvitationid());
            msgObj.set("section",intationEntity.getSectionName());
            msgObj.set("projectname",intationEntity.getProjectname());
            msgObj.set("project",intationEntity.getProjectId());
            msgObj.set("suppliercomment",intationEntity.getSuppliercomment());
            msgObj.set("supplier_name",intationEntity.getSupplierName());
            msgObj.set("type",intationEntity.getType());
            SaveServiceHelper.save(new DynamicObject[]{msgObj});
            sendMsg(appId, msgObj, intationEntity);
        });
    }

    /**
     * 消息发送
     * @param appId 应用id
     * @param msgObj 消息model data
     * @param intationEntity IntationEntity
     */
    public void sendMsg(String appId, DynamicObject msgObj, IntationEntity intationEntity) {
        // Title and content are left null, and the template scene set below decides the wording:
        // type "1" maps to success, anything else to fail.
        HashMap<String, Object> msgParam = new HashMap<>();
        msgParam.put("appId", appId);
        msgParam.put("operation", "audit");
        msgParam.put("title", null);
        msgParam.put("content", null);
        // pkId points at the invitation, while id carries the saved message record's key.
        msgParam.put("pkId", intationEntity.getInvitationid());
        if("bid".equals(appId)){
            msgParam.put("formId", "bid_supplierinvitation");
        }else{
            msgParam.put("formId", "rebm_supplierinvitation");
        }
        msgParam.put("msgentity", "bid_invitationsendmessage");
        msgParam.put("id", msgObj.getPkValue());
        if(intationEntity.getType().equals("1")){
            msgParam.put("tplScene", "success");
        }else{
            msgParam.put("tplScene", "fail");
        }
        // The scene and the message entity name together choose the notify channels through
        // MessageChannelUtil.
        String notifyTypes = MessageChannelUtil.getNotifyType(msgParam.get("tplScene").toString(),
                msgParam.get("msgentity").toString());
        // The receivers are exactly the ids collected for this entity in buildInfo.
        MessageCenterHelper.sendMessagesToOpetator(msgParam, false, intationEntity.getReceiveuserIdList(),notifyTypes);
    }

    /**
     * Maps each supplier id to its business user through the given map; suppliers without an entry
     * are skipped, an empty map gives an empty set, and a user shared by several suppliers appears
     * once.
     */
    protected Set<Long> getReceiveUserIds(Set<Long> supplierIds, Map<Long, Long> supplierBizUsers) {
        Set<Long> receiveUserIds = new HashSet<>(16);
        if (CollectionUtils.isEmpty(supplierBizUsers)) {
            return receiveUserIds;
        } else {
            for (Long supplierId : supplierIds) {
                if (supplierBizUsers.containsKey(supplierId)) {
                    receiveUserIds.add(supplierBizUsers.get(supplierId));
                }
            }

            return receiveUserIds;
        }
    }
}
