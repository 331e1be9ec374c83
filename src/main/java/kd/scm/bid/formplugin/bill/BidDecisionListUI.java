/*
 * Drives the bid decision list: it checks list operations before they run, finishes announcement
 * work after they run, and opens follow-up forms such as the project process, decision
 * announcements, win notices and thanks letters. beforeDoOperation checks the selected rows for
 * each operation key and either cancels with a tip or lets the platform operation run.
 * afterDoOperation then opens announcement forms for the release, view and revoke keys, or deletes
 * announcements after a successful unaudit. Forms that let the user pick one section report back
 * through closedCallBack, which tells them apart by the action id given to their close callback.
 * Submit runs in two passes: amount and file checks raise a confirm, and confirmCallBack reruns
 * submit with an option flag that skips the checks.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.basedata.IBidThanksLetterService;
import kd.scm.bid.business.basedata.IBidWinNoticeService;
import kd.scm.bid.business.basedata.serviceImpl.BidThanksLetterServiceImpl;
import kd.scm.bid.business.basedata.serviceImpl.BidWinNoticeServiceImpl;
import kd.scm.bid.business.bill.IBidAnnocumentService;
import kd.scm.bid.business.bill.IBidDecisionService;
import kd.scm.bid.business.bill.serviceImpl.BidAnnocumentServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidDecisionServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.formplugin.bill.helper.BidModeHelper;
import kd.scm.bid.formplugin.bill.helper.PermissionHepler;

/**
 * 
 * description: 定标单据列表
 *
 */
public class BidDecisionListUI extends AbstractListPlugin {

    /**
     * Service objects are created once per plugin instance and shared by every handler. The
     * decision service maps a decision id to its bid project id, and the annocument service is
     * queried for project keys, section lists and announcement status.
     */
    private IBidDecisionService service = new BidDecisionServiceImpl();
    /**
     * Win notices and thanks letters are looked up by project id during unaudit. A found record
     * blocks the unaudit; when none is found, both are deleted by project id.
     */
    private IBidWinNoticeService winNoticeService = new BidWinNoticeServiceImpl();
    private IBidThanksLetterService thanksLetterService = new BidThanksLetterServiceImpl();
    private final static String KEY_CURRENTSTEP = "bidproject.currentstep";
    private IBidAnnocumentService annocumentService= new BidAnnocumentServiceImpl();
    /**
     * Option variable that marks a submit as already checked. When it is present on the submit
     * option, beforeDoOperation skips the amount and file checks. It is written at the end of the
     * first pass and by confirmCallBack when it reruns submit.
     */
    private static final String OPPARAM_AFTERCONFIRM="afterconfirm";
    /**
     * Intercepts two hyperlink columns. For the current-step link, the default navigation is
     * always cancelled. If the decision row still exists, the project process form opens modally
     * in view mode, using the bid project id resolved from the decision. For the project-name
     * link, the default navigation is kept unless the row has been deleted since the list loaded;
     * then it is cancelled with a stale-data tip.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        if (StringUtils.equals("bidproject_currentstep",args.getHyperLinkClickEvent().getFieldName())) {
            // The link is cancelled before the existence check, so the default action never runs,
            // even when the row turns out to be stale.
            args.setCancel(true);
            ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            Object id = sr.getPrimaryKeyValue();
            QFilter myFilter = new QFilter("id", "=",id);
            // Re-querying by primary key catches rows deleted by another user after the list was
            // loaded; a null result means the row is gone.
            DynamicObject exitDecision=QueryServiceHelper.queryOne("bid_decision", "id", new QFilter[] {myFilter});
            if(null==exitDecision) {
                this.getView().showTipNotification(ResManager.loadKDString("数据已经过期，请刷新页面重新操作。", "BidDecisionListUI_1", "scm-bid-formplugin", new Object[] {}));
                return;
            }
            FormShowParameter showParameter =new FormShowParameter();
            showParameter.setFormId(getOpenFormId("projectprocess"));
            showParameter.setCustomParam("bidProjectId", service.getBidProjectId(id));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
            return;
        }
        if (StringUtils.equals("bidproject_name",args.getHyperLinkClickEvent().getFieldName())) {
            ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            Object id = sr.getPrimaryKeyValue();
            QFilter myFilter = new QFilter("id", "=",id);
            DynamicObject exitDecision=QueryServiceHelper.queryOne("bid_decision", "id", new QFilter[] {myFilter});
            if(null==exitDecision) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("数据已经过期，请刷新页面重新操作。", "BidDecisionListUI_1", "scm-bid-formplugin", new Object[] {}));
                return;
            }
        }

    }

    /**
     * Checks the operation about to run and cancels it through args when a rule fails. Each branch
     * returns right after cancelling, so only one tip is shown. The order is: tag the option,
     * check that the current row still exists, then dispatch on the operation key. Keys without a
     * branch run with only the existence check.
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Puts form = List on the operation option, so code that reads this option can see that
        // the call came from the list.
        formOperate.getOption().setVariableValue("form", "List");
        String formId = formOperate.getEntityId();
        String announcement_id = "bid_announcement";
        String serviceAppId = getView().getFormShowParameter().getServiceAppId();
        if ("rebm".equals(serviceAppId)) {
            announcement_id = "rebm_announcement";
        }

        // 验证数据存在性
        ListSelectedRow myRow = ((IListView) this.getView()).getCurrentSelectedRowInfo();
        // Only the current row is checked, not every selected row. The close and refresh keys are
        // exempt, so a user can still leave or reload a list that shows deleted rows.
        if (null != myRow) {
            QFilter myFilter = new QFilter("id", "=", myRow.getPrimaryKeyValue());
            DynamicObject exitDecision =
                    QueryServiceHelper.queryOne("bid_decision", "id", new QFilter[] {myFilter});
            if (null == exitDecision && !StringUtils.equals(formOperate.getOperateKey(), "close")
                    && !StringUtils.equals(formOperate.getOperateKey(), "refresh")) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("数据已经过期，请刷新页面重新操作。", "BidDecisionListUI_1", "scm-bid-formplugin", new Object[] {}));
                return;
            }
        }
        // orgId falls back to -1 when no main org is selected. Only the first selected org is
        // used, and only in the announcement permission checks below.
        long orgId = -1;
        List<Long> orgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
        if (null != orgIds && orgIds.size() != 0) {
            orgId = orgIds.get(0);
        }
        String appId = this.getView().getFormShowParameter().getServiceAppId();
        // Unaudit is refused for the whole selection as soon as one row fails. A row fails when
        // any of its sections has a released decision announcement, or when a win notice or thanks
        // letter exists for its project. Rows are checked in selection order.
        if (StringUtils.equals(formOperate.getOperateKey(), "unaudit")) {
            ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
            if (null != rows && rows.size() > 0) {
                for (ListSelectedRow row : rows) {
                    Object pkvalue = row.getPrimaryKeyValue();
                    Object pkid = annocumentService.getProjectPKId(pkvalue);
                    Map<String, Object> pidAndSecColMap = annocumentService.getPidAndSecCol(pkvalue);
                    if(pidAndSecColMap!=null) {
                        List<Map<String, Object>> sectionList =
                                (List) pidAndSecColMap.get("sectionList");
                        // Each section is checked for a released announcement. The project's
                        // decision announcements are deleted in afterDoOperation, once the unaudit
                        // of every selected row has succeeded.
                        for (int i = 0; i < sectionList.size(); i++) {
                            // Only a RELEASED status blocks. A null status or any other value lets
                            // the row go on to the notice and letter checks.
                            String billStatus = annocumentService.getBillStatus(pkid, "decision",
                                    sectionList.get(i).get("sectionPkid"));
                            if (billStatus != null && billStatus.equals(BillStatusEnum.RELEASED.getVal())) {
                                args.setCancel(true);
                                this.getView()
                                        .showTipNotification(ResManager.loadKDString("该立项已发布中标公告，不允许反审核。",
                                                "BidDecisionListUI_2", "scm-bid-formplugin", new Object[] {}));
                                return;
                            }
                        }
                    }
                    // The project id is read through toString and Long.parseLong, so
                    // getBidProjectId must return a non-null value whose text parses as a long.
                    Object bidProjectId = service.getBidProjectId(Long.parseLong(pkvalue.toString()));
                    Long projectId = Long.parseLong(bidProjectId.toString());
                    DynamicObject winNotice = winNoticeService.getWinNoticeByProjectId(projectId, "id");
                    DynamicObject thanksLetter =
                            thanksLetterService.getThanksLetterByProjectId(projectId, "id");
                    // The three refusing branches differ only in the tip: both documents exist,
                    // only the win notice exists, or only the thanks letter exists.
                    if (null != winNotice && null != thanksLetter) {
                        args.setCancel(true);
                        this.getView()
                                .showTipNotification(
                                        ResManager.loadKDString("已发送中标通知书和感谢信，不允许反审核。", "BidDecisionListUI_3",
                                                "scm-bid-formplugin", new Object[] {}));
                        return;
                    } else if (null != winNotice) {
                        args.setCancel(true);
                        this.getView().showTipNotification(
                                ResManager.loadKDString("已发送中标通知书，不允许反审核。", "BidDecisionListUI_4", "scm-bid-formplugin", new Object[] {}));
                        return;
                    } else if (null != thanksLetter) {
                        args.setCancel(true);
                        this.getView()
                                .showTipNotification(
                                        ResManager.loadKDString("已发送感谢信，不允许反审核。", "BidDecisionListUI_5",
                                                "scm-bid-formplugin", new Object[] {}));
                        return;
                    } else {

                        // This is reached only when neither document exists for the project. The
                        // deletes run here in the before-hook, one row at a time as each row
                        // passes, ahead of the unaudit itself.
                        winNoticeService.deleteWinNoticeByProjectId(projectId);
                        thanksLetterService.deleteThanksLetterByProjectId(projectId);
                    }
                }
            }

        } else if (StringUtils.equals(formOperate.getOperateKey(), "releasedescacco")) {
            // 校验数据行数
            // 多选标识
            ListSelectedRowCollection src = ((IListView) this.getView()).getSelectedRows();
            // Release, view and revoke of the announcement follow one pattern. At most one row may
            // be selected and a current row must exist. Then a permission is checked with a
            // branch-specific code against the first selected org and this app. The actual work
            // happens later in afterDoOperation.
            if (src != null && src.size() > 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("发布中标公告不允许多选。", "BidDecisionListUI_6", "scm-bid-formplugin", new Object[] {}));
                args.setCancel(true);
                return;
            }
            // 单选标识
            ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            if (sr == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择对应的行。", "BidDecisionListUI_7", "scm-bid-formplugin", new Object[] {}));
                args.setCancel(true);
                return;
            }
            // Permission is checked against the decision form id that FormTypeConstants returns
            // for this plugin class, so every announcement branch uses the same form id with its
            // own permission code.
            boolean hasPermission =
                    PermissionHepler.checkPermission("QXX0117", orgId, appId, FormTypeConstants.getFormConstant("decision", this.getClass()));
            if (!hasPermission) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("没有发布中标公告的权限。", "BidDecisionListUI_8", "scm-bid-formplugin", new Object[] {}));
                args.setCancel(true);
                return;
            }
        } else if (StringUtils.equals(formOperate.getOperateKey(), "checkdescacco")) {
            // 校验数据行数
            // 多选标识
            ListSelectedRowCollection src = ((IListView) this.getView()).getSelectedRows();
            if (src != null && src.size() > 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("查看中标公告不允许多选。", "BidDecisionListUI_9", "scm-bid-formplugin", new Object[] {}));
                args.setCancel(true);
                return;
            }
            // 单选标识
            ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            if (sr == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择对应的行。", "BidDecisionListUI_7", "scm-bid-formplugin", new Object[] {}));
                args.setCancel(true);
                return;
            }
            boolean hasPermission =
                    PermissionHepler.checkPermission("QXX0118", orgId, appId, FormTypeConstants.getFormConstant("decision", this.getClass()));
            if (!hasPermission) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("没有查看中标公告的权限。", "BidDecisionListUI_10", "scm-bid-formplugin", new Object[] {}));
                args.setCancel(true);
                return;
            }
        } else if (StringUtils.equals(formOperate.getOperateKey(), "revokedescacco")) {
            // 校验数据行数
            // 多选标识
            ListSelectedRowCollection src = ((IListView) this.getView()).getSelectedRows();
            if (src != null && src.size() > 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("撤销中标公告不允许多选。", "BidDecisionListUI_11", "scm-bid-formplugin", new Object[] {}));
                args.setCancel(true);
                return;
            }
            // 单选标识
            ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            if (sr == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择对应的行。", "BidDecisionListUI_7", "scm-bid-formplugin", new Object[] {}));
                args.setCancel(true);
                return;
            }
            boolean hasPermission =
                    PermissionHepler.checkPermission("QXX0119", orgId, appId, FormTypeConstants.getFormConstant("decision", this.getClass()));
            if (!hasPermission) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("没有撤销中标公告的权限。", "BidDecisionListUI_12", "scm-bid-formplugin", new Object[] {}));
                args.setCancel(true);
                return;
            }
        } else if (StringUtils.equals(formOperate.getOperateKey(), "submit")) {
            // First pass: the option has no afterconfirm variable, so the selected decisions are
            // checked, and a failed check cancels the submit and shows a confirm. On Yes,
            // confirmCallBack reruns submit with afterconfirm already set. tryGetVariableValue
            // then succeeds and this whole block is skipped.
            RefObject<String> afterConfirm=new RefObject<>();
            if(!formOperate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm)) {
                ListSelectedRowCollection rows =((IListView)this.getView()).getSelectedRows();
                Object[] pkArray=new Object[rows.size()];
                for (int i = 0; i<rows.size(); i++) {
                    pkArray[i]=rows.get(i).getPrimaryKeyValue();
                }
                boolean flag = false;
                // Full decisions are loaded in one call, so section and supplier entries can be
                // walked below.
                DynamicObject[] coll = BusinessDataServiceHelper.load(pkArray , EntityMetadataCache.getDataEntityType(FormTypeConstants.getFormConstant("decision", this.getClass())));
                // The outer loop stops after the first decision that sets flag. At most one
                // missing-data confirm is raised, even when several selected decisions lack data.
                for (int i = 0; i< coll.length && !flag; i++) {
                    DynamicObject dataEntity = coll[i];
                    Object bidDecisionId = dataEntity.get("id");
                    // The decision is loaded again on its own to read its bid project. The
                    // project's rate-bidding switch and document type decide which supplier fields
                    // are required.
                    DynamicObject bidDecision = BusinessDataServiceHelper.loadSingle(bidDecisionId,FormTypeConstants.getFormConstant("decision", this.getClass()));
                    DynamicObject bidProject = bidDecision.getDynamicObject("bidproject");
                    boolean isratebidding = (boolean)bidProject.get("isratebidding");
                    String docType = bidProject.getString("doctype");
                    DynamicObjectCollection sections = dataEntity.getDynamicObjectCollection("bidsection");
                    if(sections!=null && !sections.isEmpty()) {
                        for (int j = 0; j < sections.size() && !flag; j++) {
                            DynamicObject section = sections.get(j);
                            DynamicObjectCollection supEntries = section.getDynamicObjectCollection("supplierentry");
                            for (DynamicObject supplier : supEntries) {
                                DynamicObjectCollection techFile = supplier.getDynamicObjectCollection("techfile_new");
                                DynamicObjectCollection commFile = supplier.getDynamicObjectCollection("commfile_new");
                                // A supplier entry sets flag when required data is missing. Rate
                                // bidding needs non-null, non-zero finalrate and rate plus a
                                // commercial file. Price bidding needs a non-null, non-zero
                                // finalprice plus a commercial file. Both also need a technical
                                // file when the doc type equals BidOpenTypeEnum.MULTI. Example:
                                // rate bidding with rate 0.05, finalrate 0 and one commercial file
                                // sets flag, because finalrate is zero.
                                if (isratebidding) {
                                    BigDecimal finalRate = supplier.getBigDecimal("finalrate");
                                    BigDecimal rate = supplier.getBigDecimal("rate");
                                    if (finalRate == null || rate == null || commFile.size() == 0
                                        || finalRate.compareTo(BigDecimal.ZERO) == 0
                                            || rate.compareTo(BigDecimal.ZERO) == 0
                                            || (techFile.size()==0
                                            && BidOpenTypeEnum.MULTI.getValue().equals(docType))) {
                                        flag = true;
                                        // break leaves only the supplier loop; the section loop's
                                        // !flag condition ends the remaining sections.
                                        break;
                                    }
                                } else {
                                    BigDecimal finalprice = supplier.getBigDecimal("finalprice");
                                    if (finalprice == null || commFile.size() == 0 || finalprice.compareTo(BigDecimal.ZERO)==0
                                            || (techFile.size()==0
                                            && BidOpenTypeEnum.MULTI.getValue().equals(docType))) {

                                        flag = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // For missing data, the amount tips from checkPurEntryData are numbered first,
                    // then the fixed file-or-zero tip is added with the next number. Example: two
                    // amount tips give "1、tipA", "2、tipB", then "3、" and the fixed tip, each
                    // amount tip ending in \r\n. With no amount tips, the fixed tip stands alone
                    // without a number.
                    if(flag){
                        args.setCancel(true);
                        List<String> confirmTips = checkPurEntryData(formOperate.getOperateKey(),dataEntity);
                        StringBuilder s=new StringBuilder();
                        int j = 0;
                        if(confirmTips!=null && confirmTips.size() >0 ) {
                            for (String confirmTip : confirmTips) {
                                String value = (++j) + "、" + confirmTip + "\r\n";
                                s.append(value);
                            }
                        }
                        // The callback id "submit" is the value confirmCallBack matches before it
                        // reruns the operation.
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit", this);
                        // Only the wording differs: rate bidding names the rate field, and price
                        // bidding names the final tax-inclusive price.
                        if(isratebidding){
                            if(!s.toString().isEmpty()){
                                String value = (++j) + "、";
                                s.append(value);
                            }
                            s.append(ResManager.loadKDString("存在未上传标书或“费率”为0的分录。","BidDecisionListUI_64",
                                    "scm-bid-formplugin",new Object[]{}));

                            this.getView().showConfirm(
                                    null, s.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                        }else{
                            if(!s.toString().isEmpty()){
                                String value = (++j) + "、";
                                s.append(value);
                            }
                            s.append(ResManager.loadKDString("存在未上传标书或“最终价（含税价）”为0的分录。","BidDecisionListUI_65",
                                    "scm-bid-formplugin",new Object[]{}));
                            this.getView().showConfirm(
                                    null, s.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                        }
                    }else {

                        //中标金额相关
                        List<String> confirmTips = checkPurEntryData(formOperate.getOperateKey(), dataEntity);
                        // With no missing data, only amount tips can stop the submit. A single tip
                        // is shown unnumbered; two or more are numbered 1、, 2、 and so on, one per
                        // line. An empty or null list lets the submit go ahead with no confirm.
                        StringBuilder s = new StringBuilder();
                        if (confirmTips != null && confirmTips.size() > 0) {
                            args.setCancel(true);
                            if (confirmTips.size() == 1) {
                                String[] tips = confirmTips.toArray(new String[0]);
                                String value = tips[0] + "\r\n";
                                s.append(value);
                            } else {
                                int j = 0;
                                for (String confirmTip : confirmTips) {
                                    String value = (++j) + "、" + confirmTip + "\r\n";
                                    s.append(value);
                                }
                            }
                            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit", this);
                            this.getView().showConfirm(
                                    null, s.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                        }
                    }
                }
                // The flag is written on the option after the checks finish, whether or not the
                // submit was cancelled above.
                formOperate.getOption().setVariableValue(OPPARAM_AFTERCONFIRM,"true");
            }
        } else if (StringUtils.equals(formOperate.getOperateKey(), "issuewinnotice")) {
            // Entity ids are built from the app prefix, so the app "bid" gives "bid_winnotice" and
            // "bid_thanksletter". The issue and view helpers use these ids as form ids, and the
            // issue helper branches on the text after the underscore.
            this.issueWinNoticeAndThanksLetter(args, this.getAppId() + "_" + "winnotice");
        } else if (StringUtils.equals(formOperate.getOperateKey(), "viewwinnotice")) {
            this.viewWinNoticeAndThanksLetter(args, this.getAppId() + "_" + "winnotice");
        } else if (StringUtils.equals(formOperate.getOperateKey(), "issuethanksletter")) {
            this.issueWinNoticeAndThanksLetter(args, this.getAppId() + "_" + "thanksletter");
        } else if (StringUtils.equals(formOperate.getOperateKey(), "viewthanksletter")) {
            this.viewWinNoticeAndThanksLetter(args, this.getAppId() + "_" + "thanksletter");
        } else if ("push".equals(formOperate.getOperateKey())) {
            // For push, only the selection size is checked here; the push itself is left to the
            // platform operation.
            this.pushScmcContract(args);
        }
    }

    /**
     * Reads the rows carried by the operation args, not the view. More than one row cancels with a
     * tip; zero or one row passes through.
     */
    protected void pushScmcContract(final BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        if(listSelectedData.size()>1){
            this.getView().showTipNotification(ResManager.loadKDString("不允许同时操作多条数据。",
                    "BidDecisionListUI_41",
                    "scm-bid-formplugin", new Object[] {}));
            args.setCancel(true);
            return;
        }
    }
    /**
     * @return currentAppId
     */
    protected String getAppId(){
        // Returns the text before the first underscore of the list's bill form id, so
        // "bid_decision" gives "bid". A form id without an underscore is returned whole.
        return ((IListView) this.getView()).getBillFormId().split("_")[0];
    }

    /**
     * @Description //确认供应商中标金额是否正确
     * **/
    protected List<String> checkPurEntryData(String operateKey, DynamicObject dataEntity) {
        // Builds the amount warnings for one decision by comparing amounts with the bottom totals
        // from getSectionTotalBotAmountMap. Three levels are checked: each recommended supplier's
        // final price, each section's sum of recommended final prices, and, with multi-section on,
        // the bill header amount against its base price and control amount. A limit that is absent
        // or not positive turns its check off. An empty list means nothing exceeds a limit.
        List<String> list = new ArrayList<>(16);
        // 各标段标底汇总金额
        Map<String, BigDecimal> totalSectionBotAmountMap = getSectionTotalBotAmountMap(dataEntity);
        //是否启动标段
        Boolean enableMultiSection = dataEntity.getDynamicObject("bidproject").
                getBoolean("enablemultisection");
        // 事先处理标段总供应商最终价，储存到map中
        DynamicObjectCollection bidSectionCol = dataEntity.getDynamicObjectCollection("bidsection");
        // <标段名称,标段供应商总和>
        Map<String, BigDecimal> sectionAmountMap = new HashMap<>();
        // 逐标段汇总推荐供应商最终价
        for (DynamicObject bidSection : bidSectionCol) {
            BigDecimal sectionTotalFinalPrice = BigDecimal.ZERO;
            String sectionName = bidSection.getString("sectionname");
            // Keys are the section name text plus a suffix. A bid section finds its limits only
            // when a bottom section carries exactly the same name; otherwise both limits fall back
            // to zero and its checks are skipped.
            String totalControlKey = String.format("%s%s", sectionName, "totalControl");
            String totalFinalKey = String.format("%s%s",sectionName,"totalFinal");
            BigDecimal botTotalControlAmount = totalSectionBotAmountMap.get(totalControlKey) == null ? BigDecimal.ZERO : totalSectionBotAmountMap.get(totalControlKey);
            BigDecimal botTotalFinalAuAmount = totalSectionBotAmountMap.get(totalFinalKey) == null ? BigDecimal.ZERO : totalSectionBotAmountMap.get(totalFinalKey);
            DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
            for (DynamicObject supplierEntry : supplierEntryCol) {
                boolean isrecommended = supplierEntry.getBoolean("isrecommended");
                // 若当前供应商参与定标
                if (isrecommended) {
                    BigDecimal finalPrice = supplierEntry.getBigDecimal("finalprice");
                    DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                    // A recommended supplier is flagged when a positive control total is below its
                    // final price. Example: control total 150 and final price 160 give a warning;
                    // an absent control total, read as zero, gives none. With multi-section off,
                    // the message leaves out the section name.
                    if(botTotalControlAmount.compareTo(BigDecimal.ZERO)>0 && botTotalControlAmount.compareTo(finalPrice)<0){
                        if(enableMultiSection) {
                            list.add(String.format(ResManager.loadKDString("【%1$s】下供应商【%2$s】最终价（含税价）大于标段采购控制金额；",
                                    "BidDecisionListUI_66", "scm-bid-formplugin", new Object[]{}),sectionName,supplier.getString("name")));
                        }else {
                            list.add(String.format(ResManager.loadKDString("供应商【%1$s】最终价（含税价）大于标段采购控制金额；",
                                    "BidDecisionListUI_67", "scm-bid-formplugin", new Object[]{}),
                                    supplier.getString("name")));
                        }
                    }

                    if(botTotalFinalAuAmount.compareTo(BigDecimal.ZERO)>0 && botTotalFinalAuAmount.compareTo(finalPrice)<0){
                        if(enableMultiSection) {
                            list.add(String.format(ResManager.loadKDString("【%1$s】下供应商【%2$s】最终价（含税价）大于该标段标底金额；",
                                    "BidDecisionListUI_68", "scm-bid-formplugin", new Object[]{}),sectionName,supplier.getString("name")));
                        }else {
                            list.add(String.format(ResManager.loadKDString("供应商【%1$s】最终价（含税价）大于标段标底金额；",
                                    "BidDecisionListUI_69", "scm-bid-formplugin", new Object[]{}),
                                    supplier.getString("name")));
                        }
                    }
                    // Only recommended suppliers add to the section total, and that sum feeds the
                    // section-level checks below. Example: limit 150 with recommended prices 90
                    // and 80. Neither price trips the per-supplier check, but the sum 170 exceeds
                    // 150 and raises a section warning.
                    sectionTotalFinalPrice =
                            sectionTotalFinalPrice.add(supplierEntry.getBigDecimal("finalprice"));
                }
            }
            // 将<标段名称,标段中标总金额>存入map
            sectionAmountMap.put(sectionName, sectionTotalFinalPrice);
        }
        if (!sectionAmountMap.isEmpty()) {
            // 遍历标段，判断是否超额
            for (Map.Entry<String, BigDecimal> sectionMap : sectionAmountMap.entrySet()) {
                // 标段最终确定价格
                BigDecimal sectionTotalFinalPrice = sectionMap.getValue();
                // 标段采购控制、标底总金额
                String sectionName = sectionMap.getKey();
                String totalControlKey = String.format("%s%s", sectionName, "totalControl");
                String totalFinalKey = String.format("%s%s",sectionName,"totalFinal");
                BigDecimal botTotalControlAmount = totalSectionBotAmountMap.get(totalControlKey) == null ? BigDecimal.ZERO : totalSectionBotAmountMap.get(totalControlKey);
                BigDecimal botTotalFinalAuAmount = totalSectionBotAmountMap.get(totalFinalKey) == null ? BigDecimal.ZERO : totalSectionBotAmountMap.get(totalFinalKey);

                // This is the same comparison as for each supplier, but against the section sum.
                // Without multi-section, the message speaks of the total award amount instead of a
                // named section.
                if(botTotalControlAmount.compareTo(BigDecimal.ZERO)>0 && botTotalControlAmount.
                        compareTo(sectionTotalFinalPrice)<0){
                    if (enableMultiSection) {
                        list.add(String.format(ResManager.loadKDString("【%1$s】中标金额大于该标段采购控制金额；",
                                "BidDecisionListUI_70", "scm-bid-formplugin", new Object[]{}), sectionName));
                    } else {
                        list.add(String.format(ResManager.loadKDString("定标总金额大于采购控制总金额；",
                                "BidDecisionListUI_71", "scm-bid-formplugin", new Object[]{})));
                    }
                }
                if(botTotalFinalAuAmount.compareTo(BigDecimal.ZERO)>0 && botTotalFinalAuAmount.
                        compareTo(sectionTotalFinalPrice)<0){
                    if (enableMultiSection) {
                        list.add(String.format(ResManager.loadKDString("【%1$s】中标金额大于该标段标底最终金额；",
                                "BidDecisionListUI_72", "scm-bid-formplugin", new Object[]{}), sectionName));
                    } else {
                        list.add(String.format(ResManager.loadKDString("定标金额大于标底最终金额。；",
                                "BidDecisionListUI_73", "scm-bid-formplugin", new Object[]{})));
                    }
                }
            }
        }
        // 启用多标段时，校验单据总金额
        if(enableMultiSection){
            // Header-level checks run only with multi-section on. They compare the bill's amount
            // with its base price and with its control amount, and each check needs its limit to
            // be positive.
            BigDecimal excTaxControlAmount = dataEntity.getBigDecimal("controlamount");
            BigDecimal basePrice = dataEntity.getBigDecimal("baseprice");
            BigDecimal excTaxAmount = dataEntity.getBigDecimal("amount");

            if(basePrice.compareTo(BigDecimal.ZERO)>0 && basePrice.compareTo(excTaxAmount)<0){
                list.add(ResManager.loadKDString("定标总金额大于标底总金额；", "BidDecisionListUI_74",
                        "scm-bid-formplugin", new Object[]{}));
            }
            if(excTaxControlAmount.compareTo(BigDecimal.ZERO)>0 && excTaxControlAmount.compareTo(excTaxAmount)<0){
                list.add(ResManager.loadKDString("定标总金额大于采购控制总金额；", "BidDecisionListUI_71",
                        "scm-bid-formplugin", new Object[]{}));
            }
        }
        return list;
    }
    /**
     * @param dataEntity 定标单据
     * @Description //获取全部标段标底信息
     * @return 以标段名称加金额类型为键的标底汇总金额
     **/
    protected Map<String, BigDecimal> getSectionTotalBotAmountMap(DynamicObject dataEntity) {

        // Sums botcontrolamount and finalauditamount over the entries of each bottom section. Only
        // a positive sum is stored, so a zero sum leaves its key absent and callers read it as
        // zero. Example: bottom section "Lot1" with entries (100, 90) and (50, 40) gives
        // Lot1totalControl = 150 and Lot1totalFinal = 130. Bottom sections with the same name
        // overwrite each other.
        Map<String ,BigDecimal> botSectionTotalAmountMap = new HashMap<>(16);
        DynamicObjectCollection bottomSectionCol = dataEntity.getDynamicObjectCollection("bottomsection");
        if (bottomSectionCol != null && bottomSectionCol.size() > 0) {
            for (DynamicObject bottomSection : bottomSectionCol) {
                String sectionName = bottomSection.getString("botsectionname");
                // 标底分录集合
                DynamicObjectCollection bottomEntryCol = bottomSection.getDynamicObjectCollection("bottomentry");

                BigDecimal sectionTotalBotControlAmount = BigDecimal.ZERO;
                BigDecimal sectionTotalFinalAuditAmount = BigDecimal.ZERO;
                for (DynamicObject bottomEntry : bottomEntryCol) {
                    sectionTotalBotControlAmount = sectionTotalBotControlAmount.
                            add(bottomEntry.getBigDecimal("botcontrolamount"));

                    sectionTotalFinalAuditAmount = sectionTotalFinalAuditAmount.
                            add(bottomEntry.getBigDecimal("finalauditamount"));
                }
                String totalControlKey = String.format("%s%s", sectionName, "totalControl");
                String totalFinalKey = String.format("%s%s",sectionName,"totalFinal");

                if (sectionTotalBotControlAmount.compareTo(BigDecimal.ZERO) > 0) {
                    botSectionTotalAmountMap.put(totalControlKey, sectionTotalBotControlAmount);
                }

                if (sectionTotalFinalAuditAmount.compareTo(BigDecimal.ZERO) > 0) {
                    botSectionTotalAmountMap.put(totalFinalKey, sectionTotalFinalAuditAmount);
                }
            }
        }
        return botSectionTotalAmountMap;
    }
    /**
     * Checks that a win notice or thanks letter can be issued for the one selected decision, then
     * opens the issuing form; every refusal cancels the operation. The document kind is the text
     * after the first underscore of entityTypeId. The decision must have bill status C, S or R.
     * One section opens the form directly; several open a section picker, which returns through
     * closedCallBack to openSonPage. A decision with no sections does nothing.
     */
    protected void issueWinNoticeAndThanksLetter(final BeforeDoOperationEventArgs args, final String entityTypeId) {
        boolean noticeOrThanksLetter = "winnotice".equals(entityTypeId.split("_")[1]);
        String tips = noticeOrThanksLetter ? ResManager.loadKDString( "中标通知书", "BidDecisionListUI_18", "scm-bid-formplugin", new Object[] {}) : ResManager.loadKDString( "感谢信", "BidDecisionListUI_19", "scm-bid-formplugin", new Object[] {});
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        if (selectedRows.size() > 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("不允许操作多条数据。", "BidDecisionListUI_15", "scm-bid-formplugin", new Object[] {}));
            args.setCancel(true);
            return;
        }
        if (selectedRows.size() == 0) {
            return;
        }
        // The primary key is cast to the primitive long, so the list must supply a Long key for
        // the selected row.
        long primaryKeyValue = (long) selectedRows.get(0).getPrimaryKeyValue();
        DynamicObject decision = BusinessDataServiceHelper.loadSingle(primaryKeyValue,
                EntityMetadataCache.getDataEntityType(FormTypeConstants.getFormConstant("decision", this.getClass())));
        if (decision == null) {
            this.getView().showTipNotification(ResManager.loadKDString( "您操作的数据可能已被删除，请刷新后重试。", "BidDecisionListUI_16",
                    "scm-bid-formplugin", new Object[] {}));
            args.setCancel(true);
            return;
        }

        String billStatus = decision.getString("billstatus");
        if (!"C".equals(billStatus) && !"S".equals(billStatus)
                && !"R".equals(billStatus)) {
            this.getView().showTipNotification(
                    String.format( ResManager.loadKDString( "仅支持对已审核的数据发布%s。", "BidDecisionListUI_17",
                            "scm-bid-formplugin", new Object[] {}), tips));
            args.setCancel(true);
            return;
        }
        DynamicObject bidProject = decision.getDynamicObject("bidproject");
        DynamicObjectCollection section = decision.getDynamicObjectCollection("bidsection");
        if (section.size() == 1) {
            // With one section, issuing is refused when that section's sent flag for this document
            // kind is already set.
            boolean flag = noticeOrThanksLetter ? section.get(0).getBoolean("issendwinnotice") : section.get(0).getBoolean("issendthanksletter");
            if (flag) {
                String bidDecisionListUI_20 =
                        String.format(ResManager.loadKDString( "该招标项不存在未发布%1$s的供应商，不允许发布。", "BidDecisionListUI_48",
                                "scm-bid-formplugin", new Object[] {}), tips);
                this.getView().showTipNotification(bidDecisionListUI_20);
                args.setCancel(true);
            } else {

                // A thanks letter needs a supplier that was not recommended. A section with a
                // single supplier entry is refused, and so is one where every entry is
                // recommended; the loop stops at the first entry that is not recommended. Example:
                // three entries, two recommended and one not, turn hasUnSendThanksLetter false,
                // and the form opens.
                if(!noticeOrThanksLetter) {
                    DynamicObjectCollection supplierentry = section.get(0).getDynamicObjectCollection("supplierentry");
                    if (supplierentry.size() == 1) {
                        String bidDecisionListUI_20 =
                                String.format(
                                        ResManager.loadKDString(
                                                "该招标项不存在未发布%1$s的供应商，不允许发布。",
                                                "BidDecisionListUI_48", "scm-bid-formplugin", new Object[]{}), tips);
                        this.getView().showTipNotification(bidDecisionListUI_20);
                        args.setCancel(true);
                        return;
                    }

                    boolean hasUnSendThanksLetter=true;
                    for (DynamicObject row : supplierentry) {
                        boolean isrecommended = row.getBoolean("isrecommended");
                        if(!isrecommended){
                            hasUnSendThanksLetter = false;
                            break;
                        }
                    }
                    if(hasUnSendThanksLetter){
                        String bidDecisionListUI_20 =
                                String.format(
                                        ResManager.loadKDString(
                                                "该招标项不存在未发布%1$s的供应商，不允许发布。",
                                                "BidDecisionListUI_48", "scm-bid-formplugin", new Object[]{}), tips);
                        this.getView().showTipNotification(bidDecisionListUI_20);
                        args.setCancel(true);
                        return;
                    }
                }
                openWinNoticeEditSingleSection(section, decision, bidProject, entityTypeId);
            }
        } else if (section.size() > 1) {
            // With several sections, issuing is refused only when every section already has its
            // sent flag set. The first unsent section ends the loop and opens the picker, where
            // the user chooses the section.
            boolean flag = true;
            boolean isSend = true;
            for (DynamicObject row : section) {
                isSend = noticeOrThanksLetter ? row.getBoolean("issendwinnotice") : row.getBoolean("issendthanksletter");
                if (isSend) {
                    continue;
                } else {
                    flag = false;
                    break;
                }
            }
            if (flag) {
                String bidDecisionListUI_20 = String.format( ResManager.loadKDString(
                        "该招标项不存在未发布%1$s的供应商，不允许发布。", "BidDecisionListUI_48",
                        "scm-bid-formplugin", new Object[] {}), tips);
                this.getView().showTipNotification(bidDecisionListUI_20);
                args.setCancel(true);
                return;
            } else {
                openSelectSectionEdit(decision, section, noticeOrThanksLetter);
                return;
            }

        } else {
            return;
        }

    }

    /**
     * Opens the section picker modally and passes it the section collection, the decision id, and
     * "notice" or "letter". The close callback's action id is the "selectsection" form constant,
     * which closedCallBack matches to continue in openSonPage. openSonPage reads noticeOrLetter
     * and sectionId from the returned map.
     */
    protected void openSelectSectionEdit(final DynamicObject decision, final DynamicObjectCollection section,
                                         final boolean noticeOrThanksLetter) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FormTypeConstants.getFormConstant("selectsectionlist", this.getClass()));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCustomParam("sectionCollection", section);
        showParameter.setCustomParam("bidDecisionId", decision.getLong("id"));
        showParameter.setCustomParam("noticeOrLetter", noticeOrThanksLetter ? "notice" : "letter");
        CloseCallBack closeCallBack = new CloseCallBack(this, FormTypeConstants.getFormConstant("selectsection", this.getClass()));
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 当只存在一个标段时，直接弹出中标通知书/感谢书编辑界面
     * @Param: [sectionColl, decision, bidProject, entityTypeId]
     */
    protected void openWinNoticeEditSingleSection(final DynamicObjectCollection sectionColl,
                                                  final DynamicObject decision, final DynamicObject bidProject, final String entityTypeId) {
        // Opens the notice or letter form in a new main tab, with the section id, decision id and
        // section name as custom parameters. If a record of entityTypeId already exists for the
        // bid project, its id becomes the page's primary key and that record opens for editing;
        // otherwise the key stays null. The lookup filters by project only, not by section.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(entityTypeId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        DynamicObject sectionDynamicObject = sectionColl.get(0);
        showParameter.setCustomParam("sectionId", sectionDynamicObject.get("id"));
        showParameter.setCustomParam("bidDecisionId", decision.getLong("id"));
        showParameter.setCustomParam("sectionName", sectionDynamicObject.getString("sectionname"));
        Object id = null;
        if (bidProject != null) {
            QFilter qFilter = new QFilter("bidproject.id", "=", bidProject.getLong("id"));
            DynamicObject winnoticeOrThanksLetter = QueryServiceHelper.queryOne(entityTypeId, "id", new QFilter[] {qFilter});
            if (winnoticeOrThanksLetter != null) {
                id = winnoticeOrThanksLetter.get("id");
            }
        }
        showParameter.setPkId(id);
        showParameter.setHasRight(true);
        showParameter.setStatus(OperationStatus.EDIT);
        this.getView().showForm(showParameter);
    }

    /**
     * 查看中标通知书/感谢书
     * @Param: [args, entityTypeId]
     */
    protected void viewWinNoticeAndThanksLetter(final BeforeDoOperationEventArgs args, final String entityTypeId) {
        // Opens the list of notices or letters for the selected decision. The decision is read
        // with a light query that leaves out bill status XX. queryOne returns plain fields, so
        // bidproject is read as the project id with getLong. The list receives the project id and
        // decision id as custom parameters.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        if (selectedRows.size() > 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("不允许操作多条数据。", "BidDecisionListUI_15", "scm-bid-formplugin", new Object[] {}));
            args.setCancel(true);
            return;
        }
        if (selectedRows.size() == 0) {
            return;
        }
        long primaryKeyValue = (long) selectedRows.get(0).getPrimaryKeyValue();

        DynamicObject decision = QueryServiceHelper.queryOne(FormTypeConstants.getFormConstant("decision", this.getClass()),
                "billstatus,bidproject", new QFilter[]{new QFilter("id", "=", primaryKeyValue), new QFilter("billstatus", "!=", "XX")});
        if (decision == null) {
            this.getView().showTipNotification(ResManager.loadKDString( "您操作的数据可能已被删除，请刷新后重试。", "BidDecisionListUI_16",
                    "scm-bid-formplugin", new Object[] {}));
            args.setCancel(true);
            return;
        }
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(entityTypeId);
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setCustomParam("bidproject", decision.getLong("bidproject"));
        listShowParameter.setCustomParam("decisionId", primaryKeyValue);
        this.getView().showForm(listShowParameter);
    }

    /**
     * Reruns submit only when the confirm from the submit checks is answered Yes. The new option
     * carries afterconfirm, so beforeDoOperation skips the checks this time. Any other answer
     * leaves the submit cancelled.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("submit".equals(messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult()==MessageBoxResult.Yes){
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
            this.getView().invokeOperation("submit",operateOption);
        }
    }

    /**
     * Runs after the platform operation. After a successful unaudit, decision announcements are
     * deleted for the project of every selected row; a failed unaudit leaves them. The three
     * announcement keys hand the current row to their helpers without reading the operation
     * result.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (StringUtils.equals(operateKey,"unaudit") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
            if (null != rows && rows.size() > 0) {
                for (ListSelectedRow row : rows) {
                    Object pkvalue = row.getPrimaryKeyValue();
                    Object pkid = annocumentService.getProjectPKId(pkvalue);
                    annocumentService.deleteAnnouncementByProId(pkid,
                            "decision");
                }
            }
        }else if (StringUtils.equals(operateKey,"releasedescacco")) {
        	ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            itemClickAnnouncementProMsg(sr);
        }else if (StringUtils.equals(operateKey,"checkdescacco")) {
        	ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            itemClickCheckAnnouncement(sr);
        }else if (StringUtils.equals(operateKey,"revokedescacco")) {
        	ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            itemClickRevokeAnnouncement(sr);
        }
    }
    /** 中标公告 **/
    private void itemClickAnnouncementProMsg(ListSelectedRow sr) {
        // 单条数据的参数行ID
        Object id = sr.getPrimaryKeyValue();
        // In the release flow, only public-bidding projects qualify, and only decisions whose
        // status is AUDITED, SIGNED or PARTSIGNED. Sections that already have a decision
        // announcement are dropped from the section list, and if none remain a tip is shown. The
        // choice between direct entry and the section picker uses the section count taken before
        // the drop.
        Object pkid = annocumentService.getProjectPKId(id);
        DynamicObject project =
                BusinessDataServiceHelper.loadSingle(pkid,FormTypeConstants.getFormConstant("project", this.getClass()));
        long mainOrgId = sr.getMainOrgId();
        if (BidModeHelper.isPublicBidding(project)) {
            if (!BillStatusEnum.AUDITED.getVal().equals(sr.getBillStatus())
                    && !BillStatusEnum.SIGNED.getVal().equals(sr.getBillStatus())
                    && !BillStatusEnum.PARTSIGNED.getVal().equals(sr.getBillStatus())) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("您选择的记录非已审批状态，不允许发布中标公告。", "BidDecisionListUI_23",
                                "scm-bid-formplugin", new Object[] {}));
            } else {
                Map<String, Object> pidAndSecColMap = annocumentService.getPidAndSecCol(id);
                if (pidAndSecColMap != null) {
                    List<Map<String, Object>> sectionList =
                            (List) pidAndSecColMap.get("sectionList");
                    if (sectionList != null && sectionList.size() > 0) {
                    	
                        // 去除已经存在中标公告的标段，全部存在时直接提示
                        DynamicObject[] announcements = BusinessDataServiceHelper
                                .load(getOpenFormId("announcement"), "section",
                                        new QFilter[] {new QFilter("bidproject", "=",
                                                project.getPkValue().toString())});
                        // Announcement sections and section keys are compared as strings, so both
                        // must render the same text to match.
                        Set<String> isExitSectionSet = Arrays.stream(announcements)
                                .map(item -> item.getString("section"))
                                .collect(Collectors.toSet());
                        int sectionSum = sectionList.size();
                        Iterator<Map<String, Object>> iterator = sectionList.iterator();
                        while (iterator.hasNext()) {
                            Map<String, Object> section = iterator.next();
                            if (isExitSectionSet
                                    .contains(section.get("sectionPkid").toString())) {
                                iterator.remove();
                            }
                        }
                        if (sectionList.size() == 0) {
                            this.getView().showTipNotification(ResManager.loadKDString(
                                    "该招标项不存在未发布中标公告的标段，不允许发布。", "BidDecisionListUI_62", "scm-bid-formplugin", new Object[] {}));
                            return;
                        }
                        // sectionSum is the count before filtering. Example: three sections, two
                        // already announced. One section remains, but sectionSum is 3, so the
                        // picker still opens and lists just that one. With one section and no
                        // announcement, a new announcement opens directly with the remaining list.
                        if(sectionSum == 1) {
                            BillShowParameter showParameter = new BillShowParameter();
                            showParameter.setFormId(getOpenFormId("announcement"));
                            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                            showParameter.setStatus(OperationStatus.ADDNEW);
                            showParameter.setCustomParam("dbid", id);
                            showParameter.setCustomParam("pkid", pkid);
                            showParameter.setCustomParam("mainOrgId", mainOrgId);
                            showParameter.setCustomParam("parentType",
                                    "decision");
                            showParameter.setCustomParam("sectionList", sectionList);
                            showParameter.setCaption(
                                    ResManager.loadKDString("中标公告", "BidDecisionListUI_22", "scm-bid-formplugin", new Object[] {}));
                            showParameter.setHasRight(true);
                            this.getView().showForm(showParameter);
                        } else if(sectionSum > 1){
                            // The picker receives operType opendecianno. closedCallBack reads it
                            // back and opens a new announcement for the chosen index only.
                            FormShowParameter showParameter = new FormShowParameter();
                            String formId = getOpenFormId("annosection");
                            showParameter.setFormId(formId);
                            showParameter.getOpenStyle().setShowType(ShowType.Modal);
                            showParameter.setStatus(OperationStatus.VIEW);
                            showParameter.setCustomParam("sectionList", sectionList);
                            showParameter.setCustomParam("pkid", pkid);
                            showParameter.setCustomParam("id", id);
                            showParameter.setCustomParam("dbid", id);
                            showParameter.setCustomParam("mainOrgId", mainOrgId);
                            showParameter.setCustomParam("parentType",
                                    "decision");
                            showParameter.setCustomParam("operType", "opendecianno");
                            showParameter.setCloseCallBack(new CloseCallBack(this, formId));
                            showParameter.setHasRight(true);
                            this.getView().showForm(showParameter);
                        }
                    }
                }
            }
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("您选择的记录非公开招标，不允许发布中标公告。", "BidDecisionListUI_24",
                            "scm-bid-formplugin", new Object[] {}));
        }
    }

    /** 查看公告 **/
    private void itemClickCheckAnnouncement(ListSelectedRow sr) {
        // 单条数据的参数行ID
        Object id = sr.getPrimaryKeyValue();
        // The view flow uses the same public-bidding and status rules as release, but a null
        // project gets the not-public tip before isPublicBidding is called. It opens the decision
        // announcement list and passes projectPkid from the section map; no section is picked.
        Object pkid = annocumentService.getProjectPKId(id);
        long mainOrgId = sr.getMainOrgId();
        DynamicObject project =
                BusinessDataServiceHelper.loadSingle(pkid,FormTypeConstants.getFormConstant("project", this.getClass()));
        if (project != null && BidModeHelper.isPublicBidding(project)) {
            if (!BillStatusEnum.AUDITED.getVal().equals(sr.getBillStatus())
                    && !BillStatusEnum.SIGNED.getVal().equals(sr.getBillStatus())
                    && !BillStatusEnum.PARTSIGNED.getVal().equals(sr.getBillStatus())) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("您选择的记录非已审批状态，不允许查看中标公告。", "BidDecisionListUI_26",
                                "scm-bid-formplugin", new Object[] {}));
            } else {
                Map<String, Object> pidAndSecColMap = annocumentService.getPidAndSecCol(id);
                if (pidAndSecColMap != null) {
                    Object projectPkid = pidAndSecColMap.get("projectPkid");
                    ListShowParameter showParameter = new ListShowParameter();
                    showParameter.setBillFormId(getOpenFormId("announcement"));
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setCustomParam("parentType", "decision");
                    showParameter.setCustomParam("projectPkid", projectPkid);
                    this.getView().showForm(showParameter);
                }
            }
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("您选择的记录非公开招标，不允许查看中标公告。", "BidDecisionListUI_27",
                            "scm-bid-formplugin", new Object[] {}));
        }
    }

    /** 撤销中标公告 **/
    private void itemClickRevokeAnnouncement(ListSelectedRow sr) {
        // 单条数据的参数行ID
        Object id = sr.getPrimaryKeyValue();
        // In the revoke flow, the project is found through the decision's bidproject and loaded as
        // the app's project entity, such as "bid_project". With one section, the status is read
        // without a section key and reset through changeAnnoStatusToA only when it is RELEASED;
        // any other status or none gives the nothing-to-revoke tip. With several sections, the
        // picker opens with operType revokedescanno.
        Object pkid = annocumentService.getProjectPKId(id);
        long mainOrgId = sr.getMainOrgId();
        DynamicObject decision = BusinessDataServiceHelper.loadSingle(id, "bid_decision",
                "bidproject");
        DynamicObject project = BusinessDataServiceHelper.loadSingle(
                decision.getDynamicObject("bidproject").getPkValue(), this.getAppId() + "_project");
        if (BidModeHelper.isPublicBidding(project)) {
            if (!BillStatusEnum.AUDITED.getVal().equals(sr.getBillStatus())
                    && !BillStatusEnum.SIGNED.getVal().equals(sr.getBillStatus())
                    && !BillStatusEnum.PARTSIGNED.getVal().equals(sr.getBillStatus())) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("您选择的记录非已审批状态，不允许撤销中标公告。", "BidDecisionListUI_30",
                                "scm-bid-formplugin", new Object[] {}));
            } else {
                Map<String, Object> pidAndSecColMap = annocumentService.getPidAndSecCol(id);
                if (pidAndSecColMap != null) {
                    List<Map<String, Object>> sectionList =
                            (List) pidAndSecColMap.get("sectionList");
                    if (sectionList != null && sectionList.size() > 0) {
                        if (sectionList.size() == 1) {
                            String billStatus = annocumentService.getBillStatus(pkid,
                                    "decision");
                            if (billStatus != null) {
                                if (billStatus.equals(BillStatusEnum.RELEASED.getVal())) {
                                    annocumentService.changeAnnoStatusToA(pkid, "decision");
                                    this.getView().showSuccessNotification(ResManager.loadKDString("撤销中标公告成功。",
                                            "BidDecisionListUI_29", "scm-bid-formplugin", new Object[] {}));
                                } else {
                                    this.getView().showTipNotification(ResManager.loadKDString("未发布中标公告，无需撤销。",
                                            "BidDecisionListUI_28", "scm-bid-formplugin", new Object[] {}));
                                }
                            } else {
                                this.getView().showTipNotification(ResManager.loadKDString( "未发布中标公告，无需撤销。",
                                        "BidDecisionListUI_28", "scm-bid-formplugin", new Object[] {}));
                            }
                        } else {
                            FormShowParameter showParameter = new FormShowParameter();
                            String formId = getOpenFormId("annosection");
                            showParameter.setFormId(formId);
                            showParameter.getOpenStyle().setShowType(ShowType.Modal);
                            showParameter.setStatus(OperationStatus.VIEW);
                            showParameter.setCustomParam("sectionList", sectionList);
                            showParameter.setCustomParam("pkid", pkid);
                            showParameter.setCustomParam("id", id);
                            showParameter.setCustomParam("mainOrgId", mainOrgId);
                            showParameter.setCustomParam("operType", "revokedescanno");
                            showParameter.setCloseCallBack(new CloseCallBack(this, formId));
                            this.getView().showForm(showParameter);
                        }
                    }
                }
            }
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("您选择的记录非公开招标，不允许撤销中标公告。", "BidDecisionListUI_31",
                            "scm-bid-formplugin", new Object[] {}));
        }
    }

    /**
     * Guards the tbledit toolbar item. Exactly one row must be selected, still exist, and have
     * status DISBEGIN or SAVE. checkBidDocFinished must also pass before modify is invoked. A
     * failed status or document check cancels the click with a tip.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        if(StringUtils.equals("tbledit",evt.getItemKey())){
            //只有未开始和暂存状态的单据才能编制
            ListSelectedRowCollection  listSelectedRowCollection =((IListView)this.getView()).getSelectedRows();
            if(listSelectedRowCollection.isEmpty() || listSelectedRowCollection.size() == 0){
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BidDecisionListUI_32", "scm-bid-formplugin", new Object[] {}));
                evt.setCancel(true);
                return;
            }
            if(listSelectedRowCollection.size()>1){
                this.getView().showTipNotification(ResManager.loadKDString("不能同时对多条数据进行编制操作。", "BidDecisionListUI_33", "scm-bid-formplugin", new Object[] {}));
                evt.setCancel(true);
                return;
            }
            //验证数据存在性
            Object id =listSelectedRowCollection.get(0).getPrimaryKeyValue();
            QFilter myFilter = new QFilter("id", "=",id);
            DynamicObject exitDecision=QueryServiceHelper.queryOne("bid_decision", "id", new QFilter[] {myFilter});
            if(null==exitDecision) {
                this.getView().showTipNotification(ResManager.loadKDString("数据已经过期，请刷新页面重新操作。", "BidDecisionListUI_1", "scm-bid-formplugin", new Object[] {}));
                return;
            }
            String billstatus=listSelectedRowCollection.get(0).getBillStatus();

            if(!StringUtils.equals(billstatus, BillStatusEnum.DISBEGIN.getVal())
                && !StringUtils.equals(billstatus, BillStatusEnum.SAVE.getVal())) {
                // The decision is loaded only to put its project bill number into the tip; the key
                // is cast to Long.
                DynamicObject bidDecision =service.getBidDecisionSingle((Long) listSelectedRowCollection.get(0).getPrimaryKeyValue());
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString(
                                "%s：只能编制未开始和暂存状态的数据。",
                                "BidDecisionListUI_49", "scm-bid-formplugin", new Object[] {}),bidDecision.getString("bidproject.billno")));
                evt.setCancel(true);
                return;
            }
            //开评标表单是否全部审核
            if (service.checkBidDocFinished(id)) {
                //编制并显示
                this.getView().invokeOperation("modify");
            }else {
                this.getView().showTipNotification(
                        ResManager.loadKDString(
                                "您选择的记录存在未审批的标书编制，不允许编制。",
                                "BidDecisionListUI_35", "scm-bid-formplugin", new Object[] {}));
                evt.setCancel(true);
            }

        }
    }

    /**
     * Handles returns from two pickers, told apart by action id: the announcement section picker
     * and the notice-or-letter section picker. The announcement picker's map carries the original
     * show parameter, the chosen index nowChose, realChonse and sectionid. operType from that
     * parameter picks the branch. A picker closed without return data does nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Map<String, Object> returnmap = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if(StringUtils.equals(closedCallBackEvent.getActionId(), getOpenFormId("annosection"))) {
            if(returnmap!=null) {
                FormShowParameter parameter = (FormShowParameter) returnmap.get("parameter");
                // Both indices are unboxed from Integer, so the picker must include them whenever
                // it returns a map.
                int nowChose = (Integer) returnmap.get("nowChose");
                int realChonse = (Integer) returnmap.get("realChonse");
                Object sectionid = returnmap.get("sectionid");
                Object operType = parameter.getCustomParam("operType");
                Object pkid = parameter.getCustomParam("pkid");
                Long mainOrgId = Long.valueOf(parameter.getCustomParam("mainOrgId").toString());
                if (operType != null && operType.equals("opendecianno")) {
                    Object id = parameter.getCustomParam("id");
                    List<Map<String, Object>> sectionList =
                            (List<Map<String, Object>>) parameter.getCustomParam("sectionList");
                    List<Map<String, Object>> choseSection = new ArrayList<Map<String, Object>>();
                    // nowChose indexes the list sent to the picker, which for release already
                    // leaves out announced sections. The new announcement gets only that one
                    // section, with realChonse passed as sectionCount.
                    choseSection.add(sectionList.get(nowChose));
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId(getOpenFormId("announcement"));
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setCustomParam("sectionCount", realChonse);
                    showParameter.setStatus(OperationStatus.ADDNEW);
                    showParameter.setCustomParam("dbid", id);
                    showParameter.setCustomParam("pkid", pkid);
                    showParameter.setCustomParam("mainOrgId", mainOrgId);
                    showParameter.setCustomParam("parentType",
                            "decision");
                    showParameter.setCustomParam("sectionList", choseSection);
                    showParameter.setCaption(
                            ResManager.loadKDString("中标公告", "BidDecisionListUI_22", "scm-bid-formplugin", new Object[] {}));
                    this.getView().showForm(showParameter);
                } else if (operType != null && operType.equals("checkdecianno")) {
                    // The checkdecianno branch previews an existing announcement for the chosen
                    // section; a null map means none was drafted. purtype is forwarded only when
                    // the picker's parameter carries one.
                    Map<String, Object> map =
                        annocumentService.getAnnouncementPKIdMap(pkid, "decision",sectionid);
                    if (map != null) {
                        FormShowParameter showParameter = new FormShowParameter();
                        showParameter.setFormId(getOpenFormId("announcement_preview"));
                        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        showParameter.setStatus(OperationStatus.VIEW);
                        showParameter.setCustomParam("annomap", map);
                        showParameter.setCustomParam("attachformid",
                            getOpenFormId("announcement"));
                        if (parameter.getCustomParam("purtype") != null) {
                            showParameter.setCustomParam("purtype",
                                    parameter.getCustomParam("purtype"));
                        }
                        this.getView().showForm(showParameter);
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString(
                                "未编制中标公告，不允许查看。", "BidDecisionListUI_25", "scm-bid-formplugin", new Object[] {}));
                    }
                } else if (operType != null && operType.equals("revokedescanno")) {
                    // Per-section revoke follows the same rule as the single-section path, but
                    // passes the chosen section id to the service.
                    String billStatus =
                            annocumentService.getBillStatus(pkid, "decision",sectionid);
                    if (billStatus != null) {
                        if (billStatus.equals(BillStatusEnum.RELEASED.getVal())) {
                            annocumentService.changeAnnoStatusToA(pkid, "decision",sectionid);
                            this.getView().showSuccessNotification(ResManager.loadKDString("撤销中标公告成功。",
                                "BidDecisionListUI_29", "scm-bid-formplugin", new Object[] {}));
                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("未发布中标公告，无需撤销。",
                                "BidDecisionListUI_28", "scm-bid-formplugin", new Object[] {}));
                        }
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("未发布中标公告，无需撤销。",
                            "BidDecisionListUI_28", "scm-bid-formplugin", new Object[] {}));
                    }
                }
            }
        }else {
            // Any other action id is handled only when it equals the selectsection form constant
            // and data came back.
            if (returnmap != null
                    && FormTypeConstants.getFormConstant("selectsection", this.getClass()).equals(closedCallBackEvent.getActionId())) {
                openSonPage(returnmap);
            }
        }
    }

    /**
     * Continues the multi-section notice or letter issue after the picker closes. The decision is
     * reloaded from the first selected list row, so that selection must still be the one the
     * picker was opened for. The chosen section is found by comparing its id text with sectionId.
     * It is refused when its sent flag is set or, for letters, when every supplier entry is
     * recommended.
     */
    protected void openSonPage(final Map<String, Object> returnmap) {
        long decisionId = (long) this.getSelectedRows().get(0).getPrimaryKeyValue();
        DynamicObject decision =
            BusinessDataServiceHelper.loadSingle(decisionId, FormTypeConstants.getFormConstant("decision", this.getClass()));
        String noticeOrLetter = returnmap.get("noticeOrLetter").toString();
        String sectionId = returnmap.get("sectionId").toString();

        BillShowParameter billShowParameter = new BillShowParameter();
        DynamicObject bidProject = decision.getDynamicObject("bidproject");
        String tips = ("notice".equals(noticeOrLetter)) ? ResManager.loadKDString( "中标通知书", "BidDecisionListUI_18",
                "scm-bid-formplugin", new Object[] {}) : ResManager.loadKDString( "感谢信", "BidDecisionListUI_19",
                "scm-bid-formplugin", new Object[] {});
        // Unlike the single-section path, the entity id here comes from FormTypeConstants and not
        // from the app prefix.
        String entityTypeId = "notice".equals(noticeOrLetter) ? FormTypeConstants.getFormConstant("winnotice", this.getClass())
                : FormTypeConstants.getFormConstant("thanksletter", this.getClass());
        DynamicObjectCollection section = decision.getDynamicObjectCollection("bidsection");
        String sectionName = null;
        for (DynamicObject row : section) {
            if (sectionId.equals(row.getString("id"))) {
                sectionName = row.getString("sectionname");
                boolean isSend = ("notice".equals(noticeOrLetter)) ? row.getBoolean("issendwinnotice") : row.getBoolean("issendthanksletter");
                if (isSend) {

                    String bidDecisionListUI_20 = String.format(ResManager.loadKDString(
                            "该招标项不存在未发布%1$s的供应商，不允许发布。", "BidDecisionListUI_48", "scm-bid-formplugin", new Object[] {}), tips);
                    this.getView().showTipNotification(bidDecisionListUI_20);
                    return;
                } else {
                    if(!"notice".equals(noticeOrLetter)){
                        // flag stays true only when no entry is unrecommended; there is no
                        // single-entry rule here. Example: entries recommended, recommended and
                        // not recommended: the third clears flag, and the letter form opens.
                        boolean flag = true;
                        DynamicObjectCollection supplierentry = row.getDynamicObjectCollection("supplierentry");
                        for (DynamicObject supplierRow : supplierentry) {
                            boolean isrecommended = supplierRow.getBoolean("isrecommended");
                            if(isrecommended){
                                continue;
                            }
                            flag=false;
                        }
                        if(flag){
                            String bidDecisionListUI_20 = String.format(ResManager.loadKDString(
                                    "该招标项不存在未发布%1$s的供应商，不允许发布。", "BidDecisionListUI_48", "scm-bid-formplugin", new Object[] {}), tips);
                            this.getView().showTipNotification(bidDecisionListUI_20);
                            return;
                        }
                    }
                }
                billShowParameter.setFormId(entityTypeId);
                billShowParameter.setStatus(OperationStatus.EDIT);
                billShowParameter.setCaption(String.format(
                        ResManager.loadKDString("发送%1$s", "BidDecisionListUI_63", "scm-bid-formplugin", new Object[] {}), tips));
                Object id = null;
                if (bidProject != null) {
                    QFilter projectFilter = new QFilter("bidproject.id", "=", bidProject.getLong("id"));
                    // The lookup adds the section id, so only a record for this project and this
                    // section is reopened; otherwise the key stays null and the form opens in edit
                    // status.
                    QFilter decisitionSectionFilter = new QFilter("decisionsectionid", "=", Long.parseLong(sectionId));
                    DynamicObject winnotice = QueryServiceHelper.queryOne(entityTypeId, "id", new QFilter[] {projectFilter, decisitionSectionFilter});
                    if (winnotice != null) {
                        id = winnotice.get("id");
                    }
                }
                billShowParameter.setPkId(id);
            }
        }
        // These parameters are set on every path that reaches here; sectionName stays null when no
        // section's id matches sectionId.
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowParameter.setCustomParam("sectionId", sectionId);
        billShowParameter.setCustomParam("bidDecisionId", decisionId);
        billShowParameter.setCustomParam("sectionName", sectionName);
        this.getView().showForm(billShowParameter);
    }

    /**
     * Maps a short form type to a fixed form id. Any type not listed returns null, so callers must
     * pass one of the four names handled here.
     */
    public String getOpenFormId(String formType) {
        String openFormId = null;
        switch (formType) {
        case "projectprocess":
            openFormId = "bid_projectprocess";
            break;
        case "announcement":
            openFormId = "bid_decisionannouncement";
            break;
        case "announcement_preview":
            openFormId = "bid_announcement_preview";
            break;
        case "annosection":
            openFormId = "bid_annosection";
            break;
        default:
            break;
        }
        return openFormId;

    };

    /**
     * Shows the release-announcement button only when the system parameter "enable" is true. It is
     * read for the list's app, taken from the list control's entity type, at the root org.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList view = (BillList)this.getView().getControl("billlistap");
        BillEntityType entityType = (BillEntityType)view.getEntityType();
        String appId = entityType.getAppId();
        boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
        if (!enable) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"releasedescacco"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] {"releasedescacco"});
        }
    }

    /**
     * Adds a bill-status filter before the base class handles the event, so INVALIDXX bills never
     * appear. The event's filter list is changed in place.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> filters = e.getQFilters();
        filters.add(new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal()));
        super.setFilter(e);
    }
}
