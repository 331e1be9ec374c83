/*
 * Drives the mobile form where an expert answers an evaluation invitation. After binding, it fills
 * the content control with the template text merged with the linked summary bill's attachments,
 * then starts a countdown to the confirm deadline. Join writes the answer back right after a
 * successful or result-less operation. Avoid opens a modal reason dialog and writes the answer
 * only when the dialog returns data. backWrite stores the answer on the invitation and on the
 * matching row of the linked extraction bill; no message is sent from this form.
 */
package kd.scm.bid.formplugin.bill.bidassinvite;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CountDown;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Html;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.bidassinvite.BidAssInviteSureStatusEnum;
import kd.scm.bid.formplugin.bill.helper.TemplateManageHelper;

public class BidAssInviteMobFormPlugin extends AbstractMobFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// 将富文本报文设置到详情里
		String content = (String) this.getModel().getValue("templatecontent_tag");
		String formId = FormTypeConstants.getFormConstant("bidassinvitesum", this.getClass());
		DynamicObject bidAssInviteSum = (DynamicObject) this.getModel().getValue("bidassinvitesum");
		// Without a summary bill, no attachment lookup runs and the content is merged with an
		// empty attachment list.
		Object bidAssInviteSum_Id = bidAssInviteSum == null ? null : bidAssInviteSum.getPkValue();
		List<Map<String, Object>> att = bidAssInviteSum_Id == null ? new ArrayList<>()
				: AttachmentServiceHelper.getAttachments(formId, bidAssInviteSum_Id, "attachmentpanel");
		// The localized attachment label is passed into the merge along with the attachment list
		// and template text.
		content = TemplateManageHelper.getRichContent(att, content, ResManager.loadKDString("附件", "BidAssInviteMobFormPlugin_0", "scm-bid-formplugin", new Object[0]));
		Html html = (Html) this.getView().getControl("content");
		html.setConent(content);
		// updateView pushes the new HTML to the client.
		this.getView().updateView("content");

		int finishTime = 0;
		Date sureFinishTime = (Date) this.getModel().getValue("surefinishtime");
		Date nowDate = new Date();
		if (sureFinishTime != null && sureFinishTime.after(nowDate)) {
			// Seconds left: a deadline 2.5 seconds ahead gives 2, and a missing or past one gives
			// 0.
			finishTime = (int) ((sureFinishTime.getTime() - nowDate.getTime()) / 1000);
		}

		CountDown countdown = (CountDown) this.getView().getControl("countdownap");
		countdown.setDuration(finishTime);
		// The countdown starts at once from that duration; with 0 it has nothing to count.
		countdown.start();

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		if (StringUtils.equals("surejoin", operateKey)
				&& (e.getOperationResult() == null || e.getOperationResult().isSuccess())) {
			// Runs when the operation result is missing or succeeded; the entity here only
			// supplies the key for the reload in backWrite.
			backWrite(this.getModel().getDataEntity(), "surejoin", null);
			this.getView().invokeOperation("refresh");
		} else if (StringUtils.equals("sureavoid", operateKey)) {
			FormShowParameter fsp = new FormShowParameter();
			OpenStyle openStyle = fsp.getOpenStyle();
			fsp.setFormId("bid_bidassivite_avoid");
			fsp.setCaption(ResManager.loadKDString("回避原因", "BidAssInviteMobFormPlugin_1",
					"scm-bid-formplugin", new Object[0]));
			fsp.setCloseCallBack(new CloseCallBack(this, "avoid"));
			openStyle.setShowType(ShowType.Modal);

			// Sizes the modal to full width and 30% height for the mobile screen.
			StyleCss style = new StyleCss();
			style.setWidth("100%");
			style.setHeight("30%");
			openStyle.setInlineStyleCss(style);
			this.getView().showForm(fsp);

		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);

		if (StringUtils.equals(event.getActionId(), "avoid")) {
			// Closing without data writes nothing back.
			if (event.getReturnData() != null) {
				// 回写回避原因
				@SuppressWarnings("unchecked")
				HashMap<String, String> returnData = (HashMap<String, String>) event.getReturnData();
				String avoidreason = returnData.get("avoidreason");
				DynamicObject dataEntity = this.getModel().getDataEntity();
				backWrite(dataEntity, "sureavoid", avoidreason);

				this.getView().showSuccessNotification(ResManager.loadKDString("回避成功",
						"BidAssInviteMobFormPlugin_2", "scm-bid-formplugin", new Object[0]));
				this.getView().invokeOperation("refresh");
			}
		}
	}

	/**
	 * 回写
	 * @param bidAssInviteInfo 评标邀请单
	 * @param target 操作标识
	 * @param avoidreason 回避原因
	 */
	public void backWrite(DynamicObject bidAssInviteInfo, final String target, String avoidreason) {
		String bidAssInviteKey = FormTypeConstants.getFormConstant("bidassinvite", this.getClass());
		String bidAssInviteSumKey = FormTypeConstants.getFormConstant("bidassinvitesum", this.getClass());
		String extractKey = FormTypeConstants.getFormConstant("proficient_extract", this.getClass());
		boolean isJoin = false;
		String sureResult = BidAssInviteSureStatusEnum.SureAvoid.getValue();
		if(StringUtils.equals(target, "surejoin")) {
			isJoin = true;
			sureResult = BidAssInviteSureStatusEnum.Sure.getValue();
		}

		// 设置回避原因，回写主数据也存一份
		bidAssInviteInfo = BusinessDataServiceHelper.loadSingle(bidAssInviteInfo.getPkValue(), bidAssInviteKey);
		bidAssInviteInfo.set("sureresult", sureResult);
        bidAssInviteInfo.set("surestatus", sureResult);
		bidAssInviteInfo.set("avoidreason", avoidreason);
		SaveServiceHelper.save(new DynamicObject[]{ bidAssInviteInfo });

		// 回避原因
		avoidreason = bidAssInviteInfo.getString("avoidreason");

		// 确认获取用户和专家抽取结果
		DynamicObject expert = bidAssInviteInfo.getDynamicObject("expertid");
		DynamicObject bidAssInviteSum = bidAssInviteInfo.getDynamicObject("bidassinvitesum");
		// Summary and extraction links are optional; if either is empty, only the invitation
		// changes.
		if(bidAssInviteSum != null) {
			bidAssInviteSum = BusinessDataServiceHelper.loadSingle(bidAssInviteSum.getPkValue(), bidAssInviteSumKey, "linkexpertextract");
			DynamicObject expertExtract = bidAssInviteSum.getDynamicObject("linkexpertextract");
			if(expertExtract != null) {
				expertExtract = BusinessDataServiceHelper.loadSingle(expertExtract.getPkValue(), extractKey);
				DynamicObjectCollection extractResults = expertExtract.getDynamicObjectCollection("extractionresults");
				for (int i = 0; i < extractResults.size(); i++) {
					DynamicObject extractResult = extractResults.get(i);
					DynamicObject proficient = extractResult.getDynamicObject("proficient");
					// Each extraction row whose proficient key equals the invitation's expert key
					// gets the answer, and the whole extraction bill is saved for each match.
					if(expert.getPkValue().equals(proficient.getPkValue())) {
						extractResult.set("isjoinbidevaluation", isJoin);
						extractResult.set("bidevaluationinvite", sureResult);
						extractResult.set("invitereceipt", sureResult);
						extractResult.set("avoidreason", avoidreason);
						SaveServiceHelper.save(new DynamicObject[]{ expertExtract });
					}
				}
			}
		}
	}
}
