/*
 * Form plugin for a bid project adjustment. It shows, hides and requires key dates and
 * responsible-business options according to the steps the bid mode enables, and it checks edits to
 * dates and group members. On bind it applies values passed in the show parameter, replays
 * recorded group changes from their text into the member and leader entries, and caches the
 * original member user ids under MEMBERS_JSON for the change and delete checks. After a successful
 * save or submit it compares the form with the stored adjustment entity, saves an adjustment
 * record, then runs the matching operation on the project's newest record.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.bid.business.util.BidRebmClearUtils;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.RespBusiness;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.ReWfUtil;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.formplugin.bill.helper.BidModeHelper;

/**
 * Extends AdsBidProjectJustEdit for the form lifecycle and listens for F7 selection so the
 * supplier-group picker can be filtered. Lookup tables live on the instance; state that later
 * events need is kept in the page cache.
 */
public class BidprojectadjustEdit extends AdsBidProjectJustEdit implements BeforeF7SelectListener {

    /**
     * Updated in propertyChanged from the bid mode: true when BidModeHelper treats the mode as
     * public bidding, false otherwise. While no bid mode is set it keeps its previous value,
     * starting from true.
     */
    protected boolean isPublicBid = true;
    /**
     * Step code to localized step caption, e.g. "06" to the bid-open caption. It turns stored
     * comma-wrapped code lists such as ",06,07," into the readable "[caption][caption]" text of
     * change records.
     */
    public Map<String, String> map = new HashMap<>();
    /**
     * Exact inverse of map, caption to code. The replay methods use it to turn caption text parsed
     * out of change records back into codes. A caption that is not found yields null, which string
     * concatenation later turns into the text "null" that replaceNullStr strips.
     */
    public Map<String, String> maps = new HashMap<>();
    /**
     * Date caption to date field key. Because it is a TreeMap, it is iterated in caption sort
     * order, and that order fixes the order and seq numbers of the rows setBiddingplan writes.
     * Captions are loaded in the current language, so the order follows that language.
     */
    public Map<String, String> date = new TreeMap<>();

    /**
     * Builds the three lookup tables once per plugin instance, so every other method can use them
     * without further setup.
     */
    public BidprojectadjustEdit() {
        initMap();
    }

    public void initMap() {
        // Codes 01 to 19 are the values the responsible-business combo stores. The same resource
        // keys are reused for maps below, so both directions agree for whatever language is
        // loaded.
        map.put("01", ResManager.loadKDString("招标立项", "BidprojectadjustEdit_0", "scm-bid-formplugin", new Object[0]));
        map.put("02", ResManager.loadKDString("入围邀请", "BidprojectadjustEdit_1", "scm-bid-formplugin", new Object[0]));
        map.put("03", ResManager.loadKDString("技术标编制", "BidprojectadjustEdit_2", "scm-bid-formplugin", new Object[0]));
        map.put("04", ResManager.loadKDString("商务标编制", "BidprojectadjustEdit_3", "scm-bid-formplugin", new Object[0]));
        map.put("05", ResManager.loadKDString("发标", "BidprojectadjustEdit_4", "scm-bid-formplugin", new Object[0]));
        map.put("06", ResManager.loadKDString("开标", "BidprojectadjustEdit_5", "scm-bid-formplugin", new Object[0]));
        map.put("07", ResManager.loadKDString("评标", "BidprojectadjustEdit_6", "scm-bid-formplugin", new Object[0]));
        map.put("08", ResManager.loadKDString("定标", "BidprojectadjustEdit_7", "scm-bid-formplugin", new Object[0]));
        map.put("09", ResManager.loadKDString("标书编制", "BidprojectadjustEdit_8", "scm-bid-formplugin", new Object[0]));
        map.put("10", ResManager.loadKDString("答疑", "BidprojectadjustEdit_9", "scm-bid-formplugin", new Object[0]));
        map.put("11", ResManager.loadKDString("技术标开标", "BidprojectadjustEdit_10", "scm-bid-formplugin", new Object[0]));
        map.put("12", ResManager.loadKDString("商务标开标", "BidprojectadjustEdit_11", "scm-bid-formplugin", new Object[0]));
        map.put("13", ResManager.loadKDString("技术标评标", "BidprojectadjustEdit_12", "scm-bid-formplugin", new Object[0]));
        map.put("14", ResManager.loadKDString("商务标评标", "BidprojectadjustEdit_13", "scm-bid-formplugin", new Object[0]));
        map.put("15", ResManager.loadKDString("商务谈判", "BidprojectadjustEdit_14", "scm-bid-formplugin", new Object[0]));
        map.put("16", ResManager.loadKDString("缴费", "BidprojectadjustEdit_15", "scm-bid-formplugin", new Object[0]));
        map.put("17", ResManager.loadKDString("智能清标", "BidprojectadjustEdit_16", "scm-bid-formplugin", new Object[0]));
        map.put("18", ResManager.loadKDString("招标交底", "BidprojectadjustEdit_17", "scm-bid-formplugin", new Object[0]));
        map.put("19", ResManager.loadKDString("标底编制", "BidprojectadjustEdit_18", "scm-bid-formplugin", new Object[0]));
        // Uses the same resource keys as the map entries, so maps.get(map.get(code)) returns the
        // code for each of the nineteen codes.
        maps.put(ResManager.loadKDString("招标立项", "BidprojectadjustEdit_0", "scm-bid-formplugin", new Object[0]),
                "01");
        maps.put(ResManager.loadKDString("入围邀请", "BidprojectadjustEdit_1", "scm-bid-formplugin", new Object[0]),
                "02");
        maps.put(ResManager.loadKDString("技术标编制", "BidprojectadjustEdit_2", "scm-bid-formplugin", new Object[0]),
                "03");
        maps.put(ResManager.loadKDString("商务标编制", "BidprojectadjustEdit_3", "scm-bid-formplugin", new Object[0]),
                "04");
        maps.put(ResManager.loadKDString("发标", "BidprojectadjustEdit_4", "scm-bid-formplugin", new Object[0]), "05");
        maps.put(ResManager.loadKDString("开标", "BidprojectadjustEdit_5", "scm-bid-formplugin", new Object[0]), "06");
        maps.put(ResManager.loadKDString("评标", "BidprojectadjustEdit_6", "scm-bid-formplugin", new Object[0]), "07");
        maps.put(ResManager.loadKDString("定标", "BidprojectadjustEdit_7", "scm-bid-formplugin", new Object[0]), "08");
        maps.put(ResManager.loadKDString("标书编制", "BidprojectadjustEdit_8", "scm-bid-formplugin", new Object[0]), "09");
        maps.put(ResManager.loadKDString("答疑", "BidprojectadjustEdit_9", "scm-bid-formplugin", new Object[0]), "10");
        maps.put(ResManager.loadKDString("技术标开标", "BidprojectadjustEdit_10", "scm-bid-formplugin", new Object[0]),
                "11");
        maps.put(ResManager.loadKDString("商务标开标", "BidprojectadjustEdit_11", "scm-bid-formplugin", new Object[0]),
                "12");
        maps.put(ResManager.loadKDString("技术标评标", "BidprojectadjustEdit_12", "scm-bid-formplugin", new Object[0]),
                "13");
        maps.put(ResManager.loadKDString("商务标评标", "BidprojectadjustEdit_13", "scm-bid-formplugin", new Object[0]),
                "14");
        maps.put(ResManager.loadKDString("商务谈判", "BidprojectadjustEdit_14", "scm-bid-formplugin", new Object[0]),
                "15");
        maps.put(ResManager.loadKDString("缴费", "BidprojectadjustEdit_15", "scm-bid-formplugin", new Object[0]), "16");
        maps.put(ResManager.loadKDString("智能清标", "BidprojectadjustEdit_16", "scm-bid-formplugin", new Object[0]),
                "17");
        maps.put(ResManager.loadKDString("招标交底", "BidprojectadjustEdit_17", "scm-bid-formplugin", new Object[0]),
                "18");
        maps.put(ResManager.loadKDString("标底编制", "BidprojectadjustEdit_18", "scm-bid-formplugin", new Object[0]),
                "19");
        // Each caption is also checked in setBiddingplan. The nine deadline and time captions are
        // formatted there with seconds: enrollment, invitation confirmation, answer and bid-return
        // deadlines, the open time, and the technical and business return and open times. All
        // other dates are formatted as days only.
        date.put(ResManager.loadKDString("投标报名截止时间", "BidprojectadjustEdit_19", "scm-bid-formplugin", new Object[0]),
                "enrolldeadline");
        date.put(ResManager.loadKDString("邀请函确认截止时间", "BidprojectadjustEdit_21", "scm-bid-formplugin", new Object[0]),
                "invitationdeadline");
        date.put(ResManager.loadKDString("设计图纸完成日期", "BidprojectadjustEdit_73", "scm-bid-formplugin", new Object[0]),
                "designdrawingenddate");
        date.put(ResManager.loadKDString("计划供方入围完成日期", "BidprojectadjustEdit_89", "scm-bid-formplugin",
                new Object[0]), "supplierinvienddate");
        date.put(ResManager.loadKDString("计划技术标编制完成日期", "BidprojectadjustEdit_90", "scm-bid-formplugin",
                new Object[0]), "technicaldocenddate");
        date.put(ResManager.loadKDString("计划商务标编制完成日期", "BidprojectadjustEdit_91", "scm-bid-formplugin",
                new Object[0]), "commercialdocenddate");
        date.put(ResManager.loadKDString("计划发标完成日期", "BidprojectadjustEdit_92", "scm-bid-formplugin",
                new Object[0]), "bidpublishdate");
        date.put(ResManager.loadKDString("答疑截止时间", "BidprojectadjustEdit_25", "scm-bid-formplugin", new Object[0]),
                "answerquestiontime");
        date.put(ResManager.loadKDString("计划答疑完成日期", "BidprojectadjustEdit_93", "scm-bid-formplugin",
                new Object[0]), "answercomplete");
        date.put(ResManager.loadKDString("计划招标交底完成日期", "BidprojectadjustEdit_94", "scm-bid-formplugin",
                new Object[0]), "clarificaitondate");
        date.put(ResManager.loadKDString("计划标底编制完成日期", "BidprojectadjustEdit_95", "scm-bid-formplugin",
                new Object[0]), "bidbottommakedate");

        // The return-deadline and open-time entries have technical and business counterparts.
        // propertyChanged copies each parent value into its two counterparts.
        date.put(ResManager.loadKDString("回标截止时间", "BidprojectadjustEdit_96", "scm-bid-formplugin", new Object[0]),
                "bidopendeadline");
        date.put(ResManager.loadKDString("技术回标截止时间", "BidprojectadjustEdit_97", "scm-bid-formplugin",
                new Object[0]), "techbackbidtime");
        date.put(ResManager.loadKDString("商务回标截止时间", "BidprojectadjustEdit_98", "scm-bid-formplugin",
                new Object[0]), "busbackbidtime");
        date.put(ResManager.loadKDString("开标时间", "BidprojectadjustEdit_87", "scm-bid-formplugin", new Object[0]),
                "bidopentime");
        date.put(ResManager.loadKDString("技术标开标时间", "BidprojectadjustEdit_99", "scm-bid-formplugin",
                new Object[0]), "techopenbidtime");
        date.put(ResManager.loadKDString("商务标开标时间", "BidprojectadjustEdit_100", "scm-bid-formplugin",
                new Object[0]), "busopenbidtime");
        date.put(ResManager.loadKDString("计划评标完成日期", "BidprojectadjustEdit_101", "scm-bid-formplugin", new Object[0]),
                "bidevaluationdate");
        date.put(ResManager.loadKDString("计划商务谈判完成日期", "BidprojectadjustEdit_102", "scm-bid-formplugin",
                new Object[0]), "bidbustalkdate");
        date.put(ResManager.loadKDString("计划定标完成日期", "BidprojectadjustEdit_103", "scm-bid-formplugin", new Object[0]),
                "biddecisiondate");
        date.put(ResManager.loadKDString("计划进场完成日期", "BidprojectadjustEdit_104", "scm-bid-formplugin",
                new Object[0]), "approachdate");
    }

    /**
     * Page-cache key of the JSON set of user ids taken from the stored project's memberentity. It
     * is written at the end of afterBindData and read by propertyChanged and beforeDeleteEntry.
     * When it is absent, those checks stop without validating anything.
     */
    public static final String MEMBERS_JSON = "mebersjson";

    /**
     * Hooks the F7 listener on the supplier-group field only when that control exists on the form,
     * then registers clicks on the tbmain toolbar.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit supplierGroupEdit = (BasedataEdit)this.getView().getControl("suppliergroup");
        if (supplierGroupEdit != null) {
            supplierGroupEdit.addBeforeF7SelectListener(this);
        }
        addClickListeners("tbmain");
    }

    /**
     * Only delegates to the parent. The form-specific setup happens in afterBindData, once the
     * model holds its data.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * Sets required fields and visibility, applies values passed by the adjustment-record list,
     * replays recorded group changes, sets the state of submit-and-audit, and caches the original
     * member ids. The order matters: plain field parameters are applied after the replay, and the
     * cache is written last.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The step flags are unboxed from the model, so each of these flag fields must hold a
        // value. These local copies drive only the first pass of visibility and combo setup.
        boolean isBidProject = (Boolean)this.getModel().getValue("bidproject");
        boolean isSupplierInvitation = (Boolean)this.getModel().getValue("supplierinvitation");
        boolean isBidDocument = (Boolean)this.getModel().getValue("biddocument");
        boolean isBidPublish = (Boolean)this.getModel().getValue("bidpublish");
        boolean isBidOpen = (Boolean)this.getModel().getValue("bidopen");
        boolean isBidEvaluation = (Boolean)this.getModel().getValue("bidevaluation");
        boolean isBidBustalk = (Boolean)this.getModel().getValue("bidbustalk");
        boolean isBidDecision = (Boolean)this.getModel().getValue("biddecision");
        boolean isBidAnswerQuestion = (Boolean)this.getModel().getValue("bidanswerquestion");
        boolean isClarificaiton = (Boolean)this.getModel().getValue("clarificaiton");
        boolean isBidBottomMake = (Boolean)this.getModel().getValue("bidbottommake");
        // Clarification and bid-bottom dates are only shown or hidden here; their values are left
        // as they are.
        this.getView().setVisible(isClarificaiton, new String[]{"clarificaitondate"});
        this.getView().setVisible(isBidBottomMake, new String[]{"bidbottommakedate"});
        boolean isPublic = false;
        // Which deadline becomes mandatory depends on the mode. For public bidding it is the
        // enrollment deadline, once a released announcement of type bidproject exists for this
        // project. Otherwise it is the invitation deadline, once an invitation with release status
        // P exists. With no bid mode neither becomes mandatory and isPublic stays false.
        DynamicObject bidModel = (DynamicObject)this.getModel().getValue("bidmode");
        if (bidModel != null) {
            Object projectId = this.getModel().getDataEntity().getPkValue();
            if (BidModeHelper.isPublicBiddingByModel(bidModel)) {
                isPublic = true;
                QFilter filter = new QFilter("bidproject", "=", String.valueOf(projectId));
                QFilter filter2 = new QFilter("annotype", "=", "bidproject");
                QFilter filter3 = new QFilter("publishstatus", "=", BillStatusEnum.RELEASED.getVal());
                boolean exists = QueryServiceHelper.exists(this.getAppId() + "_project_announcement",
                    new QFilter[] {filter, filter2, filter3});
                if (exists) {
                    DateTimeEdit enrollDeadline = (DateTimeEdit)this.getView().getControl("enrolldeadline");
                    // The enrollment deadline becomes required only after the project has been
                    // announced; before that the field may stay empty.
                    enrollDeadline.setMustInput(true);
                }
            } else {
                QFilter filter = new QFilter("bidproject", "=", projectId);
                QFilter filter2 = new QFilter("releasestatus", "=", "P");
                boolean exists = QueryServiceHelper.exists(this.getAppId() + "_invitation",
                    new QFilter[] {filter, filter2});
                if (exists) {
                    DateTimeEdit invitationDeadline = (DateTimeEdit)this.getView().getControl("invitationdeadline");
                    // Likewise, the invitation deadline is required only once an invitation has
                    // been released for this project.
                    invitationDeadline.setMustInput(true);
                }
            }
        }
        // bidopentype is mandatory exactly when the bid-open step is on; the control may be absent
        // from the layout, hence the null checks. The propertyChange_UpdateDataViewBYModel call
        // below copies the flags from the bid mode and repeats this setup together with date
        // visibility and combo options, so the bid mode's flags decide the final state.
        if (isBidOpen) {
            FieldEdit bidOpenType = (FieldEdit)this.getView().getControl("bidopentype");
            if (bidOpenType != null) {
                bidOpenType.setMustInput(true);
            }
        } else {
            FieldEdit bidOpenType = (FieldEdit)this.getView().getControl("bidopentype");
            if (bidOpenType != null) {
                bidOpenType.setMustInput(false);
            }
        }
        // 设置日期是否显示
        this.setDateVisible(isSupplierInvitation, isBidDocument, isBidPublish, isBidOpen, isBidDecision,
            isBidEvaluation, isBidAnswerQuestion, isPublic, isBidBustalk);
        // 设置责任人业务步骤保存
        initRespBusiness(isBidProject, isSupplierInvitation, isBidDocument, isBidPublish, isBidOpen,
            isBidEvaluation, isBidDecision, isBidAnswerQuestion, isBidBustalk);
        // 业务流程状态
        this.propertyChange_UpdateDataViewBYModel();

        // 获取自定义参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Custom parameters carry what the adjustment-record list passes: field values, the
        // contact message, the group replay list, supplier-group ids and control keys. The loop
        // near the end of this method copies the remaining ones into fields of the same name.
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        DynamicObjectCollection memberentitycoll = this.getModel().getEntryEntity("memberentity");
        DynamicObjectCollection memberleaderentity = this.getModel().getEntryEntity("memberleaderentity");
        // With exactly one parameter, the business-talk date is taken from the appId_project
        // record whose name equals this form's name. Otherwise it comes from the bidbustalkdate
        // parameter, if one is passed. name must be set, since toString is called on it.
        if (customParams.size() == 1) {
            String appId = getAppId();
            Object name = this.getModel().getValue("name");
            QFilter filter = new QFilter("name", "=", name.toString());
            // queryOne returns one matching row, so when several projects share the name, only one
            // of them supplies the date.
            DynamicObject project = QueryServiceHelper.queryOne(appId + "_project", "bidbustalkdate", filter.toArray());
            if (project != null) {
                this.getModel().setValue("bidbustalkdate", project.getDate("bidbustalkdate"));
            }
        } else {
            for (Map.Entry<String, Object> customParam : customParams.entrySet()) {
                String key = customParam.getKey();
                if (key.equals("bidbustalkdate")) {
                    this.getModel().setValue(key, customParams.get(key));
                }
            }
        }
        // Each replay entry holds changeType (0 add, 1 update, 2 delete), content (the record
        // text), relationId (a user id) and isleader ("1" for the leader entry). These match the
        // fields setBiddinggroup and setBiddingLeaderGroup write. changeType must be numeric or
        // parseInt throws.
        @SuppressWarnings("unchecked")
        List<Map<String, String>> biddingGroupList =
            (List<Map<String, String>>)formShowParameter.getCustomParam("biddingGroupList");
        // 按调整记录新增、修改、删除小组成员分录
        if (null != biddingGroupList) {
            for (Map<String, String> biddingGroup : biddingGroupList) {
                int changeType = Integer.parseInt(biddingGroup.get("changeType"));
                String content = biddingGroup.get("content");
                String relationId = biddingGroup.get("relationId");
                String isleader = biddingGroup.get("isleader");
                if (changeType == 0) {
                    // isleader "1" sends an add to newAdditionalLeader. Any other value, null
                    // included, sends it to newAdditional.
                    if ("1".equals(isleader)) {
                        this.newAdditionalLeader(relationId, content);
                    } else {
                        this.newAdditional(relationId, content);
                    }
                } else if (changeType == 1) {
                    // A contact change is recognised by comparing the first five characters of
                    // content with the contact caption; both contact texts written by setContact
                    // begin with that caption. content must have at least five characters here.
                    String Contents = content.substring(0, 5);
                    if (Contents.equals(ResManager.loadKDString("招标联系人", "BidprojectadjustEdit_35", "scm-bid-formplugin",
                        new Object[0]))) {
                        // The message parameter holds the text setContact writes,
                        // "#name,#tel,#fax,#address,#email". After split(","), indexes 1 to 4 are
                        // tel, fax, address and email. Each token starts with "#", so a
                        // one-character token means empty and substring(1) drops the marker.
                        // Example: "#Li,#123,#,#Road,#x@y" gives contacttel "123", profax "",
                        // proaddress "Road" and proemail "x@y".
                        String message = (String)customParams
                            .get(ResManager.loadKDString("联系人信息", "BidprojectadjustEdit_36", "scm-bid-formplugin",
                                new Object[0]));
                        String[] messagecoll = message.split(",");
                        // The contact field is set only when contactpersonId still names an
                        // existing bos_user row. Otherwise the current contact stays, while the
                        // four text fields below are still applied.
                        Object contactpersonId = formShowParameter.getCustomParam("contactpersonId");
                        if (null != contactpersonId) {
                            DynamicObject user =
                                QueryServiceHelper.queryOne("bos_user", "id", new QFilter[] {new QFilter("id",
                                    "=", Long.valueOf(contactpersonId.toString()))});
                            if (user != null) {
                                this.getModel().setValue("contact", Long.valueOf(user.getLong("id")));
                            }
                        }
                        // Each field is written, even to empty, so the form ends with exactly the
                        // recorded contact details.
                        if (messagecoll[1].length() == 1) {
                            this.getModel().setValue("contacttel", "");
                        } else {
                            this.getModel().setValue("contacttel", messagecoll[1].substring(1));
                        }
                        if (messagecoll[2].length() == 1) {
                            this.getModel().setValue("profax", "");
                        } else {
                            this.getModel().setValue("profax", messagecoll[2].substring(1));
                        }
                        if (messagecoll[3].length() == 1) {
                            this.getModel().setValue("proaddress", "");
                        } else {
                            this.getModel().setValue("proaddress", messagecoll[3].substring(1));
                        }
                        if (messagecoll[4].length() == 1) {
                            this.getModel().setValue("proemail", "");
                        } else {
                            this.getModel().setValue("proemail", messagecoll[4].substring(1));
                        }
                    } else {
                        // Other update texts change the responsible business or the head flag of
                        // an existing row, which is found by the user id in relationId.
                        if ("1".equals(isleader)) {
                            this.updateBidProjectLeader(memberleaderentity, relationId, content);
                        } else {
                            this.updateBidProjectMember(memberentitycoll, relationId, content);
                        }
                    }
                } else if (changeType == 2) {
                    // Deletes match on the user column of the chosen entry; leader rows use
                    // userleader.
                    if ("1".equals(isleader)) {
                        this.deleteBidProject(memberleaderentity, relationId, "memberleaderentity", "userleader");
                    } else {
                        this.deleteBidProject(memberentitycoll, relationId, "memberentity", "user");
                    }
                }
            }
        }
        // Supplier groups are replaced only when the form is opened from the adjustment list for
        // the rebm app. The entry is rebuilt from the bd_suppliergroup ids passed, or emptied when
        // the list is empty. updateView then refreshes the grid after the direct edit of the
        // collection.
        String fromTo = (String)formShowParameter.getCustomParam("fromTo");
        if (StringUtils.isNotBlank(fromTo) && "projectAdjustList".equals(fromTo)) {
            String appId = (String)formShowParameter.getCustomParam("appId");
            if ("rebm".equals(appId)) {
                @SuppressWarnings("unchecked")
                List<Object> basicSupplierGroupList =
                    (List<Object>)formShowParameter.getCustomParam("basicSupplierGroupList");
                if (!CollectionUtils.isEmpty(basicSupplierGroupList)) {
                    DynamicObjectCollection supplierGroupCol = this.getModel().getEntryEntity("suppliergroup");
                    // Clearing before addNew makes the entry end with exactly the passed groups.
                    supplierGroupCol.clear();
                    DynamicObject[] bdSupplierGroupCol =
                        BusinessDataServiceHelper.load("bd_suppliergroup", "id,name,number", new QFilter[] {
                            new QFilter("id", "in", basicSupplierGroupList)});
                    for (DynamicObject basicSupplierGroup : bdSupplierGroupCol) {
                        DynamicObject supplierGroup = supplierGroupCol.addNew();
                        // Each new row points to one loaded group. Ids that load finds no group
                        // for produce no row.
                        supplierGroup.set("fbasedataid", basicSupplierGroup);
                    }
                } else {
                    DynamicObjectCollection supplierGroupCol = this.getModel().getEntryEntity("suppliergroup");
                    supplierGroupCol.clear();
                }
                getView().updateView("suppliergroup");
            }
        }
        // Remaining parameters whose key is a property of this entity are written to the field of
        // that name; the control keys listed are skipped. This runs after the replay, so a passed
        // field value overrides whatever the replay set for the same field.
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        for (Map.Entry<String, Object> customParam : customParams.entrySet()) {
            String key = customParam.getKey();
            if (!key
                .equals(ResManager
                    .loadKDString("联系人信息", "BidprojectadjustEdit_36", "scm-bid-formplugin", new Object[0]))
                && !key.equals("mainPageId") && !key.equals("id") && !key.equals("contactpersonId")
                && !key.equals("biddingGroupList") && !key.equals("skipCheckFieldRule")
                && !key.equals("basicSupplierGroupList") && !key.equals("fromTo") && !key.equals("appId")) {
                // containsKey keeps setValue away from names the entity lacks. Keys already
                // handled above, such as bidbustalkdate, are written once more here.
                if (properties.containsKey(key)) {
                    this.getModel().setValue(key, customParams.get(key));
                }
            }
        }
        // By default the audit bar is hidden and unsubmit and submit-and-audit are disabled.
        // Submit-and-audit is enabled again only under the condition below.
        this.getView().setVisible(Boolean.FALSE, new String[] {"bar_audit"});
        this.getView().setEnable(Boolean.FALSE, new String[] {"unsubmit", "submitAudit"});
        //根据调整记录删除状态设置提交并审核的状态
        Long adjustmentRecordId = (Long)formShowParameter.getCustomParam("id");
        // The id parameter, when present, must be a Long; an id of zero is treated as no record.
        if (adjustmentRecordId != null && adjustmentRecordId.longValue() != 0) {
            DynamicObject adjustmentRecord =
                BusinessDataServiceHelper.loadSingle(adjustmentRecordId, "bid_adjustmentrecord");
            // billstatus A marks a draft record. Any other status leaves submit-and-audit
            // disabled.
            String billStatus = adjustmentRecord.getString("billstatus");
            if ("A".equals(billStatus)) {// 暂存状态
                this.getView().setEnable(Boolean.TRUE, new String[] {"submitAudit"});
            }
        }
        // 缓存原有招标经办人，用于开标中时校验不能删除开标经办人
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // When the entity has no key yet, the project key falls back to the pk id of the bill show
        // parameter; the cast assumes the form was opened as a bill. Without any key the method
        // returns before caching, and the later cache checks then stop early.
        Object projectPk = dataEntity.getPkValue();
        if (dataEntity.getPkValue() == null || dataEntity.getPkValue().toString().equals("0")) {
            projectPk = ((BillShowParameter)formShowParameter).getPkId();
        }
        if (projectPk == null || projectPk.toString().equals("0")) {
            return;
        }
        // The member ids come from the appId_project record with the same key, not from the form.
        // Edits made here therefore do not change who counts as an original member. Each stored
        // member row is expected to have a user.
        DynamicObject project = BusinessDataServiceHelper
            .loadSingle(Long.parseLong(projectPk.toString()), getAppId() + "_project");
        if (project != null) {
            Set<String> memberIds = new HashSet<>();
            DynamicObjectCollection mebers = project.getDynamicObjectCollection("memberentity");
            for (Iterator iterator = mebers.iterator(); iterator.hasNext();) {
                // Ids are stored as pk strings, the same form that propertyChanged and
                // beforeDeleteEntry compare against.
                String userPk = ((DynamicObject)iterator.next()).getDynamicObject("user").getPkValue().toString();
                memberIds.add(userPk);
            }
            // Stored as JSON text because the page cache holds strings; readers deserialize it
            // into a Set.
            String toJSONString = SerializationUtils.toJsonString(memberIds);
            this.getView().getPageCache().put(MEMBERS_JSON, toJSONString);
        }
    }

    /**
     * 删除招标小组成员
     * 
     * @param memberentitycoll
     * @param relationId
     * @param memberentity
     * @param userLogo
     */
    public void deleteBidProject(DynamicObjectCollection memberentitycoll, String relationId, String memberentity,
        String userLogo) {
        // Removes from the given entry every row whose user, in column userLogo, has a pk string
        // equal to relationId. Rows keyed 0 are skipped, so only rows that came with a key can
        // match. deleteEntryRow removes the row from the model's entry, and i steps back so the
        // row shifted into slot i is still checked. Example: rows [A,B,B] with relationId B delete
        // index 1, retry index 1, delete again, and leave [A].
        for (int i = 0; i < memberentitycoll.size(); i++) {
            DynamicObject memberentitys = memberentitycoll.get(i);
            Long pkValue = (Long)memberentitys.getPkValue();
            // The key is cast to Long, so this entry's keys must be Long values.
            if (pkValue.longValue() == 0) {
                continue;
            }
            DynamicObject user = memberentitys.getDynamicObject(userLogo);
            if (null != relationId && null != user) {
                if (relationId.equals(user.getPkValue().toString())) {
                    this.getModel().deleteEntryRow(memberentity, i);
                    i = i - 1;
                }
            }
        }
    }

    /**
     * 修改招标领导小组人员
     * 
     * @param leaderentitycoll
     * @param relationId
     * @param content
     */
    public void updateBidProjectLeader(DynamicObjectCollection leaderentitycoll, String relationId, String content) {
        // Applies one update text to leader rows whose user pk string occurs in relationId (a
        // contains test). Three text forms are recognised, as written by setBiddingLeaderGroup. A
        // business change contains the business caption. A change to head contains both the "改为"
        // and "由非" markers. A loss of head contains "不再". The first form that matches sets
        // respbusinessleader and/or iswrite on row index row.
        int row = 0;
        for (DynamicObject memberentitys : leaderentitycoll) {
            Long pkValue = (Long)memberentitys.getPkValue();
            if (pkValue.longValue() == 0) {
                continue;
            }
            DynamicObject user = memberentitys.getDynamicObject("userleader");
            if (null != relationId && null != user) {
                // 增加或取消经办业务数据
                if (content
                    .indexOf(ResManager.loadKDString("经办业务", "BidprojectadjustEdit_37", "scm-bid-formplugin",
                        new Object[0])) >= 0
                    && relationId.contains(user.getPkValue().toString())) {
                    // The text is split on the full-width comma if it has one, otherwise on the
                    // ASCII comma. Example: "Li调整经办业务[开标]变更为[开标][评标]。" has no comma, so the whole
                    // text goes to setBusinessLeader and gives "06,07". A text ending in ",且为负责人。"
                    // splits in two, and the second part sets iswrite.
                    boolean chineseSplitFlag = content.contains("，");
                    String[] split = null;
                    if (chineseSplitFlag) {
                        split = content.split("，");
                    } else {
                        split = content.split(",");
                    }
                    if (split != null && split.length > 1) {
                        // The part before the comma holds the business change, and the part after
                        // it says whether the member is head, so iswrite is set explicitly to true
                        // or false.
                        setBusinessLeader(split[0], memberentitys, row);
                        // 有两个值的时候是有负责人,没有的值的时候为null
                        if (split[1].indexOf(ResManager.loadKDString("且为", "BidprojectadjustEdit_38",
                            "scm-bid-formplugin", new Object[0])) >= 0) {
                            this.getModel().setValue("iswrite", "true", row);
                        } else {
                            this.getModel().setValue("iswrite", "false", row);
                        }
                    } else {
                        setBusinessLeader(content, memberentitys, row);
                    }
                    // 非负责人更改为负责人
                } else if (content
                    .indexOf(ResManager.loadKDString("改为", "BidprojectadjustEdit_39", "scm-bid-formplugin",
                        new Object[0])) >= 0
                    && content.indexOf(
                        ResManager.loadKDString("由非", "BidprojectadjustEdit_40", "scm-bid-formplugin", new Object[0])) >= 0
                    && relationId.contains(user.getPkValue().toString())) {
                    this.getModel().setValue("iswrite", "true", row);
                    // 负责人更改为非负责人
                } else if (content
                    .indexOf(ResManager.loadKDString("不再", "BidprojectadjustEdit_41", "scm-bid-formplugin", new Object[0])) >= 0
                    && relationId.contains(user.getPkValue().toString())) {
                    this.getModel().setValue("iswrite", "false", row);
                }
            }
            // row is the model index passed to setValue above; it is advanced here at the end of
            // each examined row.
            row++;
        }
    }

    /**
     * 修改招标小组人员
     * 
     * @param memberentitycoll
     * @param relationId
     * @param content
     */
    public void updateBidProjectMember(DynamicObjectCollection memberentitycoll, String relationId, String content) {
        // Member-entry twin of updateBidProjectLeader. The update text is parsed the same way, but
        // respbusiness is written through setBusiness, the head flag goes into isdirector, and
        // rows are matched on the user column.
        int row = 0;
        for (DynamicObject memberentitys : memberentitycoll) {
            Long pkValue = (Long)memberentitys.getPkValue();
            if (pkValue.longValue() == 0) {
                continue;
            }
            DynamicObject user = memberentitys.getDynamicObject("user");
            if (null != relationId && null != user) {
                // 增加或取消经办业务数据
                if (content
                    .indexOf(ResManager.loadKDString("经办业务", "BidprojectadjustEdit_37", "scm-bid-formplugin",
                        new Object[0])) >= 0
                    && relationId.contains(user.getPkValue().toString())) {
                    // Same comma rule as the leader version. A two-part text also sets isdirector
                    // from its second part; a one-part text changes only respbusiness.
                    boolean chineseSplitFlag = content.contains("，");
                    String[] split = null;
                    if (chineseSplitFlag) {
                        split = content.split("，");
                    } else {
                        split = content.split(",");
                    }
                    if (split != null && split.length > 1) {
                        setBusiness(split[0], memberentitys, row);
                        // 有两个值的时候是有负责人,没有的值的时候为null
                        if (split[1].indexOf(ResManager.loadKDString("且为", "BidprojectadjustEdit_38",
                            "scm-bid-formplugin", new Object[0])) >= 0) {
                            this.getModel().setValue("isdirector", "true", row);
                        } else {
                            this.getModel().setValue("isdirector", "false", row);
                        }
                    } else {
                        setBusiness(content, memberentitys, row);
                    }
                    // 非负责人更改为负责人
                } else if (content
                    .indexOf(ResManager.loadKDString("改为", "BidprojectadjustEdit_39", "scm-bid-formplugin",
                        new Object[0])) >= 0
                    && content.indexOf(
                        ResManager.loadKDString("由非", "BidprojectadjustEdit_40", "scm-bid-formplugin", new Object[0])) >= 0
                    && relationId.contains(user.getPkValue().toString())) {
                    this.getModel().setValue("isdirector", "true", row);
                    // 负责人更改为非负责人
                } else if (content
                    .indexOf(ResManager.loadKDString("不再", "BidprojectadjustEdit_41", "scm-bid-formplugin", new Object[0])) >= 0
                    && relationId.contains(user.getPkValue().toString())) {
                    this.getModel().setValue("isdirector", "false", row);
                }
            }
            row++;
        }
    }

    /**
     * 设置领导小组
     * 
     * @param content
     * @param memberentitys
     * @param row
     */
    public void setBusinessLeader(String content, DynamicObject memberentitys, int row) {
        // Turns the part after the "变更为" marker into a code list for respbusinessleader. Example:
        // "[开标][评标]。" loses its period and splits on "][" into "[开标" and "评标]". The first item
        // loses its "[", the last loses its "]", and maps gives "06,07". A single bare caption
        // such as "开标" is looked up whole and gives "06". With no marker, the field is cleared to
        // "".
        String[] split1 = content
            .split(ResManager.loadKDString("变更为", "BidprojectadjustEdit_42", "scm-bid-formplugin", new Object[0]));
        if (split1.length > 1) {
            String respbusingnew = replacePeriodStr(split1[1]);
            // Only the boundaries between items are split, so the outer brackets stay on the first
            // and last items and are cut off by the substring calls below.
            String respbusin[] = respbusingnew.split("\\]\\[");
            StringBuilder respbusingnewSb = new StringBuilder();
            if (respbusin.length > 1) {
                for (int i = 0; i < respbusin.length; i++) {
                    if (i == 0) {
                        String value = maps.get(respbusin[0].substring(1, respbusin[0].length())) + ",";
                        respbusingnewSb.append(value);
                    } else if (i == respbusin.length - 1) {
                        respbusingnewSb.append(maps.get(respbusin[i].substring(0, respbusin[i].length() - 1)));
                    } else {
                        String value = maps.get(respbusin[i]) + ",";
                        respbusingnewSb.append(value);
                    }
                }
                // An unknown caption concatenates as "null", and replaceNullStr strips it, e.g.
                // "null,07" becomes ",07". The single-item path below passes the raw lookup, which
                // can be null.
                this.getModel().setValue("respbusinessleader", replaceNullStr(respbusingnewSb.toString()), row);
            } else {
                this.getModel().setValue("respbusinessleader", maps.get(replacePeriodStr(split1[1])), row);
            }
        } else {
            this.getModel().setValue("respbusinessleader", "", row);
        }
    }

    /**
     * 设置小组
     * 
     * @param content
     * @param memberentitys
     * @param row
     */
    public void setBusiness(String content, DynamicObject memberentitys, int row) {
        // Same parsing as setBusinessLeader, writing the resulting code list to respbusiness of
        // the member row instead.
        String[] split1 = content
            .split(ResManager.loadKDString("变更为", "BidprojectadjustEdit_42", "scm-bid-formplugin", new Object[0]));
        if (split1.length > 1) {
            String respbusingnew = replacePeriodStr(split1[1]);
            String respbusin[] = respbusingnew.split("\\]\\[");
            StringBuilder respbusingnewSb = new StringBuilder();
            if (respbusin.length > 1) {
                for (int i = 0; i < respbusin.length; i++) {
                    if (i == 0) {
                        String value = maps.get(respbusin[0].substring(1, respbusin[0].length())) + ",";
                        respbusingnewSb.append(value);
                    } else if (i == respbusin.length - 1) {
                        respbusingnewSb.append(maps.get(respbusin[i].substring(0, respbusin[i].length() - 1)));
                    } else {
                        String value = maps.get(respbusin[i]) + ",";
                        respbusingnewSb.append(value);
                    }
                }
                this.getModel().setValue("respbusiness", replaceNullStr(respbusingnewSb.toString()), row);
            } else {
                this.getModel().setValue("respbusiness", maps.get(replacePeriodStr(split1[1])), row);
            }
        } else {
            this.getModel().setValue("respbusiness", "", row);
        }
    }

    /**
     * 新增领导小组人员
     * 
     * @param relationId
     * @param content
     */
    public void newAdditionalLeader(String relationId, String content) {
        // Adds a leader row for an add text such as "新增经办人Li，经办业务为[开标][评标]，且为负责人。", as written by
        // setBiddingLeaderGroup. A new row is always created first. userleader is set only when
        // relationId names an existing bos_user, so an unknown user leaves the row without one.
        int entryRow = this.getModel().createNewEntryRow("memberleaderentity");
        if (null != relationId) {
            DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id", new QFilter[] {
                new QFilter("id", "=", Long.valueOf(relationId))});
            if (user != null) {
                this.getModel().setValue("userleader", Long.valueOf(user.getLong("id")), entryRow);
            }

        }
        // Add texts are split on the full-width comma when one is present. One part means only a
        // user, two parts add either head status or a business list, and three parts carry both.
        boolean chineseSplitFlag = content.contains("，");
        String[] contents = null;
        if (chineseSplitFlag) {
            contents = content.split("，");
        } else {
            contents = content.split(",");
        }
        if (contents == null || contents.length == 0) {
            return;
        }
        // A single part, just the user, leaves the new row as it was created.
        int length = contents.length;
        if (length > 1) {
            BizLog.log("length > 1");
            // Two parts: the second is either the head text, which sets iswrite to true, or the
            // business list.
            if (length == 2) {
                if (contents[1]
                    .indexOf(ResManager.loadKDString("负责人", "BidprojectadjustEdit_43", "scm-bid-formplugin",
                        new Object[0])) >= 0) {
                    this.getModel().setValue("iswrite", "true", entryRow);
                } else {
                    // substring(5) drops the five characters before the list, and the period is
                    // then removed. For languages other than zh_CN and zh_TW, sixteen characters
                    // are dropped from the second part instead and the period is kept. Example:
                    // "经办业务为[开标][评标]。" becomes "[开标][评标]" and then "06,07".
                    String respbusiness = contents[1].substring(5);
                    String respbusinessNew = replacePeriodStr(respbusiness);
                    Lang lang = RequestContext.get().getLang();
                    if (!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)) {
                        respbusinessNew = contents[1].substring(16);
                    }
                    String respbusin[] = respbusinessNew.split("\\]\\[");
                    StringBuilder respbusingnewSb = new StringBuilder();
                    if (respbusin.length > 1) {
                        for (int i = 0; i < respbusin.length; i++) {
                            if (i == 0) {
                                String value = maps.get(respbusin[0].substring(1, respbusin[0].length())) + ",";
                                respbusingnewSb.append(value);
                            } else if (i == respbusin.length - 1) {
                                respbusingnewSb.append(
                                    maps.get(respbusin[i].substring(0, respbusin[i].length() - 1)));
                            } else {
                                String value = maps.get(respbusin[i]) + ",";
                                respbusingnewSb.append(value);
                            }
                        }
                        this.getModel().setValue("respbusinessleader", replaceNullStr(respbusingnewSb.toString()),
                            entryRow);
                    } else {
                        this.getModel().setValue("respbusinessleader", maps.get(respbusinessNew), entryRow);
                    }
                }
            } else {
                // Three or more parts: the second is the business list, and the third is taken as
                // the head text without being checked, so iswrite is set to true in both branches.
                String respbusiness = contents[1].substring(5);
                String respbusinessNew = replacePeriodStr(respbusiness);
                Lang lang = RequestContext.get().getLang();
                if (!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)) {
                    respbusinessNew = contents[1].substring(16);
                    BizLog.log("contents[1].substring(16):" + respbusinessNew);
                }
                String respbusin[] = respbusinessNew.split("\\]\\[");
                StringBuilder respbusingnewSb = new StringBuilder();
                if (respbusin.length > 1) {
                    for (int i = 0; i < respbusin.length; i++) {
                        if (i == 0) {
                            String respbusing = maps.get(respbusin[0].substring(1, respbusin[0].length())) + ",";
                            respbusingnewSb.append(respbusing);
                        } else if (i == respbusin.length - 1) {
                            String respbusing = maps.get(respbusin[i].substring(0, respbusin[i].length() - 1));
                            respbusingnewSb.append(respbusing);
                        } else {
                            String respbusing = maps.get(respbusin[i]) + ",";
                            respbusingnewSb.append(respbusing);
                        }
                    }
                    this.getModel().setValue("respbusinessleader", replaceNullStr(respbusingnewSb.toString()),
                        entryRow);
                    this.getModel().setValue("iswrite", "true", entryRow);
                } else {
                    this.getModel().setValue("respbusinessleader", maps.get(respbusinessNew), entryRow);
                    this.getModel().setValue("iswrite", "true", entryRow);
                }
            }
        }
    }

    /**
     * 新增招标经办人员
     */
    public void newAdditional(String relationId, String content) {
        // Member-entry twin of newAdditionalLeader. The same parsing fills user, respbusiness and
        // isdirector of a new memberentity row.
        int entryRow = this.getModel().createNewEntryRow("memberentity");
        // 经办人姓名
        if (null != relationId) {
            DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id", new QFilter[] {
                new QFilter("id", "=", Long.valueOf(relationId))});
            if (user != null) {
                this.getModel().setValue("user", Long.valueOf(user.getLong("id")), entryRow);
            }

        }
        boolean chineseSplitFlag = content.contains("，");
        String[] contents = null;
        if (chineseSplitFlag) {
            contents = content.split("，");
        } else {
            contents = content.split(",");
        }
        if (contents == null || contents.length == 0) {
            return;
        }
        int length = contents.length;
        if (length > 1) {
            BizLog.log("length > 1");
            if (length == 2) {
                if (contents[1]
                    .indexOf(ResManager.loadKDString("负责人", "BidprojectadjustEdit_43", "scm-bid-formplugin",
                        new Object[0])) >= 0) {
                    this.getModel().setValue("isdirector", "true", entryRow);
                } else {
                    String respbusiness = contents[1].substring(5);
                    String respbusinessNew = replacePeriodStr(respbusiness);
                    Lang lang = RequestContext.get().getLang();
                    if (!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)) {
                        respbusinessNew = contents[1].substring(16);
                    }
                    String respbusin[] = respbusinessNew.split("\\]\\[");
                    StringBuilder respbusingnewSb = new StringBuilder();
                    if (respbusin.length > 1) {
                        for (int i = 0; i < respbusin.length; i++) {
                            if (i == 0) {
                                String value = maps.get(respbusin[0].substring(1, respbusin[0].length())) + ",";
                                respbusingnewSb.append(value);
                            } else if (i == respbusin.length - 1) {
                                respbusingnewSb.append(
                                    maps.get(respbusin[i].substring(0, respbusin[i].length() - 1)));
                            } else {
                                String value = maps.get(respbusin[i]) + ",";
                                respbusingnewSb.append(value);
                            }
                        }
                        this.getModel().setValue("respbusiness", replaceNullStr(respbusingnewSb.toString()),
                            entryRow);
                    } else {
                        this.getModel().setValue("respbusiness", maps.get(respbusinessNew), entryRow);
                    }
                }
            } else {
                String respbusiness = contents[1].substring(5);
                String respbusinessNew = replacePeriodStr(respbusiness);
                Lang lang = RequestContext.get().getLang();
                if (!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)) {
                    respbusinessNew = contents[1].substring(16);
                    BizLog.log("contents[1].substring(16):" + respbusinessNew);
                }
                String respbusin[] = respbusinessNew.split("\\]\\[");
                StringBuilder respbusingnewSb = new StringBuilder();
                if (respbusin.length > 1) {
                    for (int i = 0; i < respbusin.length; i++) {
                        if (i == 0) {
                            String respbusing = maps.get(respbusin[0].substring(1, respbusin[0].length())) + ",";
                            respbusingnewSb.append(respbusing);
                        } else if (i == respbusin.length - 1) {
                            String respbusing = maps.get(respbusin[i].substring(0, respbusin[i].length() - 1));
                            respbusingnewSb.append(respbusing);
                        } else {
                            String respbusing = maps.get(respbusin[i]) + ",";
                            respbusingnewSb.append(respbusing);
                        }
                    }
                    this.getModel().setValue("respbusiness", replaceNullStr(respbusingnewSb.toString()), entryRow);
                    this.getModel().setValue("isdirector", "true", entryRow);
                } else {
                    this.getModel().setValue("respbusiness", maps.get(respbusinessNew), entryRow);
                    this.getModel().setValue("isdirector", "true", entryRow);
                }
            }
        }
    }

    /**
     * 设置责任人业务步骤
     * 
     * @param isBidProject
     * @param isSupplierInvitation
     * @param isBidDocument
     * @param isBidPublish
     * @param isBidOpen
     * @param isBidEvaluation
     * @param isBidDecision
     * @param isBidAnswerQuestion
     * @param isBidBustalk
     */
    public void initRespBusiness(boolean isBidProject, boolean isSupplierInvitation, boolean isBidDocument,
        boolean isBidPublish, boolean isBidOpen, boolean isBidEvaluation, boolean isBidDecision,
        boolean isBidAnswerQuestion, boolean isBidBustalk) {

        // Builds one option list and gives it to both responsible-business combos; the
        // clarification and bid-bottom flags are read from the model here rather than passed in.
        // The LinkedHashMap keeps insertion order, which becomes the option order. Both combo
        // controls must be present on the form.
        boolean isClarification = (boolean)this.getModel().getValue("clarificaiton");
        boolean isBidBottomMake = (boolean)this.getModel().getValue("bidbottommake");
        Map<String, Boolean> mapping = new LinkedHashMap<>();
        mapping.put("BidProject", isBidProject);
        mapping.put("SupplierInvitation", isSupplierInvitation);
        mapping.put("BidDocument", isBidDocument);
        mapping.put("BidPublish", isBidPublish);
        mapping.put("BidAnswerQuestion", isBidAnswerQuestion);
        mapping.put("BidBottomMake", isBidBottomMake);
        mapping.put("Clarificaiton", isClarification);
        mapping.put("BidOpen", isBidOpen);
        mapping.put("BidEvaluation", isBidEvaluation);
        mapping.put("BidBustalk", isBidBustalk);
        mapping.put("BidDecision", isBidDecision);
        List<ComboItem> cis = setComboItem(mapping);
        MulComboEdit mce = (MulComboEdit)this.getView().getControl("respbusiness");
        MulComboEdit mlr = (MulComboEdit)this.getView().getControl("respbusinessleader");
        mce.setComboItems(cis);
        mlr.setComboItems(cis);
    }

    /**
     * Expands each enabled step into combo items, then appends the pay and clear items. The
     * bid-open type read here decides whether open and evaluation split into technical and
     * business items. For a split it must be non-blank and differ from the union-open value; a
     * blank type keeps the single item.
     */
    public List<ComboItem> setComboItem(Map<String, Boolean> mapping) {
        String bidOpenType = (String)this.getModel().getValue("bidopentype");
        List<ComboItem> cis = mapping.entrySet().stream().filter(Map.Entry::getValue).flatMap(entry -> {
            List<ComboItem> items = new ArrayList<>();
            String key = entry.getKey();
            // Document step: with separate documents, doctype MULTI gives technical and commercial
            // items, TECHNICAL or BUSSINESS gives one of them, and any other doctype gives none.
            // Without separation a single create-document item is used.
            if ("BidDocument".equals(key)) {
                boolean isSeparateDoc = (Boolean)this.getModel().getValue("isseparatedoc");
                String docTypeStr = (String)this.getModel().getValue("doctype");
                // 是否标段文件分离(1)
                if (isSeparateDoc) {
                    RespBusiness td = RespBusiness.TechnicalDoc;
                    RespBusiness cd = RespBusiness.CommercialDoc;
                    ComboItem item1 = new ComboItem();
                    item1.setCaption(new LocaleString(td.getAlias()));
                    item1.setValue(td.getVal());
                    ComboItem item2 = new ComboItem();
                    item2.setCaption(new LocaleString(cd.getAlias()));
                    item2.setValue(cd.getVal());
                    if (BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)) {
                        items.add(item1);
                        items.add(item2);
                    } else if (BidOpenTypeEnum.TECHNICAL.getValue().equals(docTypeStr)) {
                        items.add(item1);
                    } else if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr)) {
                        items.add(item2);
                    }
                } else {
                    RespBusiness rcd = RespBusiness.RespCreateDoc;
                    ComboItem item1 = new ComboItem();
                    item1.setCaption(new LocaleString(rcd.getAlias()));
                    item1.setValue(rcd.getVal());
                    items.add(item1);
                }
                return items.stream();
            } else {
                if ("BidOpen".equals(key)) {
                    if (!BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidOpenType)
                        && StringUtils.isNotBlank(bidOpenType)) {
                        RespBusiness to = RespBusiness.TechnicalOpen;
                        RespBusiness bo = RespBusiness.BusinessOpen;
                        ComboItem item1 = new ComboItem();
                        item1.setCaption(new LocaleString(to.getAlias()));
                        item1.setValue(to.getVal());
                        ComboItem item2 = new ComboItem();
                        item2.setCaption(new LocaleString(bo.getAlias()));
                        item2.setValue(bo.getVal());
                        items.add(item1);
                        items.add(item2);
                    } else {
                        RespBusiness rcd = RespBusiness.BidOpen;
                        ComboItem item1 = new ComboItem();
                        item1.setCaption(new LocaleString(rcd.getAlias()));
                        item1.setValue(rcd.getVal());
                        items.add(item1);
                    }
                    return items.stream();
                } else {
                    if ("BidEvaluation".equals(key)) {
                        if (!BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidOpenType)
                            && StringUtils.isNotBlank(bidOpenType)) {
                            RespBusiness te = RespBusiness.TechnicalEval;
                            RespBusiness be = RespBusiness.BusinessEval;
                            ComboItem item1 = new ComboItem();
                            item1.setCaption(new LocaleString(te.getAlias()));
                            item1.setValue(te.getVal());
                            ComboItem item2 = new ComboItem();
                            item2.setCaption(new LocaleString(be.getAlias()));
                            item2.setValue(be.getVal());
                            items.add(item1);
                            items.add(item2);
                        } else {
                            RespBusiness rcd = RespBusiness.BidEvaluation;
                            ComboItem item1 = new ComboItem();
                            item1.setCaption(new LocaleString(rcd.getAlias()));
                            item1.setValue(rcd.getVal());
                            items.add(item1);
                        }
                        return items.stream();
                    } else {
                        // Any other key must equal a RespBusiness constant name, or valueOf throws
                        // IllegalArgumentException.
                        RespBusiness rb1 = RespBusiness.valueOf(key);
                        ComboItem item1 = new ComboItem();
                        item1.setCaption(new LocaleString(rb1.getAlias()));
                        item1.setValue(rb1.getVal());
                        items.add(item1);
                        return items.stream();
                    }
                }
            }
        }).collect(Collectors.toList());
        // 缴费显示数据
        DynamicObject project = this.getModel().getDataEntity(true);
        // The pay item appears when tenderfee is above zero, or when chargingstage is anything but
        // "notstage", null included. Fee 0 with "notstage" gives no item; fee 0 with a null stage
        // gives one. tenderfee must be non-null for compareTo.
        BigDecimal tenderfee = project.getBigDecimal("tenderfee");
        String chargingstage = this.getView().getModel().getDataEntity(true).getString("chargingstage");
        boolean addBidPay = false;

        if (tenderfee.compareTo(BigDecimal.ZERO) > 0) {
            addBidPay = true;
        } else {
            if ("notstage".equals(chargingstage)) {
                addBidPay = false;
            } else {
                addBidPay = true;
            }
        }
        if (addBidPay) {
            RespBusiness rb = RespBusiness.valueOf("BidPay");
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(rb.getAlias()));
            item.setValue(rb.getVal());
            cis.add(item);
        }
        // The clear item is added when BidRebmClearUtils reports bid clearing for this app and
        // project key. Both extra items come after the step items.
        String appId = this.getAppId();
        if (BidRebmClearUtils.hasBidClear(appId, this.getModel().getDataEntity().getPkValue())) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(RespBusiness.BidClear.getAlias()));
            item.setValue(RespBusiness.BidClear.getVal());
            cis.add(item);
        }
        return cis;
    }

    /**
     * 按启用的业务环节设置关键时点的显示与隐藏，隐藏的日期清空
     */
    public void setDateVisible(boolean isSupplierInvitation, boolean isBidDocument, boolean isBidPublish,
        boolean isBidOpen, boolean isBidDecision, boolean isBidEvaluation, boolean isBidAnswerQuestion,
        boolean isPublic, boolean isBidBustalk) {
        // Each hidden date is also set to null. setBiddingplan then sees no new value and, if the
        // stored project had a value, records it as removed with an empty after-time.
        // invitationdeadline is shown only for non-public bidding with supplier invitation, and
        // enrolldeadline only for public bidding.
        if (!isPublic && isSupplierInvitation) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"invitationdeadline"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"invitationdeadline"});
            this.getModel().setValue("invitationdeadline", null);
        }
        if (isPublic) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"enrolldeadline"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"enrolldeadline"});
            this.getModel().setValue("enrolldeadline", null);
        }
        if (isSupplierInvitation) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"supplierinvienddate"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"supplierinvienddate"});
            this.getModel().setValue("supplierinvienddate", null);
        }
        // For doctype MULTI both document dates are shown, along with bidopentype and
        // isseparatedoc. Otherwise bidopentype is forced to union open, isseparatedoc to false,
        // and both are hidden, which also makes setComboItem use single open and evaluation items.
        // Then only the date for TECHNICAL or BUSSINESS is shown. doctype must be set here, as
        // equals is called on it.
        if (isBidDocument) {
            String docTypeStr = (String)this.getModel().getValue("doctype");
            if (BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)) {
                this.getView().setVisible(Boolean.TRUE, new String[] {"bidopentype"});
                this.getView().setVisible(Boolean.TRUE, new String[] {"isseparatedoc"});
                this.getView().setVisible(Boolean.TRUE, new String[] {"technicaldocenddate"});
                this.getView().setVisible(Boolean.TRUE, new String[] {"commercialdocenddate"});
            } else {
                this.getModel().setValue("bidopentype", BidOpenSelectTypeEnum.UNIONOPEN.getValue());
                this.getView().setVisible(Boolean.FALSE, new String[] {"bidopentype"});
                this.getModel().setValue("isseparatedoc", Boolean.FALSE);
                this.getView().setVisible(Boolean.FALSE, new String[] {"isseparatedoc"});
                if (docTypeStr.equals(BidOpenTypeEnum.TECHNICAL.getValue())) {
                    this.getView().setVisible(Boolean.TRUE, new String[] {"technicaldocenddate"});
                    this.getView().setVisible(Boolean.FALSE, new String[] {"commercialdocenddate"});
                } else if (docTypeStr.equals(BidOpenTypeEnum.BUSSINESS.getValue())) {
                    this.getView().setVisible(Boolean.TRUE, new String[] {"commercialdocenddate"});
                    this.getView().setVisible(Boolean.FALSE, new String[] {"technicaldocenddate"});
                }
            }
        } else {
            // With no document step both document dates are hidden and cleared; bidopentype and
            // isseparatedoc keep their values.
            this.getView().setVisible(Boolean.FALSE, new String[] {"technicaldocenddate", "commercialdocenddate"});
            this.getModel().setValue("technicaldocenddate", null);
            this.getModel().setValue("commercialdocenddate", null);
        }
        if (isBidPublish) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"bidpublishdate"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"bidpublishdate"});
            this.getModel().setValue("bidpublishdate", null);
        }
        if (isBidOpen) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"bidopendeadline"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"bidopendeadline"});
            this.getModel().setValue("bidopendeadline", null);
        }
        if (isBidDecision) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"biddecisiondate"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"biddecisiondate"});
            this.getModel().setValue("biddecisiondate", null);
        }
        if (isBidEvaluation) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"bidevaluationdate"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"bidevaluationdate"});
            this.getModel().setValue("bidevaluationdate", null);
        }

        // The answer step controls both the answer deadline and the answer completion date.
        if (isBidAnswerQuestion) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"answerquestiontime"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"answercomplete"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"answerquestiontime"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"answercomplete"});
            this.getModel().setValue("answerquestiontime", null);
        }
        if (isBidBustalk) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"bidbustalkdate"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"bidbustalkdate"});
            this.getModel().setValue("bidbustalkdate", null);
        }
    }

    /**
     * 设置联系人
     *
     * @param biddinggroup
     * @param colls
     * @param project
     * @param changeManage
     * @param changeManages
     */
    public void setContact(EntityType biddinggroup, DynamicObjectCollection colls, DynamicObject project,
        DynamicObject changeManage, DynamicObject changeManages) {

        // 联系人
        String nameold = project.getString("contact.name");
        // Writes the current contact into the record message, in the
        // "#name,#tel,#fax,#address,#email" form that afterBindData splits. The message goes into
        // the new record and, when one is given, the existing record. Then at most one changetype
        // 1 group row is added. A name change yields the from-to text and takes precedence. Only
        // when the name is unchanged are address, tel, fax and email compared, which gives the
        // details-changed text.
        DynamicObject namenews = (DynamicObject)this.getModel().getValue("contact");
        String namenew = "";
        if (namenews != null) {
            namenew = namenews.getString("name");
        }
        // 联系电话
        String contacttelold = project.getString("contacttel");
        String contacttelnew = (String)this.getModel().getValue("contacttel");

        // 传真
        String profaxold = project.getString("profax");
        String profaxnew = (String)this.getModel().getValue("profax");

        // 招标地址
        String proaddressold = project.getString("proaddress");
        String proaddressnew = (String)this.getModel().getValue("proaddress");

        // 邮箱
        String proemailold = project.getString("proemail");
        String proemailnew = (String)this.getModel().getValue("proemail");

        // 记录联系人及联系信息
        Object contactpersonId = null == namenews ? null : namenews.getPkValue();
        // The contact user's key is stored so the replay can set the contact field again from
        // contactpersonId.
        changeManage.set("contactpersonid", contactpersonId);
        changeManage.set("message",
            "#" + namenew + ",#" + contacttelnew + ",#" + profaxnew + ",#" + proaddressnew + ",#" + proemailnew);
        if (changeManages != null) {
            changeManages.set("message",
                "#" + namenew + ",#" + contacttelnew + ",#" + profaxnew + ",#" + proaddressnew + ",#" + proemailnew);
            changeManages.set("contactpersonid", contactpersonId);
        }
        // project.getString results are compared without null checks; an unset contact text reads
        // as empty.
        if (!nameold.equals(namenew)) {
            // Contact rows carry no relationid or isleader; afterBindData recognises them by the
            // caption at the start of content.
            DynamicObject biddinggroups = new DynamicObject(biddinggroup);
            biddinggroups.set("changetype", 1);
            // 变更联系人
            String format = String.format(
                ResManager
                    .loadKDString("招标联系人由%1$s改为%2$s。", "BidprojectadjustEdit_75", "scm-bid-formplugin", new Object[0]),
                nameold, namenew);
            biddinggroups.set("content", format);
            colls.add(biddinggroups);
            // 变更联系方式
        } else if (!proaddressold.equals(proaddressnew) || !contacttelold.equals(contacttelnew)
            || !profaxold.equals(profaxnew) || !proemailold.equals(proemailnew)) {
            DynamicObject biddinggroups = new DynamicObject(biddinggroup);
            biddinggroups.set("changetype", 1);
            String format = String.format(ResManager.loadKDString("招标联系人%1$s联系信息已修改。",
                "BidprojectadjustEdit_117", "scm-bid-formplugin", new Object[0]), namenew);
            biddinggroups.set("content", format);
            colls.add(biddinggroups);
        }
    }

    /**
     * 设置招标领导小组
     * 
     * @param biddinggroup
     * @param colls
     * @param projectcoll
     */
    public void setBiddingLeaderGroup(EntityType biddinggroup, DynamicObjectCollection colls,
        DynamicObjectCollection projectcoll) {
        // 招标领导小组
        DynamicObjectCollection leaderentitycoll = this.getModel().getEntryEntity("memberleaderentity");
        // Compares the stored leader rows (projectcoll) with the form's leader entry and appends
        // group rows marked isleader "1". Each stored row is looked up among the form rows by
        // entry id. Missing gives a delete. A changed user gives a delete plus an add. A changed
        // business list gives an update. A changed iswrite alone gives a head-change update. Form
        // rows with id 0 are reported as adds, but only while signet is 0.
        int signet = 0;
        if (projectcoll != null && projectcoll.size() != 0) {
            for (DynamicObject projects : projectcoll) {
                int matched = 0;
                Long leaderentityid = projects.getLong("id");
                String userold = projects.getString("userleader.name");
                Long userId = projects.getLong("userleader.id");
                for (DynamicObject leaderentity : leaderentitycoll) {
                    String usernew = leaderentity.getString("userleader.name");
                    Long newUserId = leaderentity.getLong("userleader.id");
                    Long id = leaderentity.getLong("id");
                    // Example: stored [R1,R2], form [R1,N] with N new. In the R1 pass, N yields an
                    // add and R1 matches. signet then becomes 1. In the R2 pass, N is skipped and
                    // nothing matches, so R2 yields a delete.
                    if (id.longValue() == 0 && signet == 0) {
                        // 新增招标领导小组人员
                        DynamicObject biddinggroups = new DynamicObject(biddinggroup);
                        biddinggroups.set("isleader", "1");
                        biddinggroups.set("changetype", 0);
                        String respbusiness = leaderentity.getString("respbusinessleader");

                        StringBuilder respSb = new StringBuilder();
                        if (respbusiness != null && !respbusiness.equals("")) {
                            // Stored values are comma-wrapped: ",06,07," splits to ["","06","07"].
                            // More than two elements means several codes, which are read from
                            // index 1 and each bracketed, giving "[开标][评标]". ",06," splits to
                            // ["","06"] and gives the bare caption. These two shapes are what
                            // setBusinessLeader and newAdditionalLeader parse back.
                            String[] respbusines = respbusiness.split(",");
                            if (respbusines.length > 2) {
                                for (int i = 1; i < respbusines.length; i++) {
                                    String value = "[" + map.get(respbusines[i]) + "]";
                                    respSb.append(value);
                                }
                            } else {
                                respSb.append(map.get(respbusines[respbusines.length - 1]));
                            }
                        }
                        String resp = respSb.toString();
                        String iswrite = leaderentity.getString("iswrite");
                        // iswrite is read as text and compared with "false"; any other value is
                        // reported as head. The four texts differ in whether a business list and
                        // head status are present, and their full-width commas are what
                        // newAdditionalLeader splits on.
                        if (iswrite.equals("false")) {
                            if (resp.equals("")) {
                                biddinggroups
                                    .set("content",
                                        String.format(
                                            ResManager.loadKDString("新增经办人%1$s。", "BidprojectadjustEdit_78",
                                                "scm-bid-formplugin", new Object[0]),
                                            usernew));

                            } else {
                                biddinggroups
                                    .set("content",
                                        String.format(
                                            ResManager.loadKDString("新增经办人%1$s，经办业务为%2$s。", "BidprojectadjustEdit_105",
                                                "scm-bid-formplugin", new Object[0]),
                                            usernew, resp));
                            }
                        } else {
                            if (resp.equals("")) {
                                biddinggroups
                                    .set("content",
                                        String.format(
                                            ResManager.loadKDString("新增经办人%1$s，且为负责人。", "BidprojectadjustEdit_81",
                                                "scm-bid-formplugin", new Object[0]),
                                            usernew));
                            } else {
                                biddinggroups
                                    .set("content",
                                        String.format(
                                            ResManager.loadKDString("新增经办人%1$s，经办业务为%2$s，且为负责人。",
                                                "BidprojectadjustEdit_82", "scm-bid-formplugin", new Object[0]),
                                            usernew, resp));
                            }
                        }
                        // relationid carries the user id that the replay uses to find or create
                        // the row.
                        biddinggroups.set("relationid", newUserId);
                        colls.add(biddinggroups);
                    }
                    // 找到与原始数据id相同的分录
                    if (leaderentityid.equals(id)) {
                        // 该分录的经办人改变了
                        if (!userId.equals(newUserId)) {
                            // 删除原始经办人
                            DynamicObject biddinggroups = new DynamicObject(biddinggroup);
                            // A replaced user is recorded as two rows, a delete of the old user
                            // and an add of the new one. The replay therefore removes the old row
                            // and creates a new one instead of editing it in place.
                            biddinggroups.set("isleader", "1");
                            DynamicObject biddinggroupa = new DynamicObject(biddinggroup);
                            biddinggroupa.set("isleader", "1");
                            biddinggroups.set("changetype", 2);
                            biddinggroups.set("content",
                                String.format(
                                    ResManager.loadKDString("删除经办人%s。", "BidprojectadjustEdit_49",
                                        "scm-bid-formplugin", new Object[0]),
                                    userold));

                            biddinggroups.set("relationid", userId);
                            colls.add(biddinggroups);

                            // 新增经办人
                            biddinggroupa.set("changetype", 0);
                            String respbusiness = leaderentity.getString("respbusinessleader");

                            String resp = "";
                            StringBuilder respSb = new StringBuilder();
                            if (StringUtils.isNotEmpty(respbusiness)) {
                                String[] respbusines = respbusiness.split(",");
                                // Here every element is looked up from index 0, and null lookups
                                // such as the empty leading element are skipped. This gives the
                                // same bracketed text for comma-wrapped values.
                                if (respbusines.length >= 2) {
                                    for (int i = 0; i < respbusines.length; i++) {
                                        String respBusinessOne = map.get(respbusines[i]);
                                        if (respBusinessOne != null) {
                                            String value = "[" + respBusinessOne + "]";
                                            respSb.append(value);
                                        }
                                    }
                                } else {
                                    respSb.append(map.get(respbusines[respbusines.length - 1]));
                                }
                            }
                            resp = respSb.toString();
                            String iswrite = leaderentity.getString("iswrite");
                            if (iswrite.equals("false")) {
                                if (resp.equals("")) {
                                    biddinggroupa
                                        .set("content",
                                            String.format(ResManager.loadKDString("新增经办人%1$s。",
                                                "BidprojectadjustEdit_78", "scm-bid-formplugin", new Object[0]),
                                                usernew));
                                } else {
                                    biddinggroupa
                                        .set("content",
                                            String.format(
                                                ResManager.loadKDString("新增经办人%1$s，经办业务为%2$s。",
                                                    "BidprojectadjustEdit_105", "scm-bid-formplugin", new Object[0]),
                                                usernew, resp));
                                }
                            } else {
                                if (resp.equals("")) {
                                    biddinggroupa
                                        .set("content",
                                            String.format(ResManager.loadKDString("新增经办人%1$s，且为负责人。",
                                                "BidprojectadjustEdit_81", "scm-bid-formplugin", new Object[0]),
                                                usernew));
                                } else {
                                    biddinggroupa
                                        .set("content",
                                            String.format(
                                                ResManager.loadKDString("新增经办人%1$s，经办业务为%2$s，且为负责人。",
                                                    "BidprojectadjustEdit_82", "scm-bid-formplugin", new Object[0]),
                                                usernew, resp));
                                }
                            }
                            biddinggroupa.set("relationid", newUserId);
                            colls.add(biddinggroupa);
                        } else {
                            // 经办人没有变更，比较经办业务
                            String respbusinessnew = leaderentity.getString("respbusinessleader");
                            String respbusinessold = projects.getString("respbusinessleader");
                            // Null business lists count as empty, so a row with none on either
                            // side is not reported.
                            if (respbusinessnew == null) {
                                respbusinessnew = "";
                            }
                            if (respbusinessold == null) {
                                respbusinessold = "";
                            }
                            if (!respbusinessnew.equals(respbusinessold)) {
                                DynamicObject biddinggroups = new DynamicObject(biddinggroup);
                                biddinggroups.set("isleader", "1");
                                StringBuilder respNewSb = new StringBuilder();
                                StringBuilder respOldSb = new StringBuilder();
                                if (StringUtils.isNotEmpty(respbusinessold)) {
                                    String[] respbusinesold = respbusinessold.split(",");
                                    if (respbusinesold.length >= 2) {
                                        for (int i = 0; i < respbusinesold.length; i++) {
                                            if (map.get(respbusinesold[i]) != null) {
                                                String respOld = "[" + map.get(respbusinesold[i]) + "]";
                                                respOldSb.append(respOld);
                                            }
                                        }
                                    } else {
                                        String respOld = map.get(respbusinesold[respbusinesold.length - 1]);
                                        respOldSb.append(respOld);
                                    }
                                }
                                if (StringUtils.isNotEmpty(respbusinessnew)) {
                                    String[] respbusinesnew = respbusinessnew.split(",");
                                    if (respbusinesnew.length > 2) {
                                        for (int i = 1; i < respbusinesnew.length; i++) {
                                            String respNew = "[" + map.get(respbusinesnew[i]) + "]";
                                            respNewSb.append(respNew);
                                        }
                                    } else {
                                        String respNew = map.get(respbusinesnew[respbusinesnew.length - 1]);
                                        respNewSb.append(respNew);
                                    }
                                }
                                biddinggroups.set("changetype", 1);
                                String iswriteornew = leaderentity.getString("iswrite");
                                String iswriteorold = projects.getString("iswrite");
                                // When the head flag also changed, the text adds the head wording
                                // after an ASCII comma. updateBidProjectLeader splits on that
                                // comma and sets iswrite from the second part.
                                if (!iswriteornew.equals(iswriteorold)) {
                                    if (iswriteornew.equals("true")) {
                                        StringBuilder sb = new StringBuilder();
                                        String message = String.format(ResManager.loadKDString(
                                            "“%1$s”调整经办业务“%2$s”变更为“%3$s”,且为负责人。", "BidprojectadjustEdit_118",
                                            "scm-bid-formplugin", new Object[0]), usernew, respOldSb, respNewSb);
                                        sb.append(message);
                                        biddinggroups.set("content", sb.toString());
                                    } else {
                                        StringBuilder sb = new StringBuilder();
                                        String message = String.format(ResManager.loadKDString(
                                            "“%1$s”调整经办业务“%2$s”变更为“%3$s”,且不再承担负责人。", "BidprojectadjustEdit_119",
                                            "scm-bid-formplugin", new Object[0]), usernew, respOldSb, respNewSb);
                                        sb.append(message);
                                        biddinggroups.set("content", sb.toString());
                                    }
                                } else {
                                    StringBuilder sb = new StringBuilder();
                                    String message = String.format(ResManager.loadKDString(
                                        "%1$s调整经办业务%2$s变更为%3$s。", "BidprojectadjustEdit_116", "scm-bid-formplugin",
                                        new Object[0]), usernew, respOldSb, respNewSb);
                                    sb.append(message);
                                    biddinggroups.set("content", sb.toString());
                                }
                                biddinggroups.set("relationid", newUserId);
                                colls.add(biddinggroups);
                                // 经办人和经办业务都没有变更
                            } else {
                                // 判断是不是负责人变更了
                                String iswriteornew = leaderentity.getString("iswrite");
                                String iswriteorold = projects.getString("iswrite");
                                // With the business unchanged, only a head change is reported, in
                                // the "由非…改为" or "不再" wording that updateBidProjectLeader matches.
                                if (!iswriteornew.equals(iswriteorold)) {
                                    DynamicObject biddinggroups = new DynamicObject(biddinggroup);
                                    biddinggroups.set("isleader", "1");
                                    biddinggroups.set("changetype", 1);
                                    StringBuilder builder = new StringBuilder();
                                    builder.append(usernew);
                                    if (iswriteornew.equals("true")) {
                                        builder.append(ResManager.loadKDString("由非负责人改为负责人。",
                                            "BidprojectadjustEdit_53", "scm-bid-formplugin", new Object[0]));
                                        biddinggroups.set("content", builder.toString());
                                    } else {
                                        builder.append(ResManager.loadKDString("不再承担负责人。",
                                            "BidprojectadjustEdit_54", "scm-bid-formplugin", new Object[0]));
                                        biddinggroups.set("content", builder.toString());
                                    }
                                    biddinggroups.set("relationid", newUserId);

                                    colls.add(biddinggroups);
                                }
                            }
                        }
                        // matched records that the stored row still exists in the form, so no
                        // delete is written for it below.
                        matched = 1;
                    }
                }

                // After the first stored row, new form rows are no longer reported, so each one
                // appears once.
                signet = 1;
                if (matched == 0) {
                    // 删除原始经办人
                    DynamicObject biddinggroups = new DynamicObject(biddinggroup);
                    biddinggroups.set("isleader", "1");
                    biddinggroups.set("changetype", 2);
                    biddinggroups.set("content",
                        String.format(
                            ResManager.loadKDString("删除经办人%1$s。", "BidprojectadjustEdit_83", "scm-bid-formplugin",
                                new Object[0]),
                            userold));

                    biddinggroups.set("relationid", userId);
                    colls.add(biddinggroups);
                }
            }
        } else {
            // With no stored leader rows, every form row with id 0 is reported as an add.
            for (DynamicObject leaderentity : leaderentitycoll) {
                String usernew = leaderentity.getString("userleader.name");
                Long newUserId = leaderentity.getLong("userleader.id");
                Long id = leaderentity.getLong("id");
                if (id.longValue() == 0 && signet == 0) {
                    // 新增招标领导小组人员
                    DynamicObject biddinggroups = new DynamicObject(biddinggroup);
                    biddinggroups.set("isleader", "1");
                    biddinggroups.set("changetype", 0);
                    String respbusiness = leaderentity.getString("respbusinessleader");

                    StringBuilder respSb = new StringBuilder();
                    if (respbusiness != null && !respbusiness.equals("")) {
                        String[] respbusines = respbusiness.split(",");
                        if (respbusines.length > 2) {
                            for (int i = 1; i < respbusines.length; i++) {
                                String value = "[" + map.get(respbusines[i]) + "]";
                                respSb.append(value);
                            }
                        } else {
                            respSb.append(map.get(respbusines[respbusines.length - 1]));
                        }
                    }
                    String resp = respSb.toString();
                    String iswrite = leaderentity.getString("iswrite");
                    if (iswrite.equals("false")) {
                        if (resp.equals("")) {
                            biddinggroups
                                .set("content",
                                    String.format(
                                        ResManager.loadKDString("新增经办人%1$s。", "BidprojectadjustEdit_78",
                                            "scm-bid-formplugin", new Object[0]),
                                        usernew));
                        } else {
                            biddinggroups
                                .set("content",
                                    String.format(
                                        ResManager.loadKDString("新增经办人%1$s，经办业务为%2$s。", "BidprojectadjustEdit_105",
                                            "scm-bid-formplugin", new Object[0]),
                                        usernew, resp));
                        }
                    } else {
                        if (resp.equals("")) {
                            biddinggroups
                                .set("content",
                                    String.format(
                                        ResManager.loadKDString("新增经办人%1$s，且为负责人。", "BidprojectadjustEdit_81",
                                            "scm-bid-formplugin", new Object[0]),
                                        usernew));
                        } else {
                            biddinggroups
                                .set("content",
                                    String.format(
                                        ResManager.loadKDString("新增经办人%1$s，经办业务为%2$s，且为负责人。",
                                            "BidprojectadjustEdit_82", "scm-bid-formplugin", new Object[0]),
                                        usernew, resp));
                        }
                    }
                    biddinggroups.set("relationid", newUserId);
                    colls.add(biddinggroups);
                }
            }
        }
    }

    /**
     * 设置招标小组
     * 
     * @param biddinggroup
     * @param colls
     * @param projectcoll
     */
    public void setBiddinggroup(EntityType biddinggroup, DynamicObjectCollection colls,
        DynamicObjectCollection projectcoll) {
        // 招标小组
        DynamicObjectCollection memberentitycoll = this.getModel().getEntryEntity("memberentity");
        // Member-entry counterpart of setBiddingLeaderGroup. It uses the same id matching, signet
        // and matched logic over memberentity, with user, respbusiness and isdirector. It sets no
        // isleader mark, so the replay routes these rows to the member entry. projectcoll is
        // iterated directly, so with no stored member rows no rows are produced.
        int signet = 0;
        for (DynamicObject projects : projectcoll) {
            int matched = 0;
            Long memberentityid = projects.getLong("id");
            String userold = projects.getString("user.name");
            Long userId = projects.getLong("user.id");
            for (DynamicObject memberentity : memberentitycoll) {
                String usernew = memberentity.getString("user.name");
                Long newUserId = memberentity.getLong("user.id");
                Long id = memberentity.getLong("id");

                if (id.longValue() == 0 && signet == 0) {
                    // 新增招标小组人员
                    DynamicObject biddinggroups = new DynamicObject(biddinggroup);
                    biddinggroups.set("changetype", 0);
                    String respbusiness = memberentity.getString("respbusiness");

                    StringBuilder respSb = new StringBuilder();
                    // Same comma-wrapped parsing as for leaders: ",06,07," gives "[开标][评标]" and
                    // ",06," gives the bare caption.
                    if (respbusiness != null && !respbusiness.equals("")) {
                        String[] respbusines = respbusiness.split(",");
                        if (respbusines.length > 2) {
                            for (int i = 1; i < respbusines.length; i++) {
                                String value = "[" + map.get(respbusines[i]) + "]";
                                respSb.append(value);
                            }
                        } else {
                            respSb.append(map.get(respbusines[respbusines.length - 1]));
                        }
                    }
                    String resp = respSb.toString();
                    String isdirector = memberentity.getString("isdirector");
                    if (isdirector.equals("false")) {
                        if (resp.equals("")) {
                            biddinggroups
                                .set("content",
                                    String.format(
                                        ResManager.loadKDString("新增经办人%1$s。", "BidprojectadjustEdit_78",
                                            "scm-bid-formplugin", new Object[0]),
                                        usernew));
                        } else {
                            biddinggroups
                                .set("content",
                                    String.format(
                                        ResManager.loadKDString("新增经办人%1$s，经办业务为%2$s。", "BidprojectadjustEdit_105",
                                            "scm-bid-formplugin", new Object[0]),
                                        usernew, resp));
                        }
                    } else {
                        if (resp.equals("")) {
                            biddinggroups
                                .set("content",
                                    String.format(
                                        ResManager.loadKDString("新增经办人%1$s，且为负责人。", "BidprojectadjustEdit_81",
                                            "scm-bid-formplugin", new Object[0]),
                                        usernew));
                        } else {
                            biddinggroups
                                .set("content",
                                    String.format(
                                        ResManager.loadKDString("新增经办人%1$s，经办业务为%2$s，且为负责人。",
                                            "BidprojectadjustEdit_82", "scm-bid-formplugin", new Object[0]),
                                        usernew, resp));
                        }
                    }
                    biddinggroups.set("relationid", newUserId);
                    colls.add(biddinggroups);
                }
                // 找到与原始数据id相同的分录
                if (memberentityid.equals(id)) {
                    // 该分录的经办人改变了
                    if (!userId.equals(newUserId)) {
                        // 删除原始经办人
                        DynamicObject biddinggroups = new DynamicObject(biddinggroup);
                        // The delete row for the old user is added before the add row for the new
                        // user, so the replay deletes first and then creates.
                        DynamicObject biddinggroupa = new DynamicObject(biddinggroup);
                        biddinggroups.set("changetype", 2);
                        biddinggroups.set("content",
                            String.format(
                                ResManager.loadKDString("删除经办人%s。", "BidprojectadjustEdit_49",
                                    "scm-bid-formplugin", new Object[0]),
                                userold));

                        biddinggroups.set("relationid", userId);
                        colls.add(biddinggroups);

                        // 新增经办人
                        biddinggroupa.set("changetype", 0);
                        String respbusiness = memberentity.getString("respbusiness");

                        String resp = "";
                        StringBuilder respSb = new StringBuilder();
                        if (StringUtils.isNotEmpty(respbusiness)) {
                            String[] respbusines = respbusiness.split(",");
                            if (respbusines.length >= 2) {
                                for (int i = 0; i < respbusines.length; i++) {
                                    String respBusinessOne = map.get(respbusines[i]);
                                    if (respBusinessOne != null) {
                                        String value = "[" + respBusinessOne + "]";
                                        respSb.append(value);
                                    }

                                }
                            } else {
                                respSb.append(map.get(respbusines[respbusines.length - 1]));
                            }
                        }
                        resp = respSb.toString();
                        String isdirector = memberentity.getString("isdirector");
                        if (isdirector.equals("false")) {
                            if (resp.equals("")) {
                                biddinggroupa
                                    .set("content",
                                        String.format(
                                            ResManager.loadKDString("新增经办人%1$s。", "BidprojectadjustEdit_78",
                                                "scm-bid-formplugin", new Object[0]),
                                            usernew));
                            } else {
                                biddinggroupa
                                    .set("content",
                                        String.format(
                                            ResManager.loadKDString("新增经办人%1$s，经办业务为%2$s。", "BidprojectadjustEdit_105",
                                                "scm-bid-formplugin", new Object[0]),
                                            usernew, resp));
                            }
                        } else {
                            if (resp.equals("")) {
                                biddinggroupa
                                    .set("content",
                                        String.format(
                                            ResManager.loadKDString("新增经办人%1$s，且为负责人。", "BidprojectadjustEdit_81",
                                                "scm-bid-formplugin", new Object[0]),
                                            usernew));
                            } else {
                                biddinggroupa
                                    .set("content",
                                        String.format(
                                            ResManager.loadKDString("新增经办人%1$s，经办业务为%2$s，且为负责人。",
                                                "BidprojectadjustEdit_82", "scm-bid-formplugin", new Object[0]),
                                            usernew, resp));
                            }
                        }
                        biddinggroupa.set("relationid", newUserId);
                        colls.add(biddinggroupa);
                    } else {
                        // 经办人没有变更，比较经办业务
                        String respbusinessnew = memberentity.getString("respbusiness");
                        String respbusinessold = projects.getString("respbusiness");
                        if (respbusinessnew == null) {
                            respbusinessnew = "";
                        }
                        if (respbusinessold == null) {
                            respbusinessold = "";
                        }
                        // Business lists are compared as raw stored text, so the same codes in a
                        // different order count as a change.
                        if (!respbusinessnew.equals(respbusinessold)) {
                            DynamicObject biddinggroups = new DynamicObject(biddinggroup);
                            StringBuilder respNewSb = new StringBuilder();
                            StringBuilder respOldSb = new StringBuilder();
                            if (StringUtils.isNotEmpty(respbusinessold)) {
                                String[] respbusinesold = respbusinessold.split(",");
                                if (respbusinesold.length >= 2) {
                                    for (int i = 0; i < respbusinesold.length; i++) {
                                        if (map.get(respbusinesold[i]) != null) {
                                            String respOld = "[" + map.get(respbusinesold[i]) + "]";
                                            respOldSb.append(respOld);
                                        }
                                    }
                                } else {
                                    String respOld = map.get(respbusinesold[respbusinesold.length - 1]);
                                    respOldSb.append(respOld);
                                }
                            }
                            if (StringUtils.isNotEmpty(respbusinessnew)) {
                                String[] respbusinesnew = respbusinessnew.split(",");
                                if (respbusinesnew.length > 2) {
                                    for (int i = 1; i < respbusinesnew.length; i++) {
                                        String respNew = "[" + map.get(respbusinesnew[i]) + "]";
                                        respNewSb.append(respNew);
                                    }
                                } else {
                                    String respNew = map.get(respbusinesnew[respbusinesnew.length - 1]);
                                    respNewSb.append(respNew);
                                }
                            }
                            biddinggroups.set("changetype", 1);

                            String isdirectornew = memberentity.getString("isdirector");
                            String isdirectorold = projects.getString("isdirector");
                            // The head wording is appended only when isdirector differs between
                            // the stored and form rows. Both are read as "true"/"false" text.
                            if (!isdirectornew.equals(isdirectorold)) {
                                if (isdirectornew.equals("true")) {
                                    StringBuilder sb = new StringBuilder();
                                    String message = String
                                        .format(
                                            ResManager.loadKDString("“%1$s”调整经办业务“%2$s”变更为“%3$s”,且为负责人。",
                                                "BidprojectadjustEdit_118", "scm-bid-formplugin", new Object[0]),
                                            usernew, respOldSb, respNewSb);
                                    sb.append(message);
                                    biddinggroups.set("content", sb.toString());
                                } else {
                                    StringBuilder sb = new StringBuilder();
                                    String message = String
                                        .format(
                                            ResManager.loadKDString("“%1$s”调整经办业务“%2$s”变更为“%3$s”,且不再承担负责人。",
                                                "BidprojectadjustEdit_119", "scm-bid-formplugin", new Object[0]),
                                            usernew, respOldSb, respNewSb);
                                    sb.append(message);
                                    biddinggroups.set("content", sb.toString());
                                }
                            } else {
                                StringBuilder sb = new StringBuilder();
                                String message = String.format(
                                    ResManager.loadKDString("%1$s调整经办业务%2$s变更为%3$s。", "BidprojectadjustEdit_116",
                                        "scm-bid-formplugin", new Object[0]),
                                    usernew, respOldSb, respNewSb);
                                sb.append(message);
                                biddinggroups.set("content", sb.toString());
                            }
                            biddinggroups.set("relationid", newUserId);
                            colls.add(biddinggroups);
                            // 经办人和经办业务都没有变更
                        } else {
                            // 判断是不是负责人变更了
                            String isdirectornew = memberentity.getString("isdirector");
                            String isdirectorold = projects.getString("isdirector");
                            if (!isdirectornew.equals(isdirectorold)) {
                                DynamicObject biddinggroups = new DynamicObject(biddinggroup);
                                biddinggroups.set("changetype", 1);
                                StringBuilder builder = new StringBuilder();
                                builder.append(usernew);
                                if (isdirectornew.equals("true")) {
                                    builder.append(ResManager.loadKDString("由非负责人改为负责人。",
                                        "BidprojectadjustEdit_53", "scm-bid-formplugin", new Object[0]));
                                    biddinggroups.set("content", builder.toString());
                                } else {
                                    builder.append(ResManager.loadKDString("不再承担负责人。",
                                        "BidprojectadjustEdit_54", "scm-bid-formplugin", new Object[0]));
                                    biddinggroups.set("content", builder.toString());
                                }
                                biddinggroups.set("relationid", newUserId);
                                colls.add(biddinggroups);
                            }
                        }
                    }
                    matched = 1;
                }
            }
            signet = 1;
            // A stored member whose entry id is not in the form is recorded as a delete under the
            // old user id.
            if (matched == 0) {
                // 删除原始经办人
                DynamicObject biddinggroups = new DynamicObject(biddinggroup);
                biddinggroups.set("changetype", 2);
                biddinggroups.set("content",
                    String.format(
                        ResManager.loadKDString("删除经办人%1$s。", "BidprojectadjustEdit_83", "scm-bid-formplugin",
                            new Object[0]),
                        userold));

                biddinggroups.set("relationid", userId);
                colls.add(biddinggroups);
            }
        }

    }

    /**
     * 关键日期安排变更记录
     *
     * @param appId
     * @param biddingplan
     * @param coll
     * @param project
     */
    public void setBiddingplan(String appId, EntityType biddingplan, DynamicObjectCollection coll,
        DynamicObject project) {
        // Builds key-date rows by comparing each date field of the stored entity with the form
        // value. Three parallel lists are filled in the caption order of the date TreeMap, so
        // index i of each list refers to the same field. Rows get seq numbers from 1 in the order
        // they are added.
        ArrayList<Date> olds = new ArrayList<>();
        ArrayList<Date> news = new ArrayList<>();
        ArrayList<String> name = new ArrayList<>();
        // The formatters are local, so each call has its own instances.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");

        for (Map.Entry<String, String> entry : date.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // designdrawingenddate is skipped for apps other than rebm, so their records never
            // list it.
            if (StringUtils.equals(value, "designdrawingenddate") && !"rebm".equals(appId)) {
                continue;
            }
            // project.getDate reads the stored value and getValue the form value, both for the
            // same field key.
            Date valeuOld = project.getDate(value);
            olds.add(valeuOld);
            Date valueNew = (Date)this.getModel().getValue(value);
            news.add(valueNew);
            name.add(key);
        }

        int seq = 1;
        for (int i = 0; i < olds.size(); i++) {
            Date ols = olds.get(i);
            Date nws = news.get(i);
            // When a new value is present, the nine deadline and time captions are formatted with
            // seconds and the rest as days. A missing old value yields an added row with an empty
            // before-time. Otherwise a row is written only if the two formatted texts differ.
            if (nws != null) {
                String newa = null;
                String dateold = null;
                if (!name.get(i).equals(ResManager.loadKDString("投标报名截止时间", "BidprojectadjustEdit_19",
                    "scm-bid-formplugin", new Object[0]))
                    && !name.get(i).equals(ResManager.loadKDString("答疑截止时间", "BidprojectadjustEdit_25",
                        "scm-bid-formplugin", new Object[0]))
                    && !name.get(i).equals(ResManager.loadKDString("回标截止时间", "BidprojectadjustEdit_96",
                        "scm-bid-formplugin", new Object[0]))
                    && !name.get(i).equals(ResManager.loadKDString("邀请函确认截止时间", "BidprojectadjustEdit_21",
                        "scm-bid-formplugin", new Object[0]))
                    && !name.get(i).equals(ResManager.loadKDString("开标时间", "BidprojectadjustEdit_87",
                        "scm-bid-formplugin", new Object[0]))
                    && !name.get(i).equals(ResManager.loadKDString("商务回标截止时间", "BidprojectadjustEdit_98",
                        "scm-bid-formplugin", new Object[0]))
                    && !name.get(i).equals(ResManager.loadKDString("技术回标截止时间", "BidprojectadjustEdit_97",
                        "scm-bid-formplugin", new Object[0]))
                    && !name.get(i).equals(ResManager.loadKDString("技术标开标时间", "BidprojectadjustEdit_99",
                        "scm-bid-formplugin", new Object[0]))
                    && !name.get(i).equals(ResManager.loadKDString("商务标开标时间", "BidprojectadjustEdit_100",
                        "scm-bid-formplugin", new Object[0]))) {
                    newa = sd.format(nws);
                    if (ols == null) {
                        DynamicObject biddingplans = new DynamicObject(biddingplan);
                        biddingplans.set("temporalarrangement", name.get(i));
                        biddingplans.set("beforetime", "");
                        biddingplans.set("seq", seq);
                        biddingplans.set("aftertime", newa);
                        biddingplans.set("explain", "");
                        seq = seq + 1;
                        coll.add(biddingplans);
                        continue;
                    }
                    dateold = sd.format(ols);
                } else {
                    newa = sdf.format(nws);
                    if (ols == null) {
                        DynamicObject biddingplans = new DynamicObject(biddingplan);
                        biddingplans.set("temporalarrangement", name.get(i));
                        biddingplans.set("beforetime", "");
                        biddingplans.set("seq", seq);
                        biddingplans.set("aftertime", newa);
                        biddingplans.set("explain", "");
                        seq = seq + 1;
                        coll.add(biddingplans);
                        continue;
                    }
                    dateold = sdf.format(ols);
                }
                // Because formatted text is compared, a day-only field moved within the same day
                // is not recorded. A time field moved from 10:00:00 to 10:30:00 is recorded with
                // the later marker, since the old millis are smaller; an earlier new value gets
                // the earlier marker.
                if (!newa.equals(dateold)) {
                    DynamicObject biddingplans = new DynamicObject(biddingplan);
                    biddingplans.set("temporalarrangement", name.get(i));
                    biddingplans.set("beforetime", dateold);
                    biddingplans.set("seq", seq);
                    biddingplans.set("aftertime", newa);
                    if (ols.getTime() < nws.getTime()) {
                        biddingplans.set("explain",
                            ResManager.loadKDString("延后", "BidprojectadjustEdit_55", "scm-bid-formplugin",
                                new Object[0]));
                    } else {
                        biddingplans.set("explain",
                            ResManager.loadKDString("提前", "BidprojectadjustEdit_56", "scm-bid-formplugin",
                                new Object[0]));
                    }
                    seq = seq + 1;
                    coll.add(biddingplans);
                }
            } else if (ols != null) {
                String dateold = null;
                if (!name.get(i).equals(ResManager.loadKDString("投标报名截止时间", "BidprojectadjustEdit_19",
                    "scm-bid-formplugin", new Object[0]))
                    && !name.get(i).equals(ResManager.loadKDString("答疑截止时间", "BidprojectadjustEdit_25",
                        "scm-bid-formplugin", new Object[0]))
                    && !name.get(i).equals(ResManager.loadKDString("回标截止时间", "BidprojectadjustEdit_96",
                        "scm-bid-formplugin", new Object[0]))
                    && !name.get(i).equals(ResManager.loadKDString("邀请函确认截止时间", "BidprojectadjustEdit_21",
                        "scm-bid-formplugin", new Object[0]))
                    && !name.get(i).equals(ResManager.loadKDString("商务回标截止时间", "BidprojectadjustEdit_98",
                        "scm-bid-formplugin", new Object[0]))
                    && !name.get(i).equals(ResManager.loadKDString("技术回标截止时间", "BidprojectadjustEdit_97",
                        "scm-bid-formplugin", new Object[0]))
                    && !name.get(i).equals(ResManager.loadKDString("技术标开标时间", "BidprojectadjustEdit_99",
                        "scm-bid-formplugin", new Object[0]))
                    && !name.get(i).equals(ResManager.loadKDString("商务标开标时间", "BidprojectadjustEdit_100",
                        "scm-bid-formplugin", new Object[0]))
                    && !name.get(i).equals(ResManager.loadKDString("开标时间", "BidprojectadjustEdit_87",
                        "scm-bid-formplugin", new Object[0]))) {
                    dateold = sd.format(ols);
                } else {
                    dateold = sdf.format(ols);
                }
                DynamicObject biddingplans = new DynamicObject(biddingplan);
                biddingplans.set("temporalarrangement", name.get(i));
                biddingplans.set("beforetime", dateold);
                biddingplans.set("seq", seq);
                biddingplans.set("aftertime", "");
                biddingplans.set("explain", "");
                seq = seq + 1;
                coll.add(biddingplans);
            }
        }
    }

    /**
     * Does nothing, so no check runs before a value changes.
     */
    public void beforePropertyChanged(PropertyChangedArgs e) {
    }

    /**
     * Handles only the first entry of the change set. Unchanged non-null values return at once.
     * User columns go to the duplicate and position checks, plan dates are validated and linked,
     * contact fills phone and email, and respbusiness is guarded for original members.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData cd = e.getChangeSet()[0];
        Object newVal = cd.getNewValue();
        Object oldVal = cd.getOldValue();

        // A null new value is never treated as unchanged, even when the old value was null too.
        if (newVal != null && newVal.equals(oldVal)) {
            return;
        }
        String fieldKey = e.getProperty().getName();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        if (StringUtils.equals("user", fieldKey)) {
            propertiesChange4User(cd, "memberentity", "user", "position");
            return;
        } else if (StringUtils.equals("userleader", fieldKey)) {
            propertiesChange4User(cd, "memberleaderentity", "userleader", "positionleader");
            return;
        }
        DynamicObject bidModel = (DynamicObject)this.getModel().getValue("bidmode");
        // openBidingFlag is computed even with no bid mode and is what the date checks receive.
        // isPublicBid is updated only when a bid mode is set.
        boolean openBidingFlag = BidModeHelper.isPublicBiddingByModel(bidModel);
        if (bidModel != null) {
            if (openBidingFlag) {
                isPublicBid = true;
            } else {
                isPublicBid = false;
            }
        }
        if (PLAN_DATE_FLAG.contains(fieldKey)) {
            Date date = (Date)newVal;
            // The planned shortlist date may not precede the invitation confirmation deadline.
            // When compareDate(invitationdeadline, supplierinvienddate) returns 1, a tip is shown
            // and the date is cleared, and no further check or linking runs.
            if (StringUtils.equals("supplierinvienddate", fieldKey)) {
                Date supplierinvienddate = (Date)this.getModel().getValue("supplierinvienddate");
                Date invitationdeadline = (Date)this.getModel().getValue("invitationdeadline");
                StringBuilder builder = new StringBuilder();
                builder.append(ResManager.loadKDString("计划入围完成日期", "BidprojectadjustEdit_106", "scm-bid-formplugin",
                    new Object[0]));
                if (supplierinvienddate != null && invitationdeadline != null) {
                    builder.append(
                        ResManager.loadKDString("须晚于等于", "BidprojectadjustEdit_57", "scm-bid-formplugin", new Object[0]));
                    if (compareDate(invitationdeadline, supplierinvienddate) == 1) {
                        builder.append(ResManager.loadKDString("邀请函确认截止时间。", "BidprojectadjustEdit_120",
                            "scm-bid-formplugin", new Object[0]));
                        this.getView().showTipNotification(builder.toString());
                        this.getModel().setValue("supplierinvienddate", null);
                        return;
                    }
                }
            }
            boolean supplierinvitation = this.getModel().getDataEntity().getBoolean("supplierinvitation");
            Set<String> status = new HashSet<>();
            status.add("technicaldocenddate");
            status.add("commercialdocenddate");
            status.add("enrolldeadline");
            status.add("invitationdeadline");
            // By operator precedence this reads (!supplierinvitation && !openBidingFlag) ||
            // !status.contains(fieldKey). So the flag passed to compareDate is true only for the
            // four fields in status, and only while supplier invitation or public bidding is on.
            // Example: enrolldeadline under public bidding passes true; bidpublishdate always
            // passes false.
            if (!supplierinvitation && !openBidingFlag || !status.contains(fieldKey)) {
                compareDate(fieldKey, date, (Date)oldVal, false, openBidingFlag);
            } else {
                compareDate(fieldKey, date, (Date)oldVal, true, openBidingFlag);
            }
            // Setting the parent deadline or open time overwrites its technical and commercial
            // counterparts directly on the entity, without firing change events; a refused date is
            // restored by then, and they take it back.
            date = dataEntity.getDate(fieldKey);
            if (StringUtils.equals("bidopendeadline", fieldKey)) {// 回标截止时间关联技术回标截止时间、商务回标截止时间
                dataEntity.set("techbackbidtime", date);
                dataEntity.set("busbackbidtime", date);
            }

            if (StringUtils.equals("bidopentime", fieldKey)) {// 开标时间关联技术标开标时间、商务标开标时间
                dataEntity.set("techopenbidtime", date);
                dataEntity.set("busopenbidtime", date);
            }
        } else if (StringUtils.equals("contact", fieldKey)) {
            if (newVal == null) {
                return;
            }
            DynamicObject user = (DynamicObject)newVal;
            this.getModel().setValue("contacttel", user.getString("phone"));
            this.getModel().setValue("proemail", user.getString("email"));
        } else if (StringUtils.equals("respbusiness", fieldKey)) {
            // The check applies only when the row had a business list before the change.
            if (oldVal == null) {
                return;
            }
            if (null != newVal && newVal.equals(oldVal)) {
                return;
            }
            // The row's user must be set; its key is matched against the ids cached at bind time.
            int rowIndex = cd.getRowIndex();
            DynamicObject rowDyn = this.getView().getModel().getDataEntity(true)
                .getDynamicObjectCollection("memberentity").get(rowIndex);

            String changeUser = rowDyn.getDynamicObject("user").getPkValue().toString();
            String jsonStr = this.getView().getPageCache().get(MEMBERS_JSON);
            if (StringUtils.isBlank(jsonStr)) {
                return;
            }
            // The cached set holds user pk strings, as written by afterBindData.
            Set<String> userSet = (Set)SerializationUtils.fromJsonString(jsonStr, Set.class);
            // 只校验原有的招标经办人
            if (!userSet.contains(changeUser)) {
                return;
            }
            boolean bidopen = dataEntity.getBoolean("bidopen");
            if (!bidopen) {
                return;
            }
            // A bid opening in status P for this project counts as opening in progress. Without
            // one, the change is allowed.
            String appId = this.getModel().getDataEntityType().getAppId();
            QFilter bidQfilter = new QFilter("bidproject", "=", dataEntity.getPkValue());
            QFilter statusQFilter = new QFilter("billstatus", "=", "P");
            boolean exists =
                QueryServiceHelper.exists(appId + "_bidopen", new QFilter[] {bidQfilter, statusQFilter});
            if (!exists) {// 不存在开标中不在校验
                return;
            }
            // 修改前含有开标业务、修改后不含开标业务时，还原为原值并提示
            boolean tempOpFlag = false;
            // Code "06" is the bid-open step in map. Example: old ",06,07," changed to ",07," is
            // reverted; old ",06," changed to ",06,08," is kept; an old value without 06 is never
            // checked.
            String[] oldRespBusiness = oldVal.toString().split(",");
            for (String respItem : oldRespBusiness) {
                respItem = respItem.trim();
                if (StringUtils.equals(respItem, "06")) {
                    tempOpFlag = true;
                }
            }
            if (!tempOpFlag) {// 修改前不含开标业务
                return;
            }
            if (newVal != null) {
                String newValStr = newVal.toString();
                if (StringUtils.isNotBlank(newValStr)) {
                    String[] newRespBusiness = newValStr.split(",");
                    for (String respItem : newRespBusiness) {
                        respItem = respItem.trim();
                        if (StringUtils.equals(respItem, "06")) {
                            // 修改后仍含有开标业务，不提示
                            tempOpFlag = false;
                            break;
                        }
                    }
                }
            }
            // The old value is written back to both the change's row entity and the entity's row
            // object. The tip shows the row number counted from 1.
            if (tempOpFlag) {
                // 还原为原有的经办业务
                cd.getDataEntity().set("respbusiness", oldVal);
                rowDyn.set("respbusiness", oldVal);
                IFormView view = this.getView();
                view.showTipNotification(String.format(
                    ResManager.loadKDString("第%s行的不能删除，因为它含有开标经办业务，且开标处于开标中。",
                        "BidprojectadjustEdit_107", "scm-bid-formplugin", new Object[0]),
                    ++rowIndex));
            }
        }

    }

    /**
     * 关键节点与明细更改
     */
    public void propertyChange_UpdateDataViewBYModel() {
        // 业务流程状态设置
        this.setProjectProcessStatus();

        // Copies the step flags from the bid mode into the form, then rebuilds date visibility and
        // business options from them. When the app's enable system parameter is on at the root
        // org, it warns if the bid mode has an opening step but no publishing step. The warning
        // changes no value.
        setBidModelStatus();

        // 验证下联动数据
        DynamicObject data = this.getModel().getDataEntity(true);
        // The parameter is read for the root org, so a single setting applies to every org in the
        // app.
        boolean enable = SystemParamHelper.getSystemParameter(this.getAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
        if (enable) {
            DynamicObject bidMode = data.getDynamicObject("bidmode");
            if (bidMode != null) {
                boolean hasOpen = bidMode.getBoolean("bidopen");
                boolean hasPublish = bidMode.getBoolean("bidpublish");
                if (hasOpen && !hasPublish) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("当前”采购方式“缺少发标环节，不支持线上开标。", "BidprojectadjustEdit_59",
                            "scm-bid-formplugin", new Object[0]));
                    return;
                }

            }
        }
    }

    /**
     * The app id of the form's entity type. It is prefixed to entity names such as _project,
     * _bidopen and _adjustmentrecord throughout the class.
     */
    public String getAppId() {
        return this.getModel().getDataEntityType().getAppId();
    }

    /**
     * 重置招标小组成员的经办业务
     */
    public void clearRespBusiness() {
        // 招标经办人
        int countMember = this.getModel().getEntryRowCount("memberentity");
        // Resets every member and leader row to ",01,", the comma-wrapped form holding only the
        // project-step code, and then refreshes both grids.
        int countLeader = this.getModel().getEntryRowCount("memberleaderentity");

        for (int i = 0; i < countMember; i++) {
            this.getModel().setValue("respbusiness", ",01,", i);
        }
        for (int i = 0; i < countLeader; i++) {
            this.getModel().setValue("respbusinessleader", ",01,", i);
        }
        this.getView().updateView("memberentity");
        this.getView().updateView("memberleaderentity");
    }

    /**
     * 项目流程状态
     */
    public void setProjectProcessStatus() {
        // Copies nine step flags from the bid mode into the form's own flag fields. Clarification
        // and bid-bottom flags are not part of this copy and keep their form values. With no bid
        // mode nothing changes.
        DynamicObject bidModel = (DynamicObject)this.getModel().getValue("bidmode");
        if (bidModel != null) {
            // 招标立项
            boolean isBidProject = bidModel.getBoolean("bidproject");
            // 供方入围
            boolean isSupplierInvitation = bidModel.getBoolean("supplierinvitation");
            // 编制标书
            boolean isBidDocument = bidModel.getBoolean("biddocument");
            // 发标
            boolean isBidPublish = bidModel.getBoolean("bidpublish");
            // 开标
            boolean isBidOpen = bidModel.getBoolean("bidopen");
            // 评标
            boolean isBidEvaluation = bidModel.getBoolean("bidevaluation");
            // 定标
            boolean isBidDecision = bidModel.getBoolean("biddecision");
            // 商务谈判
            boolean isBidBustalk = bidModel.getBoolean("bidbustalk");
            // 答疑
            boolean isBidAnswerQuestion = (bidModel.getBoolean("bidanswerquestion"));
            this.getModel().setValue("bidproject", Boolean.valueOf(isBidProject));
            this.getModel().setValue("supplierinvitation", Boolean.valueOf(isSupplierInvitation));
            this.getModel().setValue("biddocument", Boolean.valueOf(isBidDocument));
            this.getModel().setValue("bidpublish", Boolean.valueOf(isBidPublish));
            this.getModel().setValue("bidopen", Boolean.valueOf(isBidOpen));
            this.getModel().setValue("bidevaluation", Boolean.valueOf(isBidEvaluation));
            this.getModel().setValue("bidbustalk", Boolean.valueOf(isBidBustalk));
            this.getModel().setValue("biddecision", Boolean.valueOf(isBidDecision));
            this.getModel().setValue("bidanswerquestion", Boolean.valueOf(isBidAnswerQuestion));
        }
    }

    /**
     * Re-reads the flags just copied and repeats afterBindData's setup: the required bid-open
     * type, date visibility and combo options. A change of bid mode therefore re-applies all
     * three.
     */
    public void setBidModelStatus() {
        boolean isBidProject = (boolean)this.getModel().getValue("bidproject");
        boolean isSupplierInvitation = (boolean)this.getModel().getValue("supplierinvitation");
        boolean isBidDocument = (boolean)this.getModel().getValue("biddocument");
        boolean isBidPublish = (boolean)this.getModel().getValue("bidpublish");
        boolean isBidOpen = (boolean)this.getModel().getValue("bidopen");
        boolean isBidEvaluation = (boolean)this.getModel().getValue("bidevaluation");
        boolean isBidBustalk = (boolean)this.getModel().getValue("bidbustalk");
        boolean isBidDecision = (boolean)this.getModel().getValue("biddecision");
        boolean isBidAnswerQuestion = (boolean)this.getModel().getValue("bidanswerquestion");
        boolean isPublic = false;
        DynamicObject bidModel = (DynamicObject)this.getModel().getValue("bidmode");
        if (bidModel != null) {
            if (BidModeHelper.isPublicBiddingByModel(bidModel)) {
                isPublic = true;
            }
        }
        if (isBidOpen) {
            FieldEdit bidOpenType = (FieldEdit)this.getView().getControl("bidopentype");
            if (bidOpenType != null) {
                bidOpenType.setMustInput(true);
            }
        } else {
            FieldEdit bidOpenType = (FieldEdit)this.getView().getControl("bidopentype");
            if (bidOpenType != null) {
                bidOpenType.setMustInput(false);
            }
        }
        this.setDateVisible(isSupplierInvitation, isBidDocument, isBidPublish, isBidOpen, isBidDecision,
            isBidEvaluation, isBidAnswerQuestion, isPublic, isBidBustalk);
        this.initRespBusiness(isBidProject, isSupplierInvitation, isBidDocument, isBidPublish, isBidOpen,
            isBidEvaluation, isBidDecision, isBidAnswerQuestion, isBidBustalk);
    }

    /**
     * Guards a user change in a member or leader row. A user already in another row of the same
     * entry is rejected. So is a leader who is already a member, or a member who is already a
     * leader. Rejection shows a tip and clears user and position. An accepted user fills position
     * from the first entry of the user's entryentity that is not a part-time job; with none,
     * position is left as it is.
     */
    public void propertiesChange4User(ChangeData cd, String memberEntryL, String userL, String position) {
        int index = cd.getRowIndex();
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        // Index -1 means the change is not on an entry row, so there is nothing to check.
        if (index == -1) {
            return;
        }
        Set<String> memberIds = new HashSet<>();
        int rowCount = this.getModel().getEntryRowCount(memberEntryL);
        // Collects the ids of the other rows as strings, so the changed row itself never counts as
        // a duplicate.
        for (int i = 0; i < rowCount; i++) {
            if (i != index) {
                // The Optional chain skips rows that have no user yet instead of failing on them.
                Optional<?> oid =
                    Optional
                        .ofNullable(this.getModel().getEntryRowEntity(memberEntryL,
                            i))
                        .map(memberEntries -> memberEntries.getDynamicObject(userL))
                        .map(user -> user.get("id"));
                if (oid.isPresent()) {
                    Object id = oid.get();
                    memberIds.add(id.toString());
                }
            }
        }
        Optional<?> sid = Optional
            .ofNullable(this.getModel().getEntryRowEntity(memberEntryL, index))
            .map(memberEntries -> memberEntries.getDynamicObject(userL)).map(user -> user.get("id"));
        if (sid.isPresent()) {
            if (memberIds.contains(sid.get().toString())) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("不允许选中重复的招标小组成员。", "BidprojectadjustEdit_108", "scm-bid-formplugin",
                        new Object[0]));
                this.getModel().setValue(userL, null, index);
                this.getModel().setValue(position, null, index);
                return;
            } else if ("memberleaderentity".equals(memberEntryL)) {
                // The other entry is read from the full data entity, so rows not shown in the
                // current grid page still count.
                DynamicObjectCollection members = dynamicObject.getDynamicObjectCollection("memberentity");
                if (members != null) {
                    Set<Long> ids = members.stream().filter(Objects::nonNull)
                        .filter(item -> item.getDynamicObject("user") != null)
                        .map(member -> member.getDynamicObject("user").getLong("id")).collect(Collectors.toSet());
                    // Ids are compared as Long here, since the set is built from getLong values.
                    if (ids.contains(Long.valueOf(sid.get().toString()))) {
                        this.getView().showTipNotification(ResManager.loadKDString(
                            "此人员不允许同时存在于招标领导小组和招标经办小组。", "BidprojectadjustEdit_121", "scm-bid-formplugin",
                            new Object[0]));
                        this.getModel().setValue(userL, null, index);
                        this.getModel().setValue(position, null, index);
                        return;
                    }
                }
            } else {
                DynamicObjectCollection leaders = dynamicObject.getDynamicObjectCollection("memberleaderentity");
                if (leaders != null) {
                    Set<Long> ids = leaders.stream().filter(Objects::nonNull)
                        .filter(item -> item.getDynamicObject("userleader") != null)
                        .map(leader -> leader.getDynamicObject("userleader").getLong("id"))
                        .collect(Collectors.toSet());
                    if (ids.contains(Long.valueOf(sid.get().toString()))) {
                        this.getView().showTipNotification(ResManager.loadKDString(
                            "此人员不允许同时存在于招标领导小组和招标经办小组。", "BidprojectadjustEdit_121", "scm-bid-formplugin",
                            new Object[0]));
                        this.getModel().setValue(userL, null, index);
                        this.getModel().setValue(position, null, index);
                        return;
                    }
                }
            }
            // Example: a user whose entries are [part-time, main] gets the position from the
            // second entry.
            Optional<DynamicObject> memberDetail = Optional.ofNullable(cd).map(RowDataEntity::getDataEntity)
                .map(memberEntry -> memberEntry.getDynamicObject(userL))
                .map(user -> user.getDynamicObjectCollection("entryentity")).map(entries -> {
                    if (entries.size() > 0) {
                        List<DynamicObject> doc =
                            entries.stream().filter(entry -> !entry.getBoolean("ispartjob")).collect(Collectors.toList());
                        if (doc != null && doc.size() > 0) {
                            return doc.get(0);
                        }
                    }
                    return null;
                });
            if (memberDetail.isPresent()) {
                DynamicObject ent = memberDetail.get();
                this.getModel().setValue(position, ent, index);
            }
        }
    }

    /**
     * Blocks submitaudit when a workflow process is enabled for the adjustment-record entity, and
     * routes deleteentry to the member delete check.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key, not the button key, decides which branch runs.
        FormOperate operate = (FormOperate)args.getSource();
        String key = operate.getOperateKey();
        if (key.equals("submitaudit")
            && ReWfUtil.hasEableProcess(this.getAppId() + "_adjustmentrecord")) {
            this.getView().showTipNotification(ResManager.loadKDString("已启用工作流时不允许操作提交并审核按钮。",
                "BidprojectadjustEdit_122", "scm-bid-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        if (StringUtils.equals("deleteentry", key)) {
            beforeDeleteEntry(args);
        }
    }

    /**
     * Cancels a delete with no selected rows. It then cancels deleting a selected original member
     * whose business includes code 06 while a bid opening for this project is in status P. The
     * first such row stops the loop and is reported counting from 1, so index 1 shows row 2.
     */
    protected void beforeDeleteEntry(BeforeDoOperationEventArgs args) {
        EntryGrid memberentityGrid = (EntryGrid)this.getControl("memberentity");
        int[] selectRows = memberentityGrid.getSelectRows();
        // The cancel here does not return; with no rows selected, the loop below has nothing to
        // check.
        if (selectRows.length <= 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先选择一行", "BidprojectadjustEdit_111", "scm-bid-formplugin", new Object[0]));
            args.setCancel(true);
        }
        // 仅在开标处于开标中时才做校验
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        // Without the bid-open step, no bid opening can be in progress, so deletes are allowed.
        boolean bidopen = dataEntity.getBoolean("bidopen");
        if (!bidopen) {
            return;
        }
        String appId = this.getModel().getDataEntityType().getAppId();
        QFilter bidQfilter = new QFilter("bidproject", "=", dataEntity.getPkValue());
        QFilter statusQFilter = new QFilter("billstatus", "=", "P");
        boolean exists = QueryServiceHelper.exists(appId + "_bidopen", new QFilter[] {bidQfilter, statusQFilter});
        if (!exists) {// 不存在开标中不在校验
            return;
        }
        DynamicObjectCollection memberentity = dataEntity.getDynamicObjectCollection(
            "memberentity");

        boolean flag = false;
        for (int i = 0; i < selectRows.length; i++) {
            int index = selectRows[i];
            // Selected row indexes are used directly as indexes into the entity's memberentity
            // collection.
            DynamicObject memberenCol = memberentity.get(index);
            DynamicObject user = memberenCol.getDynamicObject("user");
            String changeUser = "";
            if (user != null) {
                changeUser = user.getPkValue().toString();
            }
            String jsonStr = this.getView().getPageCache().get(MEMBERS_JSON);
            // With no cached ids, no original members are known, so no row is blocked.
            if (StringUtils.isBlank(jsonStr)) {
                return;
            }
            Set<String> userSet = (Set)SerializationUtils.fromJsonString(jsonStr, Set.class);
            // 只校验原有的招标经办人
            if (userSet.contains(changeUser)) {
                // flag is recomputed for each row, so only the current row's codes decide;
                // respbusiness must be non-null here.
                String[] values = memberenCol.getString("respbusiness").split(",");
                if (values != null && values.length > 0) {
                    for (int m = 0; m < values.length; m++) {
                        flag = "06".equals(values[m]);
                        if (flag) {
                            break;
                        }
                    }
                }
                if (flag) {
                    args.setCancel(true);
                    IFormView view = this.getView();
                    view.showTipNotification(String.format(
                        ResManager.loadKDString("第%s行的不能删除，因为它含有开标经办业务，且开标处于开标中。", "BidprojectadjustEdit_107",
                            "scm-bid-formplugin", new Object[0]),
                        ++index));
                    return;
                }
            }
        }
    }

    /**
     * Runs only after a successful operation. For saverecord, submitrecord and submitaudit it
     * validates the groups, builds an adjustment record from the differences and saves it. Then,
     * for any successful operation, it runs the mapped operation on the project's newest record
     * and sets the buttons and the field lock. A validation tip returns before both the save and
     * the mapped operation, although the form operation itself has already succeeded.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        this.getView().getControl("saverecord");
        FormOperate operate = (FormOperate)args.getSource();
        String key = operate.getOperateKey();
        String appId = this.getModel().getDataEntityType().getAppId();
        // A failed operation, or one with no result, leaves both the record and the form state
        // untouched.
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            // Only these three keys build a record; the other keys, such as unsubmitrecord or
            // auditrecord, only reach the mapped operation below.
            boolean saveSubmitAuditOperateFlag = "saverecord".equals(key) || "submitrecord".equals(key)
                || key.equals("submitaudit");
            if (saveSubmitAuditOperateFlag) {
                DynamicObject dataEntity = this.getModel().getDataEntity(true);

                // 这里做下校验
                boolean b = validateRespBusiness(dataEntity);
                // validateRespBusiness returns true when a required step has no member assigned,
                // or when the pay step is required but no member covers it.
                if (b) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("招标小组成员卡片中存在未设置经办人的业务步骤，请重新设置。", "BidprojectadjustEdit_61",
                            "scm-bid-formplugin", new Object[0]));
                    return;
                }
                DynamicObjectCollection memberentitycoll = this.getModel().getEntryEntity("memberentity");
                // Each member needs a user, and a member who is not director needs a business
                // list. Each leader, checked below, needs a business list.
                for (DynamicObject memberentity : memberentitycoll) {
                    String user = memberentity.getString("user");
                    if (user == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请填写招标小组成员信息。",
                            "BidprojectadjustEdit_123", "scm-bid-formplugin", new Object[0]));
                        return;
                    }
                    String respbusiness = memberentity.getString("respbusiness");
                    boolean isdirector = memberentity.getBoolean("isdirector");
                    if (isdirector == false && (respbusiness == null || "".equals(respbusiness))) {
                        this.getView()
                            .showTipNotification(
                                ResManager.loadKDString("招标经办小组成员卡片中存在未设置业务步骤的经办成员，请重新设置。",
                                    "BidprojectadjustEdit_112", "scm-bid-formplugin", new Object[0]));
                        return;
                    }
                }
                DynamicObjectCollection leaderEntry = this.getModel().getEntryEntity("memberleaderentity");

                if (leaderEntry != null) {
                    for (DynamicObject leader : leaderEntry) {
                        String leaderRespbusiness = leader.getString("respbusinessleader");
                        if (leaderRespbusiness == null || "".equals(leaderRespbusiness)) {
                            this.getView().showTipNotification(ResManager.loadKDString(
                                "招标领导小组成员卡片中存在未设置业务步骤的领导成员，请重新设置。", "BidprojectadjustEdit_113",
                                "scm-bid-formplugin", new Object[0]));
                            return;
                        }
                    }
                }
                // The record entity's metadata provides both the new record and the entity types
                // of its biddingplan, biddinggroup and basicentry entries.
                MainEntityType mainType =
                    EntityMetadataCache.getDataEntityType(appId + "_adjustmentrecord");
                DynamicObject changeManage = new DynamicObject(mainType);
                // name must be set, since its text is used in the draft lookup below.
                Object names = this.getModel().getValue("name");
                // Reuses the draft record that matches this project, when there is one, instead
                // of creating a new record.
                QFilter filter3 = new QFilter("name", "=", names.toString());
                filter3.and("projectid", "=", Long.parseLong(dataEntity.getPkValue().toString()));
                filter3.and("billstatus", "=", "A");
                DynamicObject adjust =
                    QueryServiceHelper.queryOne(appId + "_adjustmentrecord", "id", filter3.toArray());
                if (adjust != null) {
                    long pkids = adjust.getLong("id");
                    changeManage =
                        BusinessDataServiceHelper.loadSingle(Long.valueOf(pkids),
                            appId + "_adjustmentrecord");
                }
                // The id parameter names the record the form was opened from; its cause, contents
                // and entries are refreshed below.
                Object id = this.getView().getFormShowParameter().getCustomParam("id");
                DynamicObject changeManages = null;
                if (id != null) {
                    changeManages = BusinessDataServiceHelper.loadSingle(id,
                        appId + "_adjustmentrecord");
                }

                // 关键时间安排
                EntityType biddingplan = mainType.getAllEntities().get("biddingplan");
                // 招标小组
                EntityType biddinggroup = mainType.getAllEntities().get("biddinggroup");

                // Group, contact, key-date and basic-info changes are collected in separate
                // collections. The group collection also receives the contact row, so its size
                // before and after setContact tells the two apart.
                DynamicObjectCollection colls = new DynamicObjectCollection();
                String billno = (String)this.getModel().getValue("billno");
                // The comparison baseline is the appId_projectadjust record with this form's id,
                // loaded from storage; the new values come from the model.
                long projectid = this.getModel().getDataEntity(true).getLong("id");
                DynamicObject project =
                    BusinessDataServiceHelper.loadSingle(Long.valueOf(projectid),
                        appId + "_projectadjust");
                // 招标经办人
                DynamicObjectCollection memberentityColl = project.getDynamicObjectCollection("memberentity");
                // 招标领导小组
                DynamicObjectCollection leaderentityColl = project.getDynamicObjectCollection("memberleaderentity");
                setBiddinggroup(biddinggroup, colls, memberentityColl);
                setBiddingLeaderGroup(biddinggroup, colls, leaderentityColl);

                // group counts member and leader rows, and contactCount minus group is 0 or 1
                // contact rows. Example: two member changes and a contact change give group 2 and
                // contactCount 3, so the summary names both.
                int group = colls.size();
                setContact(biddinggroup, colls, project, changeManage, changeManages);

                int contactCount = colls.size();
                // 收集招标计划变更信息
                DynamicObjectCollection coll = new DynamicObjectCollection();
                // Plan rows go into their own collection and are stored in the record's
                // biddingplan entry.
                setBiddingplan(appId, biddingplan, coll, project);
                // 收集基本信息修改记录
                DynamicObjectCollection basicCols = new DynamicObjectCollection();
                EntityType basicEntry = mainType.getAllEntities().get("basicentry");
                setBasicInfo(appId, basicEntry, project, basicCols);
                // With no change of any kind, the mapped operation is skipped as well.
                if (coll.size() <= 0 && colls.size() <= 0 && basicCols.size() <= 0) {
                    // 调整过程单据，如果没有调整内容，则不允许存储成功
                    this.getView().showTipNotification(ResManager.loadKDString("你还未调整内容。",
                        "BidprojectadjustEdit_124", "scm-bid-formplugin", new Object[0]));
                    return;
                }
                Object currentstep = this.getModel().getValue("currentstep");
                Object name = this.getModel().getValue("name");
                Object bidmode = this.getModel().getValue("bidmode");
                Object org = this.getModel().getValue("org");
                Object cause = this.getModel().getValue("cause");
                long projectId = Long.parseLong(dataEntity.getPkValue().toString());

                // round counts this project's non-draft records. With two of them the text becomes
                // the third-adjustment caption; with none it is the first.
                QFilter qFilter = new QFilter("projectid", "=", projectId);
                qFilter.and("billstatus", "!=", "A");// 查询非暂存数据

                DynamicObjectCollection adjustmentrecordcoll =
                    QueryServiceHelper.query(appId + "_adjustmentrecord", "name", qFilter.toArray());
                // These header fields are always set on the record being saved, whether it is new
                // or a reused draft.
                changeManage.set("projectid", projectId);
                changeManage.set("name", name);
                changeManage.set("bidmode", bidmode);
                // currentstep is stored without its first character.
                changeManage.set("currentstep", currentstep.toString().substring(1));
                changeManage.set("org", org);
                changeManage.set("EntityTypeId", appId + "_adjustmentrecord");
                changeManage.set("cause", cause);
                // The bill number comes from the code rule of the record entity, evaluated against
                // the record being built.
                changeManage.set("billno",
                    CodeRuleServiceHelper.getNumber(appId + "_adjustmentrecord", changeManage, (String)null));
                // 汇总调整内容
                StringBuilder text = new StringBuilder();
                if (coll.size() > 0) {
                    text.append(ResManager.loadKDString("调整招标时间安排;", "BidprojectadjustEdit_63",
                        "scm-bid-formplugin", new Object[0]));
                }
                if (colls.size() > 0) {
                    if (group > 0) {
                        text.append(ResManager.loadKDString("调整成员业务权限;", "BidprojectadjustEdit_64",
                            "scm-bid-formplugin", new Object[0]));
                    }
                    if (group < contactCount) {
                        text.append(ResManager.loadKDString("调整招标联系人", "BidprojectadjustEdit_65",
                            "scm-bid-formplugin", new Object[0]));
                    }
                }
                if (basicCols.size() > 0) {
                    text.append(ResManager.loadKDString("调整基本信息", "BidprojectadjustEdit_80",
                        "scm-bid-formplugin", new Object[0]));
                }
                // contents is a LocaleString built from the summary text, which can be empty only
                // if the checks above let a change through unnamed.
                changeManage.set("contents", new LocaleString(text.toString()));
                if (adjustmentrecordcoll.size() == 0) {
                    changeManage.set("round", ResManager.loadKDString("第1次调整", "BidprojectadjustEdit_66",
                        "scm-bid-formplugin", new Object[0]));
                } else {
                    changeManage.set("round",
                        String.format(ResManager.loadKDString("第%s次调整", "BidprojectadjustEdit_67",
                            "scm-bid-formplugin", new Object[0]), adjustmentrecordcoll.size() + 1));
                }
                // The three collections built above replace the record's entries as a whole.
                changeManage.set("biddingplan", coll);
                changeManage.set("biddinggroup", colls);
                changeManage.set("basicentry", basicCols);
                // The record carries the current user as creator and the current time, which the
                // newest-record lookup below sorts on.
                changeManage.set("creator", RequestContext.get().getUserId());
                changeManage.set("createtime", new Date());
                // saverecord without an id marks the record as draft A and sets clickcontent to
                // "save". With an id, the opened record's cause, contents and entries are replaced
                // by the new ones. changeManage is saved after either branch.
                if (key.equals("saverecord")) {
                    if (id != null) {
                        if (changeManages != null) {
                            changeManages.set("cause", cause);
                            changeManages.set("contents", text.toString());
                            DynamicObjectCollection biddingplans =
                                changeManages.getDynamicObjectCollection("biddingplan");
                            biddingplans.clear();
                            DynamicObjectCollection biddinggroups =
                                changeManages.getDynamicObjectCollection("biddinggroup");
                            biddinggroups.clear();

                            changeManages.set("biddingplan", coll);
                            changeManages.set("biddinggroup", colls);
                            changeManages.set("contents", new LocaleString(text.toString()));
                            changeManages.set("modifier", RequestContext.get().getUserId());
                            changeManages.set("modifytime", new Date());
                        }
                    } else {
                        changeManage.set("billstatus", "A");
                        this.getModel().setValue("clickcontent", "save");
                    }
                    SaveServiceHelper.save(new DynamicObject[] {changeManage});

                } else if (key.equals("submitrecord") || key.equals("submitaudit")) {
                    if (id != null) {
                        if (changeManages != null) {
                            changeManages.set("cause", cause);
                            changeManages.set("contents", new LocaleString(text.toString()));
                            DynamicObjectCollection biddingplans =
                                changeManages.getDynamicObjectCollection("biddingplan");
                            biddingplans.clear();
                            DynamicObjectCollection biddinggroups =
                                changeManages.getDynamicObjectCollection("biddinggroup");

                            biddinggroups.clear();
                            changeManages.set("biddingplan", coll);
                            changeManages.set("contents", new LocaleString(text.toString()));
                            changeManages.set("biddinggroup", colls);
                            changeManages.set("modifier", RequestContext.get().getUserId());
                            changeManages.set("modifytime", new Date());
                        }
                    } else {
                        // Submitting without an id looks for a draft with the same round and
                        // project. If there is none, the new record is saved as a draft first;
                        // otherwise that draft's cause and entries are set. changeManage is saved
                        // by the call after this block.
                        QFilter filter2 = new QFilter("round", "=",
                            String.format(ResManager.loadKDString("第%s次调整", "BidprojectadjustEdit_67",
                                "scm-bid-formplugin", new Object[0]), adjustmentrecordcoll.size() + 1));
                        filter2.and("projectid", "=", Long.valueOf(projectid));
                        filter2.and("billstatus", "=", "A");

                        DynamicObject adjustmentrecords = BusinessDataServiceHelper
                            .loadSingle(appId + "_adjustmentrecord", "id", filter2.toArray());
                        // 首次调整数据提交
                        if (adjustmentrecords == null) {
                            changeManage.set("billstatus", "A");
                            SaveServiceHelper.save(new DynamicObject[] {changeManage});
                        } else {// 第几次的记录不为空更新页面
                            DynamicObject adjustmentrecord = BusinessDataServiceHelper
                                .loadSingle(adjustmentrecords.getPkValue(), appId + "_adjustmentrecord");
                            adjustmentrecord.set("cause", cause);
                            adjustmentrecord.set("biddingplan", coll);

                            adjustmentrecord.set("biddinggroup", colls);
                        }
                    }
                    SaveServiceHelper.save(new DynamicObject[] {changeManage});

                }
            }
            // The project's newest record by createtime is the target of the mapped operation,
            // whichever record was saved above.
            Object name = this.getModel().getValue("name");
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            Object pkValue = dataEntity.getPkValue();
            long projectId = Long.parseLong(pkValue.toString());
            DynamicObject changeManage = null;
            // load with "createtime desc" and a limit of 1 returns at most that one record.
            DynamicObject[] adjustArray =
                BusinessDataServiceHelper.load(appId + "_adjustmentrecord", "id", new QFilter[] {new QFilter(
                    "projectid", "=", Long.valueOf(projectId))}, "createtime desc", 1);
            if (adjustArray != null && adjustArray.length > 0) {
                long pkids = adjustArray[0].getLong("id");
                changeManage = BusinessDataServiceHelper.loadSingle(Long.valueOf(pkids),
                    appId + "_adjustmentrecord");
            }

            // Default operate options are used, so the record operation runs with its normal
            // validations.
            OperateOption create = OperateOption.create();
            if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
                // 对最新的调整记录执行对应的操作
                String operationKey = key;
                // Record operation keys map to the record entity's own keys: saverecord to save,
                // submitrecord to submit, unsubmitrecord to unsubmit and auditrecord to audit. Any
                // other key, such as submitaudit, is passed unchanged.
                if ("saverecord".equals(key)) {
                    operationKey = "save";
                }
                if ("submitrecord".equals(key)) {
                    operationKey = "submit";
                }
                if ("unsubmitrecord".equals(key)) {
                    operationKey = "unsubmit";
                }
                if ("auditrecord".equals(key)) {
                    operationKey = "audit";
                }
                OperationResult result = OperationServiceHelper.executeOperate(operationKey,
                    appId + "_adjustmentrecord", new DynamicObject[] {changeManage}, create);
                // A failure surfaces as KDBizException with the most specific message available:
                // the first validation error, else the first error info, else the result message.
                if (!result.isSuccess()) {
                    if (result.getValidateResult().getValidateErrors().size() > 0) {
                        throw new KDBizException(
                            ((OperateErrorInfo)((ValidateResult)result.getValidateResult().getValidateErrors().get(0))
                                .getAllErrorInfo().get(0)).getMessage());
                    }
                    if (result.getAllErrorInfo().size() > 0) {
                        throw new KDBizException(((OperateErrorInfo)result.getAllErrorInfo().get(0)).getMessage());
                    }
                    throw new KDBizException(result.getMessage());
                }
                // After a save, submit stays visible, submit-and-audit is enabled and the audit
                // bar stays hidden.
                if (key.equals("saverecord")) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功",
                        "BidprojectadjustEdit_70", "scm-bid-formplugin", new Object[0]));
                    this.getModel().setDataChanged(true);
                    this.getView().setVisible(Boolean.TRUE, new String[] {"submit"});
                    this.getView().setEnable(Boolean.TRUE, new String[] {"submitAudit"});
                    this.getView().setVisible(Boolean.FALSE, new String[] {"bar_audit"});

                }

                // lockFlag re-enables the listed fields after unsubmit and keeps them enabled
                // after a save. Audit, submit-and-audit and submit disable them.
                Boolean lockFlag = Boolean.TRUE;
                if ("unsubmit".equals(key) || "unsubmitrecord".equals(key)) {
                    lockFlag = Boolean.TRUE;
                    this.getView().setVisible(Boolean.TRUE, new String[] {"save"});
                    this.getView().setEnable(Boolean.TRUE, new String[] {"submit", "submitAudit"});
                    this.getView().setVisible(Boolean.FALSE, new String[] {"bar_audit"});
                    this.getView().setEnable(Boolean.FALSE, new String[] {"unsubmit"});
                } else if ("auditrecord".equals(key) || "submitaudit".equals(key)) {
                    // After audit, every record button is hidden or disabled, so the form cannot
                    // change this round any more.
                    lockFlag = Boolean.FALSE;
                    this.getView().setVisible(Boolean.FALSE, new String[] {"save", "bar_audit"});
                    this.getView().setEnable(Boolean.FALSE, new String[] {"submit", "unsubmit", "audit", "submitAudit"});
                    if ("submitaudit".equals(key)) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("提交并审核成功。",
                            "BidprojectadjustEdit_125", "scm-bid-formplugin", new Object[0]));
                    }
                } else if (key.equals("submitrecord")) {
                    // After submit, only unsubmit and the audit bar stay usable.
                    lockFlag = Boolean.FALSE;
                    this.getView().setVisible(Boolean.FALSE, new String[] {"save"});// 保存按钮不可见
                    this.getView().setVisible(Boolean.TRUE, new String[] {"bar_audit"});// 审核按钮可见
                    this.getView().setEnable(Boolean.FALSE, new String[] {"submit", "submitAudit"});// 提交不可用
                    this.getView().setEnable(Boolean.TRUE, new String[] {"unsubmit"});// 撤销按钮可用
                    this.getView().showSuccessNotification(ResManager.loadKDString("提交成功",
                        "BidprojectadjustEdit_71", "scm-bid-formplugin", new Object[0]));
                }

                this.getView().setEnable(lockFlag,
                    new String[] {"clarificaitondate", "bidbottommakedate", "cause", "enrolldeadline",
                        "technicaldocenddate", "invitationdeadline", "supplierinvienddate", "commercialdocenddate",
                        "bidpublishdate", "answerquestiontime", "answercomplete", "bidopendeadline",
                        "bidevaluationdate", "bidbustalkdate", "biddecisiondate", "biddecisiondate", "approachdate",
                        "memberentity", "memberleaderentity", "contact", "contacttel", "profax", "proaddress",
                        "proemail", "advconbaritemap", "advconbaritemap1", "designdrawingenddate", "suppliergroup",
                        "bidopentime", "busbackbidtime", "busopenbidtime", "techbackbidtime", "techopenbidtime"});
                // Marking the model unchanged also overrides the true set in the save branch
                // above.
                this.getModel().setDataChanged(false);
            }
        }
    }

    /**
     * Basic-info changes are recorded only for the rebm app, and only for supplier groups.
     */
    public void setBasicInfo(String appId, EntityType basicEntryType, DynamicObject project,
        DynamicObjectCollection col) {
        if ("rebm".equals(appId)) {
            setBasicSupplierGroup(basicEntryType, project, col);
        }
    }

    /**
     * Builds one basic-info row holding the form's supplier groups, with before and after names
     * joined by ";". The row is added only when the groups changed: a different count always
     * counts, and with the same non-zero count only if some stored id is missing from the form.
     * Example: [A,B] to [A,C] is recorded, [A,B] to [B,A] is not, and empty to empty adds nothing.
     */
    public void setBasicSupplierGroup(EntityType basicEntryType, DynamicObject project, DynamicObjectCollection col) {
        DynamicObject supplierGroupEntry = new DynamicObject(basicEntryType);
        DynamicObjectCollection newSupplierGroupCol =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("suppliergroup");
        DynamicObjectCollection oldSupplierGroupCol = project.getDynamicObjectCollection("suppliergroup");
        StringBuilder oldSupplierGroupName = new StringBuilder();
        StringBuilder newSupplierGroupName = new StringBuilder();
        List<String> oldSupplierGroupIdList = new ArrayList<>();
        List<String> newSupplierGroupIdList = new ArrayList<>();

        DynamicObjectCollection supplierGroupCol = supplierGroupEntry.getDynamicObjectCollection("suppliergroup");
        for (DynamicObject oldSupplierGroup : oldSupplierGroupCol) {
            DynamicObject baseData = oldSupplierGroup.getDynamicObject("fbasedataid");
            if (baseData != null) {
                oldSupplierGroupName.append(baseData.getString("name")).append(';');
                oldSupplierGroupIdList.add(baseData.getString("id"));
            }

        }
        for (DynamicObject newSupplierGroup : newSupplierGroupCol) {
            DynamicObject baseData = newSupplierGroup.getDynamicObject("fbasedataid");
            // A row is added for every form group, even when its base data is empty; only rows
            // with base data add names and ids.
            DynamicObject supplierGroup = supplierGroupCol.addNew();
            if (baseData != null) {
                newSupplierGroupName.append(baseData.getString("name")).append(';');
                newSupplierGroupIdList.add(baseData.getString("id"));
                supplierGroup.set("fbasedataid", baseData);
            }
        }
        // Name texts are StringBuilders passed straight into the before and after fields.
        if (newSupplierGroupCol.size() != oldSupplierGroupCol.size()) {
            supplierGroupEntry.set("basictype", "1");
            supplierGroupEntry.set("basicadjustcontent",
                ResManager.loadKDString("所需供应商分类", "BidprojectadjustEdit_76", "scm-bid-formplugin", new Object[0]));
            supplierGroupEntry.set("basicadjustbefore", oldSupplierGroupName);
            supplierGroupEntry.set("basicadjustafter", newSupplierGroupName);
            col.add(supplierGroupEntry);
        } else if (oldSupplierGroupCol.size() != 0) {
            // cj holds the stored ids not found among the form ids; only removals are tested,
            // which with equal counts also reveals additions.
            List<String> cj = oldSupplierGroupIdList.stream().filter(item -> !newSupplierGroupIdList.contains(item))
                .collect(Collectors.toList());
            if (cj.size() > 0) {
                supplierGroupEntry.set("basictype", "1");
                supplierGroupEntry.set("basicadjustcontent", ResManager.loadKDString("所需供应商分类",
                    "BidprojectadjustEdit_76", "scm-bid-formplugin", new Object[0]));
                supplierGroupEntry.set("basicadjustbefore", oldSupplierGroupName);
                supplierGroupEntry.set("basicadjustafter", newSupplierGroupName);
                col.add(supplierGroupEntry);
            }
        }
    }

    /**
     * 验证责任人
     * 
     */
    public boolean validateRespBusiness(DynamicObject dataEntity) {
        // 招标立项
        boolean isBidProject = dataEntity.getBoolean("bidproject");
        // 供方入围
        boolean isSupplierInvitation = dataEntity.getBoolean("supplierinvitation");
        // 编制标书
        boolean isBidDocument = dataEntity.getBoolean("biddocument");
        // 发标
        boolean isBidPublish = dataEntity.getBoolean("bidpublish");
        // 开标
        boolean isBidOpen = dataEntity.getBoolean("bidopen");
        // 评标
        boolean isBidEvaluation = dataEntity.getBoolean("bidevaluation");
        // 商务谈判
        boolean isBidBustalk = dataEntity.getBoolean("bidbustalk");
        // 定标
        boolean isBidDecision = dataEntity.getBoolean("biddecision");
        // 是否标段文件分离(1)
        boolean isSeparateDoc = dataEntity.getBoolean("isseparatedoc");
        // 答疑
        boolean isBidAnwser = dataEntity.getBoolean("bidanswerquestion");
        // 智能清标
        boolean isBidClear = BidRebmClearUtils.hasBidClear(this.getAppId(), dataEntity.getPkValue());
        // 招标交底
        boolean isClarificaiton = dataEntity.getBoolean("clarificaiton");
        // 标底编制
        boolean isBidBottomMake = dataEntity.getBoolean("bidbottommake");
        // 开标类型
        String bidOpenType = dataEntity.getString("bidopentype");
        // 文件类型
        String docTypeStr = dataEntity.getString("doctype");
        // Returns true when the members do not cover the project's business steps. Enabled steps
        // expand as in setComboItem, where document, open and evaluation can give two codes, and
        // also include clear, clarification and bid-bottom. The codes are joined, split and
        // compared with all tokens of the members' respbusiness; leader rows are not considered.
        // Example: required {p,o} with members holding only p gives true.
        Map<String, Boolean> mapping = new LinkedHashMap<>();
        mapping.put("BidProject", isBidProject);
        mapping.put("SupplierInvitation", isSupplierInvitation);
        mapping.put("BidDocument", isBidDocument);
        mapping.put("BidPublish", isBidPublish);
        mapping.put("BidOpen", isBidOpen);
        mapping.put("BidEvaluation", isBidEvaluation);
        mapping.put("BidBustalk", isBidBustalk);
        mapping.put("BidDecision", isBidDecision);
        mapping.put("BidAnswerQuestion", isBidAnwser);
        mapping.put("BidClear", isBidClear);
        mapping.put("Clarificaiton", isClarificaiton);
        mapping.put("BidBottomMake", isBidBottomMake);

        // Each enabled step maps to one code or to two codes joined by a comma; joining with ","
        // and splitting again flattens them into one array.
        String[] rbs = mapping.entrySet().stream().filter(Map.Entry::getValue).map(entry -> {
            String rp = null;
            String k = entry.getKey();
            if ("BidDocument".equals(k)) {
                if (isSeparateDoc) {
                    if (BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)) {
                        rp = RespBusiness.TechnicalDoc.getVal() + ',' + RespBusiness.CommercialDoc.getVal();
                    } else if (BidOpenTypeEnum.TECHNICAL.getValue().equals(docTypeStr)) {
                        rp = RespBusiness.TechnicalDoc.getVal();
                    } else if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr)) {
                        rp = RespBusiness.CommercialDoc.getVal();
                    }
                } else {
                    rp = RespBusiness.RespCreateDoc.getVal();
                }
                return rp;
            } else if ("BidOpen".equals(k)) {
                if (!BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidOpenType)
                    && StringUtils.isNotBlank(bidOpenType)) {
                    rp = RespBusiness.TechnicalOpen.getVal() + ',' + RespBusiness.BusinessOpen.getVal();
                } else {
                    rp = RespBusiness.BidOpen.getVal();
                }
                return rp;
            } else if ("BidEvaluation".equals(k)) {
                if (!BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidOpenType)
                    && StringUtils.isNotBlank(bidOpenType)) {
                    rp = RespBusiness.TechnicalEval.getVal() + ',' + RespBusiness.BusinessEval.getVal();
                } else {
                    rp = RespBusiness.BidEvaluation.getVal();
                }
                return rp;
            } else {
                return RespBusiness.valueOf(k).getVal();
            }
        }).collect(Collectors.joining(",")).split(",");

        // 启用流程的项目最大范围内的业务步骤
        Set<String> rb4Pro = Arrays.stream(rbs).distinct().collect(Collectors.toSet());
        // 获取经办人中负责的业务步骤
        DynamicObjectCollection members = dataEntity.getDynamicObjectCollection("memberentity");
        // Member business lists are joined and split into single codes, and empty tokens from the
        // comma wrapping are dropped.
        Set<String> memberRb4Pro = Arrays
            .stream(members.stream().map(member -> member.getString("respbusiness")).collect(Collectors.joining(","))
                .split(","))
            .filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
        // 只要启用流程包括的业务步骤与经办人负责的业务步骤不匹配就返回true
        for (String num : rb4Pro) {
            if (!memberRb4Pro.contains(num)) {
                return true;
            }
        }
        // 校验缴费业务是否已分配经办人
        String appId = this.getModel().getDataEntityType().getAppId();
        // 当前操作的
        Long id = (Long)dataEntity.get("id");
        Long ids = (Long)this.getView().getFormShowParameter().getCustomParam("id");
        // 项目招标主文件
        DynamicObject bProject = null;
        // With an id parameter the project is found by the name parameter, otherwise by this
        // entity's key. Either way the record must exist and have tenderfee set.
        if (ids != null) {
            String name = (String)this.getView().getFormShowParameter().getCustomParams().get("name");
            QFilter filter = new QFilter("name", "=", name);
            bProject = BusinessDataServiceHelper.loadSingle(appId + "_project",
                "tenderfee,deposit,isdeposit,bidsection.secdeposit,chargingstage", filter.toArray());
        } else {
            bProject = BusinessDataServiceHelper.loadSingle(id, appId + "_project");
        }
        BigDecimal tenderfee = bProject.getBigDecimal("tenderfee");

        String chargingstage = bProject.getString("chargingstage");

        // The pay step is required when the fee is above zero or the charging stage is not
        // "notstage". Some member's respbusiness must then contain the pay code as a substring, or
        // the method returns true.
        boolean flag = tenderfee.compareTo(BigDecimal.ZERO) > 0 || !"notstage".equals(chargingstage);
        if (flag) {
            boolean b = false;
            RespBusiness rb = RespBusiness.valueOf("BidPay");
            // Only member rows are searched for the pay code; leaders do not count.
            for (int i = 0; i < members.size(); i++) {
                DynamicObject member = members.get(i);
                // 获取经办人小组所对应的负责业务
                String respbusiness = member.getString("respbusiness");
                // 存在负责缴费业务的经办人
                if (StringUtils.isNotEmpty(respbusiness) && respbusiness.indexOf(rb.getVal()) >= 0) {
                    b = true;
                    break;
                }
            }
            return !b;
        }

        return false;
    }

    /**
     * For the supplier-group picker, limits the list to enabled groups of the fixed standard id
     * that were created by the form's org or by one of the orgs getAllSuperiorOrgs returns for
     * "02". The standard is also passed as the groupStandard parameter. If no group qualifies,
     * only the standard filter applies. The org field must be set.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg0) {
        String fieldKey = arg0.getProperty().getName();
        if (StringUtils.equals(fieldKey, "suppliergroup")) {
            // org is dereferenced without a check, so the supplier-group picker needs an org
            // chosen first.
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            ListShowParameter showParameter = (ListShowParameter)arg0.getFormShowParameter();
            showParameter.getListFilterParameter()
                .setFilter(new QFilter("standard", "=", 716529547008326656L));
            showParameter.setCustomParam("groupStandard", 716529547008326656L);
            long orgIdLong = org.getLong("id");
            QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE);
            // The org itself is added after its superiors, so groups it created are included too.
            List<Long> orgIdList = OrgUnitServiceHelper.getAllSuperiorOrgs("02", orgIdLong);
            orgIdList.add(orgIdLong);
            qFilter.and(new QFilter("createorg", "in", orgIdList));
            qFilter.and(new QFilter("standard", "=", 716529547008326656L));
            // 获取供应商分类
            DynamicObject[] groupArr = BusinessDataServiceHelper.load("bd_suppliergroup", "number,createorg",
                qFilter.toArray(), "number");
            if (groupArr != null && groupArr.length > 0) {
                List<Object> groupIdList =
                    Arrays.stream(groupArr).map(DataEntityBase::getPkValue).collect(Collectors.toList());
                // The id filter is added to the filters already on the list, so the standard
                // filter still applies.
                showParameter.getListFilterParameter().getQFilters()
                    .add(new QFilter("id", "in", groupIdList));
            }
            // The list is shown in the context of the form's org.
            showParameter.setUseOrgId(org.getLong("id"));
        }
    }

    /**
     * Removes every "null" substring that string concatenation leaves for captions maps could not
     * resolve, e.g. "null,07" becomes ",07". A null input returns null.
     */
    public String replaceNullStr(String str) {
        if (str == null) {
            return null;
        }
        return str.replace("null", "");
    }

    /**
     * Removes every ideographic full stop, which ends the record texts, so the last item can be
     * matched in maps. A null input returns null.
     */
    public String replacePeriodStr(String str) {
        if (str == null) {
            return null;
        }
        return str.replace("。", "");
    }

}
