/*
 * Fills a read-only quote history form from one online bid detail record. It takes the bid flags
 * and a JSON `TenderHisEntity` from the show parameters, which are the ones
 * `QuoteDetailsViewEdit.showHis` sets. It then loads the detail record named by `onlineDetailId`
 * and copies its project, currency and each supplier detail line into the `pur_entry` rows. When
 * the app id is `rebm`, it reads the `resp_` detail form instead and also copies `resourceitem`.
 */
package kd.scm.bid.formplugin.bill.quotedetails;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class QuoteDetailsHisEdit extends AbstractFormPlugin {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		
		// The cast unboxes the parameter, so the caller must always pass `isratebidding`; if it is
		// absent, the cast throws a null pointer error.
		boolean isratebidding = (boolean)showParameter.getCustomParam("isratebidding");
		String bidType = (String) showParameter.getCustomParam("bidType");
		
		this.getModel().setValue("isratebidding", isratebidding);
		this.getModel().setValue("bidType", bidType);
		
		DynamicObjectCollection purEntrys = dataEntity.getDynamicObjectCollection("pur_entry");
		
		// The rows are cleared before the copy loop, so the entry holds only the lines of the
		// loaded detail record and never keeps rows from an earlier binding.
		purEntrys.clear();
		
		String openHisEntityStr = (String) showParameter.getCustomParam("tenderHisEntity");
		TenderHisEntity tenderHis = JSONArray.parseObject(openHisEntityStr, TenderHisEntity.class);
		
		boolean isRebm = "rebm".equals(showParameter.getServiceAppId());
		String detailFormId = "ten_online_bid_detail";
		
		if(isRebm) {	//资源库
			detailFormId = "resp_online_bid_detail";
		}
		
		// The record is loaded by the id carried in the parsed entity, so a missing or unknown id
		// leaves `onlineDetail` unusable for the copies below.
		DynamicObject onlineDetail = BusinessDataServiceHelper.loadSingle(tenderHis.getOnlineDetailId(), detailFormId);
		
		this.getModel().setValue("bidproject", onlineDetail.getDynamicObject("bidproject"));
		this.getModel().setValue("currency", onlineDetail.get("currency"));
		
		onlineDetail.getDynamicObjectCollection("supplierdetail").forEach(detail ->{
			DynamicObject row = purEntrys.addNew();
			row.set("purentrycontent", detail.get("purentrycontent"));
			row.set("purentryproject", detail.get("purentryproject"));
			row.set("materialid", detail.get("materialid"));
			row.set("materialdes", detail.get("materialdes"));
			row.set("baseunit", detail.get("baseunit"));
			row.set("qty", detail.get("qty"));
			row.set("inclutaxprice", detail.get("inclutaxprice"));
			row.set("inclutaxamount", detail.get("inclutaxamount"));
			row.set("bd_taxrate", detail.get("bd_taxrate"));
			// The rate is scaled by 100 for display; for example, 0.13 becomes 13.00. The cost
			// rate below is scaled the same way.
			row.set("taxrate", detail.getBigDecimal("taxrate").multiply(new BigDecimal("100")));
			row.set("taxamount", detail.get("taxamount"));
			row.set("excepttaxamount", detail.get("excepttaxamount"));
			row.set("costrate", detail.getBigDecimal("costrate").multiply(new BigDecimal("100")));
			
			if(isRebm)	//资源库
				row.set("resourceitem", detail.get("resourceitem"));
			
			
		});
	}


	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

}
