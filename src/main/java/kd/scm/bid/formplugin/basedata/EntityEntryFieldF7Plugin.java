/*
 * Fills the fieldEntry grid with the fields of one entry of an entity; the entity and entry are
 * named by the custom parameters entityKey and entryKey. The rows the user picks are returned to
 * the parent form. Rows are built when new data is created, skipping field keys listed in the
 * entryFieldExist parameter, which arrives as JSON text. For the bid evaluation entity with the
 * bidevalscoredetail entry, fields of the separate score-detail entity are added after the entry's
 * own fields. Clicking bar_confirm returns the selected row objects and closes the form.
 */
package kd.scm.bid.formplugin.basedata;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.scm.bid.common.constant.FormTypeConstants;

public class EntityEntryFieldF7Plugin extends AbstractBillPlugIn {

    /**
     * Grid entry with one row per candidate field, holding the fieldkey and fieldname columns;
     * confirm reads the same grid through the literal "fieldEntry".
     */
    public static final String FIELDENTRY = "fieldEntry";

    public static final String BAR_CONFIRM = "bar_confirm";
    public static final String TOOLBARAP = "toolbarap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listening on toolbarap is what lets itemClick receive the bar_confirm click.
        this.addItemClickListeners(TOOLBARAP);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initEntrys();
    }

    public void initEntrys() {
        // 关键字段数据
        String entityKey = (String) this.getView().getFormShowParameter().getCustomParam("entityKey");       // 实体标识
        String entryKey = (String) this.getView().getFormShowParameter().getCustomParam("entryKey");         // 分录标识
        MainEntityType entityMetadata = EntityMetadataCache.getDataEntityType(entityKey);     // 实体元数据信息
        Map<String, EntityType> entrys = entityMetadata.getAllEntities(); // 所有分录
        IDataModel model = this.getModel();
        // Existing grid rows are removed before any early return, so the grid is left empty when
        // there are no entries or no entryKey.
        model.deleteEntryData(FIELDENTRY);
        if (null == entrys) {
            return;
        }
        // 未指定分录时提示先选择分类
        if(StringUtils.isBlank(entryKey)) {
            // Without an entry key the user is told to pick a category first, and no rows are
            // added.
            this.getView().showTipNotification(ResManager.loadKDString("请先选择分类，在进行字段选择。",
                "EntityEntryFieldF7Plugin_2", "scm-bid-formplugin", new Object[0]));
            return;
        }
        Object entryFieldExist = this.getView().getFormShowParameter().getCustomParam("entryFieldExist");
        Set<String> existSet = new HashSet<>();
        // entryFieldExist is parsed as a JSON array into a set of field keys. For example,
        // ["billno","qty"] skips those two keys. A missing value or the literal text "null" leaves
        // the set empty, so no field is skipped.
        if(entryFieldExist !=null ) {
            String field = entryFieldExist.toString();
            if(!StringUtils.equals(field, "null")){
                existSet = JSON.parseObject(field, Set.class);
            }
        }

        for (Map.Entry<String, EntityType> entry : entrys.entrySet()) {
            // Only the entity entry whose key equals entryKey contributes rows; if none matches,
            // this loop adds nothing.
            if (entryKey.equals(entry.getKey())) {
                EntityType entityType = entry.getValue();
                Map<String, IDataEntityProperty> entryFields = entityType.getFields();
                for(Map.Entry<String, IDataEntityProperty> entryField : entryFields.entrySet()) {
                    String fieldKey = entryField.getKey();
                    // The row shows the field's display name in the current locale next to its
                    // key.
                    String fieldName = entryField.getValue().getDisplayName().getLocaleValue();
                    if (existSet.contains(fieldKey)) {
                        continue;
                    }
                    int rowIndex = model.createNewEntryRow(FIELDENTRY);
                    model.setValue("fieldkey", fieldKey, rowIndex);
                    model.setValue("fieldname", fieldName, rowIndex);
                }
            }
        }

        // 先取得评标实体
        String bidEvaluationEntityKey = FormTypeConstants.getFormConstant("bidevaluation",this.getClass());
        // The extra score-detail fields are added only for this one entity and entry pair, after
        // the entry's own fields, and the same exclusion set applies.
        if(entityKey.equals(bidEvaluationEntityKey) && entryKey.equals("bidevalscoredetail")) {
            // 取得评标打分实体
            String bidevalscoredetailEntityKey = FormTypeConstants.getFormConstant("bidevalscoredetail",this.getClass());
            MainEntityType entityMetadata2 = EntityMetadataCache.getDataEntityType(bidevalscoredetailEntityKey);     // 实体元数据信息
            Map<String, IDataEntityProperty> fields = entityMetadata2.getFields();
            // These two keys are dropped so they never appear as selectable rows.
            fields.remove("bidevaluation");
            fields.remove("bidevaluationentry");
            for(Map.Entry<String, IDataEntityProperty> fieldProperty : fields.entrySet()) {
                String fieldKey = fieldProperty.getKey();
                String fieldName = fieldProperty.getValue().getDisplayName().getLocaleValue();
                if (existSet.contains(fieldKey)) {
                    continue;
                }
                int rowIndex = model.createNewEntryRow(FIELDENTRY);
                model.setValue("fieldkey", fieldKey, rowIndex);
                model.setValue("fieldname", fieldName, rowIndex);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if(BAR_CONFIRM.equals(evt.getItemKey())) {
            confirm();
        }
    }

    protected void confirm() {
        // The grid is looked up under the same key as FIELDENTRY, so the selected indexes match
        // the model's entry rows.
        EntryGrid entryentity = (EntryGrid) this.getControl("fieldEntry");
        int[] selectRows = entryentity.getSelectRows();
        // With no row selected, a tip is shown and the form stays open.
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据。",
                "EntityEntryFieldF7Plugin_0", "scm-bid-formplugin", new Object[0]));
        } else {
            List<DynamicObject> selectList = new ArrayList<>(16);

            // The selected entry rows are collected in selection order and handed to the parent as
            // a list. The form closes only after this non-empty return.
            for (int rowIndex : selectRows) {
                DynamicObject row = this.getModel().getEntryRowEntity(FIELDENTRY, rowIndex);
                selectList.add(row);
            }
            this.getView().returnDataToParent(selectList);
            this.getView().close();
        }

    }
}
