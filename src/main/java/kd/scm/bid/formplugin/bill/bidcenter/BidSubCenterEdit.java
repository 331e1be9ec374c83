/*
 * Splits bid opening and bid evaluation into separate technical and business entries when the
 * linked project controls them separately, and otherwise leaves everything to BidCenterEdit. A
 * process operation loads the project, checks that setting, then queries the matching opening,
 * evaluation or online evaluation bills by project, type and status, and opens one bill, opens a
 * list, or shows a tip. controlProcess and a change of "refreshmark" hide the split panels when
 * the setting is off, or else redraw them through setOrRefreshImagePanel. operateKeyToStepMap
 * turns operation keys into the step codes that key the panel metadata in BidSubCenterJsUtil.
 */
package kd.scm.bid.formplugin.bill.bidcenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Container;
import kd.bos.form.control.Image;
import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.constant.entity.bidcenter.BidCenterConstant;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.util.CommonUtil;
import kd.scm.bid.formplugin.bill.util.BidProjectProcessUtil;

public class BidSubCenterEdit extends BidCenterEdit {

    /**
     * Keys of the parameter map built in openMainFromByBidProcess and read back by
     * loadDataByFormIdAndType.
     */
    public static final String FORMID = "formId";
    public static final String BIDPROJECTID = "biprojectId";
    public static final String TYPE = "type";
    public static final String TYPEFIELDNAME = "typeFieldName";

    /**
     * The parent runs first. Only the six keys in operateKeyToStepMap then clear exitmark and go
     * through this class's own openMainFromByBidProcess.
     */
    @Override
    public void doBidProcessOp(String operateKey) {
        super.doBidProcessOp(operateKey);
        // Other operation keys get no further handling here.
        if(operateKeyToStepMap().containsKey(operateKey)){
            getModel().setValue("exitmark",Boolean.FALSE);
            openMainFromByBidProcess(operateKey);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only "refreshmark" is handled here; every other field goes to the parent unchanged.
        String fieldKey = e.getProperty().getName();
        if(!fieldKey.equals("refreshmark")){
            super.propertyChanged(e);
        }else{
            // Only the first entry of the change set is read. Its value carries the operation key
            // before the first '#', so "techbidopen#x" yields "techbidopen".
            ChangeData cd = e.getChangeSet()[0];
            String newVal = cd.getNewValue().toString();
            if(StringUtils.isNotEmpty(newVal)){
                String opKey = newVal.split("#")[0];
                DynamicObject bidProject = this.getModel().getDataEntity();
                Object bidProjectId = bidProject.getPkValue();
                // The project is reloaded from the project form by the model's primary key, so the
                // separate-control flag is read from stored data.
                bidProject = BidProjectProcessUtil.getBidProjectData(bidProjectId, FormTypeConstants.getFormConstant("project", this.getClass()));
                //判断项目是否单独控制开评标
                boolean separateOpen = BidProjectProcessUtil.isSeparateOpen(bidProject);
                if (!separateOpen) {
                    // Only the four opening and evaluation panels are hidden on this path.
                    // controlProcess also hides the two online evaluation panels.
                    this.getView().setVisible(Boolean.FALSE, new String[]{
                            "flex_bidopen_js", "flex_bidopen_sw", "flex_bidevaluation_js", "flex_bidevaluation_sw"
                    });
                    return;
                }
                this.setOrRefreshImagePanel(opKey, bidProject);
            }
        }
    }



    /**
     * Falls back to the parent when the model has no primary key or the project lacks separate
     * control. Otherwise the form id comes from BidCenterConstant for the operation key, and that
     * form's bills for this project are looked up.
     */
    @Override
    public void openMainFromByBidProcess(String operateKey) {
        Object projectId = this.getModel().getDataEntity().getPkValue();
        if(projectId == null){
            super.openMainFromByBidProcess(operateKey);
            return;
        }
        // 获取关联的招标立项单据
        DynamicObject bidProjectData = BidProjectProcessUtil.getBidProjectData(projectId, FormTypeConstants.getFormConstant("project", this.getClass()));
        // 判断是否单独控制开评标
        boolean separateOpen = BidProjectProcessUtil.isSeparateOpen(bidProjectData);
        if(!separateOpen) {
            super.openMainFromByBidProcess(operateKey);
            return;
        }
        //拼接查询参数
        Map<String,Object> paramsMap = new HashMap<>(16);
        paramsMap.put(BIDPROJECTID,projectId);
        //根据operateKey判断要打开哪种类型的投标单据
        String formId = BidCenterConstant.getFormIdByOPKey(operateKey,this.getClass());
        paramsMap.put(FORMID,formId);
        //如果是商务标开标需要校验技术标开标是否完成
        if("busibidopen".equals(operateKey)){
            //拼接当前查询的类型参数,以及类型字段名
            paramsMap.put(TYPE,BidOpenTypeEnum.TECHNICAL.getValue());
            paramsMap.put(TYPEFIELDNAME,"opentype");
            // Loads the technical opening bills of this project, without void statuses "XX" and
            // "X", for the check that follows.
            DynamicObject[] techDatas = this.loadDataByFormIdAndType(paramsMap);
            //如果存在未完成的技术标开标则不允许查看商务标
            Optional<DynamicObject> first = Arrays.stream(techDatas).filter(data -> !"O".equals(data.getString("billstatus"))).findFirst();
            if(first.isPresent()){
                this.getView().showTipNotification(ResManager.loadKDString("技术标开标尚未完成，不允许查看商务标。","BidSubCenterEdit_5", "scm-bid-formplugin"));
                return;
            }
        }

        // Online evaluation takes its own query and always returns before the switch below.
        if("busonlineevaluation".equals(operateKey) || "techonlineevaluation".equals(operateKey)){
            // 本人属于专家或者招标管理员才允许查询
            QFilter qFilter = new QFilter("bidproject", "=", bidProjectData.getPkValue());
            QFilter evalTypeFilter = null;
            if("busonlineevaluation".equals(operateKey)){
                evalTypeFilter = new QFilter("evaltype", "=", "BUSSINESS");
            } else if ("techonlineevaluation".equals(operateKey)){
                evalTypeFilter = new QFilter("evaltype", "=", "TECHNICAL");
            }
            qFilter.and(evalTypeFilter);
            // 增加专家人员过滤条件
            // 是否是招标管理员，是则无需删选人员
            if(!isBidAdmin()){
                // The cast assumes the project primary key is a Long.
                QFilter proficientFilter = getProficientFilter((Long) bidProjectData.getPkValue());
                QFilter directorOrAppraiserFilter = getDirectorOrAppraiserFilter((Long) bidProjectData.getPkValue());

                if (directorOrAppraiserFilter != null) {
                    proficientFilter.or(directorOrAppraiserFilter);
                }
                qFilter.and(proficientFilter);
            }

            // 排除作废的数据的情况
            QFilter statusQFilter = new QFilter("billstatus", "!=", "XX");
            qFilter.and(statusQFilter);
            DynamicObject[] evalDataArray = BusinessDataServiceHelper.load(formId,
                    "id,org,billstatus,evaltype", new QFilter[]{qFilter});
            // 未找到数据则不允许查看
            if(evalDataArray == null || evalDataArray.length == 0){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("该立项尚未发生%s业务,不允许查看。",
                                "BidSubCenterEdit_4", "scm-bid-formplugin"),
                        this.getBillChineseNameByOperation().get(operateKey)));
                return;
            }
            // 如果数据大于1条则打开列表,否则打开单据页面
            if(evalDataArray.length > 1){
                String orderBys = "createtime desc";
                ListFilterParameter listFilterParameter = getListFilterParameter(qFilter, orderBys);
                synOpenList(formId, (Long) bidProjectData.getPkValue(), listFilterParameter, operateKey);
            }else{
                // 只有一条则直接打开单据
                DynamicObject evalData = evalDataArray[0];
                this.openMainFrom(formId, evalData.getPkValue(), evalData.getString("billstatus"), operateKey);
            }
            return;
        }
        // Opening bills are filtered on "opentype" and evaluation bills on "evaltype". Any key not
        // listed, online evaluation excepted, goes to the parent.
        switch (operateKey){
            case "techbidopen":
                //拼接当前查询的类型参数,以及类型字段名
                paramsMap.put(TYPE,BidOpenTypeEnum.TECHNICAL.getValue());
                paramsMap.put(TYPEFIELDNAME,"opentype");
                break;
            // For "busibidopen" this replaces the TECHNICAL type set for the check above with
            // BUSSINESS, so the query below finds business openings.
            case "busibidopen":
                //拼接当前查询的类型参数,以及类型字段名
                paramsMap.put(TYPE,BidOpenTypeEnum.BUSSINESS.getValue());
                paramsMap.put(TYPEFIELDNAME,"opentype");
                break;
            case "techbidevaluation":
                paramsMap.put(TYPE,BidOpenTypeEnum.TECHNICAL.getValue());
                paramsMap.put(TYPEFIELDNAME,"evaltype");
                break;
            case "busibidevaluation":
                paramsMap.put(TYPE,BidOpenTypeEnum.BUSSINESS.getValue());
                paramsMap.put(TYPEFIELDNAME,"evaltype");
                break;
            default:
                super.openMainFromByBidProcess(operateKey);
                return;
        }
        //查询对应类型的单据
        DynamicObject[] datas = this.loadDataByFormIdAndType(paramsMap);
        // 未找到数据则不允许查看
        if(datas == null || datas.length == 0){
            // The %s placeholder receives the localized business name of the operation key.
            this.getView().showTipNotification(String.format(ResManager.loadKDString("该立项尚未发生%s业务,不允许查看。",
                    "BidSubCenterEdit_4", "scm-bid-formplugin"),
                    this.getBillChineseNameByOperation().get(operateKey)));
            return;
        }

        DynamicObject data = null;
        // 如果有一条则直接打开
        if(datas.length == 1){
            data = datas[0];
        }else{
            // 优先取已审核或已关闭的数据，否则取第一条
            Optional<DynamicObject> first = Arrays.stream(datas)
                    .filter(item -> Arrays.asList("O", "C").contains(item.getString("billstatus"))).findFirst();
            data = first.orElseGet(() -> datas[0]);
        }
        // 如果是评标则需要判断是否有评标权限
        if ("techbidevaluation".equals(operateKey) || "busibidevaluation".equals(operateKey)) {
            boolean flag = checkEvaluation(this.getView(), data.getPkValue(), formId, bidProjectData);
            if(!flag){
                return;
            }
        }
        this.openMainFrom(formId,data.getPkValue(),data.getString("billstatus"), operateKey);
    }

    /**
     * 根据operateKey获取当前的投标业务中文名称
     * @return 操作码与业务中文名称的映射
     */
    public Map<String,String> getBillChineseNameByOperation(){
        Map<String,String> map = new HashMap<>(4);

        map.put("techbidopen",ResManager.loadKDString("技术标开标","BidSubCenterEdit_0", "scm-bid-formplugin"));
        map.put("busibidopen",ResManager.loadKDString("商务标开标","BidSubCenterEdit_1", "scm-bid-formplugin"));
        map.put("techbidevaluation",ResManager.loadKDString("技术标评标","BidSubCenterEdit_2", "scm-bid-formplugin"));
        map.put("busibidevaluation",ResManager.loadKDString("商务标评标","BidSubCenterEdit_3", "scm-bid-formplugin"));
        map.put("techonlineevaluation",ResManager.loadKDString("技术标在线评标","BidSubCenterEdit_6", "scm-bid-formplugin"));
        map.put("busonlineevaluation",ResManager.loadKDString("商务标在线评标","BidSubCenterEdit_7", "scm-bid-formplugin"));
        return map;
    }

    /**
     * 根据参数集合，加载符合条件的数据
     * 必须参数有formId，项目id,以及过滤类型的字段名，类型的值
     * @param paramsMap 查询参数
     * @return 符合条件的单据
     */
    public DynamicObject[] loadDataByFormIdAndType(Map<String, Object> paramsMap){
        return BusinessDataServiceHelper.load((String) paramsMap.get(FORMID),
                String.join(",","billstatus","id"),new QFilter[]{
                        new QFilter("bidproject", "=", paramsMap.get(BIDPROJECTID)),
                        new QFilter("billstatus", "not in", new String[]{"XX", "X"}),
                        new QFilter((String)paramsMap.get(TYPEFIELDNAME),"=",paramsMap.get(TYPE))});
    }

    @Override
    public void controlProcess(String operateKey) {
        // Runs after the parent's process control. Projects without a primary key keep whatever
        // the parent set.
        super.controlProcess(operateKey);
        Object projectId = this.getModel().getDataEntity().getPkValue();
        if(projectId == null){
            return;
        }

        DynamicObject bidProjectData = BidProjectProcessUtil.getBidProjectData(projectId, FormTypeConstants.getFormConstant("project", this.getClass()));
        //判断项目是否单独控制开评标
        boolean separateOpen = BidProjectProcessUtil.isSeparateOpen(bidProjectData);
        if(!separateOpen) {
            // Without separate control, all six split panels are hidden, the online evaluation
            // panels included.
            this.getView().setVisible(Boolean.FALSE, new String[]{"flex_bidopen_js", "flex_bidopen_sw", "flex_bidevaluation_js",
                    "flex_bidevaluation_sw", "flex_onbidevaluation_tech", "flex_onbidevaluation_bus"});
            return;
        }
        this.setOrRefreshImagePanel(operateKey, bidProjectData);
    }

    /**
     * 设置或者刷新招标图例页面
     * @param operateKey 当前操作码
     * @param bidProjectData 招标立项数据
     */
    protected void setOrRefreshImagePanel(String operateKey, DynamicObject bidProjectData) {
        // 获取当前用户在投标事项有权限的单据， 如果是招标管理员，可以查看全部
        Collection<String> hasPermBillSet = BidProjectProcessUtil.hasPermissionEntityBill(bidProjectData);
        if(this.isBidAdmin()){
            hasPermBillSet = BidProjectProcessUtil.allHasPermissionEntityBill(bidProjectData);
        }
        // No permitted step hides the whole split area. Otherwise the three combined panels are
        // hidden so that only the split ones show.
        if(hasPermBillSet.isEmpty()){
            this.getView().setVisible(Boolean.FALSE, new String[]{"flex_bidopen_js", "flex_bidopen_sw", "flex_bidevaluation_js",
                    "flex_bidevaluation_sw", "flex_onbidevaluation_tech", "flex_onbidevaluation_bus"});
            return;
        } else {
            this.getView().setVisible(Boolean.FALSE,
                    new String[]{"flex_bidopen",  "flex_bidevaluation" , "flex_onbidevaluation"});
        }
        Map<String, Map<String, String>> allMetaDataMap = BidSubCenterJsUtil.getAllMetaDataMap();
        // Copied into an effectively final local because the lambda below cannot capture the
        // reassigned variable.
        Collection<String> finalHasPermBillSet = hasPermBillSet;
        allMetaDataMap.forEach((key, value)->{
            if (!finalHasPermBillSet.contains(key)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{value.get("panelkey")});
                // Returning from the lambda skips only this step and moves on to the next map
                // entry.
                return;
            }
            // The icon shows whether bills already exist for the step, and every permitted panel
            // first gets the unselected background.
            boolean exsit = this.exsitCurrentStepData(key, bidProjectData.getPkValue());
            Image image1 = getControl(value.get("imagekey"));
            image1.setUrl(exsit?value.get("dataimage"):value.get("nodataimage"));
            Container panel1 = getControl(value.get("panelkey"));
            panel1.setBackgroundImg(BidSubCenterJsUtil.BILUIMAGE_URL);

        });
        //设置当前选中面板的背景和图标
        Map<String, String> mediaMap = allMetaDataMap.get(operateKeyToStepMap().get(operateKey));
        // 操作码无对应业务步骤
        if (mediaMap == null) {
            // The selected highlight is drawn only for the six known operation keys.
            return;
        }
        Container panel = getControl(mediaMap.get("panelkey"));
        panel.setBackgroundImg(BidSubCenterJsUtil.ACTIVEIMAEG_URL);
        Image image = getControl(mediaMap.get("imagekey"));
        image.setUrl(mediaMap.get("clickdataimage"));
    }

    /**
     * 操作码与业务步骤控制
     *
     * @return map
     */
    public Map<String, String> operateKeyToStepMap() {
        Map<String, String> map = new HashMap<>(4);
        map.put("techbidopen", "11");
        map.put("busibidopen", "12");
        map.put("techbidevaluation", "13");
        map.put("busibidevaluation", "14");
        map.put("techonlineevaluation", "13t");
        map.put("busonlineevaluation", "14s");
        return map;
    }

    /**
     * 判断当前业务步骤下是否已经存在单据，附带人员判断
     * @param  step 当前业务步骤
     *
     * @param bidprojectId 当前业务 对应的立项id
     * @return 结果
     */
    public boolean exsitCurrentStepData(String step, Object bidprojectId) {
        String formId = null;
        List<QFilter> qFilterList = new ArrayList<>(5);
        qFilterList.add(new QFilter("bidproject", "=", bidprojectId));
        qFilterList.add(new QFilter("billstatus", "not in", new String[]{"XX", "X"}));
        switch(step) {
            case "11":
                formId = FormTypeConstants.getFormConstant("bidopen", this.getClass());
                qFilterList.add(new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));
                break;
            case "12":
                formId = FormTypeConstants.getFormConstant("bidopen", this.getClass());
                qFilterList.add(new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue()));
                break;
            case "13":
                formId = FormTypeConstants.getFormConstant("bidevaluation", this.getClass());
                qFilterList.add(new QFilter("evaltype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));
                break;
            case "14":
                formId = FormTypeConstants.getFormConstant("bidevaluation", this.getClass());
                qFilterList.add(new QFilter("evaltype", "=", BidOpenTypeEnum.BUSSINESS.getValue()));
                break;
            case "13t":
                formId = FormTypeConstants.getFormConstant("onlinebideval", this.getClass());
                qFilterList.add(new QFilter("evaltype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));
                // 非招标管理员需按专家或负责人、评标人过滤
                if (!isBidAdmin()) {
                    QFilter qFilter = getProficientFilter((Long) bidprojectId);
                    QFilter directorOrAppraiserFilter = getDirectorOrAppraiserFilter((Long) bidprojectId);
                    if (directorOrAppraiserFilter != null) {
                        qFilter.or(directorOrAppraiserFilter);
                    }
                    qFilterList.add(qFilter);
                }
                break;
            case "14s":
                formId = FormTypeConstants.getFormConstant("onlinebideval", this.getClass());
                qFilterList.add(new QFilter("evaltype", "=", BidOpenTypeEnum.BUSSINESS.getValue()));
                if (!isBidAdmin()) {
                    QFilter qFilter = getProficientFilter((Long) bidprojectId);
                    QFilter directorOrAppraiserFilter = getDirectorOrAppraiserFilter((Long) bidprojectId);
                    if (directorOrAppraiserFilter != null) {
                        qFilter.or(directorOrAppraiserFilter);
                    }
                    qFilterList.add(qFilter);
                }
                break;
            default:
        }
        return QueryServiceHelper.exists(formId, qFilterList.toArray(new QFilter[0]));
    }

    /**
     * 判断是否为 招标管理员权限。
     *
     * @return 是否为招标管理员
     */
    public boolean isBidAdmin() {
        // The admin check uses the form's service app id together with the current request user.
        String appId = this.getView().getFormShowParameter().getServiceAppId();
        return CommonUtil.isBidAdmin(appId, RequestContext.get().getCurrUserId());
    }

    public String bidAdminRoleId() {
        return "/FFXFSRKI73+";
    }
}
