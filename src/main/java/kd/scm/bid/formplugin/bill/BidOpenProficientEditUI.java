/*
 * Lets a user adjust the experts (proficients) on an existing bid open bill and writes the
 * adjusted list back. afterBindData copies the bill's expert rows into the form and caches the
 * original expert ids and technical and commercial flags in the page cache as comma-joined
 * strings. New experts come from a multi-select list or from an extraction form, and both results
 * are appended as rows in closedCallBack. The save operation rewrites the bill's expert entry in
 * beforeDoOperation. afterDoOperation then rebuilds the next bid steps, deletes or repoints
 * workflow messages that link to online evaluation records, and notifies experts missing from the
 * cached original list. The cached originals and the cached extraction id are the only state the
 * handlers share, so the comparison on save depends on afterBindData having filled the cache.
 */
package kd.scm.bid.formplugin.bill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scm.bid.business.bill.IBidOpenService;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.IOnlineBidEvalService;
import kd.scm.bid.business.bill.serviceImpl.BidOpenServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.OnlineBidEvalServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.MessageChannelUtil;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;

/**
 * Form plugin for the expert edit page. Apart from the three service instances it keeps no fields,
 * so all working state lives in the form model and the page cache.
 */
public class BidOpenProficientEditUI extends AbstractFormPlugin{

    /**
     * Services are created per plugin instance. Every handler reloads the bill by id through
     * bidOpenService instead of keeping a copy, so each one sees what is stored at that moment.
     */
    private IBidOpenService bidOpenService = new BidOpenServiceImpl();
    private IBidProjectService projectService = new BidProjectServiceImpl();
    private IOnlineBidEvalService onlineBidEvalService = new OnlineBidEvalServiceImpl();

    /**
     * Fills the expert entry from the stored bill each time data is bound. The custom parameter
     * "id" must be a numeric string, because Long.parseLong throws on a missing or non-numeric
     * value.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String value = (String)getView().getFormShowParameter().getCustomParam("id");
        Long id = Long.parseLong(value);
        DynamicObject obj = bidOpenService.getBidOpenById(id);
        DynamicObject bidProject = obj.getDynamicObject("bidproject");
        String docTypeStr = bidProject.getString("doctype");
        IDataModel model = this.getModel();
        //获取当前页面已有的开标责任人
        DynamicObjectCollection coll = obj.getDynamicObjectCollection("bidopen_proficient");
        //设置开标责任人分录行号
        int i=0;
        EntryGrid proficientEntrys = (EntryGrid) this.getView().getControl("bidopen_proficient");
        IEntryOperate  operate= proficientEntrys.getModel();
        operate.getEntryRowCount("bidopen_proficient");
        //设置开标单ID
        model.setValue("bidopen", id);
        //原始开标专家
        if(coll.size()>0) {
            // The row type comes from the form's metadata, so each copied row is a new object of
            // the form's entry type rather than the bill's own row.
            DynamicObjectType entryentityDT = getEntryType(this.getView().getEntityId(),"bidopen_proficient");
            StringBuilder startProficientIdsbuf = new StringBuilder();
            StringBuilder startProficientecbuf = new StringBuilder();
            StringBuilder startProficienbusbuf = new StringBuilder();
           // Each source row gets a new form row, and the counter i addresses it by index. The
           // values land on the right rows only while the form entry is empty when binding starts.
           for(DynamicObject temp:coll){
               DynamicObject proficientEntry = new DynamicObject(entryentityDT);
               proficientEntry.setParent(this.getModel().getDataEntity());
               this.getModel().createNewEntryRow("bidopen_proficient",proficientEntry);
               DynamicObject proficient = temp.getDynamicObject("proficient");
               //加逗号装的字符串是为了两者处理更容易
               if(proficient!=null){

                   // Each value is followed by a comma. For experts 101 and 102 with technical
                   // flags true and false, the cache holds "101,102," and "true,false,", and
                   // String.split later drops the trailing empty piece.
                   String str = proficient.getString("id")+",";
                   startProficientIdsbuf.append(str);
                   this.getModel().setValue("proficient",proficient.get("id"),i);

                   String tec = temp.getString("proficient_technical")+",";
                   startProficientecbuf.append(tec);

                   String bus = temp.get("proficient_commercial")+",";
                   startProficienbusbuf.append(bus);
               }
               // The flags, comment and selection method are copied for every row, including a row
               // whose expert is missing.
               model.setValue("proficient_technical",temp.get("proficient_technical"),i);
               model.setValue("proficient_commercial",temp.get("proficient_commercial"),i);
               model.setValue("proficient_comment",temp.get("proficient_comment"),i);
               model.setValue("selectionmethod",temp.get("selectionmethod"),i);
               i++;
           }
           //原始开标专家，convert to String
            getPageCache().put("startProficientIds",startProficientIdsbuf.toString());
            getPageCache().put("startProficientec",startProficientecbuf.toString());
            getPageCache().put("startProficienbus",startProficienbusbuf.toString());
        }

        // For a technical-only or commercial-only project the unused flag column is hidden and the
        // remaining one is widened. Any other document type keeps both columns.
        if (BidOpenTypeEnum.TECHNICAL.getValue().equals(docTypeStr)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"proficient_commercial"});
            proficientEntrys.setColumnProperty("proficient_technical", "l", 55);
        } else if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"proficient_technical"});
            proficientEntrys.setColumnProperty("proficient_commercial", "l", 55);
        }
        //初始不为修改状态
        this.getModel().setDataChanged(false);

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The "addproficient" item opens the expert list. The listener is registered on
        // "proficient_list" in registerListener, and the chosen rows come back through
        // closedCallBack under the list's form id.
        if("addproficient".equals(evt.getItemKey())) {
            ListShowParameter para = createF7(getOpenFormId("proficient_f7"), "bidopen_proficient","proficient");
            this.getView().showForm(para);
        }
    }

    /**
     * Runs before the platform operation for every operation key and reloads the bill each time.
     * Only "extractproficient" and "savebidopen" are handled here.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate)args.getSource();
        String value = (String)getView().getFormShowParameter().getCustomParam("id");
        Long id = Long.parseLong(value);
        DynamicObject bidOpen = bidOpenService.getBidOpenById(id);
        String key = operate.getOperateKey();
        // Opens the extraction form as a modal dialog. It edits the extraction record already
        // linked to this bill when one exists, and otherwise starts a new one.
        if (StringUtils.equals("extractproficient", key)) {
            Map<String, Object> extractMap = new HashMap<>();
            extractMap.put("formId", FormTypeConstants.getFormConstant("proficient_extract", this.getClass()));

            boolean isExistProficientExtract = false;
            // An extraction record belongs to this bill when its "bidopenname" field holds the
            // bill's primary key. Its id is passed as "pkId" so the form opens that record.
            QFilter qFilter = new QFilter("bidopenname", "=", bidOpen.getPkValue());
            DynamicObject result = QueryServiceHelper.queryOne(FormTypeConstants.getFormConstant("proficient_extract", this.getClass()), "id", qFilter.toArray());
             if(result != null) {
                 isExistProficientExtract = true;
                 extractMap.put("pkId", result.get("id").toString());
             }
            FormShowParameter extractPara = null;
            // An extraction made earlier in this page session, cached by the extraction callback,
            // takes priority over the id saved on the bill.
            String extractId = getPageCache().get("extractId");
             if (extractId == null) {
                 extractId = bidOpen.getString("extractrecoid");
             }
             extractPara = FormShowParameter.createFormShowParameter(extractMap);
             // The previous extraction id is passed on unless it is null or a single space.
             if (extractId != null && !extractId.equals(" ")) {
                 extractPara.setCustomParam("oldExtractId", extractId);
             }
            if (isExistProficientExtract) {
                extractPara.setStatus(OperationStatus.EDIT);
            } else {
                extractPara.setStatus(OperationStatus.ADDNEW);
            }
            extractPara.getOpenStyle().setShowType(ShowType.Modal);
            // Collects the ids of experts already in the entry, including unsaved rows, and passes
            // them to the extraction form as "existedProficient". Rows without an expert are
            // skipped.
            ArrayList<String> existedProficientList = new ArrayList<>();
            int proficientCount = this.getModel().getEntryRowCount("bidopen_proficient");
            for (int i = 0; i < proficientCount; ++i) {
                DynamicObject bidOpenProficient = this.getModel().getEntryRowEntity("bidopen_proficient", i);
                DynamicObject proficient = bidOpenProficient.getDynamicObject("proficient");
                if (proficient != null && proficient.getPkValue() != null) {
                    existedProficientList.add(proficient.getString("id"));
                }

            }
            extractPara.setCustomParam("id", bidOpen.getPkValue().toString());
            extractPara.setCustomParam("existedProficient", existedProficientList);
            extractPara.setCustomParam("bidproject", bidOpen.get("bidproject.id"));

            // The close callback uses the operation key as its action id, which closedCallBack
            // matches in order to merge the extracted experts.
            extractPara.setCloseCallBack(new CloseCallBack(this, "extractproficient"));

            this.getView().showForm(extractPara);
        } else if (StringUtils.equals("savebidopen", key)) {
            // 保存：调整后的评标专家写回开标单
            DynamicObjectCollection proficients = bidOpen.getDynamicObjectCollection("bidopen_proficient");
            // Clearing the collection first means experts removed in the form also disappear from
            // the bill, and the row order follows the form. Only the five listed fields are copied
            // per row.
            proficients.clear();
            for (DynamicObject row : this.getModel().getEntryEntity("bidopen_proficient")) {
                DynamicObject proficient = proficients.addNew();
                for (String field : new String[]{"proficient", "proficient_technical", "proficient_commercial", "proficient_comment", "selectionmethod"}) {
                    proficient.set(field, row.get(field));
                }
            }
            // The bill is saved here, before the platform operation runs. It is therefore already
            // written when afterDoOperation checks the operation result.
            SaveServiceHelper.save(new DynamicObject[]{bidOpen});
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The changed flag is cleared after every operation, so the model stops counting as
        // modified whatever the operation was.
        super.afterDoOperation(args);
        this.getModel().setDataChanged(false);
        OperationResult result = args.getOperationResult();
        // The rest runs only after a successful "savebidopen". The "bidopen" field holds the id
        // that afterBindData set, and it is read back as its text here.
        if (StringUtils.equals("savebidopen", args.getOperateKey()) && result.isSuccess()){
            getModel().setDataChanged(false);
            String bidOpenId = String.valueOf(this.getModel().getValue("bidopen"));
            DynamicObject bidopen = bidOpenService.getBidOpenById(Long.valueOf(Long.parseLong(bidOpenId)));
                Map<Long,Long> openevaorMap = new HashMap<>();
                Map<Long,Long> afteropenevaorMap = new HashMap<>();
            //专家技术商务类型
            Map<Long,String> proficientTec = new HashMap<>();
            // The message and evaluation-record adjustments apply only to a bill whose status is
            // open. Other statuses go straight to notifying the new experts.
            String billstatus = bidopen.getString("billstatus");
            if(StringUtils.equals(billstatus, BillStatusEnum.OPEN.getVal())){
                boolean isOnlineEval = bidopen.getBoolean("isonlineeval");
                if(isOnlineEval){
                    //开标计算线上
                    //原始开标专家获取bideval
                    String appId = bidopen.getString("entitytypeid").split("_")[0];
                    String startProficientIds = getPageCache().get("startProficientIds");
                    String startProficientec = getPageCache().get("startProficientec");
                    getPageCache().get("startProficienbus");
                    // Runs only when afterBindData cached original experts. The id and technical
                    // strings are split in parallel, so index i of both lists refers to the same
                    // expert.
                    if(startProficientIds!=null) {
                        List<String> startIds = Arrays.asList(startProficientIds.split(","));
                        List<String> starttec = Arrays.asList(startProficientec.split(","));
                        List<Long> startIdsLong = new ArrayList<>(startIds.size());
                        for (int i =0;i<startIds.size();i++) {
                            String id = startIds.get(i);
                            startIdsLong.add(Long.valueOf(Long.parseLong(id)));
                            // Original technical flags are kept per expert only for a technical
                            // open type, because only that case is checked for a change below.
                            if("TECHNICAL".equals(bidopen.getString("opentype"))){
                                proficientTec.put(Long.parseLong(id),starttec.get(i));
                            }
                        }
                        //原始开标专家在线开标记录
                        QFilter qFilter = new QFilter("bidevaluator", "in", startIdsLong);
                        QFilter qFilteropen = new QFilter("bidopenid", "=", Long.parseLong(bidOpenId));
                        //查询原本的开标记录看是否需要修改
                        DynamicObject[] onlinebidevals = BusinessDataServiceHelper.load(appId+"_onlinebideval",
                                "id,bidevaluator", new QFilter[]{qFilter, qFilteropen});
                        for (DynamicObject onlinebideval : onlinebidevals) {
                            Long aLong = onlinebideval.getDynamicObject("bidevaluator").getLong("id");
                            Long id = onlinebideval.getLong("id");
                            openevaorMap.put(aLong,id);
                     }

                         List<Long> endtIds = new ArrayList<>();
                        List<String> endttec = new ArrayList<>();
                        // Current expert ids come from the form's data entity. This assumes every
                        // row has an expert set.
                        DynamicObject dataEntity = this.getModel().getDataEntity(true);
                        DynamicObjectCollection proficients = dataEntity.getDynamicObjectCollection("bidopen_proficient");
                        if (proficients.size() > 0) {
                            for (DynamicObject proficientRow : proficients) {
                                String proficient = proficientRow.getDynamicObject("proficient").getString("id");
                                endtIds.add(Long.valueOf(Long.parseLong(proficient)));
                               if("TECHNICAL".equals(bidopen.getString("opentype"))){
                                    endttec.add(proficientRow.getString("proficient_technical"));
                               }
                            }
                        }

                        //过滤出删除的ids
                        List<Long> expid = startIdsLong.stream().filter(item -> !endtIds.contains(item)).collect(Collectors.toList());
                        //判断技术商务类型是否改变
                        if("TECHNICAL".equals(bidopen.getString("opentype"))){
                            if(proficients.size() > 0){
                                for(DynamicObject proficientRow:proficients){
                                    String proficient = proficientRow.getDynamicObject("proficient").getString("id");


                                String nowTec = proficientRow.getString("proficient_technical");
                                String s = proficientTec.get(Long.parseLong(proficient));
                                       if("false".equals(nowTec) && "true".equals(s)){
                                           expid.add(Long.valueOf(Long.parseLong(proficient)));
                                       }
                                }
                            }
                        }
                        //查询删除的开标记录
                        QFilter qFilterde = new QFilter("bidevaluator", "in", expid);
                        QFilter qFilteropende = new QFilter("bidopenid", "=", Long.parseLong(bidOpenId));
                        DynamicObject[] onlinebidevalsde = BusinessDataServiceHelper.load(appId+"_onlinebideval",
                                "id", new QFilter[]{qFilterde, qFilteropende});
                        for (DynamicObject onlinebidevalde : onlinebidevalsde) {
                           String onid = "%"+onlinebidevalde.getString("id")+"%";
                            DeleteServiceHelper.delete("wf_msg_message",new QFilter[]{new QFilter("contenturl", "like", onid)});
                        }

                    }
                }

                // The bid open next step is deleted if it has not started and is then created
                // again, so it follows the saved expert list. This runs for every open bill,
                // online or not.
                Long projectId = bidopen.getLong("bidproject.id");
                DynamicObject bidproject = projectService.getBidProjectAllById(projectId);
                bidOpenService.deleteNextStepUnStarted(bidproject, BidStepEnum.BidOpen);
                bidOpenService.createNextStep(bidproject, BidStepEnum.BidOpen);
                // For online evaluation, unstarted evaluation records are deleted and created
                // again from the preceding step. The records are then re-read per expert to find
                // their current ids.
                if (isOnlineEval){
                    onlineBidEvalService.deleteNextStepUnStarted(bidproject);
                    onlineBidEvalService.createByLastStep(bidproject);

                    List<Long> endtIds = new ArrayList<>();
                    DynamicObject dataEntity = this.getModel().getDataEntity(true);
                    DynamicObjectCollection proficients = dataEntity.getDynamicObjectCollection("bidopen_proficient");
                    if (proficients.size() > 0) {
                        for (DynamicObject proficientRow : proficients) {
                            String proficient = proficientRow.getDynamicObject("proficient").getString("id");
                            endtIds.add(Long.valueOf(Long.parseLong(proficient)));
                        }
                    }
                    //查询开标记录开，更新pk
                    String appId = bidopen.getString("entitytypeid").split("_")[0];
                    // Maps each current expert to the evaluation record for this bill that exists
                    // after the rebuild.
                    QFilter afterqFilter = new QFilter("bidevaluator", "in", endtIds);
                    QFilter qFilteropende = new QFilter("bidopenid", "=", Long.parseLong(bidOpenId));
                    //查询新的的开标记录看是否需要修改
                    DynamicObject[] afteronlinebidevals = BusinessDataServiceHelper.load(appId+"_onlinebideval",
                            "id,bidevaluator", new QFilter[]{afterqFilter, qFilteropende});
                    for (DynamicObject afteronlinebideval : afteronlinebidevals) {
                        Long afterbidevaluator = afteronlinebideval.getDynamicObject("bidevaluator").getLong("id");
                        Long afterid = afteronlinebideval.getLong("id");
                        afteropenevaorMap.put(afterbidevaluator,afterid);
                    }

                    //将消息的pk设置为最新

                    if (proficients.size() > 0) {
                        for (DynamicObject proficientRow : proficients) {
                            Long proficient = proficientRow.getDynamicObject("proficient").getLong("id");
                            //根据开标专家id获取开标记录id
                            String onid = "%" + openevaorMap.get(proficient) + "%";
                           DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("wf_msg_message", "contenturl", new QFilter[]{new QFilter("contenturl", "like",
                                    onid)});
                           if(dynamicObject != null){
                                String[] contenturl = dynamicObject.getString("contenturl").split("pkId=");
                                if(contenturl.length==2){
                                    String conten = contenturl[0];
                                    //根据开标记录获取新的id
                                    Long aLong = afteropenevaorMap.get(proficient);
                                    dynamicObject.set("contenturl",conten+"pkId="+aLong);
                                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                                }
                           }
                        }
                    }

                }
            }
            //发消息
            String startProficientIds = StringUtils.isEmpty(getPageCache().get("startProficientIds")) ? ""
                    : getPageCache().get("startProficientIds");
            // Messages go only to proficients whose ids were not in the original list; with no
            // original experts, every expert is new.
            if(startProficientIds!=null){
                // An absent or empty cache entry arrives here as the empty string, which splits
                // into one empty element that matches no expert id. Ids are compared as text, so
                // "101" from the cache matches a row whose expert id string is "101".
                List<String> startIds = Arrays.asList(startProficientIds.split(","));
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObjectCollection proficients = dataEntity.getDynamicObjectCollection("bidopen_proficient");
                String appId = bidopen.getString("entitytypeid").split("_")[0];
                if (proficients.size() > 0) {
                    for (DynamicObject proficientRow : proficients) {
                        String proficient = proficientRow.getDynamicObject("proficient").getString("id");
                        if(startIds.contains(proficient)){
                            continue;
                        }else{
                            //只给新增的专家发消息
                            sendMessageToProficients(bidopen,appId,proficient);
                        }
                    }
                }

            }

            // The bill's extract record id is overwritten with the cached "extractId" when one is
            // present, and the form then closes.
            String extractId = getPageCache().get("extractId");
            if (result.isSuccess()) {
                if (extractId != null) {
                    // updateExtractRecoId reloads the bill and saves it a second time, after the
                    // save made in beforeDoOperation.
                    updateExtractRecoId(bidOpenId, extractId);
                }
                this.getView().close();
            }
        }
    }
    /**
     * Sends one message about the bill to the user linked to a single expert. It returns without
     * sending when no notification channel is configured for the scene, or when the application's
     * "msg" system parameter is off for the root organization.
     */
    protected void sendMessageToProficients(DynamicObject proObj,String appId,String proficientId){
        String notifyTypes = "";
        String tplScene="";
        // The "bid" application uses its own scene and bill form, and every other prefix uses the
        // rebm scene, so notifyTypes and tplScene are always chosen as a pair.
        if("bid".equals(appId)) {
             notifyTypes = MessageChannelUtil.getNotifyType("comfiropenToExperter", "bid_bidopen");
             tplScene="comfiropenToExperter";
        }else {
             notifyTypes = MessageChannelUtil.getNotifyType("comfiropenToExperter_rebm", "rebm_bidopen");
             tplScene="comfiropenToExperter_rebm";
        }
        if (StringUtils.isEmpty(notifyTypes)) {
            return;
        }

        boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "msg");
        if (!enable) {
            return ;
        }
        MessageInfo messageProficientInfo = new MessageInfo();
        messageProficientInfo.setType("message");
        messageProficientInfo.setSenderId(Long.parseLong(RequestContext.get().getUserId()));
        messageProficientInfo.setSenderName(RequestContext.get().getUserName());
        // The receiver list holds at most one user: the one referenced by the expert's
        // "proficientname" field. If no expert record is found, the list stays empty.
        List<Long> proficientReceiveUserIds = new ArrayList<>(16);
        DynamicObject proficient = QueryServiceHelper.queryOne(appId+"_proficient", "proficientname", new QFilter[]{new QFilter("id", "=", Long.parseLong(proficientId))});
        if (proficient != null) {
            long userId = proficient.getLong("proficientname");
            proficientReceiveUserIds.add(userId);
        }

        messageProficientInfo.setUserIds(proficientReceiveUserIds);
        // The bill's primary key is cast to Long, so proObj must be a loaded bill with a Long key.
        messageProficientInfo.setBizDataId((Long) proObj.getPkValue());
        messageProficientInfo.setEntityNumber(appId+"_bidopen");
        messageProficientInfo.setOperation("confirmopen");
        messageProficientInfo.setTitle(null);
        messageProficientInfo.setContent(null);
        messageProficientInfo.setTplScene(tplScene);
        messageProficientInfo.setNotifyType(notifyTypes);
        //获取评标对象
        proObj.getDynamicObjectCollection("bidopen_proficient");
        String openType = proObj.getString("opentype");
        boolean isonlineeval = proObj.getBoolean("isonlineeval");
        HashMap<String, Object> param = new HashMap<>();
        List<String> onlinePKids = new ArrayList<>();
        // A link to the expert's evaluation record is attached only for online evaluation. Records
        // are filtered to this expert and bill, and also by evaluation type when the open type is
        // technical or commercial, and they are sorted by evaluator.
        if(isonlineeval){
            //根据评标对象获取线上评标专家记录，链接
            if("bid".equals(appId)) {
                param.put("formId", "bid_onlinebideval");
            }else {
                param.put("formId", "rebm_onlinebideval");
            }
                QFilter qFilter = new QFilter("bidevaluator", "=", Long.parseLong(proficientId));
                QFilter qFilteropen = new QFilter("bidopenid", "=", proObj.getPkValue());
                QFilter qFiltert = new QFilter("evaltype", "=", "TECHNICAL");
                QFilter qFilterb = new QFilter("evaltype", "=", "BUSSINESS");
               new QFilter("evaltype", "=", "MULTI");
                DynamicObject[] onlinebidevals = null;
                if ("TECHNICAL".equals(openType)) {
                    onlinebidevals = BusinessDataServiceHelper.load(appId+"_onlinebideval", "id", new QFilter[]{qFilter, qFilteropen, qFiltert},
                            "bidevaluator");

                }else if("BUSSINESS".equals(openType)){
                    onlinebidevals = BusinessDataServiceHelper.load(appId+"_onlinebideval", "id", new QFilter[]{qFilter, qFilteropen, qFilterb},
                            "bidevaluator");
                }else{
                    onlinebidevals = BusinessDataServiceHelper.load(appId+"_onlinebideval", "id", new QFilter[]{qFilter, qFilteropen},
                            "bidevaluator");
                }


                // Builds one URL per matching record, e.g. base +
                // "?formId=bid_onlinebideval&pkId=123". The first parameter is preceded by "?" and
                // later ones by "&". afterDoOperation later finds these URLs by record id and
                // rewrites them by splitting on "pkId=".
                for (DynamicObject onlinebideval : onlinebidevals) {
                    Long onid = onlinebideval.getLong("id");
                    param.put("pkId", onid);
                    //拼接链接参数 ?formId=...&pkId=...
                    List<String> urlParams = Arrays.asList(new String[]{"formId", "pkId"});
                    if (urlParams != null && urlParams.size() > 0) {
                        StringBuilder buf = new StringBuilder();

                        // The base comes from the "domain.contextUrl" system property with
                        // "{tenantCode}" replaced by the current tenant. The property must be set,
                        // since replace is called on it directly.
                        String contentUrl = System.getProperty("domain.contextUrl");
                        String tenantCode = RequestContext.get().getTenantCode();
                        contentUrl = contentUrl.replace("{tenantCode}", tenantCode);
                        buf.append(contentUrl);
                        int urlParamIndex = 0;
                        for (String urlParam : urlParams) {
                            if (urlParamIndex == 0) {
                                String  temp = "?" + urlParam + "=" + param.get(urlParam);
                                buf.append(temp);

                            } else {
                                String   temp = "&" + urlParam + "=" + param.get(urlParam);
                                buf.append(temp);

                            }

                            ++urlParamIndex;
                        }
                        onlinePKids.add(buf.toString());
                    }
                }


            // Only the first URL is used, so when several records match, the one sorted first by
            // evaluator becomes the message link.
            if(!onlinePKids.isEmpty()) {
                messageProficientInfo.setContentUrl(onlinePKids.get(0));
            }


        }
        MessageCenterServiceHelper.sendMessage(messageProficientInfo);

    }

    /**
     * Reloads the bill by its id string and saves the new extraction record id onto it.
     */
    private void updateExtractRecoId(String bidOpenId, String extractId) {
        DynamicObject bidOpen = this.bidOpenService.getBidOpenById(Long.valueOf(bidOpenId));
        bidOpen.set("extractrecoid", extractId);
        SaveServiceHelper.save(new DynamicObject[]{bidOpen});
    }

    //展示专家列表的f7
    private ListShowParameter createF7(String formName, String entryName,String entryEntityName) {
        // Builds the multi-select expert list that opens in a new main tab. Its close callback
        // uses the list form id as action id, which closedCallBack compares with
        // getOpenFormId("proficient_f7").
        ListShowParameter para = ShowFormHelper.createShowListForm(formName, true);
        EntryGrid proficientEntrys = (EntryGrid) this.getView().getControl(entryName);
        IEntryOperate  operate= proficientEntrys.getModel();
        IDataModel model = this.getView().getModel();
        int rowCount = operate.getEntryRowCount(entryName);
        Long[] ids = new Long[rowCount];
        // Collects the expert id of each row for the exclusion filter. Every row must have an
        // expert set for entity.getLong to succeed.
        for(int i=0;i<rowCount;i++){
            DynamicObject  entity = (DynamicObject)model.getValue(entryEntityName, i);
            ids[i] = entity.getLong("id");
        }
        OpenStyle openStyle = para.getOpenStyle();
        openStyle.setShowType(ShowType.MainNewTabPage);
        para.setShowQuickFilter(true);
        para.setMultiSelect(true);
        List<QFilter> qFilters = new ArrayList<>();
        //未审核的不让加
        qFilters.add(new QFilter("status","=", BillStatusEnum.AUDITED.getVal()));
        // Experts already listed, and those whose "userdstatus" is not "Enable", are filtered out,
        // so a selection cannot repeat a row that existed when the list opened.
        qFilters.add(new QFilter("id","not in",ids));
        qFilters.add(new QFilter("userdstatus","=","Enable"));
        para.getListFilterParameter().setQFilters(qFilters);
        para.setShowUsed(false);
        CloseCallBack closeCallBack = new CloseCallBack(this,formName);
        para.setCloseCallBack(closeCallBack);
        return para;
    }

    /**
     * Handles the two dialogs this form opens, told apart by action id: the expert list and the
     * extraction form. A null return changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if(this.getOpenFormId("proficient_f7").equals(actionId)){
            if(closedCallBackEvent.getReturnData()==null){
                return;
            }
            ListSelectedRowCollection returnObj = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            // Appends one row per selected list row after the current last row. With 3 rows and 2
            // selected, rows 3 and 4 receive the selections in order, each marked "add".
            int num = returnObj.size();
            EntryGrid proficientEntrys = (EntryGrid) this.getView().getControl("bidopen_proficient");
            IEntryOperate  operate= proficientEntrys.getModel();
            int beforeNum = operate.getEntryRowCount("bidopen_proficient");
            DynamicObjectType entryentityDT = getEntryType(this.getView().getEntityId(),"bidopen_proficient");
            if(num>0){
               for(int i=beforeNum;i<beforeNum+num;i++){
                   DynamicObject proficientEntry = new DynamicObject(entryentityDT);
                   proficientEntry.setParent(this.getModel().getDataEntity());
                   this.getModel().createNewEntryRow("bidopen_proficient",proficientEntry);
                   this.getModel().setValue("proficient",returnObj.get(i-beforeNum).getPrimaryKeyValue(),i);
                   this.getModel().setValue("selectionmethod", "add", i);
               }
            }

        }
        if("extractproficient".equals(actionId)){
            if(closedCallBackEvent.getReturnData()==null){
                return;
            }
            // Experts already in the entry, keyed by id text, so extracted experts that are
            // already present are skipped rather than duplicated.
            Map<String, DynamicObject> proficientMap = new HashMap<>();
            int proficientCount = this.getModel().getEntryRowCount("bidopen_proficient");
            for (int i = 0; i < proficientCount; ++i) {
                DynamicObject bidOpenProficient = this.getModel().getEntryRowEntity("bidopen_proficient", i);
                DynamicObject proficient = bidOpenProficient.getDynamicObject("proficient");
                if (proficient != null && proficient.getPkValue() != null) {
                    proficientMap.put(String.valueOf(proficient.getPkValue()), proficient);
                }
            }
                DynamicObjectType entryentityDT = getEntryType(this.getView().getEntityId(),"bidopen_proficient");
                // 抽取单回传 [按条件的专家, 按条件的抽取条件文本, 抽取单id]；专家的评审类型随项目的标书类型
                Object[] resultObject = (Object[]) closedCallBackEvent.getReturnData();
                // The extraction id is cached for afterDoOperation and for the next extraction's
                // "oldExtractId". The evaluation type for every extracted expert is the bid
                // project's document type, read from the reloaded bill.
                getPageCache().put("extractId", String.valueOf(resultObject[2]));
                String docType = bidOpenService.getBidOpenById(Long.valueOf(String.valueOf(getModel().getValue("bidopen"))))
                        .getString("bidproject.doctype");
                List<Map<String, Object>> returnData = new ArrayList<>();
                // Flattens the conditions into one list. The k-th expert under a condition is
                // paired with the k-th text of the same condition, so both arrays must have the
                // same length for each key.
                for (Map.Entry<String, DynamicObject[]> condition : ((Map<String, DynamicObject[]>) resultObject[0]).entrySet()) {
                    for (int k = 0; k < condition.getValue().length; k++) {
                        Map<String, Object> extracted = new HashMap<>();
                        extracted.put("proficient", condition.getValue()[k]);
                        extracted.put("extractcondition", ((Map<String, String[]>) resultObject[1]).get(condition.getKey())[k]);
                        extracted.put("proficient_evaltype", docType);
                        returnData.add(extracted);
                    }
                }
            for(int j=0;j<returnData.size();j++){
                //随机抽取
                Map map = (Map) returnData.get(j);
                DynamicObject proficient = (DynamicObject) map.get("proficient");
                //是否已经存在， add
                if(proficientMap.containsKey(String.valueOf(proficient.getPkValue()))) {
                    continue;
                } else {
                    // A new row carries the condition text as its comment and "extract" as its
                    // selection method. The flags follow the document type: "MULTI" sets both, and
                    // any other unlisted type leaves them unset.
                    DynamicObject proficientEntry = new DynamicObject(entryentityDT);
                    proficientEntry.set("proficient", proficient);
                    proficientEntry.setParent(this.getModel().getDataEntity());
                    int createNewEntryRow = this.getModel().createNewEntryRow("bidopen_proficient", proficientEntry);
                    this.getModel().setValue("proficient_comment", map.get("extractcondition"), createNewEntryRow);
                    this.getModel().setValue("selectionmethod", "extract", createNewEntryRow);

                    String proficient_evaltype = (String)map.get("proficient_evaltype");
                    if(proficient_evaltype.equals("TECHNICAL")) {
                        this.getModel().setValue("proficient_technical",Boolean.TRUE,createNewEntryRow);
                        this.getModel().setValue("proficient_commercial",Boolean.FALSE,createNewEntryRow);
                    } else if(proficient_evaltype.equals("BUSSINESS")) {
                        this.getModel().setValue("proficient_technical",Boolean.FALSE,createNewEntryRow);
                        this.getModel().setValue("proficient_commercial",Boolean.TRUE,createNewEntryRow);
                    } else if(proficient_evaltype.equals("MULTI")) {
                        this.getModel().setValue("proficient_technical",Boolean.TRUE,createNewEntryRow);
                        this.getModel().setValue("proficient_commercial",Boolean.TRUE,createNewEntryRow);
                    }
                }
            }
            // Called once, after all extracted rows have been added.
            this.getModel().updateCache();


        }

    }
    /**
     * Gets an entry's row type by creating an empty instance of the parent entity and reading the
     * type of its entry collection. No data is loaded.
     */
    private DynamicObjectType getEntryType(String parentBillId , String entryId){
        DynamicObjectType parentDT = EntityMetadataCache.getDataEntityType(parentBillId);
        DynamicObject parent = new DynamicObject(parentDT);
        DynamicObjectCollection entryCol = parent.getDynamicObjectCollection(entryId);
        DynamicObjectType entryDT = entryCol.getDynamicObjectType();
        return entryDT;
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("proficient_list");
    }

    /**
     * Maps a dialog key to its form id, and unknown keys give null. In this class only
     * "proficient_f7" is looked up, both when opening the list and when matching its callback.
     */
    public String getOpenFormId(String formType) {
        switch (formType) {
            case "proficient_f7":
                return "bid_proficient_f7";
            case "extract_proficient":
                return "bid_extract_proficient";
            default:
                return null;
        }
    }
}
