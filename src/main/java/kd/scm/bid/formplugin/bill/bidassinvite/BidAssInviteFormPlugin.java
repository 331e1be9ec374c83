/*
 * Drives the desktop form where an expert answers an evaluation invitation by joining or avoiding
 * it. After binding, it shows a preview form inside the page, filled with the invitation text,
 * times and remaining seconds. Before either answer, it reloads the stored bill and blocks the
 * answer unless the bill is still waiting. Join writes back right after the operation; avoid opens
 * a modal reason dialog and writes back, then messages project members, only once the dialog
 * returns data. backWrite stores the answer on the invitation and copies it onto the matching
 * expert's row of the linked extraction bill.
 */
package kd.scm.bid.formplugin.bill.bidassinvite;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.bidassinvite.BidAssInviteSureStatusEnum;
import kd.scm.bid.common.util.MessageCenterHelper;

public class BidAssInviteFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for item clicks on the main toolbar.
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 隐藏明细
        this.getView().setVisible(Boolean.FALSE, "fs_baseinfo");
        // 隐藏附件面板
        this.getView().setVisible(Boolean.FALSE, "attachmentpanel");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Date sureFinishTime = (Date) this.getModel().getValue("surefinishtime");
        Date now = new Date();
        // Remaining seconds until the confirm deadline: a deadline 90 seconds ahead gives 90,
        // while a missing or past deadline leaves 0.
        int finishTime = 0;
        if (sureFinishTime != null && sureFinishTime.after(now)) {
            // Integer division drops the milliseconds, so 90,999 ms gives 90.
            finishTime = (int) ((sureFinishTime.getTime() - now.getTime()) / 1000);
        }

        Object templatecontent_tag = this.getModel().getValue("templatecontent_tag");
        Date publishTime = (Date) this.getModel().getValue("publishtime");
        Date startBidTime = (Date) this.getModel().getValue("startbidtime");
        String startBidPlace = (String) this.getModel().getValue("startbidplace");
        // Resolves the preview form id for this plugin's class; the values read above travel to it
        // as custom parameters.
        String bidassinvite_preview = FormTypeConstants.getFormConstant("bidassinvite_preview", this.getClass());
        final String title = (String) getModel().getValue("titlename");
        DynamicObject bidAssInviteSum = (DynamicObject) getModel().getValue("bidassinvitesum");

        FormShowParameter fsp = new FormShowParameter();
        OpenStyle openStyle = fsp.getOpenStyle();
        fsp.setFormId(bidassinvite_preview);

        fsp.setCustomParam("title", title);
        fsp.setCustomParam("finishTime", finishTime);
        fsp.setCustomParam("templatecontent_tag", templatecontent_tag);
        fsp.setCustomParam("publishTime", publishTime);
        fsp.setCustomParam("startBidTime", startBidTime);
        fsp.setCustomParam("startBidPlace", startBidPlace);
        // Only the summary bill's key is passed, or null when the invitation has no summary.
        fsp.setCustomParam("bidAssInviteSumId", bidAssInviteSum == null ? null : bidAssInviteSum.getPkValue());

        // The preview is embedded in this form's targetflex container rather than opened as a
        // separate page.
        openStyle.setShowType(ShowType.InContainer);
        openStyle.setTargetKey("targetflex");
        this.getView().showForm(fsp);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String bidAssInviteKey = FormTypeConstants.getFormConstant("bidassinvite", this.getClass());
        // Reloads the saved bill so the status check below sees the stored status, not unsaved
        // edits in the form.
        DynamicObject bidAssInviteInfo = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), bidAssInviteKey);
        if ("surejoin".equals(key) || "sureavoid".equals(key)) {
            String sureStatus = bidAssInviteInfo.getString("surestatus");
            // 10：待确认
            if (!"10".equals(sureStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("只能对待确认状态的数据进行操作。", "BidAssInviteFormPlugin_2",
                        "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        // Join is written back at once. Avoid first runs the operation, then opens the reason
        // dialog; the reply is only written back once the dialog returns data.
        if (StringUtils.equals("surejoin", key)
                && (args.getOperationResult() == null || args.getOperationResult().isSuccess())) {
            // The form's entity only supplies the key; backWrite reloads the bill before writing.
            backWrite(this.getModel().getDataEntity(), "surejoin", null);
            // Refreshes so the form shows the status just written.
            this.getView().invokeOperation("refresh");
        } else if (StringUtils.equals("sureavoid", key)) {
            FormShowParameter fsp = new FormShowParameter();
            OpenStyle openStyle = fsp.getOpenStyle();
            fsp.setFormId("bid_bidassivite_avoid");
            fsp.setCaption(ResManager.loadKDString("回避原因", "BidAssInviteFormPlugin_0",
                    "scm-bid-formplugin", new Object[0]));
            // The avoid action id ties the dialog's close back to closedCallBack, where the reason
            // is written.
            fsp.setCloseCallBack(new CloseCallBack(this, "avoid"));
            openStyle.setShowType(ShowType.Modal);
            this.getView().showForm(fsp);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        if (StringUtils.equals(event.getActionId(), "avoid")) {
            // A dialog closed without return data writes nothing back and sends no message.
            if (event.getReturnData() != null) {
                // 回写回避原因
                @SuppressWarnings("unchecked")
                HashMap<String, String> returnData = (HashMap<String, String>) event.getReturnData();
                String avoidreason = returnData.get("avoidreason");
                DynamicObject dataEntity = this.getModel().getDataEntity();
                backWrite(dataEntity, "sureavoid", avoidreason);

                this.getView().showSuccessNotification(ResManager.loadKDString("回避成功",
                        "BidAssInviteFormPlugin_1", "scm-bid-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");

                // 专家拒绝后，发消息给项目成员
                refuseInviteSendMessage(dataEntity);
            }
        }
    }


    /**
     * 专家拒绝后，发消息给项目成员
     * @param dataEntity 评标邀请单
     */
    private void refuseInviteSendMessage(DynamicObject dataEntity) {
        // Builds the message parameters: form, template scene and message entity depend on the
        // app, while title, content and URL parameters are left null.
        final HashMap<String, Object> msgParam = new HashMap<>();
        String appName = this.getView().getFormShowParameter().getServiceAppId();
        DynamicObject bidProject_f7 = dataEntity.getDynamicObject("name");
        String formId = "";
        String tplScene;
        String msgentity;
        // App "bid" uses the bid forms and scene; any other app id, null included, takes the rebm
        // ones.
        if ("bid".equals(appName)) {
            msgParam.put("formId", "bid_bidassinvite");
            formId = "bid_project";
            tplScene = "BIDREFUSEINVITE";
            msgentity = "bid_bidassinvite";
        } else {
            msgParam.put("formId", "rebm_bidassinvite");
            formId = "rebm_project";
            tplScene = "BIDREFUSEINVITE_REBM";
            msgentity = "rebm_bidassinvite";
        }

        msgParam.put("tplScene", tplScene);
        msgParam.put("msgentity", msgentity);

        msgParam.put("title", null);
        msgParam.put("content", null);
        msgParam.put("urlParams",null);
        msgParam.put("operation","avoid");
        msgParam.put("appId",appName);
        msgParam.put("id", dataEntity.getPkValue());

        // 项目成员
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProject_f7.getPkValue(), formId);

        DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");

        // A set, so a user who matches several codes or is listed twice gets one message; a
        // respbusiness of "01,06" adds that user once.
        Set<Long> receiveUserIds = new HashSet<>();

        for (DynamicObject member : memberColl) {
            // Members with no respbusiness are skipped.
            if (member.getString("respbusiness") != null) {
                String[] values = member.getString("respbusiness").split(",");
                if (values != null && values.length > 0) {
                    for (int m = 0; m < values.length; m++) {
                        // 负责业务为 01、06、11、12 的成员接收消息
                        if ("01".equals(values[m]) || "06".equals(values[m]) || "11".equals(values[m]) || "12".equals(values[m])) {
                            receiveUserIds.add(member.getDynamicObject("user").getLong("id"));
                        }
                    }
                }
            }
        }

        MessageCenterHelper.sendMessagesToOpetator(msgParam,false,new ArrayList<>(receiveUserIds));

    }


    /**
     * 回写
     *
     * @param bidAssInviteInfo 评标邀请单
     * @param target 操作标识
     * @param avoidreason 回避原因
     */
    public void backWrite(DynamicObject bidAssInviteInfo, final String target, String avoidreason) {
        // Resolves the invitation, summary and extraction form ids for this plugin's class.
        String bidAssInviteKey = FormTypeConstants.getFormConstant("bidassinvite", this.getClass());
        String bidAssInviteSumKey = FormTypeConstants.getFormConstant("bidassinvitesum", this.getClass());
        String extractKey = FormTypeConstants.getFormConstant("proficient_extract", this.getClass());
        boolean isJoin = false;
        // Any target other than surejoin is treated as avoid.
        String sureResult = BidAssInviteSureStatusEnum.SureAvoid.getValue();
        if (StringUtils.equals(target, "surejoin")) {
            isJoin = true;
            sureResult = BidAssInviteSureStatusEnum.Sure.getValue();
        }

        // 设置回避原因，回写主数据也存一份
        bidAssInviteInfo = BusinessDataServiceHelper.loadSingle(bidAssInviteInfo.getPkValue(), bidAssInviteKey);
        bidAssInviteInfo.set("sureresult", sureResult);
        // Result and status are set to the same enum value.
        bidAssInviteInfo.set("surestatus", sureResult);
        bidAssInviteInfo.set("avoidreason", avoidreason);
        SaveServiceHelper.save(new DynamicObject[]{bidAssInviteInfo});

        // 回避原因
        avoidreason = bidAssInviteInfo.getString("avoidreason");

        // 确认获取用户和专家抽取结果
        DynamicObject expert = bidAssInviteInfo.getDynamicObject("expertid");
        // The answer spreads from the invitation through its summary bill to the extraction bill
        // linked on that summary; if either link is empty, only the invitation is updated.
        DynamicObject bidAssInviteSum = bidAssInviteInfo.getDynamicObject("bidassinvitesum");

        if (bidAssInviteSum != null) {
            // Only linkexpertextract is loaded from the summary, since that is all it is read for.
            bidAssInviteSum = BusinessDataServiceHelper.loadSingle(bidAssInviteSum.getPkValue(), bidAssInviteSumKey,
                    "linkexpertextract");
            DynamicObject expertExtract = bidAssInviteSum.getDynamicObject("linkexpertextract");
            if (expertExtract != null) {
                // The extraction bill is loaded in full so its result rows can be edited and
                // saved.
                expertExtract = BusinessDataServiceHelper.loadSingle(expertExtract.getPkValue(), extractKey);
                DynamicObjectCollection extractResults = expertExtract.getDynamicObjectCollection("extractionresults");
                for (int i = 0; i < extractResults.size(); i++) {
                    DynamicObject extractResult = extractResults.get(i);
                    DynamicObject proficient = extractResult.getDynamicObject("proficient");
                    // Rows are matched by the invitation's expert key against each row's
                    // proficient key; every matching row gets the answer, with isjoinbidevaluation
                    // true only for join.
                    if (expert.getPkValue().equals(proficient.getPkValue())) {
                        extractResult.set("isjoinbidevaluation", isJoin);
                        extractResult.set("bidevaluationinvite", sureResult);
                        extractResult.set("invitereceipt", sureResult);
                        extractResult.set("avoidreason", avoidreason);
                        // The whole extraction bill is saved at each matching row.
                        SaveServiceHelper.save(new DynamicObject[]{expertExtract});
                    }
                }
            }
        }
    }

}
