/*
 * Shows one collapsible panel per earlier bidding round of a supplier and embeds a history entry
 * form in each. `preOpenForm` loads the bid-open record, collects the history and stores it as
 * JSON in the show parameters, together with the bid type and rate flag. `loadCustomControlMetas`
 * then builds the panels from that JSON. Finally, `afterBindData` opens one entry form per history
 * item in the panel with the matching key. Both later steps depend on the parameters set in
 * `preOpenForm`.
 */
package kd.scm.bid.formplugin.bill.quotedetails;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class QuoteDetailsViewEdit extends AbstractFormPlugin {

	/**
	 * This prefix is shared by the panel keys in `createFlexAp` and the target keys in `showHis`;
	 * the two must build identical keys, or a form gets no container.
	 */
	private static final String FLEX_KEY = "quote_";

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);

		FormShowParameter showParameter = e.getFormShowParameter();

		String serviceAppId = showParameter.getServiceAppId();

		// The supplier id must arrive as a numeric string; it is parsed to a `Long` so the
		// database filters compare it as a number.
		Object supplierId = Long.parseLong((String) showParameter.getCustomParam("supplierid"));
		Object sectionName = showParameter.getCustomParam("sectionName");
		Object bidOpenId = showParameter.getCustomParam("bidOpenId");

		DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(bidOpenId, serviceAppId + "_bidopen");

		Long bidpublishid = bidOpen.getLong("bidpublishid");

		Object bidProjectId = bidOpen.getDynamicObject("bidproject").getPkValue();

		List<TenderHisEntity> tenderHisList = getOnlineTenHis(serviceAppId, bidProjectId, supplierId, sectionName,
				bidpublishid);

		DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId,
				showParameter.getServiceAppId() + "_project", "bidtype, isratebidding");

		showParameter.setCustomParam("bidType", bidProject.get("bidtype"));

		showParameter.setCustomParam("isratebidding", bidProject.get("isratebidding"));

		// The history list travels as a JSON string because the later events read it back from
		// this same show parameter rather than querying again.
		showParameter.setCustomParam("tenderHisList", JSON.toJSONString(tenderHisList));

	}

	/**
	 * Runs three loads: the supplier's bids on the project in rounds before the current one, then
	 * the ids of their detail records in the given section, then those detail records in full. It
	 * pairs each detail with its bid's round. Results follow bid order, then detail order, not
	 * round order.
	 */
	public List<TenderHisEntity> getOnlineTenHis(Object serviceAppId, Object bidProjectId, Object supplierId,
			Object sectionName, Long bidpublishid) {

		Integer curRounds = getCurRounds(serviceAppId, supplierId, bidpublishid);

		List<TenderHisEntity> tenderHisList = new ArrayList<TenderHisEntity>();

		QFilter qFilter = new QFilter("bidproject", "=", bidProjectId);

		qFilter.and("supplier", "=", supplierId);
		qFilter.and("billstatus", "=", "XX");
		// `curRounds` is the highest round found, so the strict comparison leaves out the latest
		// bid. For example, rounds 1, 2 and 3 give history for rounds 1 and 2 only.
		qFilter.and("rounds", "<", curRounds);

		String formId = "ten_online_bid";
		String detailFormId = "ten_online_bid_detail";

		if ("rebm".equals(serviceAppId)) {
			formId = "resp_online_bid";
			detailFormId = "resp_online_bid_detail";
		}

		// 根据供应商、项目、下标小于当前轮数查询投标记录
		DynamicObject[] onlineBidArr = BusinessDataServiceHelper.load(formId, "supplier, rounds, sectionname",
				qFilter.toArray());

		// 根据报名Id，查询采购轮次明细表
		Object[] onlineBidIdArr = Arrays.stream(onlineBidArr).map(DynamicObject::getPkValue).toArray();

		qFilter = new QFilter("onlinebidid", "in", onlineBidIdArr);
		qFilter.and("sectionname", "=", sectionName);
		DynamicObject[] detailArr = BusinessDataServiceHelper.load(detailFormId, "onlinebidid", qFilter.toArray());

		// 根据明细表查询明细
		Object[] detailIdArr = Arrays.stream(detailArr).map(DynamicObject::getPkValue).toArray();

		// The earlier load fetched only `onlinebidid`. Reloading by id with the full entity type
		// brings in `sectionname` and the other fields read below.
		detailArr = BusinessDataServiceHelper.load(detailIdArr, EntityMetadataCache.getDataEntityType(detailFormId));

		// 报名Id与采购明细关联
		Map<Long, List<DynamicObject>> detailMap = Arrays.stream(detailArr)
				.collect(Collectors.groupingBy(detail -> detail.getLong("onlinebidid")));

		Arrays.stream(onlineBidArr).forEach(onlineBid -> {

			// Bids with no detail in the requested section have no map entry and are skipped.
			List<DynamicObject> detailList = detailMap.get(onlineBid.getLong("id"));

			if (null == detailList || detailList.isEmpty())
				return;

			// 明细中增加投标轮
			detailList.forEach(detail -> {
				TenderHisEntity tenderHis = new TenderHisEntity();
				tenderHis.setSupplierId(onlineBid.getLong("id"));
				tenderHis.setSectionName(detail.getString("sectionname"));
				tenderHis.setRounds(onlineBid.getInt("rounds"));
				tenderHis.setOnlineDetailId(detail.getLong("id"));

				tenderHisList.add(tenderHis);
			});

		});

		return tenderHisList;

	}

	/**
	 * Returns the highest round among the supplier's bids for the given publish id, or 0 when
	 * there are none. Since `getOnlineTenHis` keeps rounds below this value, a result of 0 yields
	 * no history.
	 */
	public Integer getCurRounds(Object serviceAppId, Object supplierId, Long bidpublishid) {
		Integer curRounds = 0;
		QFilter qFilter = new QFilter("supplier", "=", supplierId);

		qFilter.and("bidpublishid", "=", bidpublishid);

		String formId = "ten_online_bid";

		if ("rebm".equals(serviceAppId))
			formId = "resp_online_bid";

		// 根据当前供应商与发标单查询最大投标轮次
		DynamicObject[] onlineBidArr = BusinessDataServiceHelper.load(formId, "supplier, rounds", qFilter.toArray());
		if (onlineBidArr.length > 0)
			curRounds = Arrays.stream(onlineBidArr)
					.max(Comparator.comparingInt(a -> a.getInt("rounds")))
					.map(item -> item.getInt("rounds")).get();

		return curRounds;
	}

	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);

		FormShowParameter showParameter = (FormShowParameter) e.getSource();

		String tenderHisStr = (String) showParameter.getCustomParam("tenderHisList");

		List<TenderHisEntity> tenderHisList = JSONArray.parseArray(tenderHisStr, TenderHisEntity.class);

		// Sorting by round makes the panels appear from the earliest round to the latest, whatever
		// order the bids were loaded in.
		tenderHisList = tenderHisList.stream().sorted(Comparator.comparingInt(TenderHisEntity::getRounds))
				.collect(Collectors.toList());

		FlexPanelAp flexAp = createFlexAp(tenderHisList);

		Map<String, Object> mapHead = new HashMap<>();

		mapHead.put("id", "content");
		// Only the child panels are placed, as the items of the existing `content` control; the
		// `details_flex` wrapper itself is not added.
		mapHead.put("items", flexAp.createControl().get("items"));

		e.getItems().add(mapHead); // 设置控件布局内容

	}

	protected FlexPanelAp createFlexAp(List<TenderHisEntity> tenderHisList) {

		FlexPanelAp headAp = new FlexPanelAp();

		headAp.setKey("details_flex");

		for (int i = 0; i < tenderHisList.size(); i++) {
			TenderHisEntity tenderHis = tenderHisList.get(i);
			FlexPanelAp flexPanelAp = new FlexPanelAp();
			// The key joins the prefix, section and round. For example, section "A" and round 2
			// give "quote_A_2", the same key that `showHis` targets.
			flexPanelAp.setKey(FLEX_KEY + tenderHis.getSectionName() + "_" + tenderHis.getRounds());
			// The localized title takes the round number, so round 2 reads as the second-round
			// quote details.
			String str = String.format(ResManager.loadKDString("第%s轮报价明细", "QuoteDetailsViewEdit_1", "scm-bid-formplugin"),
					tenderHis.getRounds());
			flexPanelAp.setName(new LocaleString(str));
			flexPanelAp.setCollapsible(true);
			flexPanelAp.setGrow(0);
			headAp.getItems().add(flexPanelAp);
		}

		return headAp;
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String serviceAppId = formShowParameter.getServiceAppId();
		boolean isratebidding = (boolean)formShowParameter.getCustomParam("isratebidding");
		String bidType = (String) formShowParameter.getCustomParam("bidType");
		String tenderHisStr = (String) formShowParameter.getCustomParam("tenderHisList");
		
		List<TenderHisEntity> tenderHisList = JSONArray.parseArray(tenderHisStr, TenderHisEntity.class);
		
		// The list is not sorted here, because each form goes to the panel keyed by its own
		// section and round; the opening order does not affect placement.
		tenderHisList.forEach(item -> showHis(item, isratebidding, bidType, serviceAppId));
	}

	/**
	 * Opens the app's quote entry form in view mode inside the panel for this history item. It
	 * passes the item as JSON along with the bid flags that the entry form reads when binding.
	 */
	public void showHis(TenderHisEntity tenderHisEntity, boolean isratebidding, String bidType, String serviceAppId) {
		
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(serviceAppId + "_quote_details_entry");
		showParameter.setStatus(OperationStatus.VIEW);
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey(FLEX_KEY + tenderHisEntity.getSectionName() + "_" + tenderHisEntity.getRounds());
		showParameter.setCustomParam("tenderHisEntity", JSON.toJSONString(tenderHisEntity));
		showParameter.setCustomParam("isratebidding", isratebidding);
		showParameter.setCustomParam("bidType", bidType);
		this.getView().showForm(showParameter);
	}

}
