/*
 * Takes over three letter operations on the list of multi-question clarification records: viewing
 * the letters attached to a record, adding one, and deleting them. beforeDoOperation cancels the
 * framework's handling of these keys and requires exactly one selected record with isletter set.
 * It then loads that record and dispatches to checkQueryLetter, newQueryLetter or
 * deleteQueryLetter. A letter is linked to a clarification by its queryid field, which holds the
 * clarification's primary key; the opened letter list and bill receive the same value as the
 * queryid custom parameter.
 */
package kd.scm.bid.formplugin.bill.clarify.letter;

import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.bid.formplugin.bill.helper.PermissionHepler;

public class QueryLetterSelect extends AbstractListPlugin {

    public static final String CHECK_QUERY_OP = "selepublishquery";

    public static final String DELETE_QUERY_OP="deletquery";

    public static final String NEW_QUERY_OP="publishquery";

    /**
     * Holds the three keys this plugin handles; any other operation returns early and runs through
     * the framework unchanged. The constants above hold the same values.
     */
    public static final Set<String> PERMISSION=new HashSet<>();
    static {
        PERMISSION.add("selepublishquery");
        PERMISSION.add("deletquery");
        PERMISSION.add("publishquery");
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);

        String operateKey = ((FormOperate) args.getSource()).getOperateKey();

        if(!PERMISSION.contains(operateKey)){
            return;
        }
        // the letter operations are handled here instead of by the framework
        args.setCancel(true);
        args.setCancel(true);

        ListSelectedRowCollection src = ((IListView) this.getView()).getSelectedRows();
        // With nothing selected the operation is already cancelled, so it ends silently without a
        // tip.
        if (src == null || src.size() == 0) {
            return;
        }
        if (src != null && src.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("不允许发送多条数据。", "QueryLetterSelect_13", "scm-bid-formplugin", new Object[0]));
            return;
        }
        ListSelectedRow data = src.get(0);
        // The selected row's key is loaded as a clarification record, and its isletter flag gates
        // all three operations.
        DynamicObject mulQter=BusinessDataServiceHelper.loadSingle(data.getPrimaryKeyValue(),getAppId()+"_multiquestclarify");

        boolean isletter=mulQter.getBoolean("isletter");
        if(!isletter){
            this.getView().showTipNotification(ResManager.loadKDString("没有开启发送质疑函。", "QueryLetterSelect_14", "scm-bid-formplugin", new Object[0]));
            return;
        }
        if ("publishquery".equals(operateKey)) {
            newQueryLetter(mulQter);
        }
        else if("deletquery".equals(operateKey)){
            deleteQueryLetter(mulQter);
        }
        else if ("selepublishquery".equals(operateKey)) {
            checkQueryLetter(mulQter);
        }
    }

    public void checkQueryLetter(DynamicObject data){
        ListShowParameter listShowParameter = new ListShowParameter();
        String formId=getLetterFormId();
        Object queryId=data.getPkValue();
        Long orgId = (Long)data.getDynamicObject("org").getPkValue();
        // Viewing requires permission QXX0001 on the record's org for the letter form, checked
        // through PermissionHepler before any letters are read.
        boolean haspermission= PermissionHepler.checkPermission("QXX0001", orgId, getAppId(), formId);
        if(!haspermission){
            this.getView().showTipNotification(ResManager.loadKDString("该用户没有查看质疑函的权限，请联系管理员。", "QueryLetterSelect_15", "scm-bid-formplugin", new Object[0]));
            return;
        }
        QFilter querId=new QFilter("queryid","=",queryId);
        // Loads only the fid field, which is enough to test whether any letter references this
        // record; if none does, a tip asks the user to add one first.
        DynamicObject[] load = BusinessDataServiceHelper.load(formId, "fid", new QFilter[]{querId});
        if(load!=null && load.length>0){
            String bidproject=data.getPkValue().toString();
            ListShowParameter showParameter=new ListShowParameter();
            showParameter.setCustomParam("bidProjectPk",bidproject);
            // Passed as a string, which is the form BidQuesyLetterList.setFilter expects when it
            // parses queryid with Long.parseLong.
            showParameter.setCustomParam("queryid",queryId.toString());
            showParameter.setBillFormId(formId);
            showParameter.setHasRight(true);
            showParameter.setMultiSelect(false);
            showParameter.setCaption(ResManager.loadKDString("质疑函列表", "QueryLetterSelect_3", "scm-bid-formplugin", new Object[0]));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(showParameter);
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("没有添加质疑函，请先添加。", "QueryLetterSelect_16", "scm-bid-formplugin", new Object[0]));
        }

    }
    public void newQueryLetter(DynamicObject data){
        String billstatus=data.getString("billstatus");
        String publicstatis=data.getString("publicstatis");
        // Adding is allowed only when billstatus is A and publicstatis is B; for example, a record
        // with publicstatis S shows the tip and opens nothing.
        if(!billstatus.equals("A")|| !"B".equals(publicstatis)){
            this.getView().showTipNotification(ResManager.loadKDString("只有处于已审核且未发布的质疑澄清记录才能添加质疑函。", "QueryLetterSelect_17", "scm-bid-formplugin", new Object[0]));
            return;
        }
        Object queryId=data.getPkValue();
        String formId=getLetterFormId();
        // Letters in status XX are ignored, so any other letter already tied to this queryid
        // blocks a second one.
        QFilter statusQFlter=new QFilter("status","!=","XX");
        QFilter querId=new QFilter("queryid","=",queryId);
        DynamicObject[] load = BusinessDataServiceHelper.load(formId, "fid", new QFilter[]{statusQFlter,querId});
        if(load!=null && load.length>0){
            this.getView().showTipNotification(ResManager.loadKDString("已经添加质疑函了，请查看质疑函。", "QueryLetterSelect_18", "scm-bid-formplugin", new Object[0]));
            return;
        }
        Object orgPk = data.getDynamicObject("org").getPkValue();
        // Permission QXX0196 is checked only after the duplicate test, so a user without it still
        // sees the duplicate tip first.
        boolean hasPermission = PermissionHepler.checkPermission("QXX0196", Long.parseLong(orgPk.toString()), getAppId(), formId);
        if(!hasPermission){
            this.getView().showTipNotification(ResManager.loadKDString("你没有质疑函的保存权限，不能进行新增加操作。", "QueryLetterSelect_19", "scm-bid-formplugin", new Object[0]));
            return;
        }
        BillShowParameter showParameter =new BillShowParameter();
        String bidproject=data.getDynamicObject("bidproject").getPkValue().toString();
        showParameter.setFormId(formId);
        // The value newData marks a new letter, as opposed to oldData from the list's name link.
        // Here queryid is passed as the raw key object rather than a string.
        showParameter.setCustomParam("newData", "newData");
        showParameter.setCustomParam("queryid", queryId);
        showParameter.setCustomParam("bidproject", bidproject);
        showParameter.setCaption(ResManager.loadKDString("质疑函发布", "QueryLetterSelect_6", "scm-bid-formplugin", new Object[0]));
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }

    public void deleteQueryLetter(DynamicObject data){
        String formId=getLetterFormId();
        Object queryId=data.getPkValue();
        QFilter filter=new QFilter("queryid","=",queryId);
        // Deletes every letter whose queryid matches, whatever its status, with no confirmation or
        // tip; when none exist nothing happens.
        DynamicObject[] load = BusinessDataServiceHelper.load(formId, "fid", new QFilter[]{filter});
        if(load!=null && load.length>0){
            DeleteServiceHelper.delete(getLetterFormId(),new QFilter[]{filter});
        }else{
            return;
        }
    }

    public String getAppId() {
        return "bid";
    }
    public String getLetterFormId(){
        // The bid appId maps to bid_query_letters and any other appId to rebm_query_letters_inh.
        if(getAppId().equals("bid")){
            return getAppId()+"_query_letters";
        }
        else{
            return "rebm_query_letters_inh";
        }
    }
}
