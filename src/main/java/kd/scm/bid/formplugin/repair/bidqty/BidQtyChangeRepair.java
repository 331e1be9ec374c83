/*
 * Backs a repair bill that collects bid projects for bulk correction. When a new bill is created,
 * it fills billno from the current time. Two toolbar buttons each clear the bid_entry grid and
 * refill it from bidproject_f7 with one row per matching project. The first button matches
 * projects created on or before the bill's bidcreatetime, and the second matches projects already
 * flagged is_qty_change. Both skip bidtype "0". The bidproject references left in bid_entry are
 * the same entry field that the repair operations read.
 */
package kd.scm.bid.formplugin.repair.bidqty;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.formplugin.bill.util.DateUtils;

/**
 * @Description 更新量变标识、删除基本单位
 */
public class BidQtyChangeRepair extends AbstractBillPlugIn { 
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering on the toolbar is what routes the button clicks to beforeItemClick below;
        // without it neither query button has any effect.
        Toolbar toolbar= this.getView().getControl("toolbar");
        toolbar.addItemClickListener(this);
    }
    
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        // Only new bills get a generated number, and reopened bills keep their saved billno. The
        // pattern has one-second resolution, so two bills created in the same second receive the
        // same number.
        if (parameter.getStatus().equals(OperationStatus.ADDNEW)) {
            SimpleDateFormat formater = new SimpleDateFormat("yyyyMMdd-HHmmss");
            getModel().setValue("billno", DateUtils.date2String(new Date(), formater));
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Passing true asks for the full data entity, so the bid_entry collection can be modified
        // directly on the model.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        if (evt.getItemKey().equals("btn_query_ct")) {
            DynamicObjectCollection bidEntry = dataEntity.getDynamicObjectCollection("bid_entry");
            // The grid is cleared first so that each query replaces the previous result instead of
            // appending to it.
            bidEntry.clear();
            Date bidCreatetime = dataEntity.getDate("bidcreatetime");
            // If no creation date is entered, the grid stays empty but is still refreshed below.
            if (bidCreatetime != null) {
                QFilter qFilter = new QFilter("createtime", "<=", bidCreatetime);
                // The bidtype is compared against the string "0", so projects of that type never
                // appear in either list.
                qFilter.and("bidtype", "!=", "0");
                DynamicObject[] bidProjectArr = BusinessDataServiceHelper.load("bidproject_f7", "name,billno,bidtype,is_qty_change", qFilter.toArray());
                if (bidProjectArr.length > 0) {
                    Arrays.stream(bidProjectArr).forEach(bidProject -> bidEntry.addNew().set("bidproject", bidProject));
                }
            }
            // The model was changed directly, so the view must be told to redraw the entry;
            // otherwise the user keeps seeing the old rows.
            this.getView().updateView("bid_entry");
        } else if (evt.getItemKey().equals("btn_query_qty")) {
            DynamicObjectCollection bidEntry = dataEntity.getDynamicObjectCollection("bid_entry");
            bidEntry.clear();
            // This query ignores bidcreatetime entirely and lists every project whose flag is
            // already set, subject only to the bidtype exclusion.
            QFilter qFilter = new QFilter("is_qty_change", "=", true);
            qFilter.and("bidtype", "!=", "0");
            DynamicObject[] bidProjectArr = BusinessDataServiceHelper.load("bidproject_f7", "name,billno", qFilter.toArray());
            if (bidProjectArr.length > 0) {
                Arrays.stream(bidProjectArr).forEach(bidProject -> bidEntry.addNew().set("bidproject", bidProject));
            }
            this.getView().updateView("bid_entry");
        }
    }
}
