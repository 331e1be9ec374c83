/*
 * Randomly extracts experts for a bid project according to per-row conditions and hands the picks
 * back to the parent form. On bind it sets the project and, when an earlier extraction bill id is
 * passed, copies that bill's org priority, member orgs and conditions into fresh entry rows. After
 * a successful confirm, each condition is turned into query filters. Experts already known to the
 * parent or picked by an earlier condition are excluded, and the required count is drawn either
 * org by org or from all listed orgs pooled. Any shortfall aborts with one combined message;
 * otherwise the result is returned to the parent, and the bill is saved and closed. The org F7
 * hides orgs already listed.
 */
package kd.scm.bid.formplugin.bill;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.IBidProficientExtractService;
import kd.scm.bid.business.bill.serviceImpl.BidProficientExtractServiceImpl;

/**
 * 专家抽取界面插件
 * 功能：按抽取条件随机抽取专家，并将结果保存到界面中
 *
 */
public class BidExtractProficientEditUI extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Builds the base query filters from one extraction-condition row; afterDoOperation then adds
     * the entity type, org and exclusion filters to the list it returns.
     */
    protected IBidProficientExtractService service = new BidProficientExtractServiceImpl();

    /**
     * 获取表体字段字段DynamicObjectType
     */
    private DynamicObjectType getEntryType(String parentBillId, String entryId) {
        // An empty bill instance is created only to reach the named entry collection and read its
        // element type. afterBindData uses these types to create rows that fit the model's
        // entries.
        DynamicObjectType parentDT = EntityMetadataCache.getDataEntityType(parentBillId);
        DynamicObject parent = new DynamicObject(parentDT);
        DynamicObjectCollection entryCol = parent.getDynamicObjectCollection(entryId);
        DynamicObjectType entryDT = entryCol.getDynamicObjectType();
        return entryDT;
    }

    /*
     * 存在之前的专家抽取单时，复制其组织优先、成员组织和抽取条件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter para = getView().getFormShowParameter();
        String oldExtractId = (String) para.getCustomParam("oldExtractId");// 之前的专家抽取单id
        DynamicObjectType orgEntryDT = getEntryType(getView().getEntityId(), "orgentry");
        DynamicObjectType conditionEntryDT = getEntryType(getView().getEntityId(), "extractcondition");
        Long bidproject = (Long) para.getCustomParam("bidproject");// 项目id
        // The project is set on every bind, whether or not an earlier extraction is copied.
        getModel().setValue("bidproject", bidproject);
        if (StringUtils.isNotBlank(oldExtractId)) {
            // The earlier bill is loaded with the same entity id as this form, so its entries
            // share the field keys copied below.
            DynamicObject oldExtract = BusinessDataServiceHelper.loadSingle(oldExtractId, getView().getEntityId());
            getModel().setValue("orgpriority", oldExtract.get("orgpriority"));
            // 复制成员组织
            DynamicObjectCollection oldOrgEntry = oldExtract.getDynamicObjectCollection("orgentry");
            for (int i = 0; i < oldOrgEntry.size(); i++) {
                DynamicObject orgEntry = new DynamicObject(orgEntryDT);
                orgEntry.setParent(getModel().getDataEntity());
                // setValue addresses row index i, which is the row just created only when the
                // entry had no rows before this loop.
                getModel().createNewEntryRow("orgentry", orgEntry);
                // The org is copied by its primary key (org.id) rather than as an object, so the
                // basedata field is set from the id.
                getModel().setValue("org", oldOrgEntry.get(i).get("org.id"), i);
            }
            // 复制抽取条件
            DynamicObjectCollection oldConditonEntry = oldExtract.getDynamicObjectCollection("extractcondition");
            for (int i = 0; i < oldConditonEntry.size(); i++) {
                DynamicObject condition = new DynamicObject(conditionEntryDT);
                condition.setParent(getModel().getDataEntity());
                // Each new condition row receives all five condition fields from the matching old
                // row, by the same index rule as the org rows above.
                getModel().createNewEntryRow("extractcondition", condition);
                DynamicObject oldCondition = oldConditonEntry.get(i);
                getModel().setValue("proficientsource", oldCondition.get("proficientsource"), i);
                getModel().setValue("proficienttype", oldCondition.get("proficienttype"), i);
                getModel().setValue("majortype", oldCondition.get("majortype"), i);
                getModel().setValue("proficientlevel", oldCondition.get("proficientlevel"), i);
                getModel().setValue("proficientcount", oldCondition.get("proficientcount"), i);
            }
        }
    }

    /**
     * 获取appId
     */
    private String getAppId() {
        return getModel().getDataEntityType().getAppId();
    }

    /**
     * 监听【确认】操作：按抽取条件抽取专家，将结果回传父界面并保存本单
     *
     * @param afterDoOperationEventArgs
     */
    @SuppressWarnings("unchecked")
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Extraction runs only after a confirm whose operation result exists and reports success;
        // every other case returns untouched.
        if (afterDoOperationEventArgs.getOperationResult() == null) {
            return;
        }
        if (!afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        if ("confirm".equals(operate.getOperateKey())) {
            String message = ""; // 错误信息
            // 获取抽取组织分录
            DynamicObjectCollection orgCol = getModel().getEntryEntity("orgentry");
            DynamicObjectCollection realOrgCol = new DynamicObjectCollection();
            List<Object> orgIdList = new ArrayList<>(10);
            for (int i = 0; i < orgCol.size(); i++) {
                // The org of every row is dereferenced, so each org row must have an org selected
                // by this point.
                orgIdList.add(orgCol.get(i).getDynamicObject("org").getPkValue());
                realOrgCol.add(orgCol.get(i).getDynamicObject("org"));
            }
            // 优先级别，true：优先按组织内专家抽取
            boolean orgPriority = (boolean) getModel().getValue("orgpriority");
            // Slot 0 will hold resultMap, slot 1 conditionMap and slot 2 the new bill id; this
            // array is what the parent receives.
            Object[] resultObject = new Object[3];
            Map<String, DynamicObject[]> resultMap = new HashMap<String, DynamicObject[]>(); // 存储抽取的专家信息
            Map<String, String[]> conditionMap = new HashMap<String, String[]>(); // 存储生成的查询限制条件，key 是类似【条件1】，
                                                                                  // value 是对应的抽取条件（例如：专家类型：管理人员,专业分类：电气,专家级别：B,专家人数：1）
            DynamicObjectCollection extractConditionCol = getView().getModel().getEntryEntity("extractcondition");
            FormShowParameter para = getView().getFormShowParameter();
            List<String> existedProficientList = (List<String>) para.getCustomParam("existedProficient");
            // 已有的专家id，抽取时排除这些专家
            Set<String> selectedSet = new HashSet<String>(existedProficientList);
            for (int i = 0; i < extractConditionCol.size(); i++) {
                Set<String> idSet = new HashSet<String>(); // 遍历每条抽取条件存储的id，是局部的，该条件下抽取的id不能重复
                // 获取抽取条件，生成查询限制条件，封装在List中
                DynamicObject extractCondition = extractConditionCol.get(i);
                List<QFilter> filters = service.listQFilterByExtractCondition(extractCondition);
                // Limits results to experts whose entitytypeid is the app's proficient entity; for
                // example, app "abc" gives "abc_proficient".
                filters.add(new QFilter("entitytypeid", "=", getAppId() + "_" + "proficient"));
                if (orgPriority) {
                    // 获取专家人数
                    int proficientCount = extractCondition.getInt("proficientcount");
                    // 从数据库中查询数据，用来存放组织内专家信息
                    List<DynamicObject> resultProficientList = new ArrayList<DynamicObject>();
                    // 去除已选专家
                    Set<Long> selectedSetLong =
                            selectedSet.stream().map(v -> Long.parseLong(v)).collect(Collectors.toSet());
                    filters.add(new QFilter("id", "not in", selectedSetLong));
                    // 存储抽取结果
                    DynamicObject[] dataArr = new DynamicObject[proficientCount];
                    int numFlag = 0;
                    String[] conditionArr = new String[proficientCount];
                    // Worked case with proficientCount 5. Org A returns 2 experts; 2 < 5 - 0, so
                    // both go straight into dataArr and numFlag becomes 2. Org B returns 6; 6 < 3
                    // is false, so all 6 are pooled, 2 + 6 >= 5, and the loop stops. Three experts
                    // are then drawn at random from B's six.
                    for (int j = 0; j < orgIdList.size(); j++) {
                        // 给查询过滤条件添加一项专家组织的筛选
                        filters.add(new QFilter("org", "=", orgIdList.get(j)));
                        QFilter[] filterArr = new QFilter[filters.size()];
                        DynamicObject[] proficientArr =
                                BusinessDataServiceHelper.load(getAppId() + "_" + "proficient" + "_f7",
                                        "id,name,sex,telephone,type,proficienttype,proficientlevel,majortypenames",
                                        filters.toArray(filterArr));
                        filters.remove(filters.size() - 1);
                        // A smaller org is taken whole, so its experts are always included and
                        // never left to chance.
                        if (proficientArr.length < proficientCount - numFlag) { // 当前组织的专家数目小于要求抽取依然缺少量时，直接将专家放入结果中
                            // 此时可以在当前循环结束后，继续下一次循环，实现同时按多个组织抽取的效果
                            for (int k = 0; k < proficientArr.length; k++) {
                                dataArr[numFlag] = proficientArr[k];
                                numFlag++;
                            }
                        } else { // 当前组织的专家数目大于等于要求抽取的专家时，将专家信息加入resultProficientList中
                            for (int k = 0; k < proficientArr.length; k++) {
                                resultProficientList.add(proficientArr[k]);
                            }
                            // 该条抽取条件中要抽取的目标数满足了，直接退出循环。
                            if (numFlag + resultProficientList.size() >= proficientCount) {
                                break;
                            }
                        }
                    }
                    // 达到查询数据条件后，若记录总数都不满足抽取数据的要求
                    if (proficientCount > numFlag + resultProficientList.size()) {
                        message += String.format(
                                ResManager.loadKDString("条件%s筛选的数据少于所填写的专家数量，请修改。",
                                        "BidExtractProficientEditUI_35", "scm-bid-formplugin", new Object[0]),
                                i + 1) + "\r\n";
                    } else { // 所筛选的数据满足抽取要求
                        // Whole-org picks are marked as selected here, only once the condition is
                        // known to be satisfiable, so a failed condition adds nothing to the
                        // exclusion set.
                        for (int k = 0; k < numFlag; k++) {
                            selectedSet.add(String.valueOf(dataArr[k].getPkValue()));
                            conditionArr[k] = getConditionString(extractCondition);
                        }
                        // Distinct indexes in [0, pool size) are drawn for the remaining slots;
                        // the pool holds at least that many experts because the shortfall check
                        // above passed.
                        List<Integer> randomNumList = randomSet(resultProficientList.size(), proficientCount - numFlag);
                        // 将抽取的专家插入dataArr
                        for (int k = 0; k < proficientCount - numFlag; k++) {
                            idSet.add(String.valueOf(resultProficientList.get(randomNumList.get(k)).getPkValue()));
                            selectedSet.add(String.valueOf(resultProficientList.get(randomNumList.get(k)).getPkValue()));
                            dataArr[numFlag + k] = resultProficientList.get(randomNumList.get(k));
                            conditionArr[numFlag + k] = getConditionString(extractCondition);
                        }
                    }
                    // 将当前条件的结果加入resultMap和conditionMap中，便于后续显示
                    String key = String.format(
                            ResManager.loadKDString("条件%s", "BidExtractProficientEditUI_15",
                                    "scm-bid-formplugin", new Object[0]),
                            i + 1);
                    resultMap.put(key, dataArr);
                    conditionMap.put(key, conditionArr);
                } else {
                    // 不按组织优先，此时不需要将orgIdList中的id作为过滤条件，可直接一次取出
                    filters.add(new QFilter("org", "in", orgIdList));
                    // 去除已选专家
                    Set<Long> selectedSetLong =
                            selectedSet.stream().map(v -> Long.parseLong(v)).collect(Collectors.toSet());
                    filters.add(new QFilter("id", "not in", selectedSetLong));
                    // 获取专家人数
                    int proficientCount = extractCondition.getInt("proficientcount");
                    DynamicObject[] dataArr = new DynamicObject[proficientCount];
                    String[] conditionArr = new String[proficientCount];
                    QFilter[] filterArr = new QFilter[filters.size()];
                    // 查询数据库
                    DynamicObject[] proficientArr = BusinessDataServiceHelper.load(getAppId() + "_" + "proficient" + "_f7",
                            "id,name,sex,telephone,type,proficienttype,proficientlevel,majortypenames",
                            filters.toArray(filterArr));
                    // Fewer matches than required only records the message; dataArr stays empty of
                    // experts, and the abort below keeps it from being used.
                    if (proficientCount > proficientArr.length) { // 个数少了提示
                        String lackMsg = String.format(
                                ResManager.loadKDString("条件%s筛选的数据少于所填写的专家数量，请修改。",
                                        "BidExtractProficientEditUI_35", "scm-bid-formplugin", new Object[0]),
                                i + 1);
                        message += lackMsg + "\r\n";
                    } else {
                        // 随机生成不重复的下标
                        List<Integer> randomNumList = randomSet(proficientArr.length, proficientCount);
                        if (randomNumList != null && !CollectionUtils.isEmpty(randomNumList)) {
                            for (int j = 0; j < proficientCount; j++) {
                                idSet.add(String.valueOf(proficientArr[randomNumList.get(j)].getPkValue()));
                                selectedSet.add(String.valueOf(proficientArr[randomNumList.get(j)].getPkValue()));
                                dataArr[j] = proficientArr[randomNumList.get(j)];
                                conditionArr[j] = getConditionString(extractCondition);
                            }
                        }
                    }
                    String key = String.format(
                            ResManager.loadKDString("条件%s", "BidExtractProficientEditUI_15",
                                    "scm-bid-formplugin", new Object[0]),
                            i + 1);
                    resultMap.put(key, dataArr);
                    conditionMap.put(key, conditionArr);
                }
            }
            // 如果有错误，进行提示
            if (message != null && !message.equals("")) {
                getView().showTipNotification(message);
                return;
            } else {
                // 选择的专家姓名的集合，用于显示
                List<String> proficientNameList = new ArrayList<String>(); // 专家名称列表
                // 选择的专家id的集合
                List<String> proficientIdList = new ArrayList<String>();
                // A new long id is generated from this bill's entity type and written into the
                // model, so the id in resultObject[2] is the one the bill carries when save runs
                // below.
                Long pk = ORM.create().genLongId(createExtractType());
                getModel().setValue("id", pk); // 手动填充id值，返回父界面时将此值一并返回
                Object id = getModel().getValue("id");
                // resultMap is a HashMap, so the name and id lists follow its iteration order,
                // which is not necessarily the condition order.
                Collection<DynamicObject[]> resultCol = resultMap.values();
                List<DynamicObject[]> resultList = new ArrayList<DynamicObject[]>(resultCol);
                for (int j = 0; j < resultList.size(); j++) {
                    DynamicObject[] proficientResultArr = resultList.get(j);
                    // Every slot is filled at this point because any shortfall returned earlier,
                    // so getPkValue never meets a null element.
                    for (int k = 0; k < proficientResultArr.length; k++) {
                        proficientIdList.add(String.valueOf(proficientResultArr[k].getPkValue()));
                        proficientNameList.add(String.valueOf(proficientResultArr[k].get("name")));
                    }
                }
                resultObject[0] = resultMap;
                resultObject[1] = conditionMap;
                resultObject[2] = id;
                // 将结果显示到界面中
                getModel().setValue("extractresultname", proficientNameList.toString());
                getModel().setValue("extractresultid", proficientIdList.toString());
                // 数据回传
                getView().returnDataToParent(resultObject);
                // 将该单据进行保存
                getView().invokeOperation("save");
                // 直接关闭本窗口
                getView().close();
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The modified flag is reset during closing, so the view sees no pending edits when it
        // closes, including the close issued right after confirm.
        getModel().setDataChanged(false); // 清除数据修改标记
    }

    /**
     * 获取当前单据的实体类型
     */
    private MainEntityType createExtractType() {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(getView().getEntityId());
        return mainType;
    }

    /**
     * 获取选定的抽取条件，用于存储结果显示，具体格式为
     * 例如：专家来源：内部专家,专家类型：管理人员,专业分类：电器类,专家级别：A,专家人数：1
     */
    private String getConditionString(DynamicObject condition) {
        // 专家来源(proficientsource) 专家类型(proficienttype) 专业分类(majortype)
        // 专家级别(proficientlevel) 专家人数
        // 拼接成一个字符串显示，每个条件用,隔开
        StringBuilder result = new StringBuilder(); // 用于存储拼接的字符串
        // Only recognised codes add text, and null or unknown values are skipped. For example,
        // internalExperts, type 02, no major type, level B and count 3 give
        // 专家来源：内部专家,专家类型：中层人员,专家级别：B,专家人数：3.
        String proficientSource = condition.getString("proficientsource");
        // 获取专家来源
        if (proficientSource != null) {
            if (proficientSource.equals("internalExperts")) { // 内部专家
                // The comma is injected through %s, so every fragment except the final count ends
                // with a separator.
                String condText = String.format(ResManager.loadKDString("专家来源：内部专家%s",
                        "BidExtractProficientEditUI_27", "scm-bid-formplugin", new Object[0]), ",");
                result.append(condText);
            } else if (proficientSource.equals("externalExperts")) { // 外部专家
                String condText = String.format(ResManager.loadKDString("专家来源：外部专家%s",
                        "BidExtractProficientEditUI_28", "scm-bid-formplugin", new Object[0]), ",");
                result.append(condText);
            }
        }
        // 获取专家类型
        String proficientType = condition.getString("proficienttype");
        if (proficientType != null) {
            if (proficientType.equals("01")) { // 管理人员
                String condText = String.format(ResManager.loadKDString("专家类型：管理人员%s",
                        "BidExtractProficientEditUI_25", "scm-bid-formplugin", new Object[0]), ",");
                result.append(condText);
            } else if (proficientType.equals("02")) { // 中层人员
                String condText = String.format(ResManager.loadKDString("专家类型：中层人员%s",
                        "BidExtractProficientEditUI_29", "scm-bid-formplugin", new Object[0]), ",");
                result.append(condText);
            } else if (proficientType.equals("03")) { // 技术人员
                String condText = String.format(ResManager.loadKDString("专家类型：技术人员%s",
                        "BidExtractProficientEditUI_30", "scm-bid-formplugin", new Object[0]), ",");
                result.append(condText);
            }
        }
        // 获取专业分类
        DynamicObject majorType = condition.getDynamicObject("majortype");// 专业分类
        // 需要每个都判断一下，因为界面中获取会有空值，下同
        if (majorType != null) {
            // The major type's name is inserted as-is, with a comma appended before formatting.
            Object majorTypeName = majorType.get("name");
            String message = String.format(ResManager.loadKDString("专业分类：%s",
                    "BidExtractProficientEditUI_8", "scm-bid-formplugin", new Object[0]), majorTypeName + ",");
            result.append(message);
        }
        // 专家级别
        String proficientLevel = condition.getString("proficientlevel");
        if (proficientLevel != null) {
            if (proficientLevel.equals("A")) {
                String condText = String.format(ResManager.loadKDString("专家级别：A%s",
                        "BidExtractProficientEditUI_31", "scm-bid-formplugin", new Object[0]), ",");
                result.append(condText);
            } else if (proficientLevel.equals("B")) {
                String condText = String.format(ResManager.loadKDString("专家级别：B%s",
                        "BidExtractProficientEditUI_32", "scm-bid-formplugin", new Object[0]), ",");
                result.append(condText);
            } else if (proficientLevel.equals("C")) {
                String condText = String.format(ResManager.loadKDString("专家级别：C%s",
                        "BidExtractProficientEditUI_33", "scm-bid-formplugin", new Object[0]), ",");
                result.append(condText);
            } else if (proficientLevel.equals("D")) {
                String condText = String.format(ResManager.loadKDString("专家级别：D%s",
                        "BidExtractProficientEditUI_34", "scm-bid-formplugin", new Object[0]), ",");
                result.append(condText);
            }
        }
        // 获取专家人数
        int proficientcount = condition.getInt("proficientcount");
        result.append(ResManager.loadKDString("专家人数：", "BidExtractProficientEditUI_13", "scm-bid-formplugin",
                new Object[0])).append(proficientcount);// 无逗号
        return result.toString();
    }

    /**
     * Draws n distinct indexes in [0, max) by rejection: repeated values from nextInt fall into
     * the set until it holds n. It returns null when n exceeds max + 1, and both callers pass n no
     * larger than max. The list order comes from the set, not from the draw sequence.
     */
    private List<Integer> randomSet(int max, int n) {
        Set<Integer> numSet = new HashSet<Integer>(50);
        if (n > (max + 1)) {
            return null;
        }
        SecureRandom random = new SecureRandom();
        while (numSet.size() < n) {
            int num = random.nextInt(max);
            numSet.add(num);
        }
        return new ArrayList<Integer>(numSet);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is attached to the entry's org field so beforeF7Select can narrow its
        // selection list.
        BasedataEdit org = (BasedataEdit) this.getView().getControl("org");
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // 获取字段标识
        String fieldKey = event.getProperty().getName();
        // Only the org field is filtered. Rows with no org are skipped when collecting ids, and
        // the list then hides every org already chosen, so one org cannot be picked twice through
        // F7.
        if (StringUtils.equals("org", fieldKey)) {
            DynamicObjectCollection orgCol = this.getModel().getEntryEntity("orgentry");
            List<Object> orgIdList = new ArrayList<Object>();
            for (int i = 0; i < orgCol.size(); i++) {
                if (orgCol.get(i).getDynamicObject("org") != null) {
                    orgIdList.add(orgCol.get(i).getDynamicObject("org").getPkValue());
                }
            }
            List<QFilter> qFilters = new ArrayList<QFilter>();
            QFilter orgFilter = new QFilter("id", "not in", orgIdList);
            qFilters.add(orgFilter);
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            // The list filter parameter receives the not-in filter, which applies to the list
            // opened for this selection.
            showParameter.getListFilterParameter().setQFilters(qFilters);
        }
    }

}
