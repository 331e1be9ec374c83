/*
 * Drives a bidding project's stage map form. After data binding it asks the process service for
 * per-stage data for the project named in the bidProjectId parameter. For each returned stage that
 * has data, it derives a state that combines the phase (not started, running, finished) with
 * timing against the plan, then fills that stage's status text, date labels, duration labels and
 * icon. Controls are found by prefix + "4" + stage key, so stage keys, data-map keys and form
 * control keys must agree. Clicking a stage icon reloads the project, gathers team members whose
 * responsibility codes fit that stage and runs membership and organisation permission checks; on
 * success it opens the bidding center bill on that stage and closes this view, and on failure it
 * shows a tip localised for Chinese locales or fixed English text otherwise.
 */
package kd.scm.bid.formplugin.bill;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.business.bidcenter.IBidCenterService;
import kd.scm.bid.business.bidcenter.impl.BidCenterServiceImpl;
import kd.scm.bid.business.bill.IBidProjectProcessService;
import kd.scm.bid.business.bill.serviceImpl.BidProjectProcessServiceImpl;
import kd.scm.bid.business.util.BidUtils;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.constant.entity.BidOpenSupplierDetailConstant;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.ProjectProcess;
import kd.scm.bid.common.enums.RespBusiness;
import kd.scm.bid.common.util.CommonUtil;

/**
 * Extends the platform's form plugin, so the form framework calls afterBindData, registerListener
 * and click. The class keeps no per-view state beyond the logger and the two service objects, and
 * every UI lookup goes through getView(). Most methods are protected, so a subclass can replace
 * rendering, status derivation or permission rules one at a time.
 */
public class BidProjectProcessUI extends AbstractFormPlugin {

    /**
     * Instance logger resolved from getClass(), so a subclass logs under its own class name. It is
     * only written when reading the custom show parameters in metroMapRemouid throws.
     */
    protected final Log LOG = LogFactory.getLog(this.getClass());

    /**
     * Stage keys. Each value is used three ways: as a key in the map from getProjectProcessData,
     * as the processName tested in getProcessStatus and checkCurStatusFinished, and as the suffix
     * of control keys such as image4zblx or status4zblx. Changing a value means changing the form
     * controls and the service data together.
     */
    protected static final String KEY_ZBLX = "zblx";

    protected static final String KEY_GFRW = "gfrw";

    protected static final String KEY_BSBZ = "bsbz";

    protected static final String KEY_BDBZ = "bdbz";

    protected static final String KEY_FB = "fb";

    protected static final String KEY_ZBJD = "zbjd";

    protected static final String KEY_DY = "dy";

    protected static final String KEY_KB = "kb";

    protected static final String KEY_PB = "pb";

    protected static final String KEY_DB = "db";
    
    protected static final String KEY_SWTP = "swtp";

    protected static final String KEY_LEFTLINE = "leftphap";

    protected static final String KEY_RIGHTLINE = "rightphap";

    /**
     * Prefix of the clickable stage icon. registerListener binds image4<stage>, and click compares
     * the source key against the same text, so both must change together. renderView and
     * metroMapRemouid also set the icon URL on this control.
     */
    protected static final String KEY_IMAGE = "image";

    /**
     * Prefixes of the per-stage labels: status4<stage> carries the phase text, and
     * plantime4<stage> and realtime4<stage> carry the plan and actual dates.
     */
    protected static final String KEY_STATUS = "status";

    protected static final String KEY_PLANTIME = "plantime";

    protected static final String KEY_REALTIME = "realtime";

    /**
     * Key of the single hint label shared by the whole map. Only metroMapRemouid writes it, and
     * only for the one stage equal to showFormType.
     */
    protected static final String KEY_HINT = "hint";

    protected static final String KEY_ZBRW = "zbrw";

    protected static final String KEY_BSXD = "bsxd";

    protected static final String KEY_ZCFB = "zcfb";

    /**
     * Source of the per-stage map read in afterBindData. The map is keyed by stage key, and each
     * stage has an inner map holding the entries named by the STATUS/PT/RT/MT/JD/BZ/SP constants
     * below.
     */
    protected IBidProjectProcessService processService = new BidProjectProcessServiceImpl();

    /**
     * Used by click for the bid-opening and evaluation ordering rules. It resolves the current
     * user's team entry for a responsibility code and tells whether technical or commercial
     * evaluation data exist.
     */
    protected IBidCenterService bidCenterService = new BidCenterServiceImpl();

    /**
     * Keys into each stage's inner map. STATUS holds the stage bill's status code as a String, and
     * PT, RT and MT are read as Date. setProcessView casts them directly, so the service must
     * supply exactly these types or rendering stops with a ClassCastException.
     */
    protected static final String STATUS = "billStatus";

    protected static final String PT = "planTime";

    protected static final String RT = "realTime";

    protected static final String MT = "modifytime";

    /**
     * JD, BZ and SP serve twice. They are inner-map keys holding preformatted duration text, and
     * they are label prefixes in renderView, for example jdTime4pb.
     */
    protected static final String JD = "jdTime";

    protected static final String BZ = "bzTime";

    protected static final String SP = "spTime";

    protected static final String COLOR_NORMAL = "#72D438";

    protected static final String COLOR_LATER = "#FE6378";

    protected static final String COLOR_BEFORE = "#C3CCD3";

    protected static final String CLASS_DISBEGIN = "kdfont kdfont-weikaishi";

    protected static final String CLASS_RUNNING = "kdfont kdfont-jinhangzhong";

    protected static final String CLASS_FINISH = "kdfont kdfont-yiwancheng";

    /**
     * Folder prepended to the state icon file names below whenever renderView or metroMapRemouid
     * sets an image URL.
     */
    protected static final String IMAGE_PATH = "icons/pc/state/";

    /**
     * Icon files for the BEFORE and NORMAL states, chosen in renderView. The DELAY_* files that
     * follow serve the LATER states.
     */
    protected static final String NOTDELAY_NOTSTART = "notdelay_notstart.png";

    protected static final String NOTDELAY_PROGRESSED = "notdelay_progressed.png";

    protected static final String NOTDELAY_FINISH = "success_28_28.png";

    protected static final String DELAY_NOTSTART = "delay_notstart.png";

    protected static final String DELAY_PROGRESSED = "delay_progressed.png";

    protected static final String DELAY_FINISH = "delay_finish.png";

    /**
     * Runs after the model is bound. The project id comes from the bidProjectId custom parameter
     * of the show parameter, not from the bound model, so the form must be opened with that
     * parameter for any stage to render.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 根据招标项目加载流程数据并处理控件展示
        Object projectId = this.getView().getFormShowParameter().getCustomParam("bidProjectId");
        // Without a project id the stage panels keep their designed look; nothing is hidden or
        // filled.
        if (projectId != null) {
            // 获取项目业务执行数据
            Map<String, Map<String, Object>> processData =
                    processService.getProjectProcessData(projectId.toString());
            // 按照数据对控件进行处理
            this.setProcessView(processData);
        }
        // Runs whether or not a project was passed. It moves the flexpanelap2 container by setting
        // its top metadata to 26.
        Map<String, Object> data = new HashMap<>();
        data.put("top", "26");
        this.getView().updateControlMetadata("flexpanelap2", data);
    }

    /**
     * 处理视图业务流程节点
     *
     * @param processData
     */
    protected void setProcessView(Map<String, Map<String, Object>> processData) {
        // Hides panel4<key> for every key from bidProjectProcessKeys that the service did not
        // return, so stages that do not apply to this project disappear. processData must not be
        // null, because containsKey is called on it directly.
        String keys[] = BidOpenSupplierDetailConstant.bidProjectProcessKeys();
        for (String key : keys) {
            if (!processData.containsKey(key)) {
                this.getView().setVisible(Boolean.FALSE, "panel4" + key);
            }
        }
        // Renders each returned stage on its own. Map order does not matter, because each stage
        // writes only its own controls; the shared hint label is the one exception.
        processData.entrySet().stream().forEach(entry -> {
            String processName = entry.getKey();
            Map<String, Object> sinProData = entry.getValue();
            Date pt = null;
            Date rt = null;
            Date mt = null;
            String bz = null;
            String jd = null;
            String sp = null;
            ProjectProcess status = null;
            // A stage that is present but has a null inner map is neither hidden nor rendered, so
            // its panel stays visible with its designed text.
            if (sinProData != null) {
                pt = (Date) sinProData.get(PT);// 计划时间
                rt = (Date) sinProData.get(RT);// 实际时间
                mt = (Date) sinProData.get(MT);// 修改时间
                bz = (String) sinProData.get(BZ);// 编制时间
                jd = (String) sinProData.get(JD);// 节点时间
                sp = (String) sinProData.get(SP);// 审批时间
                // 流程节点对应业务单据状态
                String billStatus = (String) sinProData.get(STATUS);// 单据状态
                // 获取环节状态
                status = getProcessStatus(processName, billStatus, pt, rt, mt);

                // 设置图标以及文字
                renderView(processName, pt, rt, jd, bz, sp, status);
            }
        });
    }

    /**
     * 渲染流程视图
     *
     * @param processName 流程名称
     * @param pt 计划日期
     * @param rt 实际日期
     * @param jd 节点时长
     * @param bz 编制时长
     * @param sp 审批时长
     * @param status 流程状态
     */
    protected void renderView(String processName, Date pt, Date rt, String jd, String bz, String sp,
            ProjectProcess status) {
        // Every control is fetched as prefix + "4" + processName. A rendered stage therefore needs
        // all seven controls on the form: image, plan, actual, the three durations and status.
        Image image = getView().getControl(KEY_IMAGE + "4" + processName);
        // Two formatters: date only for most stages, and date with time for kb. compareDate uses
        // the same split, so each label shows the precision at which its stage was compared.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat format4Time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Label label4PT = getView().getControl(KEY_PLANTIME + "4" + processName);
        Label label4RT = getView().getControl(KEY_REALTIME + "4" + processName);
        Label label4JD = getView().getControl(JD + "4" + processName);
        Label label4BZ = getView().getControl(BZ + "4" + processName);
        Label label4SP = getView().getControl(SP + "4" + processName);
        Label label4Status = getView().getControl(KEY_STATUS + "4" + processName);
        // wksFlag marks the three not-started states. It stays false for a null status, and the
        // duration block below tests status != null separately, so a null status also skips
        // durations.
        boolean wksFlag = false;
        // 是否未开始环节判断
        if (status != null) {
            // The status text depends only on the phase, not on timing: the BEFORE, NORMAL and
            // LATER variants of one phase all get the same label. A null status leaves the label
            // untouched.
            wksFlag =
                    ProjectProcess.BEFORE_DISBEGIN == status || ProjectProcess.NORMAL_DISBEGIN == status
                            || ProjectProcess.LATER_DISBEGIN == status;
            if (wksFlag) {
                label4Status.setText(ResManager.loadKDString("未开始","BidProjectProcessUI_0",  "scm-bid-formplugin", new Object[] {}));
            } else if (ProjectProcess.BEFORE_RUNNING == status
                    || ProjectProcess.NORMAL_RUNNING == status
                    || ProjectProcess.LATER_RUNNING == status) {
                label4Status.setText(ResManager.loadKDString("进行中","BidProjectProcessUI_1",  "scm-bid-formplugin", new Object[] {}));
            } else if (ProjectProcess.BEFORE_FINISH == status
                    || ProjectProcess.NORMAL_FINISH == status
                    || ProjectProcess.LATER_FINISH == status) {
                label4Status.setText(ResManager.loadKDString("已完成","BidProjectProcessUI_2",  "scm-bid-formplugin", new Object[] {}));
            }
        }
        // The kb stage shows plan and actual with time of day and the "time" wording, while other
        // stages show only the date with the "date" wording. A null plan or actual time leaves its
        // label as designed.
        if ("kb".equals(processName)) {
            if (pt != null) {
                label4PT.setText(
                        String.format(ResManager.loadKDString("计划时间：%1$s","BidProjectProcessUI_127",  "scm-bid-formplugin", new Object[] {}),
                                format4Time.format(pt)));
            }
            if (rt != null) {
                label4RT.setText(
                        String.format(ResManager.loadKDString("实际时间：%1$s","BidProjectProcessUI_128",  "scm-bid-formplugin", new Object[] {}),
                                format4Time.format(rt)));
            }
        } else {
            // 设置计划日期
            if (pt != null) {
                label4PT.setText(
                        String.format(ResManager.loadKDString("计划日期：%1$s","BidProjectProcessUI_129",  "scm-bid-formplugin", new Object[] {}),
                                format.format(pt)));
            }
            // 设置实际日期
            if (rt != null) {
                label4RT.setText(
                        String.format(ResManager.loadKDString("实际日期：%1$s","BidProjectProcessUI_130",  "scm-bid-formplugin", new Object[] {}),
                                format.format(rt)));
            }
        }

        // 设置节点时长，编制时长，审批时长
        if (status != null && !wksFlag) {
            // Durations appear only for running or finished stages. jd, bz and sp are inserted
            // exactly as the service formatted them.
            label4JD.setText(String.format(ResManager.loadKDString("节点时长：%1$s","BidProjectProcessUI_131",  "scm-bid-formplugin", new Object[] {}), jd));
            label4BZ.setText(String.format(ResManager.loadKDString("编制时长：%1$s","BidProjectProcessUI_132",  "scm-bid-formplugin", new Object[] {}), bz));
            label4SP.setText(String.format(ResManager.loadKDString("审批时长：%1$s","BidProjectProcessUI_133",  "scm-bid-formplugin", new Object[] {}), sp));
        }
        // 设置图标显示
        if (ProjectProcess.BEFORE_DISBEGIN == status || ProjectProcess.NORMAL_DISBEGIN == status) { // 非延误未开始
            // The icon follows both phase and timing. BEFORE and NORMAL share the not-delayed
            // icons, LATER_DISBEGIN and LATER_RUNNING get their own delayed icons, and every
            // remaining case, LATER_FINISH included, ends in the delayed-finished icon.
            image.setUrl(IMAGE_PATH + NOTDELAY_NOTSTART);
        } else if (ProjectProcess.BEFORE_RUNNING == status
                || ProjectProcess.NORMAL_RUNNING == status) { // 非延误进行中
            image.setUrl(IMAGE_PATH + NOTDELAY_PROGRESSED);
        } else if (ProjectProcess.BEFORE_FINISH == status
                || ProjectProcess.NORMAL_FINISH == status) { // 已完成
            image.setUrl(IMAGE_PATH + NOTDELAY_FINISH);
        } else if (ProjectProcess.LATER_DISBEGIN == status) { // 延误未开始
            image.setUrl(IMAGE_PATH + DELAY_NOTSTART);
        } else if (ProjectProcess.LATER_RUNNING == status) { // 延误进行中
            image.setUrl(IMAGE_PATH + DELAY_PROGRESSED);
        } else { // 延误已完成
            image.setUrl(IMAGE_PATH + DELAY_FINISH);
        }

        // 增补入围、标书修订、再次发标时的特殊展示
        this.metroMapRemouid(processName, label4Status, label4RT, image);
    }

    /**
     * Overrides what renderView just drew for one stage when the view was opened from a stage bill
     * with showFormType and nowId parameters. It runs after renderView, so its text, icon and
     * actual-time label win. setProcessView reaches it once per rendered stage, so getIsNewFlow's
     * queries run once per stage, even though only the stage equal to showFormType can change.
     */
    protected void metroMapRemouid(String processName, Label label4Status, Label label4RT,
            Image image) {
        Label hint = this.getView().getControl(KEY_HINT);
        Object showFormType = null, nowId = null;
        // Reading the custom parameters is guarded. Any exception is logged and leaves both values
        // null, which ends the method at the next check.
        try {
            showFormType = this.getView().getFormShowParameter().getCustomParam("showFormType");
            nowId = this.getView().getFormShowParameter().getCustomParam("nowId");
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        // Both parameters are required; a view opened from the project alone never gets the
        // overrides.
        if (showFormType == null || nowId == null) {
            return;
        }
        // The app is derived from the model's entity name, not from the service app id that click
        // uses. Only an app id equal to "bid" selects the bid_ entities; any other value selects
        // the rebm_ ones.
        String appID = BidUtils.getAppID(this.getModel().getDataEntityType().getName());
        String entryNameZBRW = null, entryNameBSXZ = null, entryNameFB = null;
        if (appID.equals("bid")) {
            entryNameZBRW = "bid_supplierinvitation";
            entryNameBSXZ = "bid_biddocument_edit";
            entryNameFB = "bid_bidpublish";
        } else {
            entryNameZBRW = "rebm_supplierinvitation";
            entryNameBSXZ = "rebm_biddocument_edit";
            entryNameFB = "rebm_bidpublish";
        }
        boolean isNewFlowZBRW = false, isNewFlowBSXD = false, isNewFlowFB = false;
        // showFormType must be a String. Only gfrw, bsbz and fb trigger a lookup, and each sets
        // only its own flag, so at most one of the three override blocks can run; any other value
        // leaves every flag false.
        switch ((String) showFormType) {
            case "gfrw":
                isNewFlowZBRW = this.getIsNewFlow(nowId, showFormType, entryNameZBRW);
                break;
            case "bsbz":
                isNewFlowBSXD = this.getIsNewFlow(nowId, showFormType, entryNameBSXZ);
                break;
            case "fb":
                isNewFlowFB = this.getIsNewFlow(nowId, showFormType, entryNameFB);
                break;
        }
        // 增补入围
        if (isNewFlowZBRW && processName.equals("gfrw") && showFormType.equals("gfrw")) {
            // The gfrw override forces the stage to running with the not-delayed running icon,
            // writes the hint, and resets the actual-time label to its bare prefix with no value.
            hint.setText(ResManager.loadKDString("增补入围中，入围单审核后，后续业务将重新开始。","BidProjectProcessUI_135",  "scm-bid-formplugin", new Object[] {}));
            label4Status.setText(ResManager.loadKDString("进行中","BidProjectProcessUI_1",  "scm-bid-formplugin", new Object[] {}));
            image.setUrl(IMAGE_PATH + NOTDELAY_PROGRESSED);
            label4RT.setText(ResManager.loadKDString("实际时间：", "BidProjectProcessUI_134", "scm-bid-formplugin", new Object[] {}));
        }
        // 标书修订
        if (isNewFlowBSXD && processName.equals("bsbz") && showFormType.equals("bsbz")) {
            // The bsbz override has the same effect on the document stage, with its own hint text
            // and the same bare actual-time prefix.
            hint.setText(ResManager.loadKDString("标书修订中","BidProjectProcessUI_8",  "scm-bid-formplugin", new Object[] {}));
            image.setUrl(IMAGE_PATH + NOTDELAY_PROGRESSED);
            label4Status.setText(ResManager.loadKDString("进行中","BidProjectProcessUI_1",  "scm-bid-formplugin", new Object[] {}));
            label4RT.setText(ResManager.loadKDString("实际时间：", "BidProjectProcessUI_134", "scm-bid-formplugin", new Object[] {}));
        }
        // 再次发标
        if (isNewFlowFB && processName.equals("fb") && showFormType.equals("fb")) {
            // The fb override does the same for the publish stage. All three overrides use the
            // time-wording prefix for the actual-time label, even though these stages normally
            // show the date wording.
            hint.setText(ResManager.loadKDString("再次发标中，发标单审核后，后续业务将重新开始。","BidProjectProcessUI_136",  "scm-bid-formplugin", new Object[] {}));
            image.setUrl(IMAGE_PATH + NOTDELAY_PROGRESSED);
            label4Status.setText(ResManager.loadKDString("进行中","BidProjectProcessUI_1",  "scm-bid-formplugin", new Object[] {}));
            label4RT.setText(ResManager.loadKDString("实际时间：", "BidProjectProcessUI_134", "scm-bid-formplugin", new Object[] {}));
        }
    }

    /**
     * Decides whether the bill in nowId belongs to a repeated run of its stage. The result starts
     * true, and any of three checks turns it false: the project has exactly one bill of this
     * entity; for fb, exactly one of the project's bills has a status other than X; or the nowId
     * bill's status is C, J, X or P. Example: two publish bills, one of them X, with the current
     * one in another status: the first check sees two, the fb check sees one non-X bill, so the
     * result is false.
     */
    protected boolean getIsNewFlow(Object nowId, Object showFormType, String entryName) {
        // True by default: with several bills of this entity and a current bill outside the four
        // listed statuses, it counts as a repeated run.
        boolean isNewFlow = true;
        // 查询当前单据状态是否为初始，是否有已终止，驳回的单据。
        DynamicObject Obj = BusinessDataServiceHelper.loadSingle(nowId, entryName);
        Object bidProjectId = this.getView().getFormShowParameter().getCustomParam("bidProjectId");
        // Counts the project's bills of this entity. Only the id field is fetched, because only
        // the array length is used.
        DynamicObject[] objColl = BusinessDataServiceHelper.load(entryName, "id",
                new QFilter[] {new QFilter("bidproject.id", "=", bidProjectId)});
        // Exactly one bill means a first run. Zero bills leave the flag true.
        if (objColl.length == 1) {
            isNewFlow = false;
        }
        // For fb the count ignores bills in status X, so one live bill plus any number of X bills
        // still counts as a single run.
        if ("fb".equals(showFormType)) {
            DynamicObject[] publishListData =
                    BusinessDataServiceHelper.load(entryName, "id", new QFilter[] {
                            new QFilter("bidproject.id", "=", bidProjectId),
                            new QFilter("billstatus", "!=", "X")});
            if (publishListData != null && publishListData.length == 1) {
                isNewFlow = false;
            }
        }

        // Any of these four statuses on the current bill yields false. Every check can only move
        // the flag to false, so their order does not matter.
        if (Obj.getString("billstatus").equals("C") || Obj.getString("billstatus").equals("J")
                || Obj.getString("billstatus").equals("X")
                || Obj.getString("billstatus").equals("P")) {
            isNewFlow = false;
        }

        return isNewFlow;
    }

    /**
     * 获取项目流程节点状态
     *
     * @param processName 流程名称
     * @param billStatus 单据状态
     * @param pt 计划日期
     * @param rt 实际日期
     * @return ProjectProcess 项目流程类型
     */
    protected ProjectProcess getProcessStatus(String processName, String billStatus, Date pt, Date rt,
            Date mt) {
        // Builds a ProjectProcess from two parts. The phase (not started, running, finished) comes
        // from the bill status and the stage. The timing (BEFORE, NORMAL, LATER) comes from
        // comparing the plan time with now, or with the actual time once the stage is finished. A
        // status that fits no branch returns null, which renderView shows as no status text.
        ProjectProcess processStatus = null;
        // Taken once per call, so the up to three compareDate calls in one branch all compare
        // against the same instant.
        Date curDate = new Date(); // 获取当前时间
        // 先判断当前环节是否为未开始状态
        if (billStatus == null || BillStatusEnum.DISBEGIN.getVal().equals(billStatus)) {
            // Not-started phase, also used when the stage has no bill status. For a non-kb stage,
            // a plan tomorrow gives BEFORE_DISBEGIN, a plan earlier today gives NORMAL_DISBEGIN
            // because only the day counts, and a plan yesterday gives LATER_DISBEGIN. For kb the
            // full time counts, so a plan one hour ago is already LATER_DISBEGIN. Without a plan
            // time the result is NORMAL_DISBEGIN.
            if (pt != null) { // 计划时间不为null情况，也就是需设置延迟
                if (this.compareDate(pt, curDate, processName) > 0) {
                    // 计划日期大于当前日期，当前状态为非延迟未开始
                    processStatus = ProjectProcess.BEFORE_DISBEGIN;
                } else if (this.compareDate(pt, curDate, processName) == 0) {
                    // 计划日期等于当前日期，当前状态为非延迟未开始
                    processStatus = ProjectProcess.NORMAL_DISBEGIN;
                } else if (this.compareDate(pt, curDate, processName) < 0) {
                    // 计划日期小于当前日期，当前状态为延迟未开始
                    processStatus = ProjectProcess.LATER_DISBEGIN;
                }
            } else if (pt == null) {
                // 都未设置计划时间，那么直接当成非延迟未开始
                processStatus = ProjectProcess.NORMAL_DISBEGIN;
            }
        } else {
            // 再判断环节结果
            if (BillStatusEnum.SAVE.getVal().equals(billStatus)
                    || BillStatusEnum.SUBMIT.getVal().equals(billStatus)
                    || BillStatusEnum.AUDITING.getVal().equals(billStatus)
                    || BillStatusEnum.ADJUSTING.getVal().equals(billStatus)
                    || "Q".equals(billStatus)
                    || ("kb".equals(processName) && "P".equals(billStatus))
                    || "E".equals(billStatus)
                    || ((("kb".equals(processName) || "fb".equals(processName) || "swtp".equals(processName) || "zbjd".equals(processName))
                            && BillStatusEnum.AUDITED.getVal().equals(billStatus)))) {
                // 处理中的状态均视为进行中
                if (pt != null) {
                    // Running phase. SAVE, SUBMIT, AUDITING, ADJUSTING, Q and E count as running
                    // for every stage, P only for kb, and AUDITED only for kb, fb, swtp and zbjd.
                    // Those four stages finish on other statuses in checkCurStatusFinished, so an
                    // audited bill there is still in progress. Timing compares the plan with now,
                    // exactly as in the not-started phase.
                    if (this.compareDate(pt, curDate, processName) > 0) {
                        // 计划日期大于当前日期，当前状态为非延迟进行中
                        processStatus = ProjectProcess.BEFORE_RUNNING;
                    } else if (this.compareDate(pt, curDate, processName) == 0) {
                        // 计划日期等于当前日期，当前状态为非延迟进行中
                        processStatus = ProjectProcess.NORMAL_RUNNING;
                    } else if (this.compareDate(pt, curDate, processName) < 0) {
                        // 计划日期小于当前日期，当前状态为延迟进行中
                        processStatus = ProjectProcess.LATER_RUNNING;
                    }
                } else if (pt == null) {
                    // 都未设置计划时间，那么直接当成非延迟进行中
                    processStatus = ProjectProcess.NORMAL_RUNNING;
                }
            } else {
                // Statuses outside the running list reach here. Whether a status means finished
                // depends on the stage, as decided by checkCurStatusFinished.
                if (checkCurStatusFinished(processName, billStatus)) {
                    // When both times are set, the plan is compared with the actual time rather
                    // than with now. For a non-kb stage, finishing on the planned day gives
                    // NORMAL_FINISH, finishing a day late gives LATER_FINISH, and finishing a day
                    // early gives BEFORE_FINISH.
                    if (pt != null && rt != null) { // 都设置了计划和实际时间情况
                        if (this.compareDate(pt, rt, processName) > 0) {
                            // 计划日期大于实际日期，当前状态为非延迟已完成
                            processStatus = ProjectProcess.BEFORE_FINISH;
                        } else if (this.compareDate(pt, rt, processName) == 0) {
                            // 计划日期等于实际日期，当前状态为非延迟已完成
                            processStatus = ProjectProcess.NORMAL_FINISH;
                        } else if (this.compareDate(pt, rt, processName) < 0) {
                            // 计划日期小于实际日期，当前状态为延迟已完成
                            processStatus = ProjectProcess.LATER_FINISH;
                        }
                    } else if (pt == null) {
                        // 没有计划时间，直接当成非延迟已完成
                        processStatus = ProjectProcess.NORMAL_FINISH;
                    }
                } else {
                    // An INVALID bill is placed by how far it got. No modify time means not
                    // started; a modify time without an actual time means running; both times mean
                    // finished. Any other status that is neither running nor finished leaves the
                    // result null.
                    if (BillStatusEnum.INVALID.getVal().equals(billStatus)) { // 终止情况
                        if (pt != null) {
                            // In the first two cases timing is measured against now, and in the
                            // finished case against the actual time, matching the main branches
                            // above.
                            if (mt == null) { // 未开始终止
                                if (this.compareDate(pt, curDate, processName) > 0) {
                                    // 计划日期大于当前日期，当前状态为非延迟未开始
                                    processStatus = ProjectProcess.BEFORE_DISBEGIN;
                                } else if (this.compareDate(pt, curDate, processName) == 0) {
                                    // 计划日期等于当前日期，当前状态为非延迟未开始
                                    processStatus = ProjectProcess.NORMAL_DISBEGIN;
                                } else if (this.compareDate(pt, curDate, processName) < 0) {
                                    // 计划日期小于当前日期，当前状态为延迟未开始
                                    processStatus = ProjectProcess.LATER_DISBEGIN;
                                }
                            } else if (rt == null) {
                                // 进行中终止
                                if (this.compareDate(pt, curDate, processName) > 0) {
                                    // 计划日期大于当前日期，当前状态为非延迟进行中
                                    processStatus = ProjectProcess.BEFORE_RUNNING;
                                } else if (this.compareDate(pt, curDate, processName) == 0) {
                                    // 计划日期等于当前日期，当前状态为非延迟进行中
                                    processStatus = ProjectProcess.NORMAL_RUNNING;
                                } else if (this.compareDate(pt, curDate, processName) < 0) {
                                    // 计划日期小于当前日期，当前状态为延迟进行中
                                    processStatus = ProjectProcess.LATER_RUNNING;
                                }
                            } else {
                                // 进行完成情况
                                if (this.compareDate(pt, rt, processName) > 0) {
                                    // 计划日期大于实际日期，当前状态为非延迟已完成
                                    processStatus = ProjectProcess.BEFORE_FINISH;
                                } else if (this.compareDate(pt, rt, processName) == 0) {
                                    // 计划日期等于实际日期，当前状态为非延迟已完成
                                    processStatus = ProjectProcess.NORMAL_FINISH;
                                } else if (this.compareDate(pt, rt, processName) < 0) {
                                    // 计划日期小于实际日期，当前状态为延迟已完成
                                    processStatus = ProjectProcess.LATER_FINISH;
                                }
                            }
                        } else {
                            // 计划时间未设置情况
                            if (mt == null) {
                                // Without a plan time the same three cases map to their NORMAL
                                // variants.
                                processStatus = ProjectProcess.NORMAL_DISBEGIN;
                            } else if (rt == null) {
                                processStatus = ProjectProcess.NORMAL_RUNNING;
                            } else {
                                processStatus = ProjectProcess.NORMAL_FINISH;
                            }
                        }
                    }
                }
            }
        }
        return processStatus;
    }

    /**
     * 检查当前状态是否已结束，这里需要细化到具体key来处理
     *
     * @param processName 流程名称
     * @param billStatus 单据状态
     * @return boolean
     */
    protected boolean checkCurStatusFinished(String processName, String billStatus) {
        // Maps each stage to the bill status that ends it: AUDITED for zblx, gfrw, bsbz, pb and
        // bdbz; PUBLISHED for fb; OPEN for kb; F for dy, swtp and zbjd; and AUDITED, PARTSIGNED or
        // SIGNED for db. An unknown stage, or any other status, returns false.
        boolean finished = false;
        if ("zblx".equals(processName) || "gfrw".equals(processName) || "bsbz".equals(processName)
                || "pb".equals(processName) || "bdbz".equals(processName)) {
            // 招标立项
            // 供方入围
            // 标书编制
            // 评标
            // 标底编制
            if (BillStatusEnum.AUDITED.getVal().equals(billStatus)) {
                finished = true;
            }
        } else if ("fb".equals(processName)) {
            // 发标
            if (BillStatusEnum.PUBLISHED.getVal().equals(billStatus)) {
                finished = true;
            }
        } else if ("kb".equals(processName)) {
            // 开标
            if (BillStatusEnum.OPEN.getVal().equals(billStatus)) {
                finished = true;
            }
        } else if ("dy".equals(processName)) {
            // 答疑
            if ("F".equals(billStatus)) {
                finished = true;
            }
        } else if ("db".equals(processName)) {
            // 定标
            if (BillStatusEnum.AUDITED.getVal().equals(billStatus)
                    || BillStatusEnum.PARTSIGNED.getVal().equals(billStatus)
                    || BillStatusEnum.SIGNED.getVal().equals(billStatus)) {
                finished = true;
            }
        } else if ("swtp".equals(processName)) {
            //商务谈判
            if ("F".equals(billStatus)) {
                finished = true;
            }
        } else {
            // This if has no braces, so it governs only the nested status test; any stage name not
            // listed above falls through with false.
            if ("zbjd".equals(processName))
              //招标交底
                if ("F".equals(billStatus)) {
                    finished = true;
                }
        }
        return finished;
    }

    /**
     * 比较两个日期大小关系，根据比较结果返回
     *
     * @param d1
     * @param d2
     * @param processName 开标环节直接比较完整时间，其它环节同一天视为相等
     * @return int
     */
    protected int compareDate(Date d1, Date d2, String processName) {
        // 开标环节不特殊处理
        if ("kb".equals(processName)) {
            // kb compares full timestamps to the millisecond, so a plan one minute after the
            // actual time already counts as BEFORE.
            return d1.compareTo(d2);
        }
        // 其它流程处理
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Other stages compare the calendar day in the JVM default time zone. 09:00 and 17:00 on
        // the same day give 0, while different days fall back to the full comparison, whose sign
        // matches the day order. SimpleDateFormat is not thread-safe, so a local instance keeps
        // calls independent.
        String ds1 = format.format(d1);
        String ds2 = format.format(d2);
        if (ds1.equals(ds2)) {
            return 0;
        }
        return d1.compareTo(d2);

    }

    @Override
    public void registerListener(EventObject e) {
        // Binds the eleven stage icons as Buttons, with this plugin as the click listener. Only
        // these keys ever reach click, so a new stage needs a line here and a branch there, and
        // each control must exist on the form as a Button.
        super.registerListener(e);
        Button button1 = this.getView().getControl(KEY_IMAGE + "4" + KEY_ZBLX);
        button1.addClickListener(this);
        Button button2 = this.getView().getControl(KEY_IMAGE + "4" + KEY_GFRW);
        button2.addClickListener(this);
        Button button3 = this.getView().getControl(KEY_IMAGE + "4" + KEY_BSBZ);
        button3.addClickListener(this);
        Button button4 = this.getView().getControl(KEY_IMAGE + "4" + KEY_FB);
        button4.addClickListener(this);
        Button button5 = this.getView().getControl(KEY_IMAGE + "4" + KEY_DY);
        button5.addClickListener(this);
        Button button6 = this.getView().getControl(KEY_IMAGE + "4" + KEY_KB);
        button6.addClickListener(this);
        Button button7 = this.getView().getControl(KEY_IMAGE + "4" + KEY_PB);
        button7.addClickListener(this);
        Button button8 = this.getView().getControl(KEY_IMAGE + "4" + KEY_SWTP);
        button8.addClickListener(this);
        Button button9 = this.getView().getControl(KEY_IMAGE + "4" + KEY_DB);
        button9.addClickListener(this);
        Button button10 = this.getView().getControl(KEY_IMAGE + "4" + KEY_BDBZ);
        button10.addClickListener(this);
        Button button11 = this.getView().getControl(KEY_IMAGE + "4" + KEY_ZBJD);
        button11.addClickListener(this);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The clicked control's key selects one stage branch below. The branches are independent
        // ifs, and each key matches at most one of them.
        Control source = (Control) evt.getSource();
        // The request locale decides every message below: zh_CN and zh_TW use the resource
        // strings, and any other locale gets the fixed English text.
        Lang lang = RequestContext.get().getLang();
        getView().getParentView();
        // The bidProjectId parameter must be present and numeric. It is parsed to Long and used as
        // the filter in every per-stage query.
        Long projectId = Long.parseLong(this.getView().getFormShowParameter()
                .getCustomParam("bidProjectId").toString());
        // One query loads the project with both member collections, the org, the entrusting unit
        // and the open type, and every branch below reuses it. Stage bills are loaded separately
        // in each branch.
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(
                "bid_project",
                "id,org,entrustmentorgunit,memberentity,memberentity.respbusiness,memberentity.user,memberentity.isdirector,billstatus,bidproject,supplierinvitation,biddocument,bidpublish,bidopen,bidanswerquestion,bidevaluation,bidbustalk,biddecision,bidopentype,memberleaderentity,memberleaderentity.userleader,memberleaderentity.respbusinessleader",
                new QFilter[] {new QFilter("id", "=", projectId)});
        // If no project matches, the click does nothing.
        if (bidProject != null) {
            DynamicObject entrustmentorgunit =
                    bidProject.getDynamicObject("entrustmentorgunit");// 委托方单位
            // The org must be set. Its primary key is cast to Long and serves as the permission
            // dimension whenever no entrusting unit is present.
            DynamicObject orgData = bidProject.getDynamicObject("org");
            long org = (Long) orgData.getPkValue();
            // Permission checks and the target form use this view's service app id. The value rebm
            // switches entity ids in checkPermission and the bid center form in
            // showBillByEditPermission.
            String appId = this.getView().getFormShowParameter().getServiceAppId();
            // 招标立项
            if (StringUtils.equals(source.getKey(), KEY_IMAGE + "4zblx")) {
                if (bidProject != null) {
                    // Builds the list of users allowed for this stage from the project team. A
                    // member qualifies when one comma-separated token of respbusiness equals the
                    // stage code, here 01, which getRespBusinessNo also returns for bid_project.
                    // Every stage branch repeats this pattern with its own codes.
                    DynamicObjectCollection memberColl =
                            bidProject.getDynamicObjectCollection("memberentity");
                    List<String> memberList = new ArrayList<String>();
                    for (DynamicObject member : memberColl) {
                        // Tokens must match exactly. respbusiness "01,05" yields 01 and 05, so
                        // that member is added here and in the fb branch. A user may appear more
                        // than once; the list is only ever tested with contains.
                        String[] values = member.getString("respbusiness").split(",");
                        if (values != null && values.length > 0) {
                            for (int i = 0; i < values.length; i++) {
                                if ("01".equals(values[i])) {
                                    memberList.add(member.getDynamicObject("user").getPkValue()
                                            .toString());
                                }
                            }
                        }
                        // 项目团队负责人就算不分配角色，也可进入操作页面
                        if (member.getBoolean("isdirector")) {
                            // A team director is added whatever codes they hold; every stage
                            // branch does the same.
                            memberList
                                    .add(member.getDynamicObject("user").getPkValue().toString());
                        }
                    }
                    // 团队（联合采购）group
                    DynamicObjectCollection memberLeaderEntityColl =
                            bidProject.getDynamicObjectCollection("memberleaderentity");
                    // Leader entries are matched on respbusinessleader with the same codes and
                    // contribute their userleader; the director flag plays no part here.
                    for (DynamicObject memberLeaderEntity : memberLeaderEntityColl) {
                        String[] values =
                                memberLeaderEntity.getString("respbusinessleader").split(",");
                        if (values != null && values.length > 0) {
                            for (int i = 0; i < values.length; i++) {
                                if ("01".equals(values[i])) {
                                    memberList.add(memberLeaderEntity.getDynamicObject("userleader")
                                            .getPkValue().toString());
                                }
                            }
                        }
                    }
                    // hasAllPermission returns null when access is granted and a ready-made
                    // message otherwise. The step entity id passed here also picks the message
                    // wording.
                    String hasAllPermission =
                            this.hasAllPermission(org, appId, memberList, "bid_project",
                                    entrustmentorgunit);
                    if (hasAllPermission != null) {
                        this.getView().showTipNotification(hasAllPermission);
                        return;
                    }
                    // On success, opens the bid center bill with opKeyFromList set to bidproject
                    // and closes this view.
                    this.showBillByEditPermission(org, appId, bidProject, "bidproject");
                }
            }
            // 供方入围
            if (StringUtils.equals(source.getKey(), KEY_IMAGE + "4gfrw")) {
                // Every stage other than zblx first checks that its stage bill exists for the
                // project, and stops with a tip if it does not, before any permission check runs.
                DynamicObject supinvi =
                        BusinessDataServiceHelper.loadSingle("bid_supplierinvitation", "id,billstatus",
                                new QFilter[] {new QFilter("bidproject", "=", projectId)});
                // When the stage bill is missing, the branch returns before building the member
                // list.
                if (supinvi == null) {
                    if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前环节尚未发生供方入围业务，不允许查看。", "BidProjectProcessUI_10", "scm-bid-formplugin", new Object[] {}));
                    } else {
                        this.getView().showTipNotification(" The current link has not occurred supplier shortlisted business, not allowed to view.");
                    }
                    return;
                }
                DynamicObjectCollection memberColl =
                        bidProject.getDynamicObjectCollection("memberentity");
                List<String> memberList = new ArrayList<String>();
                for (DynamicObject member : memberColl) {
                    String[] values = member.getString("respbusiness").split(",");
                    if (values != null && values.length > 0) {
                        for (int i = 0; i < values.length; i++) {
                            if ("02".equals(values[i])) {
                                memberList.add(member.getDynamicObject("user").getPkValue()
                                        .toString());
                            }
                        }
                    }
                    if (member.getBoolean("isdirector")) {
                        memberList.add(member.getDynamicObject("user").getPkValue().toString());
                    }
                }
                // 团队（联合采购）group
                DynamicObjectCollection memberLeaderEntityColl =
                        bidProject.getDynamicObjectCollection("memberleaderentity");
                for (DynamicObject memberLeaderEntity : memberLeaderEntityColl) {
                    String[] values =
                            memberLeaderEntity.getString("respbusinessleader").split(",");
                    if (values != null && values.length > 0) {
                        for (int i = 0; i < values.length; i++) {
                            if ("02".equals(values[i])) {
                                memberList.add(memberLeaderEntity.getDynamicObject("userleader")
                                        .getPkValue().toString());
                            }
                        }
                    }
                }
                String hasAllPermission =
                        this.hasAllPermission(org, appId, memberList, "bid_supplierinvitation",
                                entrustmentorgunit);
                if (hasAllPermission != null) {
                    this.getView().showTipNotification(hasAllPermission);
                    return;
                }
                this.showBillByEditPermission(org, appId, bidProject, "supplierinvitation");
            }

            // 标书编制
            if (StringUtils.equals(source.getKey(), KEY_IMAGE + "4bsbz")) {
                Set<String> docuStatus = new HashSet<>();
                docuStatus.add("J");
                docuStatus.add("X");
                DynamicObject documnet =
                        BusinessDataServiceHelper.loadSingle("bid_biddocument_edit", "id,billstatus",
                                new QFilter[] {new QFilter("bidproject", "=", projectId)});
                if (documnet == null) {
                    if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前环节尚未发生标书编制业务，不允许查看。", "BidProjectProcessUI_11", "scm-bid-formplugin", new Object[] {}));
                    } else {
                    this.getView().showTipNotification(" The current link has not occurred the tender preparation business, is not allowed to view.");
                    }
                    return;
                }
                DynamicObjectCollection memberColl =
                        bidProject.getDynamicObjectCollection("memberentity");
                List<String> memberList = new ArrayList<String>();
                for (DynamicObject member : memberColl) {
                    String[] values = member.getString("respbusiness").split(",");
                    if (values != null && values.length > 0) {
                        for (int i = 0; i < values.length; i++) {
                            // bsbz accepts three codes: 03, 04 and 09. getRespBusinessNo returns
                            // 09 for the bid document entities.
                            if ("03".equals(values[i]) || "04".equals(values[i])
                                    || "09".equals(values[i])) {
                                memberList.add(member.getDynamicObject("user").getPkValue()
                                        .toString());
                            }
                        }
                    }
                    if (member.getBoolean("isdirector")) {
                        memberList.add(member.getDynamicObject("user").getPkValue().toString());
                    }
                }
                // 团队（联合采购）group
                DynamicObjectCollection memberLeaderEntityColl =
                        bidProject.getDynamicObjectCollection("memberleaderentity");
                for (DynamicObject memberLeaderEntity : memberLeaderEntityColl) {
                    String[] values =
                            memberLeaderEntity.getString("respbusinessleader").split(",");
                    if (values != null && values.length > 0) {
                        for (int i = 0; i < values.length; i++) {
                            if ("03".equals(values[i]) || "04".equals(values[i])
                                    || "09".equals(values[i])) {
                                memberList.add(memberLeaderEntity.getDynamicObject("userleader")
                                        .getPkValue().toString());
                            }
                        }
                    }
                }
                String hasAllPermission =
                        this.hasAllPermission(org, appId, memberList, "bid_biddocument_edit",
                                entrustmentorgunit);
                if (hasAllPermission != null) {
                    this.getView().showTipNotification(hasAllPermission);
                    return;
                }
                this.showBillByEditPermission(org, appId, bidProject, "biddocument");
            }
            // 发标
            if (StringUtils.equals(source.getKey(), KEY_IMAGE + "4fb")) {
                Set<String> publishStatus = new HashSet<>();
                publishStatus.add("J");
                publishStatus.add("X");
                DynamicObject publish =
                        BusinessDataServiceHelper.loadSingle("bid_bidpublish", "id,billstatus",
                                new QFilter[] {new QFilter("bidproject", "=", projectId)});
                if (publish == null) {
                    if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前环节尚未发生发标业务，不允许查看。", "BidProjectProcessUI_12", "scm-bid-formplugin", new Object[] {}));
                    } else {
                    this.getView().showTipNotification(" The current link has not yet happened the bid issuing business, is not allowed to view.");
                    }
                    return;
                }
                DynamicObjectCollection memberColl =
                        bidProject.getDynamicObjectCollection("memberentity");
                List<String> memberList = new ArrayList<String>();
                for (DynamicObject member : memberColl) {
                    String[] values = member.getString("respbusiness").split(",");
                    if (values != null && values.length > 0) {
                        for (int i = 0; i < values.length; i++) {
                            if ("05".equals(values[i])) {
                                memberList.add(member.getDynamicObject("user").getPkValue()
                                        .toString());
                            }
                        }
                    }
                    // 项目团队负责人就算不分配角色，也可进入操作页面
                    if (member.getBoolean("isdirector")) {
                        memberList.add(member.getDynamicObject("user").getPkValue().toString());
                    }
                }
                // 团队（联合采购）group
                DynamicObjectCollection memberLeaderEntityColl =
                        bidProject.getDynamicObjectCollection("memberleaderentity");
                for (DynamicObject memberLeaderEntity : memberLeaderEntityColl) {
                    String[] values =
                            memberLeaderEntity.getString("respbusinessleader").split(",");
                    if (values != null && values.length > 0) {
                        for (int i = 0; i < values.length; i++) {
                            if ("05".equals(values[i])) {
                                memberList.add(memberLeaderEntity.getDynamicObject("userleader")
                                        .getPkValue().toString());
                            }
                        }
                    }
                }
                String hasAllPermission =
                        this.hasAllPermission(org, appId, memberList, "bid_bidpublish",
                                entrustmentorgunit);
                if (hasAllPermission != null) {
                    this.getView().showTipNotification(hasAllPermission);
                    return;
                }
                this.showBillByEditPermission(org, appId, bidProject, "bidpublish");
            }
            // 答疑
            if (StringUtils.equals(source.getKey(), KEY_IMAGE + "4dy")) {
                // Two lookups. The first collects all reco records of the project and decides
                // between editing and creating. The second finds the answer-question bill through
                // FormTypeConstants; that bill must exist, and its status drives the choice below.
                DynamicObject[] anwser =
                        BusinessDataServiceHelper.load("bid_answerquestion_reco", "id,billstatus",
                                new QFilter[] {new QFilter("bidproject", "=", projectId)});
                DynamicObject bidAnswer =
                        BusinessDataServiceHelper.loadSingle(
                                FormTypeConstants.getFormConstant("answerquestion",
                                        this.getClass()), "id,billstatus,bidproject",
                                new QFilter[] {new QFilter("bidproject", "=", projectId)});

                // Code 10 qualifies here. Unlike the other branches, the member list is built
                // before the existence check.
                DynamicObjectCollection memberColl =
                        bidProject.getDynamicObjectCollection("memberentity");
                List<String> memberList = new ArrayList<String>();
                for (DynamicObject member : memberColl) {
                    String[] values = member.getString("respbusiness").split(",");
                    if (values != null && values.length > 0) {
                        for (int i = 0; i < values.length; i++) {
                            if ("10".equals(values[i])) {
                                memberList.add(member.getDynamicObject("user").getPkValue()
                                        .toString());
                            }
                        }
                    }
                    if (member.getBoolean("isdirector")) {
                        memberList.add(member.getDynamicObject("user").getPkValue().toString());
                    }
                }
                // 团队（联合采购）group
                DynamicObjectCollection memberLeaderEntityColl =
                        bidProject.getDynamicObjectCollection("memberleaderentity");
                for (DynamicObject memberLeaderEntity : memberLeaderEntityColl) {
                    String[] values =
                            memberLeaderEntity.getString("respbusinessleader").split(",");
                    if (values != null && values.length > 0) {
                        for (int i = 0; i < values.length; i++) {
                            if ("10".equals(values[i])) {
                                memberList.add(memberLeaderEntity.getDynamicObject("userleader")
                                        .getPkValue().toString());
                            }
                        }
                    }
                }
                if (bidAnswer == null) { // 当前没有答疑业务对象
                    if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前环节尚未发生答疑业务，不允许查看。", "BidProjectProcessUI_15", "scm-bid-formplugin", new Object[] {}));
                    } else {
                    this.getView().showTipNotification(" Answer question business has not occurred in the current link, so it is not allowed to view.");
                    }
                    return;
                }

                String hasAllPermission =
                        this.hasAllPermission(org, appId, memberList, "bid_answerquestion_reco",
                                entrustmentorgunit);
                if (hasAllPermission != null) {
                    this.getView().showTipNotification(hasAllPermission);
                    return;
                }
                // With reco records present, both status Q and any other status open the bid
                // center on bidanswerquestion. Q without records offers to create a reco record;
                // any other status without records only shows the no-data tip.
                String billstatus = bidAnswer.getString("billstatus");
                if ("Q".equals(billstatus)) { // 当前状态为未答疑
                    if (anwser != null && anwser.length > 0) { // 存在综合答疑数据，则跳转到sub答疑编辑页面
                        this.showBillByEditPermission(org, appId, bidProject, "bidanswerquestion");
                    } else { // 不存在综合答疑数据，则判断当前用户是否有新增权限，没有的话直接提示，有的话就跳转到sub答疑新增页面
                        // Creating needs permission item QXX0002 on the project org for
                        // bid_answerquestion_reco. This is checked apart from the QXX0001 check
                        // above, and the entrusting unit is not consulted.
                        boolean hasNewPermission = this.checkPermission("QXX0002", org, appId, "bid_answerquestion_reco");
                        if (!hasNewPermission) {
                            if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                                this.getView().showTipNotification(
                                        ResManager.loadKDString("当前用户没有答疑的新增权限，不允许新增。", "BidProjectProcessUI_13", "scm-bid-formplugin", new Object[] {}));
                            } else {
                                this.getView().showTipNotification(" The current user does not have the added permission to answer questions, and is not allowed to add.");
                            }
                            return;
                        }
                        // Builds the reco form in ADDNEW status, passing the project primary key
                        // as bidproject. This view closes once the form is shown.
                        final Map<String, Object> recoEditMap = new HashMap<String, Object>();
                        recoEditMap.put("formId",
                                FormTypeConstants.getFormConstant("answerquestion_reco",
                                        this.getClass()));
                        final FormShowParameter recoEditPara =
                                FormShowParameter.createFormShowParameter(recoEditMap);
                        recoEditPara.setStatus(OperationStatus.ADDNEW);
                        recoEditPara.setCustomParam("bidproject", bidProject.getPkValue());

                        // processShowForm replaces this show type according to the current view's
                        // context.
                        final OpenStyle openStyle = recoEditPara.getOpenStyle();
                        openStyle.setShowType(ShowType.MainNewTabPage);
                        processShowForm(this.getView(), recoEditPara);
                        this.getView().close();
                    }
                } else {
                    if (anwser != null && anwser.length > 0) { // 当前不为未答疑，且存在综合答疑数据，则跳转到sub答疑编辑页面
                        this.showBillByEditPermission(org, appId, bidProject, "bidanswerquestion");
                    } else { // 当前不为未答疑，且不存在综合答疑数据，提示不存在业务数据
                        if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前环节不存在业务数据，无法查看。", "BidProjectProcessUI_14", "scm-bid-formplugin", new Object[] {}));
                        } else {
                        this.getView().showTipNotification(" There is no business data in the current link, so it cannot be viewed.");
                        }
                    }
                }
            }

            // 开标
            if (StringUtils.equals(source.getKey(), KEY_IMAGE + "4kb")) {

                // The current user id as text, used to find the user's own team entry for the
                // ordering rules below.
                String userId = RequestContext.get().getUserId();
                DynamicObject[] bidOpenAll =
                        BusinessDataServiceHelper.load("bid_bidopen", "id,billstatus",
                                new QFilter[] {new QFilter("bidproject", "=", projectId)});
                if (bidOpenAll == null || bidOpenAll.length <= 0) {
                    if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前环节尚未发生开标业务，不允许查看。", "BidProjectProcessUI_18", "scm-bid-formplugin", new Object[] {}));
                    } else {
                    this.getView().showTipNotification(" Bid opening business has not occurred in the current link, so it is not allowed to view.");
                    }
                    return;
                }
                DynamicObjectCollection memberColl =
                        bidProject.getDynamicObjectCollection("memberentity");
                List<String> memberList = new ArrayList<String>();
                List<String> businessopen = new ArrayList<String>();
                List<String> recordopen = new ArrayList<String>();
                for (DynamicObject member : memberColl) {
                    String[] values = member.getString("respbusiness").split(",");
                    if (values != null && values.length > 0) {
                        for (int i = 0; i < values.length; i++) {
                            // Codes 06, 11 and 12 qualify here. The ordering rules below look the
                            // user up with code 06, and holding TechnicalOpen or BusinessOpen
                            // decides which order applies.
                            if ("06".equals(values[i])) {
                                memberList.add(member.getDynamicObject("user").getPkValue()
                                        .toString());
                            }
                            if ("11".equals(values[i])) {
                                memberList.add(member.getDynamicObject("user").getPkValue()
                                        .toString());
                            }
                            if ("12".equals(values[i])) {
                                memberList.add(member.getDynamicObject("user").getPkValue()
                                        .toString());
                            }
                        }
                    }
                    // 项目团队负责人就算不分配角色，也可进入操作页面
                    if (member.getBoolean("isdirector")) {
                        memberList.add(member.getDynamicObject("user").getPkValue().toString());
                    }
                }
                // 团队（联合采购）group
                DynamicObjectCollection memberLeaderEntityColl =
                        bidProject.getDynamicObjectCollection("memberleaderentity");
                for (DynamicObject memberLeaderEntity : memberLeaderEntityColl) {
                    String[] values =
                            memberLeaderEntity.getString("respbusinessleader").split(",");
                    if (values != null && values.length > 0) {
                        for (int i = 0; i < values.length; i++) {
                            if ("06".equals(values[i])) {
                                memberList.add(memberLeaderEntity.getDynamicObject("userleader")
                                        .getPkValue().toString());
                            }
                            if ("11".equals(values[i])) {
                                memberList.add(memberLeaderEntity.getDynamicObject("userleader")
                                        .getPkValue().toString());
                            }
                            if ("12".equals(values[i])) {
                                memberList.add(memberLeaderEntity.getDynamicObject("userleader")
                                        .getPkValue().toString());
                            }
                        }
                    }
                }
                String hasAllPermission =
                        this.hasAllPermission(org, appId, memberList, "bid_bidopen", entrustmentorgunit);
                if (hasAllPermission != null) {
                    this.getView().showTipNotification(hasAllPermission);
                    return;
                }
                // The project's open type. A blank value or UNIONOPEN means no order between
                // technical and commercial opening is enforced.
                String bidopentype = bidProject.getString("bidopentype"); // 开标方式
                // 权限处理
                DynamicObject permissionMember =
                        this.bidCenterService.getPermissionMember(userId, projectId,
                                this.getRespBusinessNo("bid_bidopen"));
                // Ordering applies only when getPermissionMember returns an entry for the user
                // under code 06, the user is not a bid admin or director, and the open type is set
                // and not UNIONOPEN. In every other case the stage opens directly.
                if (permissionMember != null) {
                    String respbusiness = permissionMember.getString("respbusiness");
                    // Matches the project's open bills whose status is not INVALIDXX; an opentype
                    // condition is added before each lookup.
                    QFilter bidFilter = new QFilter("bidproject.id", "=", projectId);
                    bidFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal()));
                    boolean isAdmin =
                            CommonUtil.isBidAdmin(appId, RequestContext.get().getCurrUserId());
                    if (!isAdmin) { // 管理员不做开标顺序限制
                        boolean isdirector = permissionMember.getBoolean("isdirector");
                        // 负责人全部权限
                        if (!isdirector && StringUtils.isNotBlank(bidopentype)
                                && !BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidopentype)) {
                            // 特殊情况:技术开标成员及商务开标成员
                            if (!respbusiness.contains(RespBusiness.TechnicalOpen.getVal())
                                    || !respbusiness.contains(RespBusiness.BusinessOpen.getVal())) {
                                // Holding both roles skips the rule. A technical-open holder under
                                // BUSSINESSTECH may proceed only when the business-type open bill
                                // is OPEN, INVALID or absent. Example: a business open bill still
                                // in SUBMIT blocks them with a tip.
                                if (respbusiness.contains(RespBusiness.TechnicalOpen.getVal())) {
                                    // 商务->技术 ：只能编辑技术标，但是需要先完成商务标开标后才能编辑技术标
                                    if (StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(),
                                            bidopentype)) {
                                        bidFilter = bidFilter.and(new QFilter("opentype", "=",
                                                BidOpenTypeEnum.BUSSINESS.getValue()));
                                        DynamicObject bidOpenCheck = BusinessDataServiceHelper
                                                .loadSingle(FormTypeConstants.getFormConstant("bidopen", this.getClass()),
                                                        "opentype,billstatus,bidproject.id,bidproject.bidopentype",
                                                        new QFilter[] {bidFilter});
                                        // A missing business-type bill does not block.
                                        if (bidOpenCheck != null
                                                && !StringUtils.equals(BillStatusEnum.OPEN.getVal(),
                                                        bidOpenCheck.getString("billstatus"))
                                                && !StringUtils.equals(BillStatusEnum.INVALID.getVal(),
                                                        bidOpenCheck.getString("billstatus"))
                                                ) {
                                            if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                                            this.getView().showTipNotification(ResManager.loadKDString("商务标开标尚未开标，不允许编辑技术标。", "BidProjectProcessUI_16", "scm-bid-formplugin", new Object[] {}));
                                            } else {
                                            this.getView().showTipNotification(" Commercial bids have not been opened yet, and technical bids are not allowed to be edited.");
                                            }
                                            return;
                                        }
                                    }
                                    // 技术->商务 ： 只能编辑商务标，但是需要先完成技术标开标后才能编辑商务标
                                } else if (respbusiness.contains(RespBusiness.BusinessOpen.getVal())) {
                                    // Mirror case: commercial-open holders under TECHBUSINESS wait
                                    // for the technical-type open bill in the same way.
                                    if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(),
                                            bidopentype)) {
                                        bidFilter = bidFilter.and(new QFilter("opentype", "=",
                                                BidOpenTypeEnum.TECHNICAL.getValue()));
                                        DynamicObject bidOpenCheck = BusinessDataServiceHelper
                                                .loadSingle(FormTypeConstants.getFormConstant("bidopen", this.getClass()),
                                                        "opentype,billstatus,bidproject.id,bidproject.bidopentype",
                                                        new QFilter[] {bidFilter});
                                        if (bidOpenCheck != null
                                                && !StringUtils.equals(BillStatusEnum.OPEN.getVal(),
                                                        bidOpenCheck.getString("billstatus"))
                                                && !StringUtils.equals(BillStatusEnum.INVALID.getVal(),
                                                        bidOpenCheck.getString("billstatus"))
                                                ) {
                                            if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                                            this.getView().showTipNotification(ResManager.loadKDString("技术标开标尚未开标，不允许编辑商务标。", "BidProjectProcessUI_17", "scm-bid-formplugin", new Object[] {}));
                                            } else {
                                            this.getView().showTipNotification(" The technical bid has not been opened yet, and commercial bid editing is not allowed.");
                                            }
                                            return;
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
                this.showBillByEditPermission(org, appId, bidProject, "bidopen");
            }
            // 评标
            if (StringUtils.equals(source.getKey(), KEY_IMAGE + "4pb")) {

                String userId = RequestContext.get().getUserId();
                // Evaluation branch, built like bid opening: codes 07, 13 and 14 qualify, and the
                // team entry for the ordering rules is looked up with code 07.
                DynamicObject[] bidOpenAll =
                        BusinessDataServiceHelper.load("bid_bidevaluation", "id,billstatus",
                                new QFilter[] {new QFilter("bidproject", "=", projectId)});
                if (bidOpenAll == null || bidOpenAll.length <= 0) {
                    if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前环节尚未发生评标业务，不允许查看。", "BidProjectProcessUI_21", "scm-bid-formplugin", new Object[] {}));
                    } else {
                    this.getView().showTipNotification("The current link has not yet occurred bid evaluation business, not allowed to view.");
                    }
                    return;
                }
                DynamicObjectCollection memberColl =
                        bidProject.getDynamicObjectCollection("memberentity");
                List<String> memberList = new ArrayList<String>();
                for (DynamicObject member : memberColl) {
                    String[] values = member.getString("respbusiness").split(",");
                    if (values != null && values.length > 0) {
                        for (int i = 0; i < values.length; i++) {
                            if ("07".equals(values[i])) {
                                memberList.add(member.getDynamicObject("user").getPkValue()
                                        .toString());
                            }
                            if ("13".equals(values[i])) {
                                memberList.add(member.getDynamicObject("user").getPkValue()
                                        .toString());
                            }
                            if ("14".equals(values[i])) {
                                memberList.add(member.getDynamicObject("user").getPkValue()
                                        .toString());
                            }
                        }
                    }
                    // 项目团队负责人就算不分配角色，也可进入操作页面
                    if (member.getBoolean("isdirector")) {
                        memberList.add(member.getDynamicObject("user").getPkValue().toString());
                    }
                }
                // 团队（联合采购）group
                DynamicObjectCollection memberLeaderEntityColl =
                        bidProject.getDynamicObjectCollection("memberleaderentity");
                for (DynamicObject memberLeaderEntity : memberLeaderEntityColl) {
                    String[] values =
                            memberLeaderEntity.getString("respbusinessleader").split(",");
                    if (values != null && values.length > 0) {
                        for (int i = 0; i < values.length; i++) {
                            if ("07".equals(values[i])) {
                                memberList.add(memberLeaderEntity.getDynamicObject("userleader")
                                        .getPkValue().toString());
                            }
                            if ("13".equals(values[i])) {
                                memberList.add(memberLeaderEntity.getDynamicObject("userleader")
                                        .getPkValue().toString());
                            }
                            if ("14".equals(values[i])) {
                                memberList.add(memberLeaderEntity.getDynamicObject("userleader")
                                        .getPkValue().toString());
                            }
                        }
                    }
                }
                String hasAllPermission =
                        this.hasAllPermission(org, appId, memberList, "bid_bidevaluation",
                                entrustmentorgunit);
                if (hasAllPermission != null) {
                    this.getView().showTipNotification(hasAllPermission);
                    return;
                }
                String bidopentype = bidProject.getString("bidopentype");

                // 权限处理
                DynamicObject permissionMember =
                        this.bidCenterService.getPermissionMember(userId, projectId,
                                this.getRespBusinessNo("bid_bidevaluation"));
                // As with opening, the ordering rule is skipped when there is no team entry for
                // code 07, for admins and directors, and when the open type is blank or UNIONOPEN.
                if (permissionMember != null) {
                    String respbusiness = permissionMember.getString("respbusiness");
                    boolean isAdmin =
                            CommonUtil.isBidAdmin(appId, RequestContext.get().getCurrUserId());
                    if (!isAdmin) { // 管理员不做评标顺序限制
                        boolean isdirector = permissionMember.getBoolean("isdirector");
                        // 负责人全部权限
                        if (!isdirector && StringUtils.isNotBlank(bidopentype)
                                && !BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidopentype)) {
                            // 只具备"13"、"14"其中一项职责的成员
                            if (!respbusiness.contains("13") || !respbusiness.contains("14")) {
                                // A holder of 13 under BUSSINESSTECH needs technical evaluation
                                // data from getTechEvalDataByBidId. A holder of the BusinessEval
                                // role under TECHBUSINESS needs commercial evaluation data.
                                // Missing data blocks with a tip; existing data lets the bid
                                // center open.
                                if (respbusiness.contains("13")) {
                                    // 商务->技术：需已存在技术标评标数据
                                    if (StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(),
                                            bidopentype)) {
                                        DynamicObject techEvalData = this.bidCenterService
                                                .getTechEvalDataByBidId(projectId, null);
                                        if (techEvalData == null) {
                                            if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                                            this.getView().showTipNotification(ResManager.loadKDString("当前招标项尚未发生技术标评标业务，不允许查看。", "BidProjectProcessUI_19", "scm-bid-formplugin", new Object[] {}));
                                            } else {
                                            this.getView().showTipNotification(" The technical bid evaluation business has not occurred in the current bidding item, so it is not allowed to view.");
                                            }
                                            return;
                                        }
                                    }
                                    // 技术->商务：需已存在商务标评标数据
                                } else if (respbusiness.contains(RespBusiness.BusinessEval.getVal())
                                        && StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(),
                                                bidopentype)) {
                                    DynamicObject commEvalData =
                                            this.bidCenterService.getCommEvalDataByBidId(projectId, null);
                                    if (commEvalData == null) {
                                        if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                                        this.getView().showTipNotification(ResManager.loadKDString("当前招标项尚未发生商务标评标业务，不允许查看。", "BidProjectProcessUI_20", "scm-bid-formplugin", new Object[] {}));
                                        } else {
                                        this.getView().showTipNotification(" The commercial bid evaluation business has not occurred in the current bidding item, so it is not allowed to check.");
                                        }
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
                this.showBillByEditPermission(org, appId, bidProject, "bidevaluation");
            }
            // 商务谈判
            if (StringUtils.equals(source.getKey(), KEY_IMAGE + "4swtp")) {
                // Loads every negotiation bill of the project together with its sections and
                // supplier entries, which the data check below walks.
                DynamicObject[] bustTalk =
                        BusinessDataServiceHelper.load("bid_bustalk", "id,billstatus,bidsection,supplierentry",
                                new QFilter[] {new QFilter("bidproject", "=", projectId)});
                if (bustTalk == null ||bustTalk.length<=0) {
                    if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前环节尚未发生商务谈判业务，不允许查看。", "BidProjectProcessUI_22", "scm-bid-formplugin", new Object[] {}));
                    } else {
                    this.getView().showTipNotification("The current link has not occurred business negotiation business, not allowed to view.");
                    }
                    return;
                }
                DynamicObjectCollection memberColl =
                        bidProject.getDynamicObjectCollection("memberentity");
                List<String> memberList = new ArrayList<String>();
                for (DynamicObject member : memberColl) {
                    String[] values = member.getString("respbusiness").split(",");
                    if (values != null && values.length > 0) {
                        for (int i = 0; i < values.length; i++) {
                            if ("15".equals(values[i])) {
                                memberList.add(member.getDynamicObject("user").getPkValue()
                                        .toString());
                            }
                        }
                    }
                    // 项目团队负责人就算不分配角色，也可进入操作页面
                    if (member.getBoolean("isdirector")) {
                        memberList.add(member.getDynamicObject("user").getPkValue().toString());
                    }
                }
                // 团队（联合采购）group
                DynamicObjectCollection memberLeaderEntityColl =
                        bidProject.getDynamicObjectCollection("memberleaderentity");
                for (DynamicObject memberLeaderEntity : memberLeaderEntityColl) {
                    String[] values =
                            memberLeaderEntity.getString("respbusinessleader").split(",");
                    if (values != null && values.length > 0) {
                        for (int i = 0; i < values.length; i++) {
                            if ("15".equals(values[i])) {
                                memberList.add(memberLeaderEntity.getDynamicObject("userleader")
                                        .getPkValue().toString());
                            }
                        }
                    }
                }
                String hasAllPermission =
                        this.hasAllPermission(org, appId, memberList, "bid_bustalk", entrustmentorgunit);
                if (hasAllPermission != null) {
                    this.getView().showTipNotification(hasAllPermission);
                    return;
                }
                if(bustTalk.length==1) {
                    Boolean haveData = false;
                    DynamicObject bustalkOne = bustTalk[0];
                    String billstatus = bustalkOne.getString("billstatus"); // 单据状态
                    // Further checks apply only when the project has exactly one negotiation bill
                    // and its status is F. With several bills, or a bill in another status, the
                    // stage opens directly.
                    if("F".equals(billstatus)) { // 谈判完成后才需要判断供应商是否有数据
                        DynamicObjectCollection bidsections = bustalkOne.getDynamicObjectCollection("bidsection");
                        // Scans every section; one non-empty supplier entry in any of them is
                        // enough to open.
                        for (DynamicObject bidsection : bidsections) {
                            DynamicObjectCollection supplierentry = bidsection.getDynamicObjectCollection("supplierentry");
                            if (supplierentry.size() > 0) {
                                haveData = true;
                            }
                        }
                        if(!haveData) {
                            if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                                this.getView().showTipNotification(ResManager.loadKDString("当前环节不存在业务数据，无法查看。", "BidProjectProcessUI_14", "scm-bid-formplugin", new Object[] {}));
                            } else {
                                this.getView().showTipNotification("There is no business data in the current link, so it cannot be viewed.");
                            }
                            return;
                        }
                    }
                }
                this.showBillByEditPermission(org, appId, bidProject, "bidbustalk");
            }
            
            
            // 定标
            if (StringUtils.equals(source.getKey(), KEY_IMAGE + "4db")) {
                // The decision, bid-base and clarification branches share the plain pattern:
                // existence check, one code each (08, 19, 18), directors, leader entries,
                // permission check, then open.
                DynamicObject decision = BusinessDataServiceHelper.loadSingle("bid_decision", "id",
                        new QFilter[] {new QFilter("bidproject", "=", projectId)});
                if (decision == null) {
                    if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前环节尚未发生定标业务，不允许查看。", "BidProjectProcessUI_23", "scm-bid-formplugin", new Object[] {}));
                    } else {
                    this.getView().showTipNotification("The current link has not occurred the bid determing business, is not allowed to view.");
                    }
                    return;
                }
                DynamicObjectCollection memberColl =
                        bidProject.getDynamicObjectCollection("memberentity");
                List<String> memberList = new ArrayList<String>();
                for (DynamicObject member : memberColl) {
                    String[] values = member.getString("respbusiness").split(",");
                    if (values != null && values.length > 0) {
                        for (int i = 0; i < values.length; i++) {
                            if ("08".equals(values[i])) {
                                memberList.add(member.getDynamicObject("user").getPkValue()
                                        .toString());
                            }
                        }
                    }
                    // 项目团队负责人就算不分配角色，也可进入操作页面
                    if (member.getBoolean("isdirector")) {
                        memberList.add(member.getDynamicObject("user").getPkValue().toString());
                    }
                }
                // 团队（联合采购）group
                DynamicObjectCollection memberLeaderEntityColl =
                        bidProject.getDynamicObjectCollection("memberleaderentity");
                for (DynamicObject memberLeaderEntity : memberLeaderEntityColl) {
                    String[] values =
                            memberLeaderEntity.getString("respbusinessleader").split(",");
                    if (values != null && values.length > 0) {
                        for (int i = 0; i < values.length; i++) {
                            if ("08".equals(values[i])) {
                                memberList.add(memberLeaderEntity.getDynamicObject("userleader")
                                        .getPkValue().toString());
                            }
                        }
                    }
                }
                String hasAllPermission =
                        this.hasAllPermission(org, appId, memberList, "bid_decision", entrustmentorgunit);
                if (hasAllPermission != null) {
                    this.getView().showTipNotification(hasAllPermission);
                    return;
                }
                this.showBillByEditPermission(org, appId, bidProject, "biddecision");
            }
            // 标底编制
            if (StringUtils.equals(source.getKey(), KEY_IMAGE + "4bdbz")) {
                DynamicObject bid_bottom_make = BusinessDataServiceHelper.loadSingle("bid_bottom_make", "id",
                        new QFilter[] {new QFilter("bidproject", "=", projectId)});
                if (bid_bottom_make == null) {
                    if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前环节尚未发生标底编制业务，不允许查看。", "BidProjectProcessUI_24", "scm-bid-formplugin", new Object[] {}));
                    } else {
                        this.getView().showTipNotification("The current link has not occurred the bid determing business, is not allowed to view.");
                    }
                    return;
                }
                DynamicObjectCollection memberColl =
                        bidProject.getDynamicObjectCollection("memberentity");
                List<String> memberList = new ArrayList<String>();
                for (DynamicObject member : memberColl) {
                    String[] values = member.getString("respbusiness").split(",");
                    if (values != null && values.length > 0) {
                        for (int i = 0; i < values.length; i++) {
                            if ("19".equals(values[i])) {
                                memberList.add(member.getDynamicObject("user").getPkValue()
                                        .toString());
                            }
                        }
                    }
                    // 项目团队负责人就算不分配角色，也可进入操作页面
                    if (member.getBoolean("isdirector")) {
                        memberList.add(member.getDynamicObject("user").getPkValue().toString());
                    }
                }
                // 团队（联合采购）group
                DynamicObjectCollection memberLeaderEntityColl =
                        bidProject.getDynamicObjectCollection("memberleaderentity");
                for (DynamicObject memberLeaderEntity : memberLeaderEntityColl) {
                    String[] values =
                            memberLeaderEntity.getString("respbusinessleader").split(",");
                    if (values != null && values.length > 0) {
                        for (int i = 0; i < values.length; i++) {
                            if ("19".equals(values[i])) {
                                memberList.add(memberLeaderEntity.getDynamicObject("userleader")
                                        .getPkValue().toString());
                            }
                        }
                    }
                }
                String hasAllPermission =
                        this.hasAllPermission(org, appId, memberList, "bid_bottom_make", entrustmentorgunit);
                if (hasAllPermission != null) {
                    this.getView().showTipNotification(hasAllPermission);
                    return;
                }
                this.showBillByEditPermission(org, appId, bidProject, "bidbottommake");
            }
            // 招标交底
            if (StringUtils.equals(source.getKey(), KEY_IMAGE + "4zbjd")) {
                DynamicObject bid_clarificaiton = BusinessDataServiceHelper.loadSingle("bid_clarificaiton", "id",
                        new QFilter[] {new QFilter("bidproject", "=", projectId)});
                if (bid_clarificaiton == null) {
                    if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前环节尚未发生招标交底业务，不允许查看。", "BidProjectProcessUI_25", "scm-bid-formplugin", new Object[] {}));
                    } else {
                        this.getView().showTipNotification("The current link has not occurred the bid determing business, is not allowed to view.");
                    }
                    return;
                }
                DynamicObjectCollection memberColl =
                        bidProject.getDynamicObjectCollection("memberentity");
                List<String> memberList = new ArrayList<String>();
                for (DynamicObject member : memberColl) {
                    String[] values = member.getString("respbusiness").split(",");
                    if (values != null && values.length > 0) {
                        for (int i = 0; i < values.length; i++) {
                            if ("18".equals(values[i])) {
                                memberList.add(member.getDynamicObject("user").getPkValue()
                                        .toString());
                            }
                        }
                    }
                    // 项目团队负责人就算不分配角色，也可进入操作页面
                    if (member.getBoolean("isdirector")) {
                        memberList.add(member.getDynamicObject("user").getPkValue().toString());
                    }
                }
                // 团队（联合采购）group
                DynamicObjectCollection memberLeaderEntityColl =
                        bidProject.getDynamicObjectCollection("memberleaderentity");
                for (DynamicObject memberLeaderEntity : memberLeaderEntityColl) {
                    String[] values =
                            memberLeaderEntity.getString("respbusinessleader").split(",");
                    if (values != null && values.length > 0) {
                        for (int i = 0; i < values.length; i++) {
                            if ("18".equals(values[i])) {
                                memberList.add(memberLeaderEntity.getDynamicObject("userleader")
                                        .getPkValue().toString());
                            }
                        }
                    }
                }
                String hasAllPermission =
                        this.hasAllPermission(org, appId, memberList, "bid_clarificaiton", entrustmentorgunit);
                if (hasAllPermission != null) {
                    this.getView().showTipNotification(hasAllPermission);
                    return;
                }
                this.showBillByEditPermission(org, appId, bidProject, "bidclarificaiton");
            }
     }
    }

    /**
     * 有权限就弹到编辑页面
     *
     * @param org long，组织id
     * @param appId String,应用id
     * @param data 招标项目数据
     * @param customParam , 编辑页面是否展示哪个环节，环节标识参数
     */
    protected void showBillByEditPermission(long org, String appId, DynamicObject data,
            String customParam) {
        // Opens the bid center bill for this project in edit status. The rebm app gets
        // rebm_bidcenter, and any other app gets bid_bidcenter.
        final BillShowParameter showParameter = new BillShowParameter();
        if (appId.equals("rebm")) {
            showParameter.setFormId("rebm_bidcenter");
        } else {
            showParameter.setFormId("bid_bidcenter");
        }
        // The project primary key serves as both the bill pk and the bidProjectId parameter, and
        // opKeyFromList tells the bid center which stage to show.
        showParameter.setPkId(data.getPkValue());
        showParameter.setCustomParam("opKeyFromList", customParam);
        showParameter.setCustomParam("bidProjectId", data.getPkValue());
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        processShowForm(this.getView(), showParameter);
        // This view closes right after the target is shown, so the stage map does not stay open
        // behind it.
        this.getView().close();
    }

    /**
     * 判断当前用户是否有操作权限
     *
     * @param org 组织id
     * @param appId 应用id
     * @param step 表单id
     * @param entrustmentorgunit 委托方单位
     * @return null表示有权限，否则表示无权限并给出提示信息
     */
    protected String hasAllPermission(long org, String appId, List<String> memberList,
            String step, DynamicObject entrustmentorgunit) {
        // A non-admin must be in memberList and hold QXX0001 for the step, checked on the
        // entrusting unit if one is set, otherwise on the project org. An admin passes when either
        // in memberList or holding that permission. Both then need QXX0001 on the project org for
        // bid_bidcenter. Example: an admin outside the team who has step permission but no bid
        // center permission gets the bid center tip.
        String userId = RequestContext.get().getUserId();
        String tip = null;
        Lang lang = RequestContext.get().getLang();
        // Admin status uses getCurrUserId, while membership compares the text from getUserId with
        // member primary keys converted to text, so the two must share the same form.
        boolean isAdmin = CommonUtil.isBidAdmin(appId, RequestContext.get().getCurrUserId());
        if (!isAdmin) {
            if (memberList.contains(userId)) {
                // When an entrusting unit is present, it replaces the project org as the dimension
                // for the step check.
                if (entrustmentorgunit == null) {
                    boolean hasPermission = this.checkPermission("QXX0001", org, appId, step);
                    if (!hasPermission) {
                        tip = this.stepTipInfo(step);
                        return tip;
                    }
                } else {
                    // 拿到委托方单位id
                    Long entrustmentorgunitId = (Long) entrustmentorgunit.getPkValue();
                    boolean hasPermission =
                            this.checkPermission("QXX0001", entrustmentorgunitId, appId, step);
                    if (!hasPermission) {
                        tip = this.stepTipInfo(step);
                        return tip;
                    }
                }
            } else {
                // Non-members get a message about the step's business-handling right, which
                // differs from the view-permission message that stepTipInfo builds.
                if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                tip = String.format(ResManager.loadKDString("当前用户没有%1$s的业务经办权，不允许查看。", "BidProjectProcessUI_26", "scm-bid-formplugin", new Object[] {}), this.stepName(step));
                } else {
                tip =
                        "The current user does not have the business handling right of " + this.stepName(step)
                                + "and is not allowed to view.";
                }
                return tip;
            }
        } else {
            boolean currentOrgPermission = true;
            if (entrustmentorgunit == null) {
                boolean hasPermission = this.checkPermission("QXX0001", org, appId, step);
                if (!hasPermission) {
                    currentOrgPermission = false;
                }
            } else {
                // 拿到委托方单位id
                Long orgUnitId = (Long) entrustmentorgunit.getPkValue();
                boolean hasPermission = this.checkPermission("QXX0001", orgUnitId, appId, step);
                if (!hasPermission) {
                    currentOrgPermission = false;
                }
            }
            // An admin fails here only when outside the team and also without step permission.
            if (!memberList.contains(userId) && !currentOrgPermission) {
                tip = this.stepTipInfo(step);
                return tip;
            }
        }
        // This check uses the project org even when an entrusting unit exists; for rebm,
        // checkPermission turns the entity into rebm_bidcenter.
        boolean hasBidCenterPermission = this.checkPermission("QXX0001", org, appId, "bid_bidcenter");
        if (!hasBidCenterPermission) {
            tip = this.stepTipInfo("bid_bidcenter");
            return tip;
        }
        return null;
    }

    /**
     * Builds the no-view-permission message around stepName. Every listed step uses the same
     * template. A step not listed returns null, and hasAllPermission treats null as granted, so a
     * new step id needs a branch here.
     */
    protected String stepTipInfo(String step) {
        String tip = null;
        Lang lang = RequestContext.get().getLang();
        if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
            if ("bid_project".equals(step)) {
                tip = String.format(ResManager.loadKDString("当前用户没有%1$s的查看权限，不允许查看。", "BidProjectProcessUI_126", "scm-bid-formplugin", new Object[] {}), this.stepName(step));
            } else if ("bid_supplierinvitation".equals(step)) {
                tip = String.format(ResManager.loadKDString("当前用户没有%1$s的查看权限，不允许查看。", "BidProjectProcessUI_126", "scm-bid-formplugin", new Object[] {}), this.stepName(step));
            } else if ("bid_biddocument_edit".equals(step)) {
                tip = String.format(ResManager.loadKDString("当前用户没有%1$s的查看权限，不允许查看。", "BidProjectProcessUI_126", "scm-bid-formplugin", new Object[] {}), this.stepName(step));
            } else if ("bid_bidpublish".equals(step)) {
                tip = String.format(ResManager.loadKDString("当前用户没有%1$s的查看权限，不允许查看。", "BidProjectProcessUI_126", "scm-bid-formplugin", new Object[] {}), this.stepName(step));
            } else if ("bid_answerquestion_reco".equals(step)) {
                tip = String.format(ResManager.loadKDString("当前用户没有%1$s的查看权限，不允许查看。", "BidProjectProcessUI_126", "scm-bid-formplugin", new Object[] {}), this.stepName(step));
            } else if ("bid_bidopen".equals(step)) {
                tip = String.format(ResManager.loadKDString("当前用户没有%1$s的查看权限，不允许查看。", "BidProjectProcessUI_126", "scm-bid-formplugin", new Object[] {}), this.stepName(step));
            } else if ("bid_bidevaluation".equals(step)) {
                tip = String.format(ResManager.loadKDString("当前用户没有%1$s的查看权限，不允许查看。", "BidProjectProcessUI_126", "scm-bid-formplugin", new Object[] {}), this.stepName(step));
            } else if ("bid_bustalk".equals(step)) {
                tip = String.format(ResManager.loadKDString("当前用户没有%1$s的查看权限，不允许查看。", "BidProjectProcessUI_126", "scm-bid-formplugin", new Object[] {}), this.stepName(step));
            } else if ("bid_decision".equals(step)) {
                tip = String.format(ResManager.loadKDString("当前用户没有%1$s的查看权限，不允许查看。", "BidProjectProcessUI_126", "scm-bid-formplugin", new Object[] {}), this.stepName(step));
            } else if ("bid_bidcenter".equals(step) || "bid_clarificaiton".equals(step) || "bid_bottom_make".equals(step)) {
                tip = String.format(ResManager.loadKDString("当前用户没有%1$s的查看权限，不允许查看。", "BidProjectProcessUI_126", "scm-bid-formplugin", new Object[] {}), this.stepName(step));
            } 
        } else {
            if ("bid_project".equals(step)) {
                tip = "The current user does not have the right to view the" + this.stepName(step)
                + "and is not allowed to view it.";
            } else if ("bid_supplierinvitation".equals(step)) {
                tip = "The current user does not have the right to view the" + this.stepName(step)
                        + "and is not allowed to view it.";
            } else if ("bid_biddocument_edit".equals(step)) {
                tip = "The current user does not have the right to view the" + this.stepName(step)
                        + "and is not allowed to view it.";
            } else if ("bid_bidpublish".equals(step)) {
                tip = "The current user does not have the right to view the" + this.stepName(step)
                        + "and is not allowed to view it.";
            } else if ("bid_answerquestion_reco".equals(step)) {
                tip = "The current user does not have the right to view the" + this.stepName(step)
                        + "and is not allowed to view it.";
            } else if ("bid_bidopen".equals(step)) {
                tip = "The current user does not have the right to view the" + this.stepName(step)
                        + "and is not allowed to view it.";
            } else if ("bid_bidevaluation".equals(step)) {
                tip = "The current user does not have the right to view the" + this.stepName(step)
                        + "and is not allowed to view it.";
            } else if ("bid_bustalk".equals(step)) {
                tip = "The current user does not have the right to view the" + this.stepName(step)
                        + "and is not allowed to view it.";
            } else if ("bid_decision".equals(step)) {
                tip = "The current user does not have the right to view the" + this.stepName(step)
                        + "and is not allowed to view it.";
            } else if ("bid_bidcenter".equals(step) || "bid_clarificaiton".equals(step) || "bid_bottom_make".equals(step)) {
                tip = "The current user does not have the right to view the" + this.stepName(step)
                        + "and is not allowed to view it.";
            } 
        }
        return tip;
    }

    /**
     * Display name of a step: resource strings for Chinese locales and fixed English otherwise. It
     * always receives the bid_ ids, because the rebm mapping happens only inside checkPermission.
     * Unknown ids return null.
     */
    protected String stepName(String step) {
        String name = null;
        Lang lang = RequestContext.get().getLang();
        if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
            if ("bid_project".equals(step)) {
                name = ResManager.loadKDString("招标立项", "BidProjectProcessUI_29", "scm-bid-formplugin", new Object[] {});
            } else if ("bid_supplierinvitation".equals(step)) {
                name = ResManager.loadKDString("供方入围", "BidProjectProcessUI_30", "scm-bid-formplugin", new Object[] {});
            } else if ("bid_biddocument_edit".equals(step)) {
                name = ResManager.loadKDString("标书编制", "BidProjectProcessUI_31", "scm-bid-formplugin", new Object[] {});
            } else if ("bid_bidpublish".equals(step)) {
                name = ResManager.loadKDString("发标", "BidProjectProcessUI_32", "scm-bid-formplugin", new Object[] {});
            } else if ("bid_answerquestion_reco".equals(step)) {
                name = ResManager.loadKDString("答疑", "BidProjectProcessUI_33", "scm-bid-formplugin", new Object[] {});
            } else if ("bid_bidopen".equals(step)) {
                name = ResManager.loadKDString("开标", "BidProjectProcessUI_72", "scm-bid-formplugin", new Object[] {});
            } else if ("bid_bidevaluation".equals(step)) {
                name = ResManager.loadKDString("评标", "BidProjectProcessUI_35", "scm-bid-formplugin", new Object[] {});
            } else if ("bid_bustalk".equals(step)) {
                name = ResManager.loadKDString("商务谈判", "BidProjectProcessUI_36", "scm-bid-formplugin", new Object[] {});
            } else if ("bid_decision".equals(step)) {
                name = ResManager.loadKDString("定标", "BidProjectProcessUI_37", "scm-bid-formplugin", new Object[] {});
            } else if ("bid_bidcenter".equals(step)) {
                name = ResManager.loadKDString("招标中心", "BidProjectProcessUI_38", "scm-bid-formplugin", new Object[] {});
            } else if ("bid_clarificaiton".equals(step)) {
                name = ResManager.loadKDString("招标交底", "BidProjectProcessUI_39", "scm-bid-formplugin", new Object[] {});
            } else if ("bid_bottom_make".equals(step)) {
                name = ResManager.loadKDString("标底编制", "BidProjectProcessUI_40", "scm-bid-formplugin", new Object[] {});
            } 
        } else {
            if ("bid_project".equals(step)) {
                name = "bidding project";
            } else if ("bid_supplierinvitation".equals(step)) {
                name = "supplier qualification";
            } else if ("bid_biddocument_edit".equals(step)) {
                name = "bidding document preparation";
            } else if ("bid_bidpublish".equals(step)) {
                name = "issue of bidding documents";
            } else if ("bid_answerquestion_reco".equals(step)) {
                name = "answer question";
            } else if ("bid_bidopen".equals(step)) {
                name = "bid opening";
            } else if ("bid_bidevaluation".equals(step)) {
                name = "evaluation of bid";
            } else if ("bid_bustalk".equals(step)) {
                name = "commercial negotiation";
            } else if ("bid_decision".equals(step)) {
                name = "bid award";
            } else if ("bid_bidcenter".equals(step)) {
                name = "bidding center";
            } else if ("bid_clarificaiton".equals(step)) {
                name = "bid clarificaiton";
            } else if ("bid_bottom_make".equals(step)) { 
                name = "bid bottom make";
            } 
        }
        return name;

    }

    /**
     * Checks one permission item for the current user on one org. The item is looked up by number
     * in perm_permitem, and if it does not exist the answer is false.
     * PermissionServiceHelper.checkPermission is then asked on the DIM_ORG dimension.
     */
    protected boolean checkPermission(String number, Long orgId, String appId, String entityNum) {
        QFilter[] filter = new QFilter[] {new QFilter("number", "=", number)};
        DynamicObject permissionObj =
                BusinessDataServiceHelper.loadSingle("perm_permitem", "id,number", filter);
        int hasPermission = 0;
        if (permissionObj != null) {
            // The request user id must be numeric text, since it is parsed to Long.
            Long userId = Long.parseLong(RequestContext.get().getUserId());
            String permItemId = permissionObj.get("id").toString();
            // For rebm the bid_ entity id passes through replaceBeforeTip first.
            if (appId.equals("rebm")) {
                entityNum = replaceBeforeTip(entityNum);
            }
            hasPermission =
                    PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, appId,
                            entityNum, permItemId);
        }
        // Only a result of exactly 1 counts as granted; any other value is denied.
        return hasPermission == 1 ? true : false;
    }

    /**
     * Maps each of the twelve known bid_ step entities to the rebm_ id with the same suffix; any
     * other id returns null.
     */
    protected String replaceBeforeTip(String step) {
        String name = null;
        if ("bid_project".equals(step)) {
            name = "rebm_project";
        } else if ("bid_supplierinvitation".equals(step)) {
            name = "rebm_supplierinvitation";
        } else if ("bid_biddocument_edit".equals(step)) {
            name = "rebm_biddocument_edit";
        } else if ("bid_bidpublish".equals(step)) {
            name = "rebm_bidpublish";
        } else if ("bid_answerquestion_reco".equals(step)) {
            name = "rebm_answerquestion_reco";
        } else if ("bid_bidopen".equals(step)) {
            name = "rebm_bidopen";
        } else if ("bid_bidevaluation".equals(step)) {
            name = "rebm_bidevaluation";
        } else if ("bid_bustalk".equals(step)) {
            name = "rebm_bustalk";
        } else if ("bid_decision".equals(step)) {
            name = "rebm_decision";
        } else if ("bid_bidcenter".equals(step)) {
            name = "rebm_bidcenter";
        } else if ("bid_clarificaiton".equals(step)) {
            name = "rebm_clarificaiton";
        } else if ("bid_bottom_make".equals(step)) {
            name = "rebm_bottom_make";
        } 
        return name;
    }

    /**
     * Shows parameter relative to view. A view in a new window opens the target in a new window.
     * Otherwise the target goes into the nearest ancestor with a _submaintab_ control as a new tab
     * page, falling back to a new window when there is no such ancestor. The show type set by
     * callers is replaced in every branch.
     */
    public static void processShowForm(final IFormView view, final FormShowParameter parameter) {
        // 当前视图以新窗口打开时，目标表单也以新窗口打开
        if (ShowType.NewWindow.equals(view.getFormShowParameter().getOpenStyle().getShowType())) {
            parameter.getOpenStyle().setShowType(ShowType.NewWindow);
            view.showForm(parameter);
        } else {
            final IFormView tabView = getTabControlView(view);
            if (tabView != null) {
                // The tab view shows the form into its _submaintab_ target, and the current view
                // then calls sendFormAction with that tab view.
                parameter.getOpenStyle().setTargetKey("_submaintab_");
                parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
                tabView.showForm(parameter);
                view.sendFormAction(tabView);
            } else {
                // Fallback when no tabbed ancestor exists, including when the walk stops at the
                // main console.
                parameter.getOpenStyle().setShowType(ShowType.NewWindow);
                view.showForm(parameter);
            }
        }
    }


    /**
     * 获取实现了标签页控件的view
     *
     * @param view
     * @return
     */
    public static IFormView getTabControlView(final IFormView view)
    {
        // Walks up the parent chain starting above view itself. Meeting pc_main_console ends the
        // search with null. Otherwise the first ancestor owning a _submaintab_ control is
        // returned, or null if the chain ends first.
        IFormView parentView = view;
        while ((parentView = parentView.getParentView()) != null)
        {
            // 主控制台不支持标签页
            if ("pc_main_console".equals(parentView.getFormShowParameter().getFormId()))
            {
                return null;
            }
            Control control = parentView.getControl("_submaintab_");
            if (control != null)
            {
                return parentView;
            }
        }
        // 说明没有父视图支持标签页
        return null;
    }
    
    public String getRespBusinessNo(String formId) {
        // Maps a form id to the responsibility code used for team-member lookups; history entities
        // share the code of their edit forms. Unknown ids return the text "null", a String rather
        // than a null reference. click calls this only for bid_bidopen and bid_bidevaluation,
        // which give 06 and 07.
        String num = "null";
        switch (formId) {
        //招标立项    	
            case "bid_project": 
                num = "01";
                break;
        //供方入围
            case "bid_supplierinvitation": 
                num  = "02";
                break;
        //标书编制
            case "bid_biddocument_edit": 
            case "bid_biddocument_history": 
                num  = "09";
                break;
        //发标	
            case "bid_bidpublish": 
            case "bid_bidpublish_history": 
                num  = "05";
                break;
        //答疑
            case "bid_answerquestion": 
                num  = "10";
                break;
        //开标
            case "bid_bidopen": 
                num  = "06";
                break;
        //评标
            case "bid_bidevaluation": 
                num  = "07";
                break;
        //定标
            case "bid_decision": 
                num  = "08";
                break;
        //商务谈判
            case "bid_bustalk": 
                num = "15";
                break;
            case "bid_clarificaiton":
                num = "18";
                break;
            case "bid_bottom_make":
                num = "19";
                break;
            default :
                break;
        }
        return num;
    }
}
