/*
 * Bill plugin that undoes the sending of a win notice or thanks letter for one section of a bid
 * project. The bidproject F7 offers only projects that have an evaluation decision with billstatus
 * "C". Picking a project fills the bidsection combo with that decision's sections. After a
 * successful save, the decision section's sent flag and its supplier rows' flags for the chosen
 * type are reset to false. The matching issued notice or letter bill is set back to "UNISSUE".
 * Every form id is prefixed with the app part of this bill's own entity name.
 */
package kd.scm.bid.formplugin.repair;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 回退中标通知书/感谢信的发布状态
 *
 */
public class BidThlAndWinRollBackRepair extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final String BIDPROJECT = "bidproject";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit bidproject = this.getControl(BIDPROJECT);
        // Registering this plugin as the F7 listener is what routes the bidproject lookup through
        // beforeF7Select.
        bidproject.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        // This is a reference comparison, so only the same object, or two nulls, counts as no
        // change.
        if (newValue == oldValue) {
            return;
        }
        String name = e.getProperty().getName();
        if (BIDPROJECT.equals(name)) {
            this.bidProjectChanged(newValue);
        }

    }

    /**
     * 招标项目字段值变动
     *
     * @param newValue 新值
     */
    protected void bidProjectChanged(Object newValue) {
        // The section choice is cleared first so that a section from the previous project cannot
        // stay selected, including when the project is removed.
        this.getModel().setValue("bidsection", null);
        if (newValue == null) {
            return;
        }
        DynamicObject decision = this.getDecisionData(((DynamicObject) newValue).getPkValue());
        if (decision == null) {
            return;
        }
        DynamicObjectCollection bidsection = decision.getDynamicObjectCollection("bidsection");
        ComboEdit comboEdit = (ComboEdit) this.getControl("bidsection");
        List<ComboItem> comboItemList = new ArrayList<>();
        bidsection.forEach(section -> {
            String sectionname = section.getString("sectionname");
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(sectionname));
            // The combo value is the decision section's primary key as a string;
            // afterDoSaveOperation parses it back with Long.parseLong.
            comboItem.setValue(String.valueOf(section.getPkValue()));
            comboItemList.add(comboItem);
        });
        comboEdit.setComboItems(comboItemList);
        this.getView().updateView("bidsection");
    }

    /**
     * 获取评标决策数据
     *
     * @param bidProjectId 招标项目ID
     * @return 评标决策数据
     */
    protected DynamicObject getDecisionData(Object bidProjectId) {
        // Only a decision with billstatus "C" for the project is loaded, with just the section and
        // supplier flag fields. A null result means the project has no such decision.
        return BusinessDataServiceHelper.loadSingle(this.getAppId() + "_decision", "bidsection," +
                        "sectionname,issendwinnotice,issendthanksletter,supplierentry,sendnoticeflag,sendthanksletterflag",
                new QFilter[]{new QFilter(BIDPROJECT, "=", bidProjectId), new QFilter("billstatus", "=", "C")});
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
        if (BIDPROJECT.equals(name)) {
            this.bidprojectF7Select(customQFilters);
        }
    }

    /**
     * 项目F7过滤处理
     *
     * @param customQFilters F7过滤
     */
    protected void bidprojectF7Select(List<QFilter> customQFilters) {
        // Only the bidproject column of each decision with billstatus "C" is queried. These ids
        // become an "in" filter on the F7 list, and duplicates collapse in the set.
        DynamicObjectCollection decisionDatas = QueryServiceHelper.query(this.getAppId() + "_decision", BIDPROJECT, new QFilter[]{new QFilter("billstatus", "=", "C")});
        Set<Long> bidprojectIdSet = (Set) decisionDatas.stream().map(item -> item.getLong(BIDPROJECT)).collect(Collectors.toSet());
        customQFilters.add(new QFilter("id", "in", bidprojectIdSet));
    }

    /**
     * 获取当前应用ID
     *
     * @return 应用ID
     */
    protected String getAppId() {
        // The prefix is the entity name up to the first underscore, for example "bid_thlrollback"
        // gives "bid". It selects forms such as "bid_decision" and "bid_winnotice".
        return this.getModel().getDataEntityType().getName().split("_")[0];
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        String operateKey = args.getOperateKey();
        // The rollback runs only after a save that succeeded, so a failed save changes no decision
        // and no notice.
        if (operationResult.isSuccess() && "save".equals(operateKey)) {
            this.afterDoSaveOperation();
        }
    }

    /**
     * 保存操作存储后的处理
     */
    protected void afterDoSaveOperation() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Object bidProjectId = dataEntity.getDynamicObject("bidproject").getPkValue();
        DynamicObject decisionData = this.getDecisionData(bidProjectId);
        if (decisionData == null) {
            return;
        }
        String sectionId = dataEntity.getString("bidsection");
        DynamicObjectCollection bidsection = decisionData.getDynamicObjectCollection("bidsection");
        // The stored section id string is parsed and compared with each section's primary key as a
        // number; if no section matches, nothing is changed.
        Optional<DynamicObject> first = bidsection.stream().filter(item -> (Long) item.getPkValue() == Long.parseLong(sectionId)).findFirst();
        if (first.isPresent()) {
            DynamicObject present = first.get();
            String type = dataEntity.getString("type");
            // A type of "winnotice", compared case-insensitively, selects the win notice flags.
            // Any other value selects the thanks letter flags, for example "thanks" resets
            // issendthanksletter and sendthanksletterflag.
            present.set("winnotice".equalsIgnoreCase(type) ? "issendwinnotice" : "issendthanksletter", Boolean.FALSE);
            present.getDynamicObjectCollection("supplierentry").forEach(item ->
                    item.set("winnotice".equalsIgnoreCase(type) ? "sendnoticeflag" : "sendthanksletterflag", Boolean.FALSE));
            String entityName = this.getAppId() + ("winnotice".equalsIgnoreCase(type) ? "_winnotice" : "_thanksletter");
            // The notice or letter bill is rolled back and saved before the decision is saved,
            // through two separate save calls.
            this.rollBackBillStatus(entityName, Long.parseLong(sectionId), bidProjectId);
            SaveServiceHelper.save(new DynamicObject[]{decisionData});
        }
    }

    /**
     * 单据状态还原
     *
     * @param entityName 实体名称
     * @param sectionId  分标段ID
     * @param bidProjectId   招标项目ID
     */
    protected void rollBackBillStatus(String entityName, long sectionId, Object bidProjectId) {
        // Only a bill still in "ISSUED" state for this decision section and project is loaded. If
        // none exists, nothing is saved.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(entityName, "issuestatus", new QFilter[]
                {new QFilter("decisionsectionid", "=", sectionId), new QFilter(BIDPROJECT, "=", bidProjectId),
                        new QFilter("issuestatus", "=", "ISSUED")});
        if (bill == null) {
            return;
        }
        bill.set("issuestatus", "UNISSUE");
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }
}
