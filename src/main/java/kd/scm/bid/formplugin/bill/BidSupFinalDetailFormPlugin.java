/*
 * Shows chosen final-detail rows from one section of a decision and returns the ids of the rows
 * the user selects. beforeBindData reads the decisionId, sectionId and "###"-joined detailEntryIds
 * custom parameters, collects the matching supfinaldetail rows of that section, and copies them
 * into entryentity. On the copy, source keys lose their "l" prefix. afterBindData hides columns
 * from the isMaterialpur and isratebidding parameters. On "btnok" the purdetailid values of the
 * selected rows go back to the parent under "purDetailIds".
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;

public class BidSupFinalDetailFormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Ids arrive as one string, for example "101###102", which is split into ["101", "102"] in
        // getDecisionPurDetailEntryData.
        String detailEntryIds = (String) formShowParameter.getCustomParam("detailEntryIds");
        Object decisionId = formShowParameter.getCustomParam("decisionId");
        String sectionId = (String) formShowParameter.getCustomParam("sectionId");
        List<DynamicObject> decisionPurDetailEntryData = getDecisionPurDetailEntryData(decisionId, sectionId, detailEntryIds);
        createEntryData(decisionPurDetailEntryData, sectionId);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setPurTypeModelStatus();
    }

    /**
     * 根据材料/服务/混合类型，显示不同的采购信息明细
     */
    private void setPurTypeModelStatus() {
        // Both flags must be passed, because casting a missing (null) parameter to boolean throws
        // NullPointerException on unboxing.
        boolean isMaterialpur = (boolean) this.getView().getFormShowParameter().getCustomParam("isMaterialpur");
        boolean isratebidding = (boolean) this.getView().getFormShowParameter().getCustomParam("isratebidding");
        if (isMaterialpur) {
            // Material purchases hide the content and costrate columns; otherwise the material
            // columns are hidden and rate bidding chooses between costrate and the amount and tax
            // columns.
            this.getView().setVisible(Boolean.FALSE, new String[]{"purentrycontent", "costrate"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"materialid", "materialname", "model", "unit",
                    "materialdes", "model", "baseunit", "qty", "inclutaxprice"});
            if (!isratebidding) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"costrate"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"inclutaxamount",
                        "taxrate", "taxamount", "excepttaxamount"});
            }
        }
    }

    /**
     * 加载采购信息明细
     */
    protected void createEntryData(List<DynamicObject> decisionPurDetailEntryData, String sectionId) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        this.getView().getFormShowParameter().getServiceAppId();
        DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
        // Clearing first means rows come only from the current parameters, not from any earlier
        // binding.
        entryentity.clear();
        decisionPurDetailEntryData.forEach(entry -> {
            DynamicObject entryRow = entryentity.addNew();
            entryRow.set("purentrycontent", entry.get("lpurentrycontent"));
            entryRow.set("purentryproject", entry.get("lpurentryproject"));
            entryRow.set("materialid", entry.get("lmaterialid"));
            entryRow.set("sectionid", sectionId);
            entryRow.set("pursupplier", entry.get("lpursupplier"));
            entryRow.set("materialdes", entry.get("lmaterialdes"));
            entryRow.set("qty", entry.get("lqty"));
            entryRow.set("baseunit", entry.get("lbaseunit"));
            entryRow.set("inclutaxprice", entry.get("linclutaxprice"));
            entryRow.set("inclutaxamount", entry.get("linclutaxamount"));
            // The target key keeps the "l" prefix here, unlike the other fields.
            entryRow.set("lbd_taxrate", entry.get("lbd_taxrate"));
            // Tax rate is scaled by 100, so 0.13 becomes 13.00, while costrate is copied unscaled.
            entryRow.set("taxrate", new BigDecimal(100).multiply(entry.getBigDecimal("ltaxrate")));
            entryRow.set("taxamount", entry.get("ltaxamount"));
            entryRow.set("excepttaxamount", entry.get("lexcepttaxamount"));
            entryRow.set("costrate", entry.get("lcostrate"));
            // The source row's primary key is stored, so a selected grid row can be mapped back to
            // its decision detail in returnDataToParent.
            entryRow.set("purdetailid", entry.getPkValue());
        });
    }

    /**
     * 获取采购信息明细
     */
    protected List<DynamicObject> getDecisionPurDetailEntryData(Object decisionId, String sectionId, String detailEntryIds) {
        // Any missing parameter yields null instead of a list.
        if (decisionId == null || sectionId == null || detailEntryIds == null) {
            return null;
        }
        // String.split treats "###" as a regex, but "#" is not special, so it splits on the
        // literal text.
        List<String> needAddIds = Arrays.asList(detailEntryIds.split("###"));
        List<DynamicObject> detailList = new ArrayList<>(16);
        DynamicObject decision = BusinessDataServiceHelper.loadSingle(decisionId, FormTypeConstants.getFormConstant("decision", this.getClass()));
        decision.getDynamicObjectCollection("bidsection").forEach(section -> {
            Object sectionid = section.getPkValue();
            // Section keys are compared as strings; returning inside the lambda skips only this
            // section, not the whole loop.
            if (!StringUtils.equals(sectionId, sectionid.toString())) {
                return;
            }
            DynamicObjectCollection supfinaldetail = section.getDynamicObjectCollection("supfinaldetail");
            // Rows keep the decision's order, not the id order; ids with no matching row are
            // ignored, and a repeated id does not add a row twice.
            List<DynamicObject> collect = supfinaldetail.stream().filter(sup -> needAddIds.contains(sup.getPkValue().toString())).collect(Collectors.toList());
            detailList.addAll(collect);
        });
        return detailList;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("btnok".equals(operateKey)) {
            EntryGrid entry = (EntryGrid) this.getView().getControl("entryentity");
            int[] selectRows = entry.getSelectRows();
            // With no selection a tip is shown and nothing is returned to the parent.
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据操作。", "BidSupFinalDetailFormPlugin_15", "scm-bid-formplugin", new Object[0]));
                return;
            }
            returnDataToParent(selectRows);
        }
    }

    protected void returnDataToParent(int[] selectRows) {
        // One id per selected row, in the order the grid reports the selection.
        List<Object> detailIds = new ArrayList<>(16);
        for (int selectRow : selectRows) {
            DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", selectRow);
            Object purdetailid = entry.get("purdetailid");
            detailIds.add(purdetailid);
        }
        Map<String, List<Object>> dataMap = new HashMap<>(16);
        dataMap.put("purDetailIds", detailIds);
        // The parent receives the map with a single key, "purDetailIds".
        this.getView().returnDataToParent(dataMap);
    }

}
