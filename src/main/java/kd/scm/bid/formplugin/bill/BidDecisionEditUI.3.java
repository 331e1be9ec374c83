package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.business.helper.BidFileHelper;
import kd.scm.bid.common.constant.FormTypeConstants;

public class BidDecisionEditUI extends BidBillEdit implements UploadListener, CellClickListener {
	private IBidProjectService projectService = new BidProjectServiceImpl();
	/**
	 * 招标项目无在线投标明细时隐藏商务、技术轮次
	 */
	protected void setRoundsVisible() {
		DynamicObject dataEntity = (DynamicObject) this.getModel().getDataEntity(true);
		DynamicObject bidproject = dataEntity.getDynamicObject("bidproject");
		Long id = bidproject.getLong("id");
		String tenappid = "ten";
		// Online bid details are looked up in "ten_online_bid_detail" for the "bid" app and in
		// "resp_online_bid_detail" for every other app.
		if (this.getModel().getDataEntityType().getAppId().equals("bid")) {
			tenappid = "ten";
		} else {
			tenappid = "resp";
		}
		boolean flag = QueryServiceHelper.exists(tenappid + "_online_bid_detail",
				new QFilter[] { new QFilter("bidproject", "=", id) });
		// The rounds are only ever hidden here, never shown again, so their visibility otherwise
		// comes from the form's default state.
		if (!flag) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "bussrounds", "techrounds" });
		}
	}

	/**
	 * 选中底部标段首行并收起左侧面板
	 */
	protected void setSectionVisible() {
		SplitContainer splitContainer = this.getControl("splitcontainerap");
		// Forms without this split container skip both selecting the first section row and
		// collapsing the left panel.
		if (splitContainer == null) {
			return;
		}
		EntryGrid enGrid = this.getControl("bottomsection");
		enGrid.selectRows(0, true);
		splitContainer.hidePanel(SplitDirection.left, true);
	}

	/**
	 * 评标方式为空或为两种指定方式时隐藏评分字段,否则显示
	 */
	private void setScoreByDecideWay() {
		DynamicObject decide = (DynamicObject) this.getModel().getValue("evaluatedecideway");
		if (decide != null) {
			decide.getString("name");
			Long typeId = decide.getLong("id");
			// Score is shown for every decide way except these two ids, and is hidden when no way
			// is chosen.
			if (!typeId.equals(500440734785081344L) && !typeId.equals(493255229064684544L)) {
				this.getView().setVisible(Boolean.TRUE, new String[] { "score" });
			} else {
				this.getView().setVisible(Boolean.FALSE, new String[] { "score" });
			}
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { "score" });
		}
	}
	
	
	/**
	 * 点击‘报价情况’时打开明细界面,点击操作列时下载文件
	 */
	public void cellClick(CellClickEvent paramCellClickEvent) {
		String field = paramCellClickEvent.getFieldKey();
		int index = paramCellClickEvent.getRow();
		// Row -1 is a click that lands outside any data row, such as on the header, and is
		// ignored.
		if (index == -1) {
			return;
		}
		if ("commentdetail".equals(field)) {
			
			Long id = (Long) this.getModel().getValue("id");
			DynamicObject bidProjectf7 = (DynamicObject) this.getModel().getValue("bidproject");
			
			DynamicObject bidProject = projectService.getBidProjectAllById(bidProjectf7.getLong("id"));
			// 是否原材料标
			boolean isMaterialpur =  bidProject.getBoolean("ismaterialpur");
			boolean isratebidding = bidProject.getBoolean("isratebidding"); // 是否费率类招标
			int bidType = bidProject.getInt("bidtype");
			Long bidprojectid = bidProject.getLong("id"); // 招标项目id
			
			EntryGrid grid = (EntryGrid) paramCellClickEvent.getSource();
			IEntryOperate operate = grid.getModel();
			int row = paramCellClickEvent.getRow();
			DynamicObject supplierEntry = operate.getEntryRowEntity(grid.getKey(), row);
			String supplierid = "";

			DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
			supplierid = supplier.getString("id");
			
			EntryGrid sectionGrid = this.getView().getControl("bidsection");
			IEntryOperate sectionOperate = sectionGrid.getModel();
			String sectionId = "";
			
			// The section comes from the current row of the "bidsection" grid, not the clicked
			// grid, so the detail form opens for whichever section is selected at that moment.
			int sectionRow = sectionOperate.getEntryCurrentRowIndex("bidsection");
			DynamicObject sectionEntry = sectionOperate.getEntryRowEntity("bidsection", sectionRow);
			sectionId = sectionEntry.getString("id");
			String sectionName = sectionEntry.getString("sectionname");
			
			FormShowParameter para = new FormShowParameter();
			para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			para.setCustomParam("id", this.getModel().getDataEntity().getPkValue());
			String billStatus = (String) this.getModel().getValue("billstatus");
			// Only bill statuses "A" and "D" open the detail form in edit mode; every other status
			// opens it read-only.
			if ("A".equals(billStatus) || "D".equals(billStatus)) {
				OperationStatus status = OperationStatus.EDIT;
				para.setStatus(status);
			} else {
				OperationStatus status = OperationStatus.VIEW;
				para.setStatus(status);
			}
			para.setFormId(FormTypeConstants.getFormConstant("decision_purdetail", this.getClass()));
			para.setCustomParam("entryCurrentRowIndex", this.getModel().getEntryCurrentRowIndex("bidsection"));
			para.setCustomParam("supplierid", supplierid);
			para.setCustomParam("sectionId", sectionId);
			
			para.setCustomParam("isMaterialpur", isMaterialpur);	// 是否原材料标
			para.setCustomParam("isratebidding", isratebidding);	// 是否费率类招标
			para.setCustomParam("bidType", bidType);	// 招标类型

			para.setCustomParam("bidDecisionModelPK", this.getModel().getDataEntity().getPkValue());
			// This replaces the "id" set above with the model's "id" field value, so the detail
			// form receives that value.
			para.setCustomParam("id", id);
			// 对应标段、供应商下的控标金额与最终审定金额
			para.setCustomParam("amountMap", getBotControlAmountMap(sectionEntry, supplierid));

			para.setCustomParam("sectionName", sectionName);
			para.setCustomParam("bidprojectid", bidprojectid);

			// The callback is keyed by the same resolved form id, so the close handler can tell
			// when this detail form has returned.
			CloseCallBack callBack = new CloseCallBack(this, FormTypeConstants.getFormConstant("decision_purdetail", this.getClass()));
			para.setCloseCallBack(callBack);
			this.getView().showForm(para);
		} else if ("operationcolumnap".equals(field)) {
			this.fileDownLoad(paramCellClickEvent);
		}
	}

	/**
	 * 文件下载
	 * 
	 * @param event
	 */
	public void fileDownLoad(CellClickEvent event) {
		EntryGrid sectionGrid = this.getView().getControl("bidsection");
		IEntryOperate sectionOperate = sectionGrid.getModel();
		int sectionRow = sectionOperate.getEntryCurrentRowIndex("bidsection");
		DynamicObject sectionEntry = sectionOperate.getEntryRowEntity("bidsection", sectionRow);
		String sectionId = "";
		String sectionName = "";
		// Without a selected section the id stays empty, and the check further down exits before
		// anything is downloaded.
		if (sectionEntry != null) {
			sectionId = sectionEntry.getString("id");
			sectionName = sectionEntry.getString("sectionname");
		}

		EntryGrid grid = (EntryGrid) event.getSource();
		IEntryOperate operate = grid.getModel();
		int row = event.getRow();
		DynamicObject supplierEntry = operate.getEntryRowEntity(grid.getKey(), row);
		String supplierId = "";
		String supplierName = "";
		if (supplierEntry != null) {
			DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
			supplierId = supplier.getString("id");
			supplierName = supplier.getString("name");
			// Both ids must be present, otherwise the method returns silently without a
			// notification.
			if (sectionId.equals("") || supplierId.equals("")) {
				return;
			}
			ArrayList<Long> attachmentIds = new ArrayList<>();
			DynamicObject dataEntity = (DynamicObject) this.getModel().getDataEntity(true);
			DynamicObject bidproject = dataEntity.getDynamicObject("bidproject");
			Object bidprojectId = bidproject.getPkValue();
			String docType = bidproject.getString("doctype");
			String serviceAppId = this.getView().getFormShowParameter().getServiceAppId();
			// Attachment ids are appended into the list passed in; the app-specific "_decision"
			// suffix selects the decision form's files.
			BidFileHelper.getFileUrl(supplierEntry, docType, attachmentIds, serviceAppId + "_decision", bidprojectId);
			String fielZipName = this.getFileZipName(bidprojectId, sectionName, supplierName, serviceAppId + "_decision",
					dataEntity.getPkValue(), serviceAppId);
			// An empty list gives an error notice instead of an empty archive; otherwise the
			// success message reports how many files were bundled.
			if (attachmentIds.size() == 0) {
				this.getView().showErrorNotification(ResManager.loadKDString("没有可下载的文件。", "BidDecisionEditUI_52",
						"scm-bid-formplugin", new Object[0]));
			} else {
				this.getView().download(BidFileHelper.downloadByAttachmentIds(fielZipName, attachmentIds));
				this.getView().showSuccessNotification(
						String.format(ResManager.loadKDString("%1$s个文件下载成功。", "BidDecisionEditUI_53",
								"scm-bid-formplugin", new Object[0]), new Object[] { attachmentIds.size() }));
			}
		}
	}

	public String getFileZipName(Object bidprojectId, String sectionName, String supplierName, String formBillno,
			Object formId, String appid) {
		return BidFileHelper.getFileZipName(bidprojectId, sectionName, supplierName, formBillno, formId, appid);
	}

	/**
	 * 按标段汇总底部分录的控标金额与最终审定金额,合计大于0时放入结果
	 */
	protected Map<String, BigDecimal> getSectionTotalBotAmountMap() {
		Map<String, BigDecimal> BotSectionTotalAmountMap = new HashMap<String, BigDecimal>(16);
		DynamicObject dataEntity = (DynamicObject) this.getModel().getDataEntity(true);
		DynamicObjectCollection bottomSectionCol = dataEntity.getDynamicObjectCollection("bottomsection");
		if (bottomSectionCol != null && bottomSectionCol.size() > 0) {
			for (DynamicObject bottomSection : bottomSectionCol) {
				String sectionName = bottomSection.getString("botsectionname");
				DynamicObjectCollection bottomEntryCol = bottomSection.getDynamicObjectCollection("bottomentry");
				BigDecimal sectionTotalBotControlAmount = BigDecimal.ZERO;
				BigDecimal sectionTotalFinalAuditAmount = BigDecimal.ZERO;
				// Each row amount is added directly, so a row with a null amount would stop the
				// sum with an exception rather than count as zero.
				for (DynamicObject bottomEntry : bottomEntryCol) {
					sectionTotalBotControlAmount = sectionTotalBotControlAmount
							.add(bottomEntry.getBigDecimal("botcontrolamount"));
					sectionTotalFinalAuditAmount = sectionTotalFinalAuditAmount
							.add(bottomEntry.getBigDecimal("finalauditamount"));
				}
				// Keys are the section name followed by a fixed suffix, for example a section
				// named "S1" gives "S1totalControl" and "S1totalFinal"; sections with the same
				// name overwrite each other's totals.
				String totalControlKey = String.format("%s%s", sectionName, "totalControl");
				String totalFinalKey = String.format("%s%s", sectionName, "totalFinal");
				// A total is stored only when it is greater than zero, so a missing key means the
				// sum was zero or negative; for example amounts of 100 and -100 give no entry.
				if (sectionTotalBotControlAmount.compareTo(BigDecimal.ZERO) > 0) {
					BotSectionTotalAmountMap.put(totalControlKey, sectionTotalBotControlAmount);
				}
				if (sectionTotalFinalAuditAmount.compareTo(BigDecimal.ZERO) > 0) {
					BotSectionTotalAmountMap.put(totalFinalKey, sectionTotalFinalAuditAmount);
				}
			}
		}
		return BotSectionTotalAmountMap;
	}

	/**
	 * 按标段、供应商及清单项组装底部分录的控标金额和最终审定金额(为0时记为空)
	 *
	 * @param sectionEntry 当前标段行的动态对象
	 * @param supplierId   当前供应商的id
	 */
	protected Map<String, Map<String, BigDecimal>> getBotControlAmountMap(DynamicObject sectionEntry,
			String supplierId) {
		Map<String, Map<String, BigDecimal>> map = new HashMap(16);
		DynamicObject dataEntity = (DynamicObject) this.getModel().getDataEntity(true);
		String appId = this.getModel().getDataEntityType().getAppId();
		String sectionId = sectionEntry.getString("id");
		String sectionName = sectionEntry.getString("sectionname");
		DynamicObjectCollection bottomsection = dataEntity.getDynamicObjectCollection("bottomsection");
		if (bottomsection.size() > 0) {
			for (DynamicObject section : bottomsection) {
				String sectionname = section.getString("botsectionname");
				// Bottom sections are matched to the selected section by name, not by id, so two
				// sections sharing a name would both feed this map.
				if (!sectionName.equals(sectionname)) {
					continue;
				}
				DynamicObjectCollection bottomentry = section.getDynamicObjectCollection("bottomentry");
				for (DynamicObject entry : bottomentry) {
					String botPurEntryContent = null;
					if (StringUtils.isNotBlank(entry.getString("botpurentrycontent"))) {
						botPurEntryContent = entry.getString("botpurentrycontent");
					}
					BigDecimal botControlAmount = entry.getBigDecimal("botcontrolamount");
					BigDecimal finalAuditAmount = entry.getBigDecimal("finalauditamount");
					DynamicObject purProject = entry.getDynamicObject("botpurentryproject");
					String projectId = null;
					if (purProject != null) {
						projectId = purProject.getString("id");
					}
					String materialId = null;
					DynamicObject botMaterialId = entry.getDynamicObject("botmaterialid");
					if (botMaterialId != null) {
						materialId = botMaterialId.getString("id");
					}
					String resourceItemId = null;
					// The resource item only becomes part of the key when the entity belongs to
					// the "rebm" app; in every other app that slot is always "null".
					if ("rebm".equals(appId)) {
						DynamicObject botResourceItem = entry.getDynamicObject("botresourceitem");
						if (botResourceItem != null) {
							resourceItemId = botResourceItem.getString("id");
						}
					}
					String botMaterialdes = null;
					if (StringUtils.isNotBlank(entry.getString("botmaterialdes"))) {
						botMaterialdes = entry.getString("botmaterialdes");
					}
					// Zero amounts are stored as null rather than 0, so the detail form receives
					// an empty value for them; the key is still written, so a zero row replaces
					// any earlier value under the same key.
					if (botControlAmount.compareTo(BigDecimal.ZERO) == 0) {
						botControlAmount = null;
					}
					if (finalAuditAmount.compareTo(BigDecimal.ZERO) == 0) {
						finalAuditAmount = null;
					}
					// Key is the plain concatenation of section id, supplier id, content, project
					// id, material id, resource item id and description, with no separator;
					// missing parts appear as the text "null". Two rows whose parts differ only in
					// where one field ends and the next begins produce the same key, and the later
					// row overwrites the earlier one.
					String key = String.format("%s%s%s%s%s%s%s", sectionId, supplierId, botPurEntryContent, projectId,
							materialId, resourceItemId, botMaterialdes);
					// The two inner maps are created lazily on the first row, so when no bottom
					// row matches, the returned map is empty and has neither "controlamount" nor
					// "finalauditamount".
					if (map.get("controlamount") == null) {
						Map<String, BigDecimal> controlMap = new HashMap(16);
						controlMap.put(key, botControlAmount);
						map.put("controlamount", controlMap);
					} else {
						Map<String, BigDecimal> controlMap = map.get("controlamount");
						controlMap.put(key, botControlAmount);
					}
					if (map.get("finalauditamount") == null) {
						Map<String, BigDecimal> finalMap = new HashMap(16);
						finalMap.put(key, finalAuditAmount);
						map.put("finalauditamount", finalMap);
					} else {
						Map<String, BigDecimal> finalMap = map.get("finalauditamount");
						finalMap.put(key, finalAuditAmount);
					}
				}
			}
		}
		return map;
	}

	public void cellDoubleClick(CellClickEvent paramCellClickEvent) {
	}

}
