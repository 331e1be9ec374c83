/*
 * Dialog that changes the offer deadline of one business negotiation. It receives the old deadline
 * as millisecond text and the negotiation id as custom parameters, and it checks the new deadline
 * while the user edits and again on OK. Inside one transaction it then updates the negotiation,
 * its invitation letter (including deadline text inside each supplier entry) and the online
 * negotiation records linked to that letter. On success it sets isok and closes, and beforeClosed
 * hands isok and the new deadline back to the parent.
 */
package kd.scm.bid.formplugin.bill;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FieldTip;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.kdtx.common.idemponent.utils.DateUtils;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 商务洽谈列表修改“报价截止时间”UI插件
 *
 */
public class OfferStopSimeEditUI extends AbstractFormPlugin {
	
	/**
	 * The old deadline arrives as epoch milliseconds in text and is parsed into a Date before
	 * binding. A blank value leaves the field empty.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 老的报价截止时间
		Object oldstoptime= this.getView().getFormShowParameter().getCustomParam("oldstoptime");
		if (StringUtils.isNotBlank(oldstoptime.toString())) {

			this.getModel().setValue("oldstoptime",
					new Date(Long.parseLong(oldstoptime.toString())));
		}
	}
	
	/**
	 * Registers for btnok clicks so beforeClick runs; without this listener none of the save logic
	 * runs.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Button btnok = (Button) this.getControl("btnok");
		btnok.addClickListener(this);
	}
	
	/**
	 * All saving happens in the before-click event. The deadline checks run only when btnok is the
	 * source, but the lookup and save below run for any registered source, and btnok is the only
	 * one registered.
	 */
	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Control source = (Control) evt.getSource();
		String appId = getAppId();
		if (StringUtils.equals("btnok", source.getKey())) {
			DynamicObject dataEntity = this.getModel().getDataEntity();
			Date newstoptime = dataEntity.getDate("newstoptime");
			Date oldstoptime = dataEntity.getDate("oldstoptime");
			
			// 验证加当前日期
			if (newstoptime == null) {
				FieldTip qingjiaTip = new FieldTip(FieldTip.FieldTipType.Info, "newstoptime", ResManager.loadKDString("请填入现报价截止时间。", "OfferStopSimeEditUI_104", "scm-bid-formplugin", new Object[]{}));
				this.getView().showFieldTip(qingjiaTip);
				evt.setCancel(false);
				return;
			}
			else {
				// A deadline equal to the current server time is also refused, because the
				// difference must be strictly positive.
				if (newstoptime.getTime()-new Date().getTime() <= 0L) {
					FieldTip qingjiaTip = new FieldTip(FieldTip.FieldTipType.Info, "newstoptime", ResManager.loadKDString("现报价截止时间不能晚于服务器时间。", "OfferStopSimeEditUI_105", "scm-bid-formplugin", new Object[]{}));
					this.getView().showFieldTip(qingjiaTip);
					evt.setCancel(false);
					return;
				}
			}
		}

		// A blank negotiation id leaves exists false, so the dialog reports the upstream bill as
		// missing and saves nothing.
		String bustalkid = getView().getFormShowParameter().getCustomParam("bustalkid").toString();
		boolean exists = false;
		if (StringUtils.isNotBlank(bustalkid)) {
			exists = QueryServiceHelper.exists(appId + "_bustalk", bustalkid);
		}

		if (!exists) {
			this.getView().showErrorNotification(ResManager.loadKDString("上游单据不存在。","OfferStopSimeEditUI_106", "scm-bid-formplugin", new Object[]{}));
			evt.setCancel(false);
			return;
		}

		// 更新单据
		DynamicObject bid_bustalk = BusinessDataServiceHelper.loadSingle(bustalkid,appId + "_bustalk");
		if (bid_bustalk != null) {
			Date newstoptime = this.getModel().getDataEntity().getDate("newstoptime");
			bid_bustalk.set("offerstoptime", newstoptime);
			// The saves share one transaction handle; an exception marks it for rollback, so the
			// negotiation, the letter and the online records are kept or dropped together.
			try (TXHandle tx = TX.required()) {
			try {
				SaveServiceHelper.update(bid_bustalk);
				// 商务谈判邀约函也要更新
				boolean isNegotiateInvite = QueryServiceHelper.exists(appId + "_negotiate_invite",new QFilter[] { new QFilter("bustalkid", "=", bid_bustalk.getPkValue()) });
				if (isNegotiateInvite) {
					DynamicObject negotiateInvite = BusinessDataServiceHelper.loadSingle(
									appId + "_negotiate_invite",
									"id,offerstoptime,bidsection,bidsection.supplierentry,supplierentry.supplier,supplierentry.content,supplierentry.content_tag",
									new QFilter[] { new QFilter(
											"bustalkid",
											"=",
											bid_bustalk
													.getPkValue()) });
					// The letter's stored deadline is read before it is overwritten, because it is
					// the text searched for inside each entry.
					Date offerstoptime = negotiateInvite
							.getDate("offerstoptime");
					// 替换文本里面的报价截止时间
					DynamicObjectCollection bidsection = negotiateInvite
							.getDynamicObjectCollection("bidsection");
					for (int i = 0; i < bidsection.size(); i++) {
						DynamicObject dynamicObject = bidsection.get(i);
						DynamicObjectCollection supplierentry = dynamicObject
								.getDynamicObjectCollection("supplierentry");
						for (int j = 0; j < supplierentry.size(); j++) {
							DynamicObject dynamicObject2 = supplierentry.get(j);
							String content = dynamicObject2.getString("content");
							String content_tag = dynamicObject2.getString("content_tag");
							// Both content and content_tag get a text replace: every occurrence of
							// the old deadline, formatted as yyyy-MM-dd HH:mm:ss, becomes the new
							// one in the same format. Deadline text in any other format stays
							// unchanged.
							if (StringUtils.isNotBlank(content)) {
								dynamicObject2.set("content",
										content.replace(DateUtils.formatDateToStr(offerstoptime,"yyyy-MM-dd HH:mm:ss"),
														DateUtils.formatDateToStr(newstoptime,"yyyy-MM-dd HH:mm:ss")));
							}
							if (StringUtils.isNotBlank(content_tag)) {
								dynamicObject2.set("content_tag",
										content_tag.replace(DateUtils.formatDateToStr(offerstoptime,"yyyy-MM-dd HH:mm:ss"),
														DateUtils.formatDateToStr(newstoptime,"yyyy-MM-dd HH:mm:ss")));
							}
						}
					}
					
					// The letter's deadline field is set only after the text replacements, which
					// still need the old value.
					negotiateInvite.set("offerstoptime", newstoptime);
					SaveServiceHelper.update(negotiateInvite);
					// 操作中的协同沟通也要更新
					DynamicObject[] onlie_bustalk = BusinessDataServiceHelper
							.load(getTenAppId()+ "_onlie_bustalk", "id,offerstoptime",
									new QFilter[] { new QFilter("negotiateinvite",
											"=",
											negotiateInvite.getPkValue()) });
					// Each online record linked to the letter gets the new deadline. Their entity
					// prefix comes from getTenAppId, not from the service app id.
					for (int i = 0; i < onlie_bustalk.length; i++) {
						DynamicObject dynamicObject = onlie_bustalk[i];
						dynamicObject.set("offerstoptime", newstoptime);
					}
					SaveServiceHelper.update(onlie_bustalk);
				}

				// isok is set only after every update has succeeded, and beforeClosed passes it
				// back to the parent.
				this.getModel().setValue("isok", true);
			} catch (Exception e) {
				tx.markRollback();
				// Only the exception message is logged, not the stack trace.
				BizLog.log("OfferStopSimeEditUI==" + e.getMessage());
				this.getView().showErrorNotification(ResManager.loadKDString("保存失败。", "OfferStopSimeEditUI_107", "scm-bid-formplugin", new Object[]{}));
				return;
			}
			}
			// The dialog closes once every save succeeds; on failure the saves are rolled back and it stays open.
			this.getView().close();
		}
	}

	/**
	 * Shows the same field tips as the OK check while the user edits newstoptime, but only as
	 * warnings. The value is kept either way, and the real refusal happens in beforeClick.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		if (StringUtils.equals("newstoptime", e.getProperty().getName())) {
			Date newstoptime = (Date) this.getModel().getValue(
					"newstoptime");
			if (newstoptime != null) {
				if (newstoptime.getTime()-new Date().getTime() <= 0L) {
					FieldTip qingjiaTip = new FieldTip(FieldTip.FieldTipType.Info, "newstoptime", ResManager.loadKDString("现报价截止时间不能晚于服务器时间。", "OfferStopSimeEditUI_105", "scm-bid-formplugin", new Object[]{}));
					this.getView().showFieldTip(qingjiaTip);
				}
			} else {
				FieldTip qingjiaTip = new FieldTip(FieldTip.FieldTipType.Info, "newstoptime", ResManager.loadKDString("请填入现报价截止时间。", "OfferStopSimeEditUI_104", "scm-bid-formplugin", new Object[]{}));
				this.getView().showFieldTip(qingjiaTip);
			}
		}
	}
	
	/**
	 * Runs on every close, including a cancel. The parent therefore always receives isok, which is
	 * false unless the save finished, and whatever newstoptime was entered.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		this.getView().getFormShowParameter();
		Map<String, Object> map = new HashMap<String, Object>();
		DynamicObject dataEntity = this.getModel().getDataEntity();
		boolean isok = dataEntity.getBoolean("isok");
		map.put("isok", isok);
		map.put("newstoptime", dataEntity.getDate("newstoptime"));
		this.getView().returnDataToParent(map);
	}
	
	
	/**
	 * Returns the service app id, the prefix of the negotiation and invitation entity names.
	 */
	public String getAppId() {
		String appName = getView().getFormShowParameter().getServiceAppId();
		return appName;
	}
	
	/**
	 * Maps the service app id to the prefix of the online negotiation entity: "bid" gives "ten",
	 * and any other id gives "resp".
	 */
	private String getTenAppId() {
        return this.getAppId().equals("bid") ? "ten" : "resp";
    }

}
