/*
 * Drives the list of project change records: it narrows the list to one project and to this app's
 * record type, and turns a click on a record number into an opened project adjustment form.
 * setFilter runs when the list queries, adding its conditions to the event's filter list before
 * the base handler. billListHyperLinkClick loads the clicked record and finds the matching
 * adjustment bill. It then gathers the record's schedule, contact text, cause, group rows and
 * basic supplier groups into custom parameters. setDate and the label-to-key map turn each
 * schedule row's label and time text into a field key and a parsed Date.
 */
package kd.scm.bid.formplugin.bill;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @description: 项目变更记录列表插件
 */

public class BidAdjustmentrecordList extends AbstractListPlugin {

    /**
     * Resource project name passed to every loadKDString call here; together with each resource
     * key it selects the localized label text.
     */
    private static final String SCM_BID_FORMPLUGIN = "scm-bid-formplugin";

    private final Log LOG = LogFactory.getLog(getClass());
    /**
     * Maps each localized schedule item label to a field key of the adjustment form, and is built
     * once when the class loads.
     */
    protected static final Map<String, String> date = loadDate();
    /**
     * Builds a new label-to-key map holding the 21 pairs below; if two labels load to the same
     * text, the later put replaces the earlier one.
     */
    private static Map<String, String> loadDate() {
        Map<String, String> date = new HashMap<>();
        date.put(ResManager.loadKDString("投标报名截止时间","BidAdjustmentrecordList_0",SCM_BID_FORMPLUGIN, new Object[0]), "enrolldeadline");
        date.put(ResManager.loadKDString("邀请函确认截止时间","BidAdjustmentrecordList_2",SCM_BID_FORMPLUGIN, new Object[0]), "invitationdeadline");
        date.put(ResManager.loadKDString("设计图纸完成日期","BidAdjustmentrecordList_14",SCM_BID_FORMPLUGIN, new Object[0]), "designdrawingenddate");
        date.put(ResManager.loadKDString("计划供方入围完成日期","BidAdjustmentrecordList_15",SCM_BID_FORMPLUGIN, new Object[0]), "supplierinvienddate");
        date.put(ResManager.loadKDString("计划技术标编制完成日期","BidAdjustmentrecordList_16",SCM_BID_FORMPLUGIN, new Object[0]), "technicaldocenddate");
        date.put(ResManager.loadKDString("计划商务标编制完成日期","BidAdjustmentrecordList_17",SCM_BID_FORMPLUGIN, new Object[0]), "commercialdocenddate");
        date.put(ResManager.loadKDString("计划发标完成日期","BidAdjustmentrecordList_18",SCM_BID_FORMPLUGIN, new Object[0]), "bidpublishdate");
        date.put(ResManager.loadKDString("答疑截止时间","BidAdjustmentrecordList_6",SCM_BID_FORMPLUGIN, new Object[0]), "answerquestiontime");
        date.put(ResManager.loadKDString("计划答疑完成日期","BidAdjustmentrecordList_19",SCM_BID_FORMPLUGIN, new Object[0]), "answercomplete");
        date.put(ResManager.loadKDString("计划招标交底完成日期","BidAdjustmentrecordList_20",SCM_BID_FORMPLUGIN, new Object[0]), "clarificaitondate");
        date.put(ResManager.loadKDString("计划标底编制完成日期","BidAdjustmentrecordList_21",SCM_BID_FORMPLUGIN, new Object[0]), "bidbottommakedate");
        date.put(ResManager.loadKDString("回标截止时间","BidAdjustmentrecordList_22",SCM_BID_FORMPLUGIN, new Object[0]), "bidopendeadline");
        date.put(ResManager.loadKDString("技术回标截止时间","BidAdjustmentrecordList_23",SCM_BID_FORMPLUGIN, new Object[0]), "techbackbidtime");
        date.put(ResManager.loadKDString("商务回标截止时间","BidAdjustmentrecordList_24",SCM_BID_FORMPLUGIN, new Object[0]), "busbackbidtime");
        date.put(ResManager.loadKDString("开标时间","BidAdjustmentrecordList_25",SCM_BID_FORMPLUGIN, new Object[0]), "bidopentime");
        date.put(ResManager.loadKDString("技术标开标时间","BidAdjustmentrecordList_26",SCM_BID_FORMPLUGIN, new Object[0]), "techopenbidtime");
        date.put(ResManager.loadKDString("商务标开标时间","BidAdjustmentrecordList_27",SCM_BID_FORMPLUGIN, new Object[0]), "busopenbidtime");
        date.put(ResManager.loadKDString("计划评标完成日期","BidAdjustmentrecordList_28",SCM_BID_FORMPLUGIN, new Object[0]), "bidevaluationdate");
        date.put(ResManager.loadKDString("计划商务谈判完成日期","BidAdjustmentrecordList_29",SCM_BID_FORMPLUGIN, new Object[0]), "bidbustalkdate");
        date.put(ResManager.loadKDString("计划定标完成日期","BidAdjustmentrecordList_30",SCM_BID_FORMPLUGIN, new Object[0]), "biddecisiondate");
        date.put(ResManager.loadKDString("计划进场完成日期","BidAdjustmentrecordList_31",SCM_BID_FORMPLUGIN, new Object[0]), "approachdate");
        return date;
    }

    /**
     * 监听查询filters(新增监听事件参数中的filters)
     * @param e 事件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // The list control's entity type supplies the app id that is used to build the entity
        // names in this class.
        BillList view = (BillList) this.getView().getControl("billlistap");
        String appId = ((BillEntityType) view.getEntityType()).getAppId();
        List<QFilter> filters = e.getQFilters();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The opener must pass projectid as a long. A value of 0 leaves the list unfiltered by
        // project, and any other value keeps only that project's records.
        long projectId = (long) parameter.getCustomParam("projectid");
        if (projectId!=0){
            QFilter qFilter = new QFilter("projectid", "=",projectId);
            filters.add(qFilter);
        }
        // Added on every query, so only rows whose entitytypeid equals the app id plus
        // _adjustmentrecord appear; for an app id abc that is abc_adjustmentrecord.
        QFilter qFilters = new QFilter("entitytypeid", "=",appId+"_adjustmentrecord");
        filters.add(qFilters);
        // Called last, once both conditions are already in the event's filter list.
        super.setFilter(e);
    }

    /**
     * Runs the base handling first; only a click in the billno column gets the extra handling
     * below.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        BillList view = (BillList) this.getView().getControl("billlistap");
        String appId = ((BillEntityType) view.getEntityType()).getAppId();
        String fieldName = args.getFieldName();
        if ("billno".equals(fieldName)){
            BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
            // The row key is cast to Long, so the list's primary key has to be a long.
            Long primaryKeyValue = (Long) event.getCurrentRow().getPrimaryKeyValue();
            BillList billList = (BillList)event.getSource();
            DynamicObject adjustmentrecords = BusinessDataServiceHelper.loadSingle(primaryKeyValue, billList.getBillFormId());
            String billstatus = adjustmentrecords.getString("billstatus");
            // Only a record with status A is redirected. Records with other statuses are not
            // cancelled and keep the default link action.
            if (billstatus.equals("A")){
               // The click is cancelled before the lookup, so if no adjustment bill matches, the
               // click opens nothing at all.
               args.setCancel(true);
                String name = adjustmentrecords.getString("name");
                QFilter filter = new QFilter("name","=",name);
                filter.and("id","=",adjustmentrecords.getLong("projectid"));
                // The adjustment bill is the record's project, found by its name and id.
                DynamicObject projectadjust = BusinessDataServiceHelper.loadSingle(appId + "_projectadjust", "id", filter.toArray());
                if (projectadjust!=null){
                    // Collects the custom parameters: schedule field keys mapped to dates, the
                    // contact text and the cause.
                    Map<String, Object> projectadjustmap = new HashMap<>();
                    DynamicObjectCollection biddinggroupcoll = adjustmentrecords.getDynamicObjectCollection("biddinggroup");
                    DynamicObjectCollection biddingplancoll = adjustmentrecords.getDynamicObjectCollection("biddingplan");
                    setDate(projectadjustmap,biddingplancoll);//赋值日程安排
                    String message = adjustmentrecords.getString("message");
                    String cause = adjustmentrecords.getString("cause");
                    // The contact text is keyed by the localized label itself rather than by a
                    // field key, so reading it back needs the same label text.
                    projectadjustmap.put(ResManager.loadKDString("联系人信息","BidAdjustmentrecordList_13",SCM_BID_FORMPLUGIN, new Object[0]) , message);
                    projectadjustmap.put("cause" , cause);
                    //赋值小组变更
                    List<Map<String, String>> biddingGroupList = new ArrayList<>();
                    for (DynamicObject biddinggroup : biddinggroupcoll) {
                        Map<String, String> biddingGroupMap = new HashMap<>();
                        // Each group row becomes a map of strings; String.valueOf turns a missing
                        // relationid or isleader into the text null.
                        biddingGroupMap.put("changeType",biddinggroup.getString("changetype"));
                        biddingGroupMap.put("content",biddinggroup.getString("content"));
                        biddingGroupMap.put("relationId",String.valueOf(biddinggroup.get("relationid")));
                        biddingGroupMap.put("isleader",String.valueOf(biddinggroup.get("isleader")));
                        biddingGroupList.add(biddingGroupMap);
                    }
                    //赋值基础标变更
                    DynamicObjectCollection basicEntryCol = adjustmentrecords.getDynamicObjectCollection("basicentry");
                    List<Object> basicSupplierGroupIdList = new ArrayList<>();
                    // Only entries of basic type 1 contribute. Supplier group rows with no base
                    // data are skipped, and repeated ids are kept.
                    for (DynamicObject basicEntry : basicEntryCol) {
                        String basicType = basicEntry.getString("basictype");
                        //基础标中供应商分组变更
                        if ("1".equals(basicType)) {
                            DynamicObjectCollection supplierGroupCol = basicEntry.getDynamicObjectCollection("suppliergroup");
                            for (DynamicObject supplierGroup : supplierGroupCol) {
                                DynamicObject baseGroupData = supplierGroup.getDynamicObject("fbasedataid");
                                if (baseGroupData!=null){
                                    basicSupplierGroupIdList.add(baseGroupData.getPkValue());
                                }
                            }
                        }
                    }
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId(appId + "_projectadjust");
                    // The collected map goes in first. The id set after it carries the clicked
                    // record's key, while setPkId below points the form at the adjustment bill
                    // that was found.
                    showParameter.setCustomParams(projectadjustmap);
                    showParameter.setCustomParam("id", primaryKeyValue);
                    showParameter.setCustomParam("name", name);
                    showParameter.setCustomParam("contactpersonId",adjustmentrecords.get("contactpersonid"));
                    showParameter.setCustomParam("biddingGroupList",biddingGroupList);
                    showParameter.setCustomParam("basicSupplierGroupList",basicSupplierGroupIdList);
                    showParameter.setCustomParam("fromTo","projectAdjustList");
                    showParameter.setCustomParam("appId", appId);
                    //在主界面新页签打开
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // The form opens in edit status, in a new main tab, on the adjustment bill
                    // found above rather than on the record.
                    showParameter.setStatus(OperationStatus.EDIT);
                    showParameter.setPkId(projectadjust.getLong("id"));
                    this.getView().showForm(showParameter);
                }
            }
        }
    }

    /**
     * Fills project with one entry per schedule row. The row's label, looked up in the label map,
     * becomes the key, and its after time becomes the value. A missing or empty time is stored as
     * an empty string; any other time is stored as a parsed Date.
     */
    private void setDate(Map project,DynamicObjectCollection biddingplancoll){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        // The label map is rebuilt on each call rather than read from the static field.
        Map<String, String> date = loadDate();
        for (DynamicObject biddingplan : biddingplancoll) {
            String temporalarrangement = biddingplan.getString("temporalarrangement");//时间安排项
            String aftertime = biddingplan.getString("aftertime");
            try {
                // The items the adjustment form wrote with a time of day are parsed with the full
                // date-time pattern; every other item is parsed as a date only.
                if (aftertime != null && aftertime.length() > "yyyy-MM-dd".length()){
                    if (aftertime==null||aftertime.equals("")){
                        project.put(date.get(temporalarrangement),"");
                    }else {
                        project.put(date.get(temporalarrangement),sdf.parse(aftertime));
                    }
                }else {
                    // Only this branch can receive a null or empty value, and both are stored as
                    // an empty string.
                    if (aftertime==null||aftertime.equals("")){
                        project.put(date.get(temporalarrangement) , "");
                    }else {
                        project.put(date.get(temporalarrangement) , sd.parse(aftertime));
                    }
                }
            }catch (ParseException e1){
                // A text that does not fit its pattern is logged and skipped; that item gets no
                // entry and the loop moves on to the next row.
                LOG.error(e1.getMessage(),e1);
            }
        }
    }

}
