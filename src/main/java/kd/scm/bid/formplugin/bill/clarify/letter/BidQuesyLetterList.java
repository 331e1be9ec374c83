/*
 * Drives the list of query letters that belong to one multi-question clarification record. The
 * list is narrowed to the queryid passed in by the opener. Before the framework runs save, submit,
 * audit, unaudit or submitandauti, each is checked against the first selected letter, the
 * clarification it points to and that clarification's bid evaluation. Clicking a letter's name
 * opens the letter bill in a new main tab, editable or read-only depending on its status. Form IDs
 * are built from getAppId, and getLetterFormId also maps an appId of rebm.
 */
package kd.scm.bid.formplugin.bill.clarify.letter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.util.ReWfUtil;

public class BidQuesyLetterList extends AbstractListPlugin {
    /**
     * Operations outside this set skip every check in beforeDoOperation and run unchanged.
     */
    public static final Set<String> ENABLE_OP = new HashSet<>(16);
    static {
        ENABLE_OP.add("save");
        ENABLE_OP.add("submit");
        ENABLE_OP.add("audit");
        ENABLE_OP.add("unaudit");
        ENABLE_OP.add("submitandauti");
    }

    @Override
    public void setFilter(SetFilterEvent e) {

        FormShowParameter parameter = this.getView().getFormShowParameter();
        String queryid=(String) parameter.getCustomParam("queryid");
        List<QFilter> qFilters=e.getQFilters();
       // The queryid parameter must be a numeric string; a missing or non-numeric value makes
       // Long.parseLong throw while the list loads.
       qFilters.add(new QFilter("queryid","=", Long.parseLong(queryid)));
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        if (!ENABLE_OP.contains(operateKey)) {
            return;
        }

        // Only the first selected row is checked, even if several are selected; a null or empty
        // selection is cancelled in the else branch.
        ListSelectedRowCollection currentSelectedRowInfo = args.getListSelectedData();
        if (currentSelectedRowInfo != null && currentSelectedRowInfo.size() > 0) {
            Object primaryKeyValue = currentSelectedRowInfo.get(0).getPrimaryKeyValue();
            DynamicObject cancelDyn = BusinessDataServiceHelper.loadSingle(primaryKeyValue, getLetterFormId());

            // Follows the letter to its clarification through queryid, then to the bid evaluation
            // through bidevaluationid, loading each from its appId-prefixed form.
            Object mulPk = cancelDyn.getDynamicObject("queryid").getPkValue();
            DynamicObject multQuery = BusinessDataServiceHelper.loadSingle(mulPk, getAppId() + "_multiquestclarify");

            Object bidevaluationid=multQuery.get("bidevaluationid");
            DynamicObject bidevaluation=BusinessDataServiceHelper.loadSingle(bidevaluationid,getAppId()+"_bidevaluation");
            if(bidevaluation != null &&!operateKey.equals("selepublishquery")){
                String billstatus=bidevaluation.getString("billstatus");
                // Any evaluation billstatus other than D or A cancels the operation here and skips
                // the remaining checks. If the evaluation does not load, this check is skipped.
                if(!billstatus.equals("D") &&!billstatus.equals("A")){
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("非澄清的数据不能操作。", "BidQuesyLetterList_9", "scm-bid-formplugin", new Object[0]));
                    return;
                }
            }

            // Submit-and-audit is refused when ReWfUtil reports an enabled workflow for the letter
            // form, or when the letter status is not A.
            if (StringUtils.equals(operateKey, "submitandauti")) {
                boolean flag = ReWfUtil.hasEableProcess(getLetterFormId());
                if (flag) {
                    this.getView().showTipNotification(ResManager.loadKDString("已经启动审批流，无法操作提交并审核。", "BidQuesyLetterList_10", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                String billstatus = cancelDyn.getString("status");
                if (!"A".equals(billstatus)) {
                    this.getView().showTipNotification(ResManager.loadKDString("非暂存状态无法进行提交并审核。", "BidQuesyLetterList_11", "scm-bid-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            String billstatus = cancelDyn.getString("status");
            // A letter in status C accepts only unaudit. This branch cancels without returning, so
            // the blank-title check below can still add a second tip; for example, audit on a C
            // letter with no name shows both.
            if(!"unaudit".equals(operateKey)&&billstatus.equals("C")){
                this.getView().showTipNotification(ResManager.loadKDString("处于审核状态，不允许进行非反审核操作。", "BidQuesyLetterList_12", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
            }
            String number = cancelDyn.getString("name");
            // Every checked operation, unaudit included, needs a non-blank name.
            if (StringUtils.isBlank(number)) {
                this.getView().showTipNotification(ResManager.loadKDString("质疑标题不能空，请填写。", "BidQuesyLetterList_13", "scm-bid-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Unaudit also reloads the clarification and is refused once its publicstatis is S.
            if("unaudit".equals(operateKey)){
                String queryid = cancelDyn.getDynamicObject("queryid").getPkValue().toString();
                DynamicObject multiquestclarify = BusinessDataServiceHelper.loadSingle(Long.parseLong(queryid), getAppId() + "_multiquestclarify");
                billstatus = multiquestclarify.getString("billstatus");
                String publicstatis=multiquestclarify.getString("publicstatis");
                if(publicstatis.equals("S")){
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("已发布质疑澄清信息，不允许反审核。", "BidQuesyLetterList_5", "scm-bid-formplugin", new Object[0]));
                    return;
                }
            }
        } else {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "BidQuesyLetterList_0", "scm-bid-formplugin", new Object[0]));
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

       // Only the name column is intercepted. The default link action is cancelled and the letter
       // opens as a bill, with its queryid and bidproject keys passed as strings.
       if(StringUtils.equals("name",args.getHyperLinkClickEvent().getFieldName())){
           args.setCancel(true);
           BillShowParameter showParameter =new BillShowParameter();
           String formId=getLetterFormId();
           BillList source = (BillList) args.getHyperLinkClickEvent().getSource();
           Object selectedCplAcceId = source.getCurrentSelectedRowInfo().getPrimaryKeyValue();
           DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(selectedCplAcceId, formId);

           showParameter.setFormId(formId);
           // The value oldData marks an existing letter; QueryLetterSelect.newQueryLetter passes
           // newData when it creates one.
           showParameter.setCustomParam("newData", "oldData");
           showParameter.setCustomParam("queryid",dynamicObject.getDynamicObject("queryid").getPkValue().toString());
           showParameter.setCustomParam("bidproject",dynamicObject.getDynamicObject("bidproject").getPkValue().toString());
           showParameter.setCaption(ResManager.loadKDString("质疑函发布", "BidQuesyLetterList_6", "scm-bid-formplugin", new Object[0]));
           String status=dynamicObject.getString("status");
           // A blank or A status opens the letter for editing and any other status opens it
           // read-only; for example, a letter in C opens in VIEW.
           if (!StringUtils.isBlank(status) && !"A".equals(status)) {
               showParameter.setStatus(OperationStatus.VIEW);
           } else {
               showParameter.setStatus(OperationStatus.EDIT);
           }
           showParameter.setPkId(selectedCplAcceId);
           showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
           getView().showForm(showParameter);
       }

    }
    public String getAppId() {
        return "bid";
    }
    /**
     * With the default appId this yields bid_query_letters; only an appId of rebm maps to
     * rebm_query_letters_inh.
     */
    public String getLetterFormId(){
        if(getAppId().equals("rebm")){
            return "rebm_query_letters_inh";
        }
        else{
            return getAppId()+"_query_letters";
        }

    }
}
