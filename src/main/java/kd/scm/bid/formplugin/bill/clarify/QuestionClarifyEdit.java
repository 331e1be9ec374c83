/*
 * Drives the edit form of a question-clarification bill. When the form binds, it fills the
 * supplier combo from the project's bid-opening record and caches the project's org under
 * "mianOrgPageCache". It also scales stored rates by 100 for display and sets which toolbar items,
 * panels and amount fields are shown, editable or required. These choices depend on the "enable"
 * system parameter, bill status, open type, project settings and the resubmit flag. Before an
 * operation it checks permission, evaluation status, attachments and detail amounts, and
 * "importlatestdata" copies detail rows from the newest clarified bill or from the bid opening.
 * Combo values use the form "id&&name&&section", and every method that reads the supplier splits
 * on "&&".
 */
package kd.scm.bid.formplugin.bill.clarify;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.IQuestionClarifyService;
import kd.scm.bid.business.bill.serviceImpl.QuestionClarifyServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.ClarifyReplyStatusEnum;
import kd.scm.bid.common.enums.ClarifyStatusEnum;
import kd.scm.bid.common.util.BidDarkUtil;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.formplugin.bill.helper.PermissionHepler;
import kd.scm.bid.formplugin.bill.util.QuestionClarifyUtil;

/**
 * @description:单据编辑页面插件
 */
public class QuestionClarifyEdit extends AbstractBillPlugIn {

    /**
     * Used only when a supplier is picked with the parameter enabled, to reject a supplier that
     * already has a pending clarification.
     */
    protected IQuestionClarifyService questionClarifyService = new QuestionClarifyServiceImpl();
    /**
     * Used before "send" and "unsubmit" to get a blocking message from the project's evaluation
     * status; a null result lets the operation go on.
     */
    protected QuestionClarifyUtil questionClarifyUtil = new QuestionClarifyUtil();

    /**
     * Toolbar item keys passed to setVisible and setEnable. BAR_UNCANCEL holds "bar_cancel" and is
     * only hidden, by the LookLock rule in afterBindData.
     */
    public static final String BAR_SEND = "bar_send";
    public static final String BAR_UNSUBMIT = "bar_unsubmit";
    public static final String BAR_UNCANCEL = "bar_cancel";
    public static final String BAR_SAVE = "bar_save";
    public static final String BAR_SUBMIT = "bar_submit";
    /**
     * Hidden when the parameter is enabled or LookLock is set. The matching operation key is
     * checked in beforeDoOperation as the literal "importlatestdata", not through KEY_IMPORTDATA.
     */
    public static final String BTN_IMPORTDATA = "btn_importdata";
    public static final String KEY_IMPORTDATA = "importlatestdata";
    public static final String NEEDCLARIFYINFO_PANEL = "needclarifyinfopanel";
    /**
     * Panel for freely registering a supplier's reply. afterBindData shows or hides it according
     * to the parameter, the bill status and the reply status.
     */
    public static final String SUPCLARIFYINFO_PANEL = "supclarifyinfopanel";

    /**
     * 绑定数据前根据单据状态控制按钮权限
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        // The page status decides where the project id comes from below. ADDNEW reads it from
        // custom parameters, and every other status reads it from the loaded bill.
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        OperationStatus status = showParameter.getStatus();
        String billstatus = (String) this.getModel().getValue("billstatus");
        String appId = this.getModel().getDataEntityType().getAppId();
//        获取系统参数项目--开启了采购寻源
        boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
        // Values set directly on this entity do not go through model.setValue, so the code calls
        // updateView for the affected keys after each group of writes.
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        String bigquestiondescription = dataEntity.getString("bigquestiondescription_tag");
        // Fills the tag field from questiondescription only when the tag is blank, so a tag value
        // that is already stored is never overwritten.
        if (StringUtils.isBlank(bigquestiondescription)) {// 如果大字段标签字段为空，填上值
            String questiondescription = dataEntity.getString("questiondescription");
            dataEntity.set("bigquestiondescription_tag", questiondescription);
            this.getView().updateView("bigquestiondescription");
            this.getView().updateView("bigquestiondescription_tag");
        }
        if (enable) {   //有开启
            // With the parameter enabled, a bill opened for viewing blanks the four header amounts
            // unless it is CLARIFIED, INVALID or INVALIDXX. Amounts therefore show only once
            // clarification is done. These null setValue calls reach propertyChanged but are
            // ignored there, because the enabled branch needs a non-null value.
            if (OperationStatus.VIEW.equals(status) && !StringUtils.equals(ClarifyStatusEnum.CLARIFIED.getValue(), billstatus)
                    && !StringUtils.equals(ClarifyStatusEnum.INVALID.getValue(), billstatus) && !StringUtils.equals(ClarifyStatusEnum.INVALIDXX.getValue(), billstatus)) {
                this.getModel().setValue("tenderprice", null);
                this.getModel().setValue("pricevat", null);
                this.getModel().setValue("tax", null);
                this.getModel().setValue("notaxtenderprice", null);
            }
        } else {
            // Disables all four items here. ControlBtnByEnable(false), called later from
            // afterBindData, enables save and submit again, so only send and unsubmit stay
            // disabled, and they are also hidden.
            this.getView().setEnable(Boolean.FALSE, BAR_SEND, BAR_SAVE, BAR_UNSUBMIT, BAR_SUBMIT);
        }
        BizLog.log(ResManager.loadKDString("质疑定位01","QuestionClarifyEdit_32",
                "scm-bid-formplugin"));
//        获取组织
        if (StringUtils.equals(ClarifyStatusEnum.CLARIFIED.getValue(), billstatus)) {
            BizLog.log(ResManager.loadKDString("质疑定位02","QuestionClarifyEdit_33",
                    "scm-bid-formplugin"));
            DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
            // The combo items are built before binding, so the stored clarifysupplier value can
            // match one of the items.
            this.setComboEditValuesByBidProjectId(Long.parseLong(bidProject.getPkValue().toString()));
//           获取项目中的组织
            DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()), "org");
            DynamicObject org = project.getDynamicObject("org");
            if (org != null) {
                // Read back below to set the bill's org, and in beforeDoOperation as the org for
                // the "send" permission check. If the project has no org, nothing is written here.
                this.getPageCache().put("mianOrgPageCache", org.getPkValue().toString());
            }
        } else if (OperationStatus.ADDNEW.equals(status)) {
            BizLog.log(ResManager.loadKDString("质疑定位03","QuestionClarifyEdit_34",
                    "scm-bid-formplugin"));
            // The new bill takes its project and open type from the caller's custom parameters. A
            // missing "bidproject" parameter fails at toString or parseLong.
            String opentype = (String) showParameter.getCustomParam("opentype");
            Long bidPrjoctId = Long.parseLong(showParameter.getCustomParam("bidproject").toString());
            this.getModel().setValue("bidproject", bidPrjoctId);
            // opentype must be set before setComboEditValuesByBidProjectId, because that method
            // reads it from the model to find the matching bid opening.
            this.getModel().setValue("clarifytype", opentype);
            this.getModel().setValue("opentype", opentype);
            setComboEditValuesByBidProjectId(bidPrjoctId);
//            获取项目中的组织
            DynamicObject project = BusinessDataServiceHelper.loadSingle(bidPrjoctId, FormTypeConstants.getFormConstant("project", this.getClass()), "org");
            DynamicObject org = project.getDynamicObject("org");
            if (org != null) {
                this.getPageCache().put("mianOrgPageCache", org.getPkValue().toString());
            }
        } else {
            BizLog.log(ResManager.loadKDString("质疑定位04","QuestionClarifyEdit_35",
                    "scm-bid-formplugin"));
//            如果不是以上的状态,获取项目中的组织
            DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
            this.setComboEditValuesByBidProjectId(Long.parseLong(bidProject.getPkValue().toString()));
            DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()), "org");
            DynamicObject org = project.getDynamicObject("org");
            if (org != null) {
                this.getPageCache().put("mianOrgPageCache", org.getPkValue().toString());
            }
        }
//        根据缓存变量值填上主组织的值
        BizLog.log(ResManager.loadKDString("质疑定位05","QuestionClarifyEdit_36",
                "scm-bid-formplugin"));
        // Replaces the bill's org with the cached org loaded from bos_org. When the cache holds
        // nothing, the bill keeps the org it was loaded with.
        String orgId = this.getPageCache().get("mianOrgPageCache");
        if (StringUtils.isNotBlank(orgId)) {
            DynamicObject bos_org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
            dataEntity.set("org", bos_org);
        }
//        处理费率，投标金额的展示格式
        BigDecimal pricevat = dataEntity.getBigDecimal("pricevat");
        BigDecimal rate = dataEntity.getBigDecimal("rate");
        dataEntity.set("pricevat", pricevat.multiply(new BigDecimal("100")));
        dataEntity.set("rate", rate.multiply(new BigDecimal("100")));
        DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("bidsection");
        if (bidSectionColl != null && bidSectionColl.size() > 0) {
            // Applies the same ×100 display scaling to taxrate and costrate on every supplier
            // detail row of every section, for example 0.06 shown as 6.
            for (int i = 0; i < bidSectionColl.size(); i++) {
                DynamicObjectCollection supplierDetailColl = bidSectionColl.get(i).getDynamicObjectCollection("supplierdetail");
                BizLog.log(ResManager.loadKDString("质疑定位20","QuestionClarifyEdit_37",
                        "scm-bid-formplugin"));
                if (supplierDetailColl != null && supplierDetailColl.size() > 0) {
                    for (int m = 0; m < supplierDetailColl.size(); m++) {
                        supplierDetailColl.get(m).set("taxrate", supplierDetailColl.get(m).getBigDecimal("taxrate").multiply(new BigDecimal("100")));
                        supplierDetailColl.get(m).set("costrate", supplierDetailColl.get(m).getBigDecimal("costrate").multiply(new BigDecimal("100")));
                        BizLog.log(ResManager.loadKDString("质疑定位21","QuestionClarifyEdit_38",
                                "scm-bid-formplugin"));
                    }
                }
            }
        }
        BizLog.log(ResManager.loadKDString("质疑定位22","QuestionClarifyEdit_39",
                "scm-bid-formplugin"));
        // Refreshes the header and the detail grid, because the scaled values were written
        // straight to the entity.
        this.getView().updateView("bid_questionclarify");
        BizLog.log(ResManager.loadKDString("质疑定位23","QuestionClarifyEdit_40",
                "scm-bid-formplugin"));
        this.getView().updateView("supplierdetail");
        BizLog.log(ResManager.loadKDString("质疑定位24: ","QuestionClarifyEdit_41",
                "scm-bid-formplugin") + dataEntity);
        // The setValue calls and direct writes above would otherwise mark the bill as changed.
        // Clearing the flag keeps a close right after opening from asking to save.
        this.getModel().setDataChanged(false);
        super.beforeBindData(e);
    }


    /**
     * Returns the service app id from the show parameter. Callers compare it with "rebm" to choose
     * the rebm_ entity names, and this id can differ from the entity type's app id used in the
     * bind methods.
     */
    public String getAppId() {
        String appName = this.getView().getFormShowParameter().getServiceAppId();
        return appName;
    }

    /**
     * 绑定完成后设置按钮权限
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // Runs the base bind first; everything below adjusts controls on data that beforeBindData
        // has already prepared.
        super.afterBindData(e);
        BizLog.log(ResManager.loadKDString("质疑定位25","QuestionClarifyEdit_42",
                "scm-bid-formplugin"));
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        OperationStatus status = showParameter.getStatus();
        String appId = this.getModel().getDataEntityType().getAppId();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        BizLog.log(ResManager.loadKDString("质疑定位26: ","QuestionClarifyEdit_43",
                "scm-bid-formplugin") + appId);
//        获取系统参数项目--是否开启了采购寻源
        boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
        BizLog.log(ResManager.loadKDString("质疑定位06","QuestionClarifyEdit_44",
                "scm-bid-formplugin"));
//        缓存是否开启了采购寻源
        this.getPageCache().put("enable", String.valueOf(enable));
        String billstatus = (String) this.getModel().getValue("billstatus");
        IFormView view = this.getView();
//        根据是否开启采购寻源控制按钮显示
        this.ControlBtnByEnable(enable);
        // The bill must reference a project. For multi-section projects, the first section row's
        // name goes into "visisection", which needs at least one bidsection row.
        boolean aBoolean = dataEntity.getDynamicObject("bidproject").getBoolean("enablemultisection");
        if (aBoolean) {
            String sectionName = dataEntity.getDynamicObjectCollection("bidsection").get(0).getString("sectionname");
// 取出集合中第一个标段名称给控制字段
            dataEntity.set("visisection", sectionName);
            this.getView().updateView("visisection");
        } else {
//            不开启标段，隐藏控制字段
            this.getView().setVisible(Boolean.FALSE, "visisection");
        }
        String clarifysupplier = dataEntity.getString("clarifysupplier");
        // The name part of the combo value is shown. Without a name part, an empty name is shown.
        String[] values = clarifysupplier.split("&&");
        // For "1001&&SupA&&S1" the name is "SupA"; for "1001" alone it is "".
        String supplierName = values.length > 1 ? values[1] : "";
        dataEntity.set("suppliername",supplierName);
        String type = dataEntity.getString("opentype");
        long bidOpenId = dataEntity.getLong("bidopenid");
//       判断当前采购组织是否显示供应商名称
        boolean isDark = BidDarkUtil.isDarkEvaluation(appId, bidOpenId, type);
        this.getView().updateView("suppliername");
        if (isDark) {
            this.getView().setVisible(false, "suppliername");
        } else {
            this.getView().setVisible(false, "supdarkname");
        }


//        判断单据状态，控制界面按钮及金钱域显示
//        如果是新增或者修改界面
        if ((!StringUtils.equals(ClarifyStatusEnum.CLARIFIED.getValue(), billstatus)) && (OperationStatus.ADDNEW.equals(status) || OperationStatus.EDIT.equals(status))) {
//            根据系统参数控制自由登记回复质疑控制面板
            if (enable) {
//                隐藏自由登记回复质疑控制面板
                this.getView().setEnable(Boolean.FALSE, SUPCLARIFYINFO_PANEL);
                this.getView().setVisible(Boolean.FALSE, SUPCLARIFYINFO_PANEL);
            } else {
                this.getView().setEnable(Boolean.TRUE, SUPCLARIFYINFO_PANEL);
                this.getView().setVisible(Boolean.TRUE, SUPCLARIFYINFO_PANEL);
//              澄清内容设为必填
                this.setControlMustInput("clarification");
            }
//                如果开标方式不是合并开标,质疑类型不可编辑
            DynamicObject bidproject = (DynamicObject) this.getModel().getValue("bidproject");
            // Only a union open (UNIONOPEN) lets the user change the clarify type. Any other open
            // type, including a blank one, locks "clarifytype".
            String bidopentype = bidproject.getString("bidopentype");//开标方式
            if (!StringUtils.equals(BidOpenSelectTypeEnum.UNIONOPEN.getValue(), bidopentype)) {
                this.getView().setEnable(Boolean.FALSE, "clarifytype");
            }

        } else {
            // View or clarified case: the reply panel follows the reply status, and only when the
            // parameter is enabled; otherwise its visibility is left as it stands.
            if (enable) {   //有开启
                String replystatus = (String) this.getModel().getValue("replystatus");
                // The reply panel stays hidden until a reply status other than A is recorded, for
                // example while no reply exists and the status is empty.
                if (ClarifyReplyStatusEnum.A.getValue().equals(replystatus) || StringUtils.isEmpty(replystatus)) {
//                    回复状态为A或为空时，隐藏自由登记回复质疑控制面板
                    view.setVisible(Boolean.FALSE, SUPCLARIFYINFO_PANEL);
                } else {
                    view.setVisible(Boolean.TRUE, SUPCLARIFYINFO_PANEL);
                }
                if (ClarifyStatusEnum.CLARIFIED.getValue().equals(billstatus) || ClarifyStatusEnum.NOCLARIFIED.getValue().equals(billstatus)) {
//                    不管是已澄清还是不需要澄清，按钮都不显示撤销按钮
                    view.setVisible(Boolean.FALSE, BAR_UNSUBMIT);
                }
            }
        }
        BizLog.log(ResManager.loadKDString("质疑定位07","QuestionClarifyEdit_45",
                "scm-bid-formplugin"));
        // Not resubmitting hides every amount and attachment field. Resubmitting lets the clarify
        // type decide which of them appear.
        Boolean resubmisstenders = (Boolean) this.getModel().getValue("resubmisstenders");
        if (!resubmisstenders) {
            this.setVisibleByResubmisstenders(Boolean.FALSE);
        } else {
//            根据质疑类型控制金额和附件的显示隐藏
            String clarifytype = (String) this.getModel().getValue("clarifytype");
            this.setVisibleByClarifytype(clarifytype);
        }

        // LookLock is an optional custom parameter. When it is true, all six toolbar items are
        // hidden, whatever the steps above chose.
        Boolean LookLock = (Boolean) showParameter.getCustomParam("LookLock");
//        查看锁,隐藏按钮
        if (LookLock != null && LookLock) {
            this.getView().setVisible(Boolean.FALSE, BAR_SEND, BAR_UNSUBMIT, BAR_SAVE, BAR_SUBMIT, BAR_UNCANCEL, BTN_IMPORTDATA);
        }
        // A clarified bill can no longer be sent or withdrawn, so send and unsubmit are hidden
        // even when LookLock is absent.
        if (StringUtils.equals(ClarifyStatusEnum.CLARIFIED.getValue(), billstatus)) {
            this.getView().setVisible(Boolean.FALSE, "bar_send", "bar_unsubmit");
        }

        DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
        String docType = bidProject.getString("doctype");
//        文档类型是商务
        if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docType)) {
            this.getModel().setValue("clarifytype", docType);
            this.getView().setEnable(Boolean.FALSE, "clarifytype");
        }
        BizLog.log(ResManager.loadKDString("质疑定位08","QuestionClarifyEdit_46",
                "scm-bid-formplugin"));
        // Runs last, after the fields are bound, so the colour reflects the tender price as shown.
        this.compareTenderPrice(dataEntity, appId);
        this.getView().updateView("supplierdetail");
    }

    /**
     * 根据是否开启采购寻源控制按钮显示
     *
     * @param enable
     */
    public void ControlBtnByEnable(Boolean enable) {

        if (enable) {
            this.getView().setVisible(Boolean.TRUE, "bar_send", "bar_unsubmit");
            this.getView().setVisible(Boolean.FALSE, "bar_save", "bar_submit", "btn_importdata");
        } else {
            this.getView().setVisible(Boolean.FALSE, "bar_send", "bar_unsubmit");
            this.getView().setVisible(Boolean.TRUE, "bar_save", "bar_submit", "btn_importdata");
            this.getView().setEnable(Boolean.TRUE, "bar_save", "bar_submit");
        }
    }

    /**
     * 操作前
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Every operation started from this form gets the option variable form=edit before its key
        // is examined.
        operate.getOption().setVariableValue("form", "edit");
        String operateKey = operate.getOperateKey();
//        判断是发起质疑的权限
        if ("send".equals(operateKey)) {
            long orgId = 0L;
            String orgIdStr = this.getPageCache().get("mianOrgPageCache");
            if (orgIdStr != null) {
                orgId = Long.parseLong(orgIdStr);
            }
            String appId = this.getView().getFormShowParameter().getServiceAppId();
            // Checks the permission item as it stands against the onlinebideval form key. A denial
            // shows an error and cancels the operation.
            boolean hasPermission = PermissionHepler.checkPermission("QXX0296", orgId, appId, FormTypeConstants.getFormConstant("onlinebideval", this.getClass()));
            if (!hasPermission) {
                this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限。","QuestionClarifyEdit_15",
                        "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
            DynamicObject bidProject = (DynamicObject) getModel().getValue("bidproject");
            Long bidprojectId = Long.parseLong(bidProject.getPkValue().toString());
            String openType = (String) this.getModel().getValue("opentype");
            // The util returns a message when the project's evaluation state forbids this
            // operation for the open type. Any non-null message is shown as a tip and cancels.
            String notification = questionClarifyUtil.checkBidEvalStatusCanSendOrUnSubmmit(bidprojectId, openType, operateKey);
            if (notification != null) {
                this.getView().showTipNotification(notification);
                args.setCancel(true);
                return;
            }
        } else if ("unsubmit".equals(operateKey)) {
            DynamicObject bidProject = (DynamicObject) getModel().getValue("bidproject");
            Long bidprojectId = Long.parseLong(bidProject.getPkValue().toString());
            String openType = (String) this.getModel().getValue("opentype");
            String notification = questionClarifyUtil.checkBidEvalStatusCanSendOrUnSubmmit(bidprojectId, openType, operateKey);
            if (notification != null) {
                this.getView().showTipNotification(notification);
                args.setCancel(true);
                return;
            }
        } else if ("docancel".equals(operateKey)) {
//            如果单据状态既不是已提交单据也不是已澄清单据，那么弹出提示语，不允许撤销
            String status = (String) this.getModel().getValue("billstatus");
            if (!"SUBMITTED".equals(status) && !"CLARIFIED".equals(status)) {
                this.getView().showTipNotification(ResManager.loadKDString("单据状态必须是已提交单据才能撤销。","QuestionClarifyEdit_47",
                        "scm-bid-formplugin"));
                args.setCancel(true);
                return;
            }
        } else if (StringUtils.equals(operateKey, "submit")) {
//            获取界面上投标再次质疑的值和质疑类型值
            Boolean resubmisstenders = (Boolean) this.getModel().getValue("resubmisstenders");
            if (resubmisstenders) {
                String clarifytype = (String) this.getModel().getValue("clarifytype");
//                校验是否录入附件相关的值
                if (this.checkAttachMustInputByClarifytype(clarifytype)) {
                    args.setCancel(true);
                    return;
                }
            }
//            只有在投标再次质疑且质疑类型不是技术标的情况下才进行金额控制
            String clarifytype = (String) this.getModel().getValue("clarifytype");
            // Amounts are checked only when resubmitting and the type is not TECHNICAL. Only the
            // detail rows of the first section are validated.
            if (resubmisstenders && !BidOpenTypeEnum.TECHNICAL.getValue().equals(clarifytype)) {
                DynamicObject bidProject = (DynamicObject) getModel().getValue("bidproject");
                DynamicObject bidProjectdata = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), "bid_project");
                // bidtype comes from a fresh load of bid_project. The rate flag is read from the
                // project referenced in the model.
                int bidtype = bidProjectdata.getInt("bidtype");
//                材料类型是否材料采购（暂不用）
                Boolean ismaterialpur = bidProject.getBoolean("ismaterialpur");
//                是否费率招标
                Boolean isratebidding = bidProject.getBoolean("isratebidding");
                String msgPer = ResManager.loadKDString("采购明细信息中。","QuestionClarifyEdit_17",
                        "scm-bid-formplugin");
                DynamicObjectCollection clarifyBidsection = (DynamicObjectCollection) this.getModel().getValue("bidsection");
                DynamicObjectCollection supplierdetails = clarifyBidsection.get(0).getDynamicObjectCollection("supplierdetail");
                // Stops at the first failing row with a message naming it by its 1-based position;
                // the third row, for example, is reported as "第3行".
                for (int i = 0; i < supplierdetails.size(); i++) {
                    DynamicObject detail = supplierdetails.get(i);
                    String rowTip = String.format(ResManager.loadKDString("第%s行","QuestionClarifyEdit_18",
                            "scm-bid-formplugin"), String.valueOf(i + 1));
                    // Rate bidding requires only costrate, and it must be above zero, so a zero
                    // rate is treated as empty.
                    if (isratebidding) {
                        BigDecimal costrate = detail.getBigDecimal("costrate");// 费率
                        if (costrate == null || costrate.doubleValue() <= 0) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s%2$s“费率”不能为空。","QuestionClarifyEdit_19",
                                    "scm-bid-formplugin"), msgPer, rowTip));
                            args.setCancel(true);
                            return;
                        }
                    } else {
//                    	如果是单价招标
                        if (bidtype == 1) {
                            BigDecimal inclutaxprice = detail.getBigDecimal("inclutaxprice");   //含税单价
                            if (inclutaxprice == null || inclutaxprice.doubleValue() <= 0) {
                                this.getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s%2$s“含税单价”不能为空。","QuestionClarifyEdit_20",
                                        "scm-bid-formplugin"), msgPer, rowTip));
                                args.setCancel(true);
                                return;
                            }
                            BigDecimal taxrate = detail.getBigDecimal("taxrate");   //税率
                            if (taxrate == null) {
                                this.getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s%2$s“税率”不能为空。","QuestionClarifyEdit_21",
                                        "scm-bid-formplugin"), msgPer, rowTip));
                                args.setCancel(true);
                                return;
                            }
//                        	如果是总价招标
                        } else {
                            BigDecimal inclutaxamount = detail.getBigDecimal("inclutaxamount");   //总价
                            if (inclutaxamount == null || inclutaxamount.doubleValue() <= 0) {
                                this.getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s%2$s“含税总价”不能为空。","QuestionClarifyEdit_22",
                                        "scm-bid-formplugin"), msgPer, rowTip));
                                args.setCancel(true);
                                return;
                            }
                            BigDecimal taxrate = detail.getBigDecimal("taxrate");   //税率
                            if (taxrate == null) {
                                this.getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s%2$s“税率”不能为空。","QuestionClarifyEdit_21",
                                        "scm-bid-formplugin"), msgPer, rowTip));
                                args.setCancel(true);
                                return;
                            }
                        }
                    }
                }
            }
        }
        // The import happens here, before the operation, and never cancels it. An empty supplier
        // only shows a tip and returns.
        if ("importlatestdata".equals(operateKey)) {
            String clarifysupplier = (String) this.getModel().getValue("clarifysupplier");
            if (StringUtils.isEmpty(clarifysupplier)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要澄清的供应商。","QuestionClarifyEdit_23",
                        "scm-bid-formplugin"));
                return;
            }
            // The supplier id is the first "&&" token, and the section name is the third when
            // present.
            String[] values = clarifysupplier.split("&&");
            Long supplierId = Long.parseLong(values[0]);
            String clarifySectionName = "";
            // Combo values are built as "id&&name&&section" in setComboEditValuesByBidProjectId.
            // When the section name is empty, String.split drops the trailing empty token. So
            // "1001&&X&&" splits into 2 parts, not 3, and the section name stays "".
            if (values.length == 3) {
                clarifySectionName = values[2];
            }
            DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
            QFilter bidProjectFilter = new QFilter("bidproject", "=", bidProject.getPkValue());
            // Matches earlier bills whose stored supplier value starts with the id. For
            // multi-section projects, the value must also end with the section name. An empty
            // section name gives "%", which matches any ending.
            QFilter supplierFilter = new QFilter("clarifysupplier", "like", supplierId + "%");
            boolean enablemultisection = bidProject.getBoolean("enablemultisection");
            if (enablemultisection) {
                supplierFilter.and(new QFilter("clarifysupplier", "like", "%" + clarifySectionName));
            }
            // Only bills that are CLARIFIED, resubmitted and of business or multi type count as
            // earlier data to import.
            QFilter billstatusFilter = new QFilter("billstatus", "=", ClarifyStatusEnum.CLARIFIED.getValue());
            QFilter clarifyTypeFilter = new QFilter("clarifytype", "=", BidOpenTypeEnum.BUSSINESS).or(new QFilter("clarifytype", "=", BidOpenTypeEnum.MULTI));
            QFilter resubmisstendersFilter = new QFilter("resubmisstenders", "=", true);
            // Takes just the most recently submitted matching bill.
            String orderBys = "submitdate desc";
            int top = 1;

            DynamicObject[] latestDatas;
            StringBuilder selectPro = new StringBuilder();
            selectPro.append("id,bidsection,bidsection.sectionname,bidsection.pursupplier,supplierdetail,supplierdetail.purentrycontent,supplierdetail.purentryproject,supplierdetail.materialid,supplierdetail.materialdes,");
            selectPro.append("supplierdetail.qty,supplierdetail.inclutaxprice,supplierdetail.inclutaxamount,supplierdetail.taxrate,supplierdetail.taxamount,supplierdetail.excepttaxamount,supplierdetail.costrate");
            // The rebm app reads the rebm entity and the three extra list and resource fields. Any
            // other app reads bid_questionclarify.
            if ("rebm".equals(this.getAppId())){
                selectPro.append(",supplierdetail.listname,supplierdetail.listnumber,supplierdetail.resourceitem");
                latestDatas = BusinessDataServiceHelper.load("rebm_questionclarify", selectPro.toString(), new QFilter[]{bidProjectFilter,
                        supplierFilter, clarifyTypeFilter, billstatusFilter, resubmisstendersFilter}, orderBys, top);
            }else {
                latestDatas = BusinessDataServiceHelper.load("bid_questionclarify", selectPro.toString(), new QFilter[]{bidProjectFilter,
                        supplierFilter, clarifyTypeFilter, billstatusFilter, resubmisstendersFilter}, orderBys, top);
            }
            // Copies from the newest earlier clarification when one exists. Otherwise the rows are
            // rebuilt from the bid opening with the original amounts included.
            if (latestDatas.length > 0) {
                DynamicObject latestData = latestDatas[0];
                this.importDataFromlatestData(latestData);
            } else {
                this.importDataFromOpenBid(clarifysupplier,true);
            }
            // Recomputes the header totals from the imported rows.
            this.addBillsum();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        OperationResult opResult = e.getOperationResult();
        // A missing result is treated as success here. Each branch below then reloads or rescales
        // according to the operation key.
        if (opResult==null || opResult.isSuccess()) {
            // After a successful send, the page switches to view and refreshes, so afterBindData
            // redoes the buttons for the new status.
            if ("send".equals(operateKey)) {
                this.getView().setStatus(OperationStatus.VIEW);
                this.getView().invokeOperation("refresh");
            }
            // After submit, the ×100 display scaling from bind is applied again to the header and
            // every detail row. The tender price colour is then recomputed before switching to
            // view and refreshing.
            if ("submit".equals(operateKey)) {
                if (e.getOperationResult().isSuccess()) {
                    DynamicObject dataEntity = this.getModel().getDataEntity(true);
                    BigDecimal pricevat = dataEntity.getBigDecimal("pricevat");
                    BigDecimal rate = dataEntity.getBigDecimal("rate");
                    dataEntity.set("pricevat", pricevat.multiply(new BigDecimal("100")));
                    dataEntity.set("rate", rate.multiply(new BigDecimal("100")));
                    DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("bidsection");
                    if (bidSectionColl != null && bidSectionColl.size() > 0) {
                        for (int i = 0; i < bidSectionColl.size(); i++) {
                            DynamicObjectCollection supplierDetailColl = bidSectionColl.get(i).getDynamicObjectCollection("supplierdetail");
                            if (supplierDetailColl != null && supplierDetailColl.size() > 0) {
                                for (int m = 0; m < supplierDetailColl.size(); m++) {
                                    supplierDetailColl.get(m).set("taxrate", supplierDetailColl.get(m).getBigDecimal("taxrate").multiply(new BigDecimal("100")));
                                    supplierDetailColl.get(m).set("costrate", supplierDetailColl.get(m).getBigDecimal("costrate").multiply(new BigDecimal("100")));
                                }
                            }
                        }
                    }
                    this.getView().updateView("bid_questionclarify");
                    String appId = this.getAppId();
                    this.compareTenderPrice(dataEntity, appId);
                    this.getView().updateView("supplierdetail");
                    this.getView().setStatus(OperationStatus.VIEW);
                    this.getView().invokeOperation("refresh");
                }
            } else if ("docancel".equals(operateKey) || "unsubmit".equals(operateKey)) {
                this.getView().setStatus(OperationStatus.EDIT);
                this.getView().invokeOperation("refresh");
            }
            // After a successful save, the rates are rescaled for display in the same way and the
            // controls refreshed, while the page stays in its current status.
            if ("save".equals(operateKey) && e.getOperationResult().isSuccess()) {
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                BigDecimal pricevat = dataEntity.getBigDecimal("pricevat");
                BigDecimal rate = dataEntity.getBigDecimal("rate");
                dataEntity.set("pricevat", pricevat.multiply(new BigDecimal("100")));
                dataEntity.set("rate", rate.multiply(new BigDecimal("100")));
                DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("bidsection");
                if (bidSectionColl != null && bidSectionColl.size() > 0) {
                    for (int i = 0; i < bidSectionColl.size(); i++) {
                        DynamicObjectCollection supplierDetailColl = bidSectionColl.get(i).getDynamicObjectCollection("supplierdetail");
                        if (supplierDetailColl != null && supplierDetailColl.size() > 0) {
                            for (int m = 0; m < supplierDetailColl.size(); m++) {
                                supplierDetailColl.get(m).set("taxrate", supplierDetailColl.get(m).getBigDecimal("taxrate").multiply(new BigDecimal("100")));
                                supplierDetailColl.get(m).set("costrate", supplierDetailColl.get(m).getBigDecimal("costrate").multiply(new BigDecimal("100")));
                            }
                        }
                    }
                }
                this.getView().updateView("bid_questionclarify");
                this.getView().updateView("supplierdetail");
            }
        }
    }

    /**
     * For the five listed statuses, the changed flag is cleared so closing never asks to save.
     * Other statuses keep the normal unsaved-changes check.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String status = (String) this.getModel().getValue("billstatus");
        if (StringUtils.equals(status, "UNSENT") || StringUtils.equals(status, "SAVED") ||
                StringUtils.equals(status, "SUBMITTED") || StringUtils.equals(status, "UNCLARIFIED") ||
                StringUtils.equals(status, "CLARIFIED")) {
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 根据投标再次质疑字段，控制界面上相关字段的显示
     *
     * @param resubmisstenders
     */
    public void setVisibleByResubmisstenders(Boolean resubmisstenders) {
        // Applies one visibility flag to ten amount, attachment and panel keys. In the shown calls
        // it only hides them, and setVisibleByClarifytype does the showing.
        this.getView().setVisible(resubmisstenders, "tax", "rate", "pricevat", "tenderprice", "notaxtenderprice", "technicaltenderattach",
                "businesstenderattach", "procuredetailpanel", "projectmanage", "workday");
    }
    /**
     * 比较质疑投标价与开标投标价，设置投标价的显示颜色
     * @param dataEntity
     * @param appId
     */
    public void compareTenderPrice(DynamicObject dataEntity,String appId){
        // The clarification's submit date picks the bid opening to compare against. Without a
        // submit date, no opening is chosen and nothing is coloured.
        Date clarifyDate = dataEntity.getDate("submitdate");
        DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
        QFilter projectFilter = new QFilter("bidproject.id", "=", bidProject.getPkValue());
        // Only bid openings with billstatus "O" are considered.
        QFilter billStatusFilter = new QFilter("billstatus", "=", "O");
        BizLog.log(ResManager.loadKDString("质疑定位09","QuestionClarifyEdit_48",
                "scm-bid-formplugin"));
        DynamicObject[] bidOpens;
        // App id "bid" reads bid_bidopen and any other app reads rebm_bidopen. Results are sorted
        // newest actual opening date first.
        if (appId.equals("bid")){
            bidOpens = BusinessDataServiceHelper.load("bid_bidopen",String.join(",",
                            "opentype", "bidsection", "supplierentry", "bidsection.sectionname",
                    "bidsection.supplier", "bidsection.supplier_tenderprice", "realbidopendate"),
                    new QFilter[]{projectFilter,billStatusFilter}, "realbidopendate desc");
        }else {
            bidOpens = BusinessDataServiceHelper.load("rebm_bidopen",String.join(",",
                            "opentype", "bidsection", "supplierentry", "bidsection.sectionname",
                            "bidsection.supplier", "bidsection.supplier_tenderprice", "realbidopendate"),
                    new QFilter[]{projectFilter,billStatusFilter}, "realbidopendate desc");
        }

        DynamicObject bidOpen = null;
        // Both dates are formatted to the second and compared as text. The fixed-width fields sort
        // in time order, so times in the same second compare equal and that opening is not chosen.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (bidOpens!=null) {
            for (DynamicObject open : bidOpens) {
                Date auditDate = open.getDate("realbidopendate");
                if (clarifyDate == null || auditDate == null) {
                    continue;
                }
                // The first opening, in newest-first order, whose date is strictly before the
                // clarification submit is fully loaded through the appId + "_bidopen" entity type.
                if (df.format(clarifyDate).compareTo(df.format(auditDate)) > 0) {
                    bidOpen = BusinessDataServiceHelper.loadSingle(open.getPkValue(), EntityMetadataCache.getDataEntityType(appId + "_bidopen"));
                    break;
                }
            }
        }
        BizLog.log(ResManager.loadKDString("质疑定位10","QuestionClarifyEdit_49",
                "scm-bid-formplugin"));
        if (bidOpen != null) {
            String openType = bidOpen.getString("opentype");//开标方式
            // A technical-only opening, or one with no open type, carries no tender price to
            // compare, so the colour is left unchanged.
            if (openType == null || openType.equals("TECHNICAL")) {//是否为技术标
                return;
            }
            DynamicObjectCollection openSectionEntry = bidOpen.getDynamicObjectCollection("bidsection");//开标标段
            DynamicObjectCollection clarifySectionEntry = dataEntity.getDynamicObjectCollection("bidsection");//质疑标段
            BigDecimal clarifyTender = dataEntity.getBigDecimal("tenderprice");//投标再次质疑总金额
            // Without a clarified tender price the control metadata is left untouched.
            if (clarifyTender != null) {
                Map<String, Object> ctrl = new HashMap<>(16);
                Map<String, Object> ctrlItem = new HashMap<>(16);
                // Walks clarify sections, their supplier rows, then the opening sections with the
                // same name and their suppliers. The first supplier match sets the colour and
                // returns.
                for (DynamicObject clarifySection : clarifySectionEntry) {   //循环质疑标段
                    String clarifySectionName = clarifySection.getString("sectionname");//质疑标段名
                    DynamicObjectCollection clarifySupplierEntry = clarifySection.getDynamicObjectCollection("supplierdetail");//质疑供应商
                    for (DynamicObject clarifySupplier : clarifySupplierEntry) {  //循环质疑供应商
                        DynamicObject purSupplier = clarifySupplier.getDynamicObject("pursupplier"); //采购供应商
                        for (DynamicObject openSection : openSectionEntry) { //循环开标标段
                            DynamicObjectCollection openSupplierEntry = openSection.getDynamicObjectCollection("supplierentry");  //开标供应商
                            String openSectionName = openSection.getString("sectionname");   //开标标段名
                            if (clarifySectionName == null || openSectionName == null || !clarifySectionName.equals(openSectionName)) {
                                continue;
                            }
                            for (DynamicObject openSupplier : openSupplierEntry) {   //循环开标供应商
                                DynamicObject supplier = openSupplier.getDynamicObject("supplier");
                                BigDecimal openTender = openSupplier.getBigDecimal("supplier_tenderprice");//开标金额
                                if (purSupplier.getPkValue().equals(supplier.getPkValue())) {
                                    // Black when the new price is not above the opening price or
                                    // the opening has none; red when it is higher. For example,
                                    // 120 against an opening of 100 gives "#ff0000".
                                    if (openTender == null || clarifyTender.compareTo(openTender) <= 0) {  //投再次质疑总金额小于等于开标金额
                                        ctrl.put("fc", "#000000");
                                    } else {
                                        ctrl.put("fc", "#ff0000");
                                    }
                                    ctrlItem.put("item", ctrl);
                                    this.getView().updateControlMetadata("tenderprice", ctrlItem);
                                    return;
                                }
                            }
                        }
                    }
                }
                // When no supplier matches, an empty item map is sent for tenderprice.
                this.getView().updateControlMetadata("tenderprice", ctrlItem);
            }
        }
    }


    /**
     * 属性值改变后的监听事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the set is handled, so a multi-row change reacts to its first
        // row alone.
        ChangeData cd = e.getChangeSet()[0];
        Object newVal = cd.getNewValue();
        Object oldVal = cd.getOldValue();
        // Returns when a non-null value is set to itself; a change from null to null still goes
        // on.
        if (newVal != null && newVal.equals(oldVal)) {
            return;
        }
        String filedName = e.getProperty().getName();
        String appId = this.getModel().getDataEntityType().getAppId();
        boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
        // With the parameter off, changes drive visibility, header totals and supplier rows.
        if (!enable) {
            if (StringUtils.equals("resubmisstenders", filedName)) {
                // Unchecking resubmission hides all amount and attachment fields. Checking it
                // shows the set for the current clarify type.
                if (!(Boolean) newVal) {     //如果不投标再次质疑
                    this.setVisibleByResubmisstenders(Boolean.FALSE);  //隐藏相关字段
                } else {
                    String clarifytype = (String) this.getModel().getValue("clarifytype");
                    this.setVisibleByClarifytype(clarifytype);
                }
            } else if (StringUtils.equals("clarifytype", filedName)) {
                Boolean resubmisstenders = (Boolean) this.getModel().getValue("resubmisstenders");
                if (!resubmisstenders) {
                    this.setVisibleByResubmisstenders(Boolean.FALSE);
                } else {
                    this.setVisibleByClarifytype((String) newVal);
                }
            }
            // Editing a row's tax-inclusive price, tax rate or amount recomputes the header
            // totals.
            if (StringUtils.equals(filedName, "inclutaxprice") || StringUtils.equals(filedName, "taxrate") || StringUtils.equals(filedName, "inclutaxamount")) {
                this.addBillsum();
            }
            // Picking a supplier rebuilds the section and detail rows from the bid opening without
            // amounts, because the false flag leaves prices for the supplier to enter.
            if (StringUtils.equals(filedName, "clarifysupplier")) {
                String clarifysupplier = (String) this.getModel().getValue("clarifysupplier");
                if (StringUtils.isEmpty(clarifysupplier)) {
                    return;
                }
                this.importDataFromOpenBid(clarifysupplier,false);
            }
        } else {
            // With the parameter on, only non-null values are validated. Clearing a field after a
            // failed check re-enters here with null and is ignored.
            if (newVal != null) {
                if (StringUtils.equals(filedName, "clarifysupplier")) {
                    String clarifysupplier = (String) newVal;
                    if (StringUtils.isEmpty(clarifysupplier)) {
                        return;
                    }
//                    获取采购项目ID
                    DynamicObject bidProject = (DynamicObject) getModel().getValue("bidproject");
                    Long bidprojectId = Long.parseLong(bidProject.getPkValue().toString());
//                    获取供应商ID
                    String[] values = clarifysupplier.split("&&");
                    Long supplierId = Long.parseLong(values[0]);
                    String openType = (String) this.getModel().getValue("opentype");
                    // A supplier that already has a pending clarification is refused and the
                    // choice is cleared.
                    Boolean checkRepeatedSupplier = questionClarifyService.checkRepeatedSupplier(bidprojectId, openType, supplierId);
                    if (checkRepeatedSupplier) {
                        this.getView().showTipNotification(ResManager.loadKDString("该供应商存在待澄清问题，不允许发起新的澄清。","QuestionClarifyEdit_26",
                                "scm-bid-formplugin"));
                        this.getModel().setValue("clarifysupplier", null);
                        return;
                    }
                }
                // The deadline must be strictly after the current time and, when set, strictly
                // after the start time. An equal time is rejected, and the deadline is cleared.
                if (StringUtils.equals("clarifydeadline", filedName)) {
//                    当质疑澄清截至时间属性值改变后，需要验证输入的时间必须是大于当前服务器时间
                    Date nowDate = new Date();
                    int compareTo = nowDate.compareTo((Date) newVal);
                    if (compareTo >= 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("“澄清截止时间”必须晚于服务器当前时间。","QuestionClarifyEdit_27",
                                "scm-bid-formplugin"));
                        this.getModel().setValue("clarifydeadline", null);
                        return;
                    } else {
                        Date initiationtime = (Date) this.getModel().getValue("initiationtime");
                        if (initiationtime != null) {
//                            如果新输入的时间不晚于澄清发起时间，则需要提示：澄清截止时间必须晚于澄清发起时间
                            int compareTo_2 = initiationtime.compareTo((Date) newVal);
                            if (compareTo_2 >= 0) {
                                this.getView().showTipNotification(ResManager.loadKDString("“澄清截止时间”必须晚于澄清发起时间。","QuestionClarifyEdit_28",
                                        "scm-bid-formplugin"));
                                this.getModel().setValue("clarifydeadline", null);
                                return;
                            }
                        }
                    }
                } else if (StringUtils.equals("initiationtime", filedName) && newVal != null) {
                    Date clarifydeadline = (Date) this.getModel().getValue("clarifydeadline");
                    if (clarifydeadline != null) {
//                        修改的质疑发起时间必须早于质疑截止时间
                        int compareTo = clarifydeadline.compareTo((Date) newVal);
                        if (compareTo <= 0) {
                            this.getView().showTipNotification(ResManager.loadKDString("“澄清发起时间”必须早于“澄清截止时间”。","QuestionClarifyEdit_29",
                                    "scm-bid-formplugin"));
                            this.getModel().setValue("initiationtime", null);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * 计算供应商明细分录上的总价相关字段的汇总值
     */
    public void addBillsum() {
        DynamicObject dataentity = this.getModel().getDataEntity(true);
        DynamicObjectCollection bidSectionEntry = dataentity.getDynamicObjectCollection("bidsection");
        // Totals only the first section's detail rows; a bill with no section row fails here.
        DynamicObjectCollection detailEntryCols = bidSectionEntry.get(0).getDynamicObjectCollection("supplierdetail");
        BigDecimal sumInclutaxprice = BigDecimal.ZERO;
        BigDecimal sumtaxrate = BigDecimal.ZERO;
        BigDecimal sumtaxamount = BigDecimal.ZERO;
        BigDecimal sumexcepttaxamount = BigDecimal.ZERO;
        // Null amounts count as zero. sumInclutaxprice adds up each row's inclutaxamount, not its
        // unit price.
        for (DynamicObject supplierdetailcol : detailEntryCols) {
            BigDecimal singleInclutaxprice;
            if (supplierdetailcol.getBigDecimal("inclutaxamount") == null) {
                singleInclutaxprice = BigDecimal.ZERO;
            } else {
                singleInclutaxprice = supplierdetailcol.getBigDecimal("inclutaxamount");
            }
            BigDecimal singletaxamount;
            if (supplierdetailcol.getBigDecimal("taxamount") == null) {
                singletaxamount = BigDecimal.ZERO;
            } else {
                singletaxamount = supplierdetailcol.getBigDecimal("taxamount");
            }
            BigDecimal singleexcepttaxamount;
            if (supplierdetailcol.getBigDecimal("excepttaxamount") == null) {
                singleexcepttaxamount = BigDecimal.ZERO;
            } else {
                singleexcepttaxamount = supplierdetailcol.getBigDecimal("excepttaxamount");
            }

            sumInclutaxprice = sumInclutaxprice.add(singleInclutaxprice);
            sumtaxamount = sumtaxamount.add(singletaxamount);
            sumexcepttaxamount = sumexcepttaxamount.add(singleexcepttaxamount);
        }
        // When the untaxed total truncates to zero, the method returns before dividing, leaving
        // the header fields as they were.
        if (sumexcepttaxamount.intValue() == 0) {
            return;
        }
        sumtaxamount = sumtaxamount.setScale(6);
        // Tax over untaxed total to four decimals, with mode 4 (half-up). For example, tax 13 and
        // untaxed 100 give 0.1300.
        sumtaxrate = sumtaxamount.divide(sumexcepttaxamount,4,4);
        this.getModel().setValue("tenderprice", sumInclutaxprice);
        this.getModel().setValue("pricevat", sumtaxrate);
        this.getModel().setValue("tax", sumtaxamount);
        this.getModel().setValue("notaxtenderprice", sumexcepttaxamount);
//        将税率、费率的值乘以100后显示
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        BigDecimal rate = dataEntity.getBigDecimal("rate");
        // With a single row, pricevat shows that row's tax rate as entered, already in percent.
        // Otherwise the ratio is scaled, so 0.1300 shows as 13.00.
        if (detailEntryCols.size() == 1) {
            sumtaxrate = detailEntryCols.get(0).getBigDecimal("taxrate");
            dataEntity.set("pricevat", sumtaxrate);
        } else {
            dataEntity.set("pricevat", sumtaxrate.multiply(new BigDecimal("100")));
        }
        // rate is already in percent form from binding, so it is kept as it is.
        dataEntity.set("rate", rate);
        this.getView().updateView("pricevat");
        this.getView().updateView("rate");
    }


    /**
     * 根据质疑类型属性值在附件面板上显示指定的附件上传面板
     *
     * @param clarifytype
     */
    public void setVisibleByClarifytype(String clarifytype) {
        // Picks the attachment and amount fields for the clarify type. A type that is none of the
        // three, including null, changes nothing.
        IFormView view = this.getView();
        // Technical clarifications carry no prices, so all header amounts and the detail panel are
        // hidden and only the technical attachment panel is shown.
        if (BidOpenTypeEnum.TECHNICAL.getValue().equals(clarifytype)) {
            view.setVisible(Boolean.FALSE, "tax", "rate", "pricevat", "tenderprice", "notaxtenderprice", "projectmanage", "workday");
            view.setVisible(Boolean.TRUE, "technicaltenderattach");
            view.setVisible(Boolean.FALSE, "businesstenderattach", "procuredetailpanel");
        } else if (BidOpenTypeEnum.BUSSINESS.getValue().equals(clarifytype)) {
            view.setVisible(Boolean.FALSE, "technicaltenderattach");
            view.setVisible(Boolean.TRUE, "businesstenderattach", "procuredetailpanel");
            // Business and multi types leave the amount columns and required fields to the
            // project's bid type and rate setting.
            this.setVisibleByMaterialpurAndRate();
        } else if (BidOpenTypeEnum.MULTI.getValue().equals(clarifytype)) {
            view.setVisible(Boolean.TRUE, "technicaltenderattach", "businesstenderattach", "procuredetailpanel");
            this.setVisibleByMaterialpurAndRate();
        }
    }

    /**
     * 根据质疑类型值来校验是否录入相关附件
     *
     * @param clarifytype
     */
    public Boolean checkAttachMustInputByClarifytype(String clarifytype) {
        // Returns TRUE after showing a tip when a required attachment panel is empty. A multi type
        // checks the technical panel first and reports only the first gap; other types return
        // FALSE.
        IFormView view = this.getView();
        if (BidOpenTypeEnum.TECHNICAL.getValue().equals(clarifytype)) {
            Boolean checkflag = checkAttachMustInput("techattachment");
            if (checkflag) {
                view.showTipNotification(ResManager.loadKDString("请输入“技术标书附件”。","QuestionClarifyEdit_30",
                        "scm-bid-formplugin"));
                return Boolean.TRUE;
            }
        } else if (BidOpenTypeEnum.BUSSINESS.getValue().equals(clarifytype)) {
            Boolean checkflag = checkAttachMustInput("commercattachment");
            if (checkflag) {
                view.showTipNotification(ResManager.loadKDString("请输入“商务标书附件”。","QuestionClarifyEdit_31",
                        "scm-bid-formplugin"));
                return Boolean.TRUE;
            }
        } else if (BidOpenTypeEnum.MULTI.getValue().equals(clarifytype)) {
            Boolean checkflag = checkAttachMustInput("techattachment");
            if (checkflag) {
                view.showTipNotification(ResManager.loadKDString("请输入“技术标书附件”。","QuestionClarifyEdit_30",
                        "scm-bid-formplugin"));
                return Boolean.TRUE;
            }
            checkflag = this.checkAttachMustInput("commercattachment");
            if (checkflag) {
                view.showTipNotification(ResManager.loadKDString("请输入“商务标书附件”。","QuestionClarifyEdit_31",
                        "scm-bid-formplugin"));
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 校验页面缓存中以及附件面板中是否有值，若都没有值，返回true告知必须录入相关的值；否则返回false
     *
     * @param attachmentpanelName
     * @return
     */
    public Boolean checkAttachMustInput(String attachmentpanelName) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Object pk = dataEntity.getPkValue();
        // The page cache key "TampAttCache" plus the page id holds JSON keyed by panel name. An
        // attachment counts as present if either this cached JSON or the saved attachments for the
        // bill have one.
        String key = "TampAttCache" + this.getView().getPageId();
        Object xObject = this.getPageCache().get(key);
        JSONObject attObject = null;
        // Saved attachments are read from the form id matching the app: rebm_questionclarify for
        // "rebm", bid_questionclarify otherwise.
        String formID = "bid_questionclarify";
        String appName = this.getAppId();
        if ("rebm".equals(appName)){
            formID = "rebm_questionclarify";
        }
        List<Map<String, Object>> attachmentList = AttachmentServiceHelper.getAttachments(formID, pk, attachmentpanelName);
        if (xObject != null) {
            attObject = (JSONObject) JSONArray.parse(this.getPageCache().get(key));
            JSONArray attachment = (JSONArray) attObject.get(attachmentpanelName);
            if (attachment != null) {
                // Missing only when both sources are empty. For example, an empty cached array for
                // the panel plus no saved attachment returns TRUE.
                if (attachment.isEmpty() && attachmentList.isEmpty()) {
                    return Boolean.TRUE;
                }
            } else {
                // The panel is absent from the cached JSON, so only the saved attachments decide.
                if (attObject.get(attachmentpanelName) == null && attachmentList.isEmpty()) {
                    return Boolean.TRUE;
                }
            }
        } else {
            if (attachmentList.isEmpty()) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 根据招标类型以及是否是费率招标来进行显示不同分录
     */
    public void setVisibleByMaterialpurAndRate() {
        IFormView view = this.getView();
        DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");//获取到项目
        // bidtype comes from a fresh load of bid_project. The rate flag is read from the project
        // referenced in the model.
        DynamicObject bidProjectData = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), "bid_project");
        int bidtype = bidProjectData.getInt("bidtype");
        Boolean ismaterialpur = bidProject.getBoolean("ismaterialpur");//材料类型
        Boolean isratebidding = bidProject.getBoolean("isratebidding");//是否费率招标
        // Bid types 1 and 2 use quantity and unit price columns with required header amounts. Type
        // 2 hides the material columns and type 1 hides the resource columns.
        if (bidtype == 1 || bidtype == 2) {
            view.setVisible(Boolean.TRUE, "tenderprice", "tax", "pricevat", "notaxtenderprice");
            this.setControlMustInput("tenderprice,tax,pricevat,notaxtenderprice");
            view.setVisible(Boolean.FALSE, "rate", "projectmanage", "workday");
            view.setVisible(Boolean.TRUE, "materialid", "materialname", "model", "unit", "baseunit", "materialdes", "qty", "inclutaxprice");
            if (bidtype == 2) {
                view.setVisible(Boolean.FALSE, "materialid", "materialname", "model", "unit");
            } else {
                view.setVisible(Boolean.FALSE, "resourceitem", "resitemname", "sourcemodel", "sourceunit");
            }
            view.setVisible(Boolean.FALSE, "purentrycontent", "costrate");
//          设置含税总价的列属性
            EntryGrid entryEntityGrid = (EntryGrid) this.getControl("supplierdetail");
            // Sets the "l" property of the inclutaxamount column to 55, then makes unit price and
            // tax rate required.
            entryEntityGrid.setColumnProperty("inclutaxamount", "l", 55);
            this.setControlMustInput("inclutaxprice,taxrate");
        } else {
            // Any other bid type drops the material and unit price columns and shows
            // project-management fields and purchase content.
            view.setVisible(Boolean.FALSE, "materialid", "materialname", "model", "unit", "baseunit", "materialdes", "qty", "inclutaxprice", "bd_taxrate");
            view.setVisible(Boolean.TRUE, "projectmanage", "workday");
            view.setVisible(Boolean.TRUE, "purentrycontent");
            // Rate bidding replaces all money fields with the header rate and row cost rate, both
            // required.
            if (isratebidding) {//费率
                view.setVisible(Boolean.FALSE, "tenderprice", "tax", "pricevat", "notaxtenderprice");
                view.setVisible(Boolean.TRUE, "rate");
                view.setVisible(Boolean.FALSE, "purentrycontent", "inclutaxamount", "taxrate", "taxamount", "excepttaxamount");
                view.setVisible(Boolean.TRUE, "costrate");
                this.setControlMustInput("costrate,rate");
            } else {//金额
                view.setVisible(Boolean.TRUE, "tenderprice", "pricevat", "tax", "notaxtenderprice");
                this.setControlMustInput("tenderprice,tax,pricevat,notaxtenderprice");
                view.setVisible(Boolean.FALSE, "rate");
                view.setVisible(Boolean.TRUE, "purentrycontent", "inclutaxamount", "taxrate", "taxamount", "excepttaxamount");
                this.setControlMustInput("inclutaxamount,taxrate");
                view.setVisible(Boolean.FALSE, "costrate");
            }
        }
    }


    /**
     * Takes comma-separated control keys without trimming, so the keys must match exactly. Each
     * control must be a FieldEdit.
     */
    public void setControlMustInput(String fieldKeys) {
        String[] arr = fieldKeys.split(",");
        for (String thisArg : arr) {
            FieldEdit purTypeControl = (FieldEdit) this.getView().getControl(thisArg);
            purTypeControl.setMustInput(true);
        }
    }

    /**
     * 设置质疑供应商值
     *
     * @param bidPrjoctId
     */
    public void setComboEditValuesByBidProjectId(Long bidPrjoctId) {
        // Rebuilds the supplier combo from one bid opening for the project and the model's
        // opentype, so opentype must already be set.
        ComboEdit comboEdit = (ComboEdit) this.getView().getControl("clarifysupplier");
        List<ComboItem> modelItems = new ArrayList<>();
        String openType = (String) this.getModel().getValue("opentype");//开标方式
        QFilter openTypeFilter = new QFilter("openType", "=", openType);
        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidopen", this.getClass()), "id,bidsection,bidsection.sectionname,supplierentry,supplierentry.supplier,supplierentry.supplier_istender,supplierentry.supplier_isinvalid", new QFilter[]{new QFilter("bidproject", "=", bidPrjoctId), openTypeFilter});
        DynamicObjectCollection bidsectioncoll = bidOpen.getDynamicObjectCollection("bidsection");//遍历开标标段维度
        DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
        boolean enablemultisection = bidProject.getBoolean("enablemultisection");//判断多标段
        for (int i = 0; i < bidsectioncoll.size(); i++) {
            DynamicObject bidsection = bidsectioncoll.get(i);
            String sectionname = "";
            // The section name is used only for multi-section projects. Otherwise it stays empty,
            // and the value ends in "&&".
            if (enablemultisection) {
                sectionname = bidsection.getString("sectionname");   //标段名称
            }
            DynamicObjectCollection suppliereEntryColl = bidsection.getDynamicObjectCollection("supplierentry");
            for (int j = 0; j < suppliereEntryColl.size(); j++) {
                DynamicObject supplierentry = suppliereEntryColl.get(j);
                Boolean istender = supplierentry.getBoolean("supplier_istender");
                Boolean isinvalid = supplierentry.getBoolean("supplier_isinvalid");
                // Only suppliers marked as tendering and not marked invalid become choices.
                if (istender && !isinvalid) {//是否为投标供应商&&是否无效
                    DynamicObject supplier = supplierentry.getDynamicObject("supplier");
                    String supplierName = supplier.getString("name");
                    String supplierId = supplier.getPkValue().toString();
                    LocaleString caption = null;
                    // For supplier 1001 named SupA in section S1, the caption is "SupA(S1)" and
                    // the value is "1001&&SupA&&S1". Without multi-section, the caption is "SupA"
                    // and the value is "1001&&SupA&&".
                    if (enablemultisection) {//判断多标段
                        caption = new LocaleString(supplierName + "(" + sectionname + ")");
                    } else {
                        caption = new LocaleString(supplierName);
                    }
                    // The value format "supplierId&&supplierName&&sectionName" is parsed elsewhere
                    // by splitting on "&&". Index 0 is the id, 1 is the name, and 2 is the
                    // section, which is present only when non-empty.
                    String value = supplierId + "&&" + supplierName + "&&" + sectionname;
                    modelItems.add(new ComboItem(caption, value));

                }
            }
        }
        // Replaces all combo items, so suppliers from an earlier call do not remain.
        comboEdit.setComboItems(modelItems);
    }

    /**
     * Replaces the bill's sections and detail rows with copies from an earlier clarified bill.
     * Amounts are included and rates are scaled ×100 for display, so 0.13 becomes 13. The caller
     * then runs addBillsum.
     */
    public void importDataFromlatestData(DynamicObject latestData) {
        DynamicObject dataentity = this.getModel().getDataEntity(true);
        DynamicObjectCollection bidSectionEntry = dataentity.getDynamicObjectCollection("bidsection");
        // Clears existing sections first, so the copy is a full replacement rather than an append.
        bidSectionEntry.clear();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Row creation and setValue calls run between beginInit and endInit. endInit must follow
        // before updateView.
        model.beginInit();
        DynamicObjectCollection bidsectioncoll = latestData.getDynamicObjectCollection("bidsection");//遍历标段
        for (int i = 0; i < bidsectioncoll.size(); i++) {
            DynamicObject bidsection = bidsectioncoll.get(i);
            DynamicObjectCollection supplierDetail = bidsection.getDynamicObjectCollection("supplierdetail");
            int index = model.createNewEntryRow("bidsection");
            model.setValue("sectionname", bidsection.getString("sectionname"), index);
            for (int j = 0; j < supplierDetail.size(); j++) {
                DynamicObject supplierentry = supplierDetail.get(j);
                // The section row must be current before createNewEntryRow("supplierdetail"), so
                // the detail row is created under the new section.
                model.setEntryCurrentRowIndex("bidsection", index);//当前设置bidsection行
                int supplierdetailIndex = model.createNewEntryRow("supplierdetail");
                model.setValue("pursupplier", supplierentry.get("pursupplier"), supplierdetailIndex);
                model.setValue("purentrycontent", supplierentry.get("purentrycontent"), supplierdetailIndex);
                model.setValue("materialid", supplierentry.get("materialid"), supplierdetailIndex);
                model.setValue("purentryproject", supplierentry.get("purentryproject"), supplierdetailIndex);
                model.setValue("materialdes", supplierentry.get("materialdes"), supplierdetailIndex);
                model.setValue("qty", supplierentry.get("qty"), supplierdetailIndex);
                model.setValue("inclutaxprice", supplierentry.get("inclutaxprice"), supplierdetailIndex);
                model.setValue("inclutaxamount", supplierentry.get("inclutaxamount"), supplierdetailIndex);
                model.setValue("taxamount", supplierentry.get("taxamount"), supplierdetailIndex);
                model.setValue("excepttaxamount", supplierentry.get("excepttaxamount"), supplierdetailIndex);
                model.setValue("taxrate", supplierentry.getBigDecimal("taxrate").multiply(new BigDecimal(100)), supplierdetailIndex);
                model.setValue("costrate", supplierentry.getBigDecimal("costrate").multiply(new BigDecimal(100)), supplierdetailIndex);
                // The list and resource fields are copied only for the rebm app, which is also the
                // only app that selects them.
                if (StringUtils.equals("rebm", this.getAppId())) {
                    model.setValue("listnumber", supplierentry.get("listnumber"), supplierdetailIndex);
                    model.setValue("listname", supplierentry.get("listname"), supplierdetailIndex);
                    model.setValue("resourceitem", supplierentry.get("resourceitem"), supplierdetailIndex);
                }
            }
        }
        model.endInit();
        this.getView().updateView("supplierdetail");
    }

    /**
     * 给标段和供应商分录赋值
     *
     * @param clarifysupplier
     * @param isAddOriginalAmount
     */
    public void importDataFromOpenBid(String clarifysupplier,boolean isAddOriginalAmount) {
        // Parses the combo value: the id from token 0, and the section from token 2 only when
        // three tokens exist.
        String[] values = clarifysupplier.split("&&");
        Long supplierId = Long.parseLong(values[0]);
        String clarifySectionName = "";
        if (values.length == 3) {
            clarifySectionName = values[2];
        }
        DynamicObject dataentity = this.getModel().getDataEntity(true);
        DynamicObject bidProject = (DynamicObject) this.getModel().getValue("bidproject");
        String opentype = dataentity.getString("opentype");
        QFilter bidProjectFilter = new QFilter("bidproject", "=", bidProject.getPkValue());
        QFilter openTypeFilter = new QFilter("openType", "=", opentype);
        StringBuilder selectPro = new StringBuilder();
        selectPro.append("id,bidsection,bidsection.sectionname,bidsection.pursupplier,supplierdetail,supplierdetail.purentrycontent,supplierdetail.purentryproject,supplierdetail.materialid,supplierdetail.materialdes,");
        selectPro.append("supplierdetail.qty,supplierdetail.inclutaxprice,supplierdetail.inclutaxamount,supplierdetail.taxrate,supplierdetail.taxamount,supplierdetail.excepttaxamount,supplierdetail.costrate");
        DynamicObject bidOpen;
        if ("rebm".equals(this.getAppId())) {
            selectPro.append(",supplierdetail.listname,supplierdetail.listnumber,supplierdetail.resourceitem");
            // Reads the one bid opening for the project and the bill's opentype, from the rebm or
            // bid entity by app id.
            bidOpen = BusinessDataServiceHelper.loadSingle("rebm_bidopen",
                    selectPro.toString(), new QFilter[]{bidProjectFilter, openTypeFilter});
        } else {
            bidOpen = BusinessDataServiceHelper.loadSingle("bid_bidopen",
                    selectPro.toString(), new QFilter[]{bidProjectFilter, openTypeFilter});
        }

        DynamicObjectCollection bidSectionEntry = dataentity.getDynamicObjectCollection("bidsection");
        // Clears the bill's sections, so a new supplier choice replaces all earlier rows.
        bidSectionEntry.clear();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        DynamicObjectCollection bidsectioncoll = bidOpen.getDynamicObjectCollection("bidsection");//遍历开标标段维度
        boolean enablemultisection = bidProject.getBoolean("enablemultisection");//判断多标段
        for (int i = 0; i < bidsectioncoll.size(); i++) {
            DynamicObject bidsection = bidsectioncoll.get(i);
            String sectionName = bidsection.getString("sectionname");
            // For multi-section projects, only the section named in the combo value is copied. A
            // single-section project copies every section.
            if (enablemultisection && !clarifySectionName.equals(sectionName)) {
                continue;
            }
            DynamicObjectCollection supplierDetail = bidsection.getDynamicObjectCollection("supplierdetail");
            // A section row is created even when none of its rows belong to the supplier.
            int index = model.createNewEntryRow("bidsection");
            model.setValue("sectionname", sectionName, index);

            for (int j = 0; j < supplierDetail.size(); j++) {
                DynamicObject supplierentry = supplierDetail.get(j);
                // Keeps only detail rows whose purchase supplier key equals the chosen id.
                if (supplierId.equals(supplierDetail.get(j).getDynamicObject("pursupplier").getPkValue())) {
                    model.setEntryCurrentRowIndex("bidsection", index);//当前设置bidsection行
                    int supplierdetailIndex = model.createNewEntryRow("supplierdetail");
                    model.setValue("pursupplier", supplierentry.get("pursupplier"), supplierdetailIndex);
                    model.setValue("purentrycontent", supplierentry.get("purentrycontent"), supplierdetailIndex);
                    model.setValue("materialid", supplierentry.get("materialid"), supplierdetailIndex);
                    model.setValue("purentryproject", supplierentry.get("purentryproject"), supplierdetailIndex);
                    model.setValue("materialdes", supplierentry.get("materialdes"), supplierdetailIndex);
                    model.setValue("qty", supplierentry.get("qty"), supplierdetailIndex);
                    if (StringUtils.equals("rebm", this.getAppId())) {
                        model.setValue("listnumber", supplierentry.get("listnumber"), supplierdetailIndex);
                        model.setValue("listname", supplierentry.get("listname"), supplierdetailIndex);
                        model.setValue("resourceitem", supplierentry.get("resourceitem"), supplierdetailIndex);
                    }
                    // Prices, amounts and ×100-scaled rates are copied only when requested. The
                    // import path passes true, and picking a supplier passes false so the
                    // supplier's new prices are entered by hand.
                    if (isAddOriginalAmount){
                        model.setValue("inclutaxprice", supplierentry.get("inclutaxprice"), supplierdetailIndex);
                        model.setValue("inclutaxamount", supplierentry.get("inclutaxamount"), supplierdetailIndex);
                        model.setValue("taxamount", supplierentry.get("taxamount"), supplierdetailIndex);
                        model.setValue("excepttaxamount", supplierentry.get("excepttaxamount"), supplierdetailIndex);
                        model.setValue("taxrate", supplierentry.getBigDecimal("taxrate").multiply(new BigDecimal("100")), supplierdetailIndex);
                        model.setValue("costrate", supplierentry.getBigDecimal("costrate").multiply(new BigDecimal("100")), supplierdetailIndex);
                    }
                }
            }
        }
        model.endInit();
        // Refreshes both grids after endInit so the rebuilt sections and rows appear.
        this.getView().updateView("bidsection");
        this.getView().updateView("supplierdetail");
    }


}
