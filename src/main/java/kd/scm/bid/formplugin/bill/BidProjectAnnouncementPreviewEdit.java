/*
 * Shows a bid announcement preview form and lets a supplier start registration from it. During
 * beforeBindData it reads the custom parameters of the show parameter, or of one rebuilt from a
 * noticeId. It fills the title, content, release time, purchase type, organisation and read count,
 * and starts countdowns toward a deadline. The listeners for both countdown controls are added in
 * registerListener, before data binding. The apply operation opens a modal registration form for a
 * partner user, or sends "login" to the parent and closes; closedCallBack then reports a finished
 * registration.
 */
package kd.scm.bid.formplugin.bill;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Html;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidAnnocumentService;
import kd.scm.bid.business.bill.serviceImpl.BidAnnocumentServiceImpl;
import kd.scm.bid.common.util.CacheMCData;
import kd.scm.bid.formplugin.bill.helper.TemplateManageHelper;

/**
 * 招标）公告预览
 */
public class BidProjectAnnouncementPreviewEdit extends AbstractFormPlugin  implements CountDownListener {

    /**
     * Used only to load the attachments of a bill, which are merged into the rich-text content in
     * setRichTextEditorapStr.
     */
    private IBidAnnocumentService annocumentService;

    public BidProjectAnnouncementPreviewEdit() {
        annocumentService = new BidAnnocumentServiceImpl();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both countdown controls get this plugin as listener; dealTimeCount later runs both and
        // shows one of them depending on the language.
        CountDown cd= (CountDown)this.getControl("countdownap");
        cd.addCountDownListener(this);

        CountDown uscd= this.getControl("countdownapus");
        uscd.addCountDownListener(this);

    }
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams=this.getView().getFormShowParameter().getShowParameter().getCustomParams();
        Object noticeId = customParams.get("noticeId");//根据noticeId加载信息
        // When a noticeId is passed, every later getCustomParam call reads from the parameter
        // built by TemplateManageHelper for the "bid" app instead of the form's own show
        // parameter.
        if(noticeId != null){
            TemplateManageHelper detailInformationHelper = new TemplateManageHelper();
            Long annoId = Long.valueOf(noticeId.toString());
            parameter = detailInformationHelper.getAnnoShowParameter("bid",detailInformationHelper.getAnnoWindtitle(),annoId);
        }
        String browsertabname = (String)parameter.getCustomParam("browsertabname");
        // A non-blank browsertabname is sent to the client as the setCaption command, changing the
        // tab title.
        if(browsertabname != null && StringUtils.isNotBlank(browsertabname)) {
            this.getView().executeClientCommand("setCaption", new Object[]{browsertabname});
        }
        // 默认隐藏报名按钮
        this.getView().setVisible(Boolean.FALSE, new String[]{"btnapply"});
        // 传入isshowapply时才显示报名按钮
        String isShowApply =(String) parameter.getCustomParam("isshowapply");
        if(isShowApply != null && StringUtils.isNotBlank(isShowApply)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"btnapply"});
        }

        // The label and countdowns start visible; later branches hide them for award ("decision")
        // announcements or when no project is given.
        visiableNot(true);//默认显示ta+时间
        if(parameter.getCustomParam("annotitle") != null){

            String annocoment =(String) parameter.getCustomParam("annocomment");
            String annocomentStr = annocoment;
            Object readtimes=parameter.getCustomParam("readtimes");
            Object pk=parameter.getCustomParam("pk");
            Object projectId=parameter.getCustomParam("projectId");
            // Whether readtimes is present selects the path: with it, the saved bid_announcement
            // is loaded by pk; without it, the bid project (if any) supplies the organisation and
            // deadline.
            if(readtimes!=null){
                this.getModel().setValue("readtimes", String.format(ResManager.loadKDString("浏览次数: %s","BidProjectAnnouncementPreviewEdit_4", "scm-bid-formplugin" ),readtimes));
                if(pk!=null){
                    DynamicObject announcement=BusinessDataServiceHelper.loadSingle(pk.toString(),"bid_announcement");
                    if(announcement!=null){

                        // If the announcement has no organisation, the read-count field is hidden
                        // instead of the organisation being set.
                        DynamicObject annOrg = (DynamicObject)announcement.get("org");
                        if(annOrg!=null){
                            this.getModel().setValue("org", new LocaleString(String.format(ResManager.loadKDString("招标单位: %1$s","BidProjectAnnouncementPreviewEdit_5", "scm-bid-formplugin" ),(annOrg.get("name")))));
                        }else{
                            this.getView().setVisible(Boolean.FALSE, new String[]{"readtimes"});
                        }
                        // The announcement's signendtime is the countdown target on this path.
                        String signendtime = announcement.getString("signendtime");
                        dealTimeCount(signendtime);
                        String annotype = announcement.getString("annotype");
                        if("decision".equals(annotype)){//说明是中标公告时，不显示倒计时
                            this.visiableNot(false);
                        }

                    }else{
                        this.getView().setVisible(Boolean.FALSE, new String[]{"readtimes"});
                    }

                }
            }else{
                if(projectId!=null) {//说明是招标公告
                    DynamicObject bidProject=BusinessDataServiceHelper.loadSingle(projectId.toString(),"bid_project");
                    this.getModel().setValue("org", new LocaleString(String.format(ResManager.loadKDString("招标单位: %1$s","BidProjectAnnouncementPreviewEdit_5", "scm-bid-formplugin" ),bidProject.getDynamicObject("org").get("name"))));//招标单位
                    // On the project path the countdown runs to the project's enrolldeadline, and
                    // the read count is always hidden below.
                    String enrolldeadline = bidProject.getString("enrolldeadline");//报名截止时间
                    dealTimeCount(enrolldeadline);
                }else{
                	this.visiableNot(false);//去掉倒计时
                }
                this.getView().setVisible(Boolean.FALSE, new String[]{"readtimes"});//浏览次数

            }
            // Argument order is title, comment, release time, HTML body, purchase type.
            setViewInfo(parameter.getCustomParam("annotitle"),annocomentStr,parameter.getCustomParam("releasetime"),parameter.getCustomParam("info"),parameter.getCustomParam("purtype"));
        }
        // This block is checked independently of the annotitle block, so when both parameters are
        // present its setViewInfo call runs last and its values replace the earlier ones.
        if(parameter.getCustomParam("annomap")!=null){
            Map<String, Object> map=new HashMap();
            map =(Map<String, Object>) parameter.getCustomParam("annomap");
            Object attachformid =parameter.getCustomParam("attachformid");//附件所属表单id
            parameter.getCustomParam("appid");
            Object projectId=parameter.getCustomParam("projectId");
            // The map must contain annotype, because equals is called on it; values other than
            // "bidproject" and "decision" leave the view as set above.
            String annotype=(String)map.get("annotype");//公告类型[招标，中标，文件]
            if(annotype.equals("bidproject")){//招标
                if(projectId!=null) {
                    DynamicObject bidProject=BusinessDataServiceHelper.loadSingle(projectId.toString(),"bid_project");
                    this.getModel().setValue("org", new LocaleString(String.format(ResManager.loadKDString("招标单位: %1$s","BidProjectAnnouncementPreviewEdit_5", "scm-bid-formplugin" ),bidProject.getDynamicObject("org").get("name"))));//招标单位
                    String enrolldeadline = bidProject.getString("enrolldeadline");//报名截止时间
                    dealTimeCount(enrolldeadline);
                }
                this.getView().setVisible(Boolean.FALSE, new String[]{"readtimes"});//浏览次数
                String content=setRichTextEditorapStr((String)map.get("content"),map.get("pkvalue"),attachformid);
                // Here a fixed heading goes into the annotitle field and the map's title into
                // annocomment; the body has the bill's attachments merged in.
                setViewInfo(ResManager.loadKDString("招标公告详情","BidProjectAnnouncementPreviewEdit_2", "scm-bid-formplugin" ),map.get("annotitle"),map.get("publishdate"),content,parameter.getCustomParam("purtype"));
            }else if(annotype.equals("decision")){//中标公示
                String content=setRichTextEditorapStr((String)map.get("content"),map.get("pkvalue"),attachformid);
                setViewInfo(ResManager.loadKDString("中标公告详情","BidProjectAnnouncementPreviewEdit_3", "scm-bid-formplugin" ),map.get("annotitle"),map.get("publishdate"),content,parameter.getCustomParam("purtype"));
                this.visiableNot(false);//隐藏倒计时
            }
        }
    }



    /**
     * Shows or hides the countdown label and both countdown controls together.
     */
    public void visiableNot(boolean flag) {
        this.getView().setVisible(flag, new String[] { "labelap", "countdownap", "countdownapus" });
    }
    /**
     *处理ta+倒计时
     * @param endtime
     */
    public void dealTimeCount(String endtime){
        // A blank deadline hides both countdown controls but leaves the label as it was.
        if(StringUtils.isBlank(endtime)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"countdownap"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"countdownapus"});
            return;
        }
        String tempDate="";
        if (tempDate.indexOf('.') != -1)
        {
            tempDate = endtime.substring(0, endtime.indexOf('.')).replace('-', '/');
        }
        else
        {
            tempDate = endtime.replace('-', '/');
        }
        // The end time is expected as yyyy-MM-dd HH:mm:ss; the dashes are replaced with slashes to
        // match this pattern.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date;
        try {
            date = sdf.parse(tempDate);
            Date nowDate = new Date();
            Long now=nowDate.getTime();
            Long target=date.getTime();
            // Remaining time in whole seconds; a target 90,500 ms ahead gives 90, and a past
            // deadline gives a negative value, which is set as 0 below. A difference above
            // Integer.MAX_VALUE seconds would make parseInt throw NumberFormatException, which is
            // not caught here.
            Long timeDiff=(target-now)/1000;
            CountDown cd= this.getControl("countdownap");
            CountDown uscd= this.getControl("countdownapus");
            if(timeDiff>0){
                uscd.setDuration(Integer.parseInt(timeDiff+""));
            }else{
                uscd.setDuration(0);
            }
            // Both controls are started with the same duration, so either can be shown without
            // restarting it.
            uscd.start();
            if(timeDiff>0){
                cd.setDuration(Integer.parseInt(timeDiff+""));
            }else{
                cd.setDuration(0);
            }
            cd.start();
        } catch (ParseException e1) {
            // A parse failure is only logged; the countdowns are not started, but the visibility
            // choice below still runs.
            BizLog.log(e1.getMessage());
        }
        Lang lang=RequestContext.get().getLang();
        // Chinese (simplified or traditional) shows countdownap, any other language shows
        // countdownapus.
        if(Lang.zh_CN.equals(lang)||Lang.zh_TW.equals(lang)){//中文
            this.getView().setVisible(Boolean.TRUE, new String[]{"countdownap"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"countdownapus"});
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[]{"countdownap"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"countdownapus"});
        }
    }

    /**
     * Writes the model fields with localized prefixes such as "发布时间: %s" and puts info into the
     * Html control, so info must be a String or null.
     */
    private void setViewInfo(Object annotitle,Object annocomment,Object releasetime,Object info,Object purType){
        this.getModel().setValue("annotitle",annotitle);
        this.getModel().setValue("annocomment", annocomment);
        this.getModel().setValue("releasetime", String.format(ResManager.loadKDString("发布时间: %s","BidProjectAnnouncementPreviewEdit_6", "scm-bid-formplugin" ),releasetime));
        this.getModel().setValue("purtype", String.format(ResManager.loadKDString("采购类型: %1$s","BidProjectAnnouncementPreviewEdit_7", "scm-bid-formplugin" ),purType));
        Html html = (Html) this.getView().getControl("info");
        html.setConent((String)info);
    }


    /**
     * 里面有text，img
     * */
    private String setRichTextEditorapStr(String richStr,Object pkValue,Object attachformid){
        // Attachments are looked up by the owning form id and the bill's primary key, then
        // TemplateManageHelper merges them into the rich text.
        List<Map<String, Object>> attachs = annocumentService.getBillAttach(attachformid,pkValue);//根据业务id获取附件
        richStr = TemplateManageHelper.getRichContent(attachs, richStr,null);
        return richStr;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the "apply" operation is handled; all others pass through untouched.
        if(StringUtils.equals(operateKey, "apply")) {
            String userId = RequestContext.get().getUserId();
            // 获取供应商id
            String globalSessionId = RequestContext.get().getGlobalSessionId();
            // A non-empty registeredid in the session cache stops the flow with the tip that only
            // formal suppliers may apply.
            String registeredId = (String) CacheMCData.getAttribute(globalSessionId, "registeredid");
            QFilter enableQFilter = new QFilter("enable", "!=", "0");
            QFilter qFilter = new QFilter("user.id", "=", Long.parseLong(userId));
            // The current user counts as a partner user only if a bos_bizpartneruser row exists
            // for them whose enable is not "0".
            boolean existsPartnerUser = QueryServiceHelper.exists("bos_bizpartneruser", new QFilter[]{qFilter,enableQFilter});
            if(StringUtils.isNotEmpty(registeredId)) {
                this.getView().showTipNotification(ResManager.loadKDString("只有正式供应商才可以报名招标公告。", "BidProjectAnnouncementPreviewEdit_10", "scm-bid-formplugin", new Object[0]));
                return;
            } else {
                if(existsPartnerUser) {
                    FormShowParameter parameter = this.getView().getFormShowParameter();
                    Object announcementId = parameter.getCustomParam("pk");
                    DynamicObject announcement = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(announcementId.toString())), "bid_announcement");
                    FormShowParameter showParameter = new FormShowParameter();
                    String appid = (String) parameter.getCustomParam("appId");
                    // appId "bid" opens ten_registration; any other value, null included, opens
                    // resp_registration.
                    appid = "bid".equals(appid) ? "ten" : "resp";
                    showParameter.setFormId(appid + "_registration");
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setStatus(OperationStatus.EDIT);
                    // The registration form receives the announcement's bid project and the
                    // announcement primary key.
                    showParameter.setCustomParam("bidproject", announcement.get("bidproject"));
                    showParameter.setCustomParam("announcement", announcement.getPkValue());
                    // The action id "registration" is what closedCallBack matches to show the
                    // success message.
                    CloseCallBack back = new CloseCallBack(this, "registration");
                    showParameter.setCloseCallBack(back);
                    this.getView().showForm(showParameter);
                } else {
                    // 跳转到登录界面
                    this.getView().returnDataToParent("login");
                    this.getView().close();
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Closing the registration form without return data shows no message.
        if(closedCallBackEvent.getReturnData() != null) {
            String callBackId = closedCallBackEvent.getActionId();
            if("registration".equals(callBackId)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("您已完成报名，请留意后续通知。", "BidProjectAnnouncementPreviewEdit_9", "scm-bid-formplugin", new Object[0]));
            }
        }
    }
}
