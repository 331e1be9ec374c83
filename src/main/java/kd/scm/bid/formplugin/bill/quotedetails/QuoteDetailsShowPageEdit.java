/*
 * Embeds the quote details form of the current app into the `content_his` container once data is
 * bound. It forwards the supplier, section name and bid-open id from its own show parameters.
 */
package kd.scm.bid.formplugin.bill.quotedetails;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

public class QuoteDetailsShowPageEdit extends AbstractFormPlugin {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object supplierid = formShowParameter.getCustomParam("supplierid");
		Object sectionName = formShowParameter.getCustomParam("sectionName");
		Object bidOpenId = formShowParameter.getCustomParam("bidOpenId");
		// An absent or zero `bidOpenId` falls back to the form's own `id` parameter. A non-numeric
		// value makes `parseLong` throw.
		if (null == bidOpenId || Long.parseLong(bidOpenId.toString()) == 0) {
			bidOpenId = formShowParameter.getCustomParam("id");
		}
		// If neither parameter gives a non-zero id, nothing is embedded.
		if (null == bidOpenId || Long.parseLong(bidOpenId.toString()) == 0) {
			return;
		}
		String serviceAppId = formShowParameter.getServiceAppId();
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setStatus(OperationStatus.VIEW);
		// The form id is the app id plus a fixed suffix, so each app opens its own quote details
		// form.
		showParameter.setFormId(serviceAppId + "_quote_details");
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey("content_his");
		showParameter.setCustomParam("supplierid", supplierid);
		showParameter.setCustomParam("sectionName", sectionName);
		showParameter.setCustomParam("bidOpenId", bidOpenId);
		this.getView().showForm(showParameter);
	}

}
