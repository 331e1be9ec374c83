/*
 * Fills the supplier entry grid of a selection dialog from supplier IDs passed in by the caller.
 * Each row is labelled with a dark name, looked up per section from either a bid evaluation or an
 * open record. When the "ok" operation succeeds, the first selected row is handed back to the
 * parent view and the dialog closes.
 */
package kd.scm.bid.formplugin.bill.clarify.dark;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.bid.common.util.BidDarkUtil;

public class ClarifySupplierDarkSelectEditPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter showParameter = getView().getFormShowParameter();
        Long bidEvaluationId = (Long) showParameter.getCustomParam("bidEvaluationId");
        Long openId = (Long) showParameter.getCustomParam("openId");
        String appId = (String) showParameter.getCustomParam("appId");
        JSONArray ids = (JSONArray) showParameter.getCustomParam("supplierIds");
        String sectionName = (String) showParameter.getCustomParam("sectionName");

        // Starts as an empty table, so when neither ID is set (null or 0) every lookup below
        // yields null and rows get no dark name. A non-zero evaluation ID takes priority over the
        // open ID.
        Table<String, Object, String> evaluationDarkTable = HashBasedTable.create();
        if (bidEvaluationId != null && !bidEvaluationId.equals(0L)) {
            evaluationDarkTable = BidDarkUtil.getEvaluationDarkByEvaluationId(appId, bidEvaluationId);
        } else if (openId != null && !openId.equals(0L)) {
            evaluationDarkTable = BidDarkUtil.getOpenDarkByOpenId(appId, openId);
        }

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection darkSupEntrys = dataEntity.getDynamicObjectCollection("darksupentry");
        DynamicObject entry;
        // Adds one row per ID, in array order. The name comes from the cell keyed by section name
        // and supplier ID; for example, section "S1" and ID 1001 read row S1, column 1001.
        for (Object id : ids) {
            entry = darkSupEntrys.addNew();
            entry.set("supplierdarkname", evaluationDarkTable.get(sectionName, (Long) id));
            entry.set("supplierid", (Long) id);
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult result=args.getOperationResult();
        // A failed operation, or any key other than ok, leaves the dialog open.
        if (result.isSuccess()&&"ok".equals(operateKey)){
            DynamicObject selectData=getSelectRow();
            this.getView().returnDataToParent(selectData);
            this.getView().close();
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    /**
     * Uses only the first selected index. With no selection it returns a newly constructed
     * DynamicObject rather than null, so the parent always receives a non-null object.
     */
    private DynamicObject getSelectRow() {
        DynamicObjectCollection darkSupEntry = this.getModel().getEntryEntity("darksupentry");
        EntryGrid supEntry = (EntryGrid)this.getView().getControl("darksupentry");
        int[] selectRows = supEntry.getSelectRows();
        DynamicObject darkSupplier=new DynamicObject();
        if(selectRows.length != 0) {
             darkSupplier=darkSupEntry.get(selectRows[0]);
        }
        return darkSupplier;
    }
}
