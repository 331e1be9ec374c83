package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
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
import kd.scm.bid.business.helper.BidFileHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.formplugin.bill.helper.DynamicTabHelper;
import kd.scm.bid.formplugin.bill.helper.PermissionHepler;
import kd.scm.bid.formplugin.bill.util.SupplierInvalUtil;

public class BidDecisionEditUI extends BidBillEdit implements UploadListener, CellClickListener {

    private IBidDecisionService service = new BidDecisionServiceImpl();
    private IBidAnnocumentService annocumentService = new BidAnnocumentServiceImpl();
    private IBidWinNoticeService winNoticeService = new BidWinNoticeServiceImpl();
    private IBidThanksLetterService thanksLetterService = new BidThanksLetterServiceImpl();

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        super.beforeDoOperation(beforeDoOperationEventArgs);
        Lang lang = RequestContext.get().getLang();
        FormOperate operate = (FormOperate) beforeDoOperationEventArgs.getSource();
        //设置form为edit传到后台
        operate.getOption().setVariableValue("form", "edit");
        String operateKey = operate.getOperateKey();
        Object bidDecisionId = getModel().getDataEntity().getPkValue();
        // The download runs but the operation is not cancelled here. Execution falls through to
        // the existence check and the dispatch below, where "alldownfile" matches no branch.
        if ("alldownfile".equals(operateKey)) {
            DynamicObject dataEntity = (DynamicObject) getModel().getDataEntity(true);
            String serviceAppId = this.getView().getFormShowParameter().getServiceAppId();
            DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
            String billno = bidProject.getString("billno");
            // For example, for a project billno of "ZB001" the file is named "ZB001" followed by
            // the localized attachment suffix.
            String fileName = String.format(ResManager.loadKDString("%s定标附件", "BidDecisionEditUI_54",
                    "scm-bid-formplugin"), billno);
            String docType = bidProject.getString("doctype");
            getView().download(BidFileHelper.downAllFile(fileName, dataEntity.getPkValue(), serviceAppId + "_decision",
                    serviceAppId, docType));
        }
        // This re-reads the id straight from the database. It catches the case where another
        // session deleted the bill after this page loaded, and it runs before anything is loaded
        // with loadSingle, which expects the row to exist.
        QFilter myFilter = new QFilter("id", "=", bidDecisionId);
        DynamicObject exitDecision = QueryServiceHelper.queryOne("bid_decision", "id", new QFilter[]{myFilter});
        if (null == exitDecision) {
            beforeDoOperationEventArgs.setCancel(true);
            // Closing a page whose bill no longer exists is still allowed. The operation itself is
            // cancelled and the view is closed directly.
            if ("close".equals(operateKey)) {
                getView().close();
            } else {
                getView().showTipNotification(ResManager.loadKDString("数据已经过期，请关闭页面重新操作。",
                        "BidDecisionEditUI_13", "scm-bid-formplugin"));
                // The change flag is cleared so that the close that follows does not prompt to
                // save data that can no longer be saved.
                getModel().setDataChanged(false);
            }
            return;
        }
        DynamicObject bidDecision = BusinessDataServiceHelper.loadSingle(bidDecisionId,
                FormTypeConstants.getFormConstant("decision", getClass()));
        DynamicObject bidProject = bidDecision.getDynamicObject("bidproject");
        DynamicObject org = bidDecision.getDynamicObject("org");
        Long orgId = (Long) org.getPkValue();
        String appId = this.getView().getFormShowParameter().getServiceAppId();
        // This runs for both save and submit before any confirm handling. A pending supplier
        // elimination bill blocks the operation even on the confirmed re-run.
        if(StringUtils.equals(operate.getOperateKey(), "submit") ||StringUtils.equals(operate.getOperateKey(), "save")){
            // The bill id may carry a "_" suffix, and only the part before the first underscore is
            // passed as the key. For example, "123_4" becomes "123".
            boolean exsitInval = SupplierInvalUtil.checkExsitUnAuditSuppleirInvalBill(bidProject,this.getBillId().split("_")[0]);
            if(exsitInval){
                this.getView().showTipNotification(ResManager.loadKDString("存在未处理的供应商淘汰单，请处理完成后再进行此操作。",
                        "BidDecisionEditUI_56", "scm-bid-formplugin"));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
        }
        if ("save".equals(operateKey)) {
            RefObject<String> afterConfirm = new RefObject();
            // The "afterconfirm" variable is present only when the operation is re-run from the
            // confirm callback. Its presence means the user already answered the dialog, so the
            // checks are not repeated.
            if (!operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                List<String> confirmTips = checkPurEntryData();
                if (confirmTips != null && confirmTips.size() > 0) {
                    String[] tips = confirmTips.toArray(new String[]{});
                    beforeDoOperationEventArgs.setCancel(true);
                    StringBuilder s = new StringBuilder();
                    // A single tip is shown as is. Two or more tips are numbered "1、", "2、" and so
                    // on, one per line.
                    if (confirmTips.size() == 1) {
                        s.append(tips[0]);
                    } else {
                        int i = 0;
                        for (String confirmTip : confirmTips) {
                            String value = (++i) + "、" + confirmTip + "\r\n";
                            s.append(value);
                        }
                    }
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(operateKey, this);
                    this.getView().showConfirm(null, s.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                            confirmCallBackListener);
                }
            }
            // This is set on every save that reaches this point, including the first pass that was
            // just cancelled. Downstream handlers reading this option cannot tell whether a
            // confirm dialog was actually shown.
            operate.getOption().setVariableValue("afterconfirm", "true");
        }
        // Each announcement action (release, view, revoke) is checked against its own permission
        // item, for the decision form of this bill's organization.
        if (StringUtils.equals(operateKey, "releasedescacco")) {
            boolean hasPermission = PermissionHepler.checkPermission("QXX0117", orgId, appId,
                    FormTypeConstants.getFormConstant("decision", getClass()));
            if (!hasPermission) {
                getView().showErrorNotification(ResManager.loadKDString("没有发布中标公告的权限。",
                        "BidDecisionEditUI_14", "scm-bid-formplugin"));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
        } else if (StringUtils.equals(operateKey, "checkdescacco")) {
            boolean hasPermission = PermissionHepler.checkPermission("QXX0118", orgId, appId,
                    FormTypeConstants.getFormConstant("decision", getClass()));
            if (!hasPermission) {
                getView().showErrorNotification(ResManager.loadKDString("没有查看中标公告的权限。",
                        "BidDecisionEditUI_15", "scm-bid-formplugin"));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
        } else if (StringUtils.equals(operateKey, "revokedescacco")) {
            boolean hasPermission = PermissionHepler.checkPermission("QXX0119", orgId, appId,
                    FormTypeConstants.getFormConstant("decision", getClass()));
            if (!hasPermission) {
                getView().showErrorNotification(ResManager.loadKDString("没有撤销中标公告的权限。",
                        "BidDecisionEditUI_16", "scm-bid-formplugin"));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
        }

        if (StringUtils.equals(operateKey, "viewbidevaluationmsg")) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(FormTypeConstants.getFormConstant("bidevaluation", getClass()));
            DynamicObject project = (DynamicObject) getModel().getValue("bidproject");
            if (project != null) {
                // Only audited evaluations (status "C") count. They are sorted newest-audit-first,
                // so index 0 is the latest audited evaluation of the project.
                DynamicObject[] bidEvaluations = BusinessDataServiceHelper.load("bid_bidevaluation",
                        "id,auditdate",
                        new QFilter[]{new QFilter("bidproject.id", "=", project.getPkValue()),
                                new QFilter("billstatus", "=", "C")},
                        "auditdate desc");
                if (bidEvaluations != null && bidEvaluations.length > 0) {
                    showParameter.setPkId(bidEvaluations[0].getPkValue());
                    showParameter.setStatus(OperationStatus.VIEW);
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setCustomParam("viewSource",
                            FormTypeConstants.getFormConstant("decision", getClass()));
                    this.getView().showForm(showParameter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前数据不存在评标信息，无法查看。",
                            "BidDecisionEditUI_17", "scm-bid-formplugin"));
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("当前数据不存在评标信息，无法查看。",
                        "BidDecisionEditUI_17", "scm-bid-formplugin"));
            }
            // This operation only opens another form, so it is always cancelled and never reaches
            // the server.
            beforeDoOperationEventArgs.setCancel(true);
        } else if (StringUtils.equals(operateKey, "audit")) {
            Long id = (Long) getModel().getValue("id");
            DynamicObject data = service.getBidDecisionSingle(id);
            String status = data.getString("billstatus");
            // Audit proceeds only from the auditing or submitted status. Otherwise it is cancelled
            // silently, with no message.
            if (!StringUtils.equals(status, BillStatusEnum.AUDITING.getVal())
                    && !StringUtils.equals(status, BillStatusEnum.SUBMIT.getVal())) {
                beforeDoOperationEventArgs.setCancel(true);
            }
        } else if (StringUtils.equals(operateKey, "unaudit")) {
            Object pkValue = getModel().getDataEntity().getPkValue();
            Object pkid = annocumentService.getProjectPKId(pkValue);

            Map<String, Object> pidAndSecColMap = annocumentService.getPidAndSecCol(pkValue);
            if (pidAndSecColMap != null) {
                List<Map<String, Object>> sectionList = (List<Map<String, Object>>) pidAndSecColMap.get("sectionList");
                // Reverse audit is blocked as soon as any section's award announcement has been
                // released.
                for (int i = 0; i < sectionList.size(); i++) {
                    String billStatus = annocumentService.getBillStatus(pkid, "decision",
                            sectionList.get(i).get("sectionPkid"));
                    if (billStatus != null && billStatus.equals(BillStatusEnum.RELEASED.getVal())) {
                        beforeDoOperationEventArgs.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("该立项已发布中标公告，不允许反审核。",
                                "BidDecisionEditUI_19", "scm-bid-formplugin"));
                        return;
                    }
                }
            }

            Object bidProjectId = service.getBidProjectId(Long.parseLong(pkValue.toString()));
            Long projectId = Long.parseLong(bidProjectId.toString());
            DynamicObject winNotice = winNoticeService.getWinNoticeByProjectId(projectId, "id");
            DynamicObject thanksLetter = thanksLetterService.getThanksLetterByProjectId(projectId, "id");
            // A win notice or a thanks letter that already exists for the project blocks reverse
            // audit. The message names which of the two, or both, were sent.
            if (winNotice != null) {
                if (thanksLetter != null) {
                    beforeDoOperationEventArgs.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("已发送中标通知书和感谢信，不允许反审核。",
                            "BidDecisionEditUI_20", "scm-bid-formplugin"));
                    return;
                }
                beforeDoOperationEventArgs.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("已发送中标通知书，不允许反审核。",
                        "BidDecisionEditUI_21", "scm-bid-formplugin"));
                return;
            } else if (thanksLetter != null) {
                beforeDoOperationEventArgs.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("已发送感谢信，不允许反审核。",
                        "BidDecisionEditUI_22", "scm-bid-formplugin"));
                return;
            }
            // These deletes are reached only when neither document was found by the checks above.
            // They run before the unaudit operation itself executes, so they are not undone if
            // that operation later fails.
            winNoticeService.deleteWinNoticeByProjectId(projectId);
            thanksLetterService.deleteThanksLetterByProjectId(projectId);
            DynamicObject dataEntity = (DynamicObject) getModel().getDataEntity(true);
            DynamicObjectCollection bidSectionCollection = dataEntity.getDynamicObjectCollection("bidsection");
            for (int i = 0; i < bidSectionCollection.size(); i++) {
                DynamicObjectCollection supplierCollection = bidSectionCollection.get(i)
                        .getDynamicObjectCollection("supplierentry");
                for (DynamicObject supplier : supplierCollection) {
                    // For Chinese locales the label comes from the resource bundle. Any other
                    // language gets the literal "Edit".
                    if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                        supplier.set("commentdetail", ResManager.loadKDString("编辑", "BidDecisionEditUI_0", "scm-bid-formplugin", new Object[0]));
                    } else {
                        supplier.set("commentdetail", "Edit");
                    }
                }
            }
            this.getView().updateView("supplierentry");
        } else if (StringUtils.equals(operateKey, "winnotice")) {
            Long id = (Long) getModel().getValue("id");
            DynamicObject data = service.getBidDecisionSingle(id);
            // Besides audited, the statuses "S" and "R" are also accepted for publishing the
            // notice.
            if (!BillStatusEnum.AUDITED.getVal().equals(data.getString("billstatus"))
                    && !"S".equals(data.getString("billstatus"))
                    && !"R".equals(data.getString("billstatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持对已审核的数据发布中标通知书。",
                        "BidDecisionEditUI_23", "scm-bid-formplugin"));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
            DynamicObjectCollection sectionColl = (DynamicObjectCollection) bidDecision.get("bidsection");
            int count = this.getModel().getEntryRowCount("bidsection");
            // With more than one section, the user first picks a section in a modal list. The
            // close callback key "selectsection" routes the result back to this plugin.
            if (count > 1) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId(FormTypeConstants.getFormConstant("selectsectionlist", getClass()));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setCustomParam("sectionCollection", sectionColl);
                showParameter.setCustomParam("bidDecisionId", bidDecisionId);
                showParameter.setCustomParam("noticeOrLetter", "notice");
                CloseCallBack closeCallBack = new CloseCallBack(this,
                        FormTypeConstants.getFormConstant("selectsection", getClass()));
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            } else {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId(FormTypeConstants.getFormConstant("winnotice", getClass()));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // With a single section its row is used directly. This assumes the decision has at
                // least one section, because get(0) fails on an empty collection.
                DynamicObject sectionDynamicObject = (DynamicObject) sectionColl.get(0);
                showParameter.setCustomParam("sectionId", sectionDynamicObject.get("id"));
                showParameter.setCustomParam("bidDecisionId", bidDecisionId);
                showParameter.setCustomParam("sectionName",
                        ResManager.loadKDString("标段一", "BidDecisionEditUI_29", "scm-bid-formplugin"));
                Object noticeId = null;
                if (bidProject != null) {
                    // Only the first win notice found for the project is reused. If none exists,
                    // the pk stays null and the form opens as a new bill.
                    QFilter qFilter = new QFilter("bidproject.id", "=", bidProject.getLong("id"));
                    DynamicObject winnotice = QueryServiceHelper.queryOne(
                            FormTypeConstants.getFormConstant("winnotice", getClass()),
                            "id", new QFilter[]{qFilter});
                    if (winnotice != null) {
                        noticeId = winnotice.get("id");
                    }
                }
                showParameter.setPkId(noticeId);
                showParameter.setHasRight(true);
                // A section whose notice was already sent opens read-only. Otherwise it opens
                // editable so the notice can be sent.
                boolean issendwinnotice = (Boolean) sectionDynamicObject.get("issendwinnotice");
                if (issendwinnotice) {
                    showParameter.setStatus(OperationStatus.VIEW);
                    showParameter.setCaption(ResManager.loadKDString("查看中标通知书", "BidDecisionEditUI_8", "scm-bid-formplugin"));
                } else {
                    showParameter.setStatus(OperationStatus.EDIT);
                    showParameter.setCaption(ResManager.loadKDString("发送中标通知书", "BidDecisionEditUI_9", "scm-bid-formplugin"));
                }
                this.getView().showForm(showParameter);
            }
        } else if (StringUtils.equals(operateKey, "thanksletter")) {
            Long id = (Long) getModel().getValue("id");
            DynamicObject data = service.getBidDecisionSingle(id);
            // The same status rule as for the win notice applies: audited, "S" or "R".
            if (!BillStatusEnum.AUDITED.getVal().equals(data.getString("billstatus"))
                    && !"S".equals(data.getString("billstatus"))
                    && !"R".equals(data.getString("billstatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持对已审核的数据发布感谢信。",
                        "BidDecisionEditUI_24", "scm-bid-formplugin"));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
            DynamicObjectCollection sectionCollection = (DynamicObjectCollection) bidDecision.get("bidsection");
            int count = this.getModel().getEntryRowCount("bidsection");
            if (count > 1) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId(FormTypeConstants.getFormConstant("selectsectionlist", getClass()));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setCustomParam("sectionCollection", sectionCollection);
                showParameter.setCustomParam("bidDecisionId", bidDecisionId);
                showParameter.setCustomParam("noticeOrLetter", "letter");
                CloseCallBack closeCallBack = new CloseCallBack(this,
                        FormTypeConstants.getFormConstant("selectsection", getClass()));
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            } else {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId(FormTypeConstants.getFormConstant("thanksletter", getClass()));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                DynamicObject section = (DynamicObject) sectionCollection.get(0);
                Object sectionId = section.get("id");
                List<DynamicObject> listSuppliers = DynamicTabHelper.listUnRecommendedSuppliers(sectionId, bidDecision);
                // When every supplier in the section was recommended, no thanks letter is needed
                // and the operation stops.
                if (listSuppliers == null || listSuppliers.size() <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前标段下的供应商均已中标，不需要发送感谢信。",
                            "BidDecisionEditUI_10", "scm-bid-formplugin"));
                    beforeDoOperationEventArgs.setCancel(true);
                    return;
                }
                showParameter.setCustomParam("sectionId", sectionId);
                showParameter.setCustomParam("bidDecisionId", bidDecisionId);
                showParameter.setCustomParam("sectionName",
                        ResManager.loadKDString("标段一", "BidDecisionEditUI_29", "scm-bid-formplugin"));
                Object letterId = null;
                if (bidProject != null) {
                    QFilter qFilter = new QFilter("bidproject.id", "=", bidProject.getLong("id"));
                    DynamicObject thanksletter = QueryServiceHelper.queryOne(
                            FormTypeConstants.getFormConstant("thanksletter", getClass()),
                            "id", new QFilter[]{qFilter});
                    if (thanksletter != null) {
                        letterId = thanksletter.get("id");
                    }
                }
                showParameter.setPkId(letterId);
                boolean issendthanksletter = (Boolean) section.get("issendthanksletter");
                if (issendthanksletter) {
                    showParameter.setStatus(OperationStatus.VIEW);
                    showParameter.setCaption(ResManager.loadKDString("查看感谢信", "BidDecisionEditUI_11", "scm-bid-formplugin"));
                } else {
                    showParameter.setStatus(OperationStatus.EDIT);
                    showParameter.setCaption(ResManager.loadKDString("发送感谢信", "BidDecisionEditUI_12", "scm-bid-formplugin"));
                }
                this.getView().showForm(showParameter);
            }
        } else if (StringUtils.equals(operateKey, "submit")) {
            DynamicObject dataEntity = (DynamicObject) getModel().getDataEntity(true);
            RefObject<String> afterConfirm = new RefObject();
            // The rate-bidding flag selects which figures each supplier row must carry: rate
            // figures when set, final tax-inclusive price otherwise.
            boolean isratebidding = (boolean) bidProject.get("isratebidding");
            String docType = bidProject.getString("doctype");
            // A set "afterconfirm" variable means the user already accepted the confirm dialog, so
            // all entry checks are skipped and the submit proceeds.
            if (!operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                DynamicObjectCollection sections = dataEntity.getDynamicObjectCollection("bidsection");
                boolean flag = false;
                if (sections != null && !sections.isEmpty()) {
                    for (DynamicObject section : sections) {
                        DynamicObjectCollection supEntries = section.getDynamicObjectCollection("supplierentry");
                        for (DynamicObject supplier : supEntries) {
                            int techfile_new = supplier.getDynamicObjectCollection("techfile_new").size();
                            int commfile_new = supplier.getDynamicObjectCollection("commfile_new").size();
                            if (isratebidding) {
                                BigDecimal finalRate = supplier.getBigDecimal("finalrate");
                                BigDecimal rate = supplier.getBigDecimal("rate");
                                // A row is flagged when its final rate is null or its rate is
                                // exactly zero. Rate is dereferenced without a null check.
                                if (finalRate == null || rate.compareTo(BigDecimal.ZERO) == 0) {
                                    flag = true;
                                    // The break leaves only the supplier loop, so scanning
                                    // continues in the remaining sections. The flag is the same
                                    // either way.
                                    break;
                                } else if (techfile_new == 0 && BidOpenTypeEnum.MULTI.getValue().equals(docType)) {
                                    flag = true;
                                    break;
                                } else if (commfile_new == 0) {
                                    flag = true;
                                    break;
                                }
                            } else {
                                BigDecimal finalprice = supplier.getBigDecimal("finalprice");
                                if (finalprice == null || commfile_new == 0 || finalprice.compareTo(BigDecimal.ZERO) == 0) {
                                    flag = true;
                                    break;
                                } else if (techfile_new == 0 && BidOpenTypeEnum.MULTI.getValue().equals(docType)) {
                                    flag = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                if (flag) {
                    beforeDoOperationEventArgs.setCancel(true);
                    List<String> confirmTips = checkPurEntryData();
                    StringBuilder s = new StringBuilder();
                    int i = 0;
                    if (confirmTips != null && confirmTips.size() > 0) {
                        for (String confirmTip : confirmTips) {
                            String value = (++i) + "、" + confirmTip + "\r\n";
                            s.append(value);
                        }
                    }
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit", this);
                    if (isratebidding) {
                        // When purchase-entry tips precede it, the missing-file line is numbered
                        // as the next item. For example, two tips give "1、…", "2、…", then "3、"
                        // followed by the message.
                        if (!s.toString().isEmpty()) {
                            String value = (++i) + "、";
                            s.append(value);
                        }
                        s.append(ResManager.loadKDString("存在未上传标书或“费率”为0的分录。",
                                "BidDecisionEditUI_58", "scm-bid-formplugin"));
                        this.getView().showConfirm(null, s.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                                confirmCallBacks);
                    } else {
                        if (!s.toString().isEmpty()) {
                            String value = (++i) + "、";
                            s.append(value);
                        }
                        s.append(ResManager.loadKDString("存在未上传标书或“最终价（含税价）”为0的分录。",
                                "BidDecisionEditUI_59", "scm-bid-formplugin"));
                        this.getView().showConfirm(null, s.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                                confirmCallBacks);
                    }

                } else {
                    List<String> confirmTips = checkPurEntryData();
                    if (confirmTips != null && confirmTips.size() > 0) {
                        String[] tips = confirmTips.toArray(new String[]{});
                        StringBuilder s = new StringBuilder();
                        beforeDoOperationEventArgs.setCancel(true);
                        // Unlike the save path, a single tip here gets a trailing line break.
                        if (confirmTips.size() == 1) {
                            String value = tips[0] + "\r\n";
                            s.append(value);
                        } else {
                            int i = 0;
                            for (String confirmTip : confirmTips) {
                                String value = (++i) + "、" + confirmTip + "\r\n";
                                s.append(value);
                            }
                        }
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit", this);
                        this.getView().showConfirm(null, s.toString(), MessageBoxOptions.OKCancel,
                                ConfirmTypes.Default, confirmCallBacks);
                    }
                }
            }
            // This is set even when the submit was cancelled above to show the confirm dialog.
            // Only a fresh invocation without the variable re-runs the entry checks.
            operate.getOption().setVariableValue("afterconfirm", "true");
        } else if (StringUtils.equals(operateKey, "unsubmit")) {
            // Unsubmit resets each supplier's comment label to the localized "Edit", the same way
            // reverse audit does.
            DynamicObject dataEntity = (DynamicObject) getModel().getDataEntity(true);
            DynamicObjectCollection bidSectionCollection = dataEntity.getDynamicObjectCollection("bidsection");
            for (int i = 0; i < bidSectionCollection.size(); i++) {
                DynamicObjectCollection supplierCollection = bidSectionCollection.get(i)
                        .getDynamicObjectCollection("supplierentry");
                for (DynamicObject supplier : supplierCollection) {
                    if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                        supplier.set("commentdetail", ResManager.loadKDString("编辑", "BidDecisionEditUI_0", "scm-bid-formplugin", new Object[0]));
                    } else {
                        supplier.set("commentdetail", "Edit");
                    }
                }
            }
            this.getView().updateView("supplierentry");
        }
    }

}
