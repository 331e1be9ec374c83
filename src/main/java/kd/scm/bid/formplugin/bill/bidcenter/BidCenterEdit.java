/*
 * Turns an opened project bill into a process hub. An operation key, either passed in from the
 * list after binding or coming from a clicked node, highlights that node's panel. When the key
 * maps to a panel, the node's bills are opened. Bills are found by project id: one opens as a bill
 * in a new tab, several open as a list sorted newest first, and none gives a tip. The evaluation
 * node also requires the admin role or an evaluation duty on the project.
 */
package kd.scm.bid.formplugin.bill.bidcenter;

import java.util.Arrays;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bidcenter.IBidCenterService;
import kd.scm.bid.business.bidcenter.impl.BidCenterServiceImpl;
import kd.scm.bid.common.constant.entity.bidcenter.BidCenterConstant;
import kd.scm.bid.common.util.CommonUtil;

/**
 * 招标中心：一个招标立项（单据主键即立项 id）的业务流程，点击流程节点打开该节点的单据或列表
 */
public class BidCenterEdit extends AbstractBillPlugIn {

    private static final String ACTIVE_BACKGROUND = "/icons/pc/other/white_bg.png";

    /**
     * Used only to look up the current user's duties on the project.
     */
    private final IBidCenterService bidCenterService = new BidCenterServiceImpl();

    /** 从招标中心列表带入的操作码 */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The list puts this parameter on the show parameters. When the form is opened another way
        // it is null, and nothing happens after binding.
        String opKey = (String) getView().getFormShowParameter().getCustomParam("opKeyFromList");
        if (opKey != null) {
            doBidProcessOp(opKey);
        }
    }

    /** 用户点击的流程节点 */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        doBidProcessOp(e.getOperateKey());
    }

    public void doBidProcessOp(String operateKey) {
        // Highlighting runs for every key, because controlProcess itself ignores keys that have no
        // panel. Bills are opened only for mapped keys.
        controlProcess(operateKey);
        if (BidCenterConstant.OPKEY_FLEX_MAP.containsKey(operateKey)) {
            openMainFromByBidProcess(operateKey);
        }
    }

    /** 打开流程节点的单据：立项打开本立项，其余节点单据一条直接打开，多条打开列表，评标须有评标权限 */
    public void openMainFromByBidProcess(String operateKey) {
        Object projectId = getModel().getDataEntity().getPkValue();
        if (projectId == null) {
            return;
        }
        String formId = BidCenterConstant.getFormIdByOPKey(operateKey, getClass());
        // The project node's form is the project itself, so it is found by its own id. Every other
        // node's bills point to the project through their bidproject field.
        QFilter filter = new QFilter("bidproject".equals(operateKey) ? "id" : "bidproject", "=", projectId);
        DynamicObject[] datas = BusinessDataServiceHelper.load(formId, "id,billstatus", new QFilter[]{filter});
        // Any bill with the project is enough to pass. A project with no bill yet for this node
        // gets the tip and nothing opens.
        if (datas.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("该立项尚未发生此业务，不允许查看。", "BidCenterEdit_0",
                    "scm-bid-formplugin"));
        } else if ("bidevaluation".equals(operateKey)
                && !checkEvaluation(getView(), datas[0].getPkValue(), formId, getModel().getDataEntity())) {
            // The evaluation check runs on the first bill before the count is looked at, so a
            // refused user gets neither the list nor the bill. checkEvaluation has already shown
            // the tip.
            return;
        } else if (datas.length > 1) {
            // With several bills the list is opened using the same filter, so it shows exactly the
            // bills that were counted, newest first.
            synOpenList(formId, (Long) projectId, getListFilterParameter(filter, "createtime desc"), operateKey);
        } else {
            openMainFrom(formId, datas[0].getPkValue(), datas[0].getString("billstatus"), operateKey);
        }
    }

    /** 当前节点面板高亮 */
    public void controlProcess(String operateKey) {
        String flexKey = BidCenterConstant.OPKEY_FLEX_MAP.get(operateKey);
        if (flexKey != null) {
            // The panel has a background image set but no reset here, so a node highlighted
            // earlier keeps its image when another node is chosen.
            Container panel = getControl(flexKey);
            panel.setBackgroundImg(ACTIVE_BACKGROUND);
        }
    }

    /** 当前用户作为在线评标专家的过滤条件 */
    protected QFilter getProficientFilter(Long bidProjectId) {
        return new QFilter("bidevaluator.proficientname.id", "=", RequestContext.get().getCurrUserId());
    }

    /** 当前用户为本立项评标负责人（技术标或商务标评标）时可看全部，否则为 null */
    protected QFilter getDirectorOrAppraiserFilter(Long bidProjectId) {
        Long userId = RequestContext.get().getCurrUserId();
        // The first of the two duties the user holds ends the loop. A non-null result therefore
        // means "allowed", and its filter covers every bill of the project.
        for (String duty : Arrays.asList("13", "14")) {
            if (bidCenterService.getPermissionMember(userId, bidProjectId, duty) != null) {
                return new QFilter("bidproject", "=", bidProjectId);
            }
        }
        return null;
    }

    protected ListFilterParameter getListFilterParameter(QFilter filter, String orderBy) {
        ListFilterParameter parameter = new ListFilterParameter();
        parameter.setFilter(filter);
        parameter.setOrderBy(orderBy);
        return parameter;
    }

    protected void synOpenList(String formId, Long bidProjectId, ListFilterParameter listFilterParameter,
            String operateKey) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        parameter.setListFilterParameter(listFilterParameter);
        parameter.setCustomParam("bidProjectId", bidProjectId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(parameter);
    }

    /** 已审核、已开标或已作废的单据只读打开 */
    protected void openMainFrom(String formId, Object pk, String billStatus, String operateKey) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        // A bill in any of these four statuses opens read-only. Every other status, including
        // null, opens for editing.
        parameter.setStatus(Arrays.asList("C", "O", "X", "XX").contains(billStatus) ? OperationStatus.VIEW
                : OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(parameter);
    }

    /** 招标管理员或本立项的评标负责人才可评标 */
    protected boolean checkEvaluation(IFormView view, Object pk, String formId, DynamicObject bidProject) {
        String appId = view.getFormShowParameter().getServiceAppId();
        // Admins pass on the role check alone. The duty lookups run only for other users because
        // of the short-circuit.
        if (CommonUtil.isBidAdmin(appId, RequestContext.get().getCurrUserId())
                || getDirectorOrAppraiserFilter((Long) bidProject.getPkValue()) != null) {
            return true;
        }
        view.showTipNotification(ResManager.loadKDString("当前用户不是本立项的评标负责人，不允许查看评标。", "BidCenterEdit_1",
                "scm-bid-formplugin"));
        return false;
    }
}
