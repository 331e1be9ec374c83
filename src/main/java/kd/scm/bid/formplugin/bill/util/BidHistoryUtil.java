/*
 * Builds QFilter conditions that split a bid project's bid documents, publications, tenders and
 * evaluations into current rows and history rows. It also checks, through
 * QueryServiceHelper.exists, whether any history row exists. Each have-method pairs a history
 * filter with a form id chosen from the app id: "rebm" (or "resp" for tenders) selects that app's
 * form, and any other value, null included, selects the default form. The list filters select the
 * rows for the ordinary view.
 */
package kd.scm.bid.formplugin.bill.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 招评标-单据详情帮助类
 * 
 * */
public class BidHistoryUtil {
	
	/**
	 * Matches rows whose bidproject id equals the given id; the id is passed to the filter as
	 * given.
	 */
	public static QFilter getBidProjectQFilter(Object bidProjectId) {
		QFilter bidProjectFilter = new QFilter("bidproject.id","=",bidProjectId);
		return bidProjectFilter;
	}
	
	/**
	 * 获取业务文件的过滤条件：非新单据
	 * */
	private static QFilter getDocumentHistoryQFilter_BidInX() {
		// Under a project in status XX, a document row is history when its parent is non-zero.
		QFilter bidprojectBidFilter = new QFilter("bidproject.billstatus","=","XX");
		QFilter parent = new QFilter("parent","!=",0);
		return bidprojectBidFilter.and(parent);
	}
	
	/**
	 * 获取业务文件的过滤条件：非跳号单据
	 * */
	private static QFilter getDocumentHistoryQFilter_BidNotX() {
		Set<String> set = new HashSet<String>();
		set.add("J");
		set.add("XX");
		// Under a project in any other status, a document row is history when its own status is J
		// or XX.
		QFilter documentFilter = new QFilter("billstatus","in",set);
		QFilter bidprojectBidFilter = new QFilter("bidproject.billstatus","!=","XX");
		
		return documentFilter.and(bidprojectBidFilter);
	}
	
	public static QFilter getDocumentHistoryQFilter(Object bidProjectId) {
		QFilter bidProjectFilter = new QFilter("bidproject.id","=",bidProjectId);
		QFilter queryHistoryQFilterX = getDocumentHistoryQFilter_BidInX();
		QFilter queryHistoryQFilterNotX = getDocumentHistoryQFilter_BidNotX();
		// The project condition is ANDed with the OR of both branches. Examples: project XX with
		// parent 5 matches; project in another status with row status J matches; project XX with
		// parent 0 does not match.
		return bidProjectFilter.and(queryHistoryQFilterX.or(queryHistoryQFilterNotX));
	}
	
	/**
	 * 业务文件的非查看历史的视图过滤条件
	 * */
	public static QFilter getDocumentListQFilter() {
		Set<String> set = new HashSet<String>();
		set.add("J");
		set.add("XX");
		// The ordinary document view keeps rows whose own status is neither J nor XX, plus rows
		// under an XX project whose parent is 0.
		QFilter billStatusQFilter = new QFilter("billstatus","not in",set);
		QFilter qf1 = new QFilter("bidproject.billstatus","=","XX");
		QFilter qf2 = new QFilter("parent","=",0);
		return billStatusQFilter.or(qf1.and(qf2));
	}
	
	/**
	 * 是否存在业务文件历史记录
	 * */
	public static Boolean haveDocumentHistory(String appId,Object bidProjectId) {
		// 查看历史过滤条件
		QFilter queryHistoryQFilter = getDocumentHistoryQFilter(bidProjectId);
		String formId = getDocumentFormIdByApp(appId);
		// Answers only whether at least one row matches; no data is loaded.
		return QueryServiceHelper.exists(formId, new QFilter[] {queryHistoryQFilter});
	}
	
	private static String getDocumentFormIdByApp(String appId) {
		// Writing the constant first keeps a null appId from throwing; null maps to the default
		// form.
		if ("rebm".equals(appId)) {
			return "rebm_biddocument_edit";
		}
		return "bid_biddocument_edit";
	}
	/**
	 * 获取发布单的过滤条件：非新单据
	 * */
   private static QFilter getPublishHistoryQFilter_BidInX() {
		QFilter bidprojectBidFilter = new QFilter("bidproject.billstatus","=","X");
		// Under a project in status X, a publication row is history when sourcepublish is
		// non-zero.
		QFilter sourcepublish = new QFilter("sourcepublish", "!=", 0L);	
		return bidprojectBidFilter.and(sourcepublish);
	}
	
	/**
	 * 获取招标发布的过滤条件：非跳号单据
	 * */
	private static QFilter getPublishHistoryQFilter_BidNotX() {
		Set<String> set = new HashSet<String>();
		set.add("X");
		// A one-element set, so the in condition matches status X only.
		QFilter documentFilter = new QFilter("billstatus","in",set);
		
		QFilter bidprojectBidFilter = new QFilter("bidproject.billstatus","!=","X");
		bidprojectBidFilter.and("sourcebillstatus", "!=", BillStatusEnum.DISBEGIN.getVal());
		return documentFilter.and(bidprojectBidFilter);
	}
	
	/**
	 * 获取招标发布的过滤条件
	 * */
	@SdkDeprecated
	public static QFilter getPublishHistoryQFilter(Object bidProjectId) {
		QFilter bidProjectFilter = new QFilter("bidproject.id","=",bidProjectId);

		
		QFilter qf1 = getPublishHistoryQFilter_BidInX();
		QFilter qf2 = getPublishHistoryQFilter_BidNotX();
		
		// Same shape as the document history filter, but keyed on status X and sourcepublish
		// instead of XX and parent.
		return bidProjectFilter.and(qf1.or(qf2));
		
	}
	
	/**
	 * 招标发布的非查看历史的视图过滤条件
	 * */
	public static QFilter getPublishListQFilter() {
		Set<String> set = new HashSet<String>();
		set.add("X");
		QFilter billStatusQFilter = new QFilter("billstatus","not in",set);
		QFilter qf1 = new QFilter("bidproject.billstatus","=","X");
		// The ordinary publication view keeps rows not in status X, plus new rows under an X
		// project.
		QFilter qf2 = new QFilter("isnewbill", "=", Boolean.TRUE);
		return billStatusQFilter.or(qf1.and(qf2));
	}

	
	/**
	 * 是否存在招标发布历史记录
	 * */
	@SdkDeprecated
	public static Boolean havePublishHistory(String appId,Object bidProjectId) {
		// 查看历史过滤条件
		QFilter queryHistoryQFilter = getPublishHistoryQFilter(bidProjectId);
		String formId = getPublishFormIdByApp(appId);
		return QueryServiceHelper.exists(formId, new QFilter[] {queryHistoryQFilter});
	}
	
	private static String getPublishFormIdByApp(String appId) {
		if ("rebm".equals(appId)) {
			return "rebm_bidpublish";
		}
		return "bid_bidpublish";
	}
	
	
	/**
	 * 获取投标历史的过滤条件
	 * */
	public static QFilter getTenderHistoryQFilter(Object bidProjectId,Object supplier) {
		QFilter bidProjectFilter = new QFilter("bidproject.id","=",bidProjectId);
		QFilter supplierFilter = new QFilter("supplier.id","=",supplier);
		
		Set<String> set = new HashSet<String>();
		set.add("J");
		set.add("XX");
		QFilter billStatusFilter = new QFilter("billstatus","in",set);

		// All three conditions are ANDed, and unlike the other history filters there is no branch
		// on the project's status.
		return bidProjectFilter.and(supplierFilter).and(billStatusFilter);
	}
	

	
	/**
	 * 是否存在投标历史记录
	 * */
	public static Boolean haveTenderHistory(String appId,Object bidProjectId,Object supplier) {
		// 查看历史过滤条件
		QFilter queryHistoryQFilter = getTenderHistoryQFilter(bidProjectId, supplier);
		
		String formId = getTenderFormIdByApp(appId);
		return QueryServiceHelper.exists(formId, new QFilter[] {queryHistoryQFilter});
	}
	
	private static String getTenderFormIdByApp(String appId) {
		// Tenders use "resp" as their alternate app id rather than "rebm".
		if ("resp".equals(appId)) {
			return "resp_online_bid";
		}
		return "ten_online_bid";
	}
	
	/**
	 * 评标的非查看历史的视图过滤条件
	 * */
	public static QFilter getEvaluationListQFilter() {
		Set<String> set = new HashSet<String>();
		set.add("J");
		set.add("XX");
		QFilter billStatusQFilter = new QFilter("billstatus","not in",set);
		QFilter qf1 = new QFilter("bidproject.billstatus","=","XX");
		// The ordinary evaluation view keeps rows not in status J or XX, plus rows under an XX
		// project whose bidpublishid is 0.
		QFilter qf2 = new QFilter("bidpublishid","=",0L);
		return billStatusQFilter.or(qf1.and(qf2));
	}
	
	/**
	 * 评标查历史的过滤条件
	 * */
	public static QFilter getEvaluationHistoryQFilter(Object bidProjectId) {
		QFilter bidProjectFilter = new QFilter("bidproject.id","=",bidProjectId);
		
		QFilter historyFilterX = getEvaluationHistoryQFilter_BidInX();
		historyFilterX.and("sourcebillstatus", "!=", BillStatusEnum.DISBEGIN.getVal());
		
		// Evaluation history rests on the row's own status XX alone, with no condition on the
		// project's status.
		return bidProjectFilter.and(historyFilterX);
	}
	
	/**
	 * 获取评标历史的单据状态过滤条件
	 * */
	private static QFilter getEvaluationHistoryQFilter_BidInX() {
		QFilter billstatusFilter = new QFilter("billstatus","=","XX");
		return billstatusFilter;
	}
	
	/**
	 * 是否存在评标历史记录
	 * */
	public static Boolean haveEvaluationHistory(String appId,Object bidProjectId) {
		// 查看历史过滤条件
		QFilter queryHistoryQFilter = getEvaluationHistoryQFilter(bidProjectId);
		String formId = getEvaluationFormIdByApp(appId);
		return QueryServiceHelper.exists(formId, new QFilter[] {queryHistoryQFilter});
	}
	
	private static String getEvaluationFormIdByApp(String appId) {
		if ("rebm".equals(appId)) {
			return "rebm_bidevaluation";
		}
		return "bid_bidevaluation";
	}
}
