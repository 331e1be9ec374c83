/*
 * Builds and edits one supplier's quotation lines for one bid section in a child form opened from
 * a bid-related parent. beforeBindData loads the bid project, then fills the entryentity grid from
 * one of four sources, chosen by the parent form id and the tendergrading flag: the parent's own
 * section rows, a JSON array passed by the opener, a reloaded bidopen bill, or the project's
 * section details. afterBindData hides columns by bidType and isratebidding, and propertyChanged
 * recomputes amounts and the tax split row by row. On callbacksave, beforeDoOperation packs the
 * rows into a map, returns it to the parent and closes. Everything depends on custom parameters
 * set by the opener and on a parent view being present.
 */
package kd.scm.bid.formplugin.bill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.BizLog;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.constant.entity.BidOpenSupplierDetailConstant;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;

/**
 * Its only state is the project service; every other value is read from the show parameters, this
 * form's model or the parent view's model.
 */
public class BidOpenSupplierDetailEdit extends AbstractFormPlugin {

	/**
	 * Loads the full bid project and, as a fallback, the project's detail rows for a named
	 * section.
	 */
	private IBidProjectService projectService = new BidProjectServiceImpl();

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String parentFormId = formShowParameter.getParentFormId();
		// The parent bill supplies the bidproject when not in tender grading, and the bidsection
		// entries in the bidopen branch, so the form cannot open without a parent view.
		DynamicObject dataEntity = this.getView().getParentView().getModel().getDataEntity(true);
		boolean tenderGrading = false;
		// A missing or non-boolean tendergrading parameter makes the cast throw. The exception is
		// swallowed, so tenderGrading stays false.
		try {
			tenderGrading = (boolean) formShowParameter.getCustomParam("tendergrading");
		} catch (Exception e1) {
			// 这里不处理
		}
		DynamicObject bidProjectData = null;
		// In tender grading the project id comes from the "bidProject" custom parameter. Otherwise
		// it comes from the parent bill's bidproject reference.
		if (tenderGrading) {
			Long bidProjectId = (Long) formShowParameter.getCustomParam("bidProject");
			bidProjectData = projectService.getBidProjectAllById(bidProjectId);
		} else {
			DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
			bidProjectData = projectService.getBidProjectAllById(bidProject.getLong("id"));
		}

		this.getModel().setValue("bidproject", bidProjectData);
		// 获取项目表单类型id
		String appId = bidProjectData.getString("entitytypeid").split("_")[0];
		// appId is the part of entitytypeid before the first underscore; for example, "rebm_x"
		// gives "rebm". It picks the rebm or the default field-key lists and is the prefix of
		// every parent form id compared below.
		String[] moreFieldKeys;
		String[] lessFieldKeys;
		if ("rebm".equals(appId)) {
			moreFieldKeys = BidOpenSupplierDetailConstant.rebmMoreFieldKeys();
			lessFieldKeys = BidOpenSupplierDetailConstant.rebmLessFieldKeys();
		} else {
			moreFieldKeys = BidOpenSupplierDetailConstant.moreFieldKeys();
			lessFieldKeys = BidOpenSupplierDetailConstant.lessFieldKeys();
		}
		IDataModel model = this.getView().getModel();
		model.setValue("currency", bidProjectData.get("currency"));
		// This branch runs when the form was opened from the bidopen form or its history form.
		if (StringUtils.equals(appId + "_bidopen", parentFormId)
				|| StringUtils.equals(appId + "_bidopen_history", parentFormId)) {
			DynamicObjectCollection purDetails = null;
			// entryCurrentRowIndex must be supplied, because unboxing a null throws. It selects
			// the parent section row.
			int entryCurrentRowIndex = (int) formShowParameter.getCustomParam("entryCurrentRowIndex");
			DynamicObject currencySection = this.getView().getParentView().getModel().getEntryRowEntity("bidsection",
					entryCurrentRowIndex);
			DynamicObjectCollection bidsection = dataEntity.getDynamicObjectCollection("bidsection");
			if (bidsection != null && bidsection.size() > 0) {
				// The loop only takes the section at entryCurrentRowIndex. An index outside the
				// collection leaves purDetails null, so the project fallback below runs.
				for (int k = 0; k < bidsection.size(); k++) {
					if (entryCurrentRowIndex == k) {
						purDetails = bidsection.get(k).getDynamicObjectCollection("supplierdetail");
					}
				}
			}
			String supplierid = (String) formShowParameter.getCustomParam("supplierid");
			String sectionId = (String) formShowParameter.getCustomParam("sectionId");
			DynamicObject currencySupplier = null;
			if (purDetails != null && purDetails.size() > 0) {
				// Only rows whose pursupplier id equals supplierid are copied. Each copied row
				// becomes a new grid row holding the supplier object and every moreFieldKeys
				// value.
				for (int i = 0; i < purDetails.size(); i++) {
					currencySupplier = purDetails.get(i).getDynamicObject("pursupplier");
					if (StringUtils.equals(currencySupplier.getString("id"), supplierid)) {
						// 保证创建的新行位于最于
						int index = model.createNewEntryRow("entryentity");
						// 给新增行赋值
						model.setValue("sectionid", sectionId, index);
						model.setValue("supplier", currencySupplier, index);
						for (String key : moreFieldKeys) {
							model.setValue(key, purDetails.get(i).get(key), index);
						}
						DynamicObject baseUnit = purDetails.get(i).getDynamicObject("baseunit");
						// baseunit is stored as an id, and 0 is used when the source row has no
						// unit.
						Long baseUnitId = 0L;
						if (baseUnit != null) {
							baseUnitId = baseUnit.getLong("id");
						}
						model.setValue("baseunit", baseUnitId, index);
					}
				}
			} else {
				// When the section has no supplier detail rows, one grid row is made for every
				// project detail of that section name. The supplier is set from the id string, and
				// only lessFieldKeys are copied, with no supplier filter.
				DynamicObjectCollection pSupplierDetails = projectService.getMaDetailCollectionByProjectAndSec(
						bidProjectData, currencySection.getString("sectionname"));
				if (pSupplierDetails != null && pSupplierDetails.size() > 0) {
					for (int j = 0; j < pSupplierDetails.size(); j++) {
						// 保证创建的新行位于最于
						int index = model.createNewEntryRow("entryentity");
						// 给新增行赋值
						model.setValue("sectionId", sectionId, index);
						model.setValue("supplier", supplierid, index);
						for (String key : lessFieldKeys) {
							model.setValue(key, pSupplierDetails.get(j).get(key), index);
						}
						DynamicObject baseUnit = pSupplierDetails.get(j).getDynamicObject("baseunit");
						Long baseUnitId = 0L;
						if (baseUnit != null) {
							baseUnitId = baseUnit.getLong("id");
						}
						model.setValue("baseunit", baseUnitId, index);
					}
				}
			}
			// In VIEW status the baritemap item is hidden. The portal check near the end of the
			// method can hide it as well.
			int operationStatus = formShowParameter.getStatus().getValue();
			BizLog.log(ResManager.loadKDString("页面状态operationStatus", "BidOpenSupplierDetailEdit_6",
					"scm-bid-formplugin") + operationStatus);
			if (operationStatus == OperationStatus.VIEW.getValue()) {
				BizLog.log(ResManager.loadKDString("页面状态operationStatus进来了", "BidOpenSupplierDetailEdit_7",
						"scm-bid-formplugin") + operationStatus);
				this.getView().setVisible(Boolean.FALSE, "baritemap");
			}
		} else if (StringUtils.equals(appId + "_supplierbackbid", parentFormId)
				|| StringUtils.equals(appId + "_onlinebideval", parentFormId)
				|| StringUtils.equals(appId + "_bidevaluation", parentFormId)
				|| StringUtils.equals(appId + "_tendergrading", parentFormId)
				|| StringUtils.equals(appId + "_onlinebideval_history", parentFormId)
				|| StringUtils.equals(appId + "_onlinebideval_histor", parentFormId)
				|| StringUtils.equals(appId + "_supplierinvalid", parentFormId)
				|| StringUtils.equals(appId + "_rebackbid", parentFormId)) {
			// For this set of parent forms, the supplier, section id, section name and bid open id
			// all come from custom parameters rather than from the parent model.
			String supplierid = (String) formShowParameter.getCustomParam("supplierid");
			String sectionId = (String) formShowParameter.getCustomParam("sectionId");
			String sectionName = (String) formShowParameter.getCustomParam("sectionName");
			Long bidOpenId = (Long) formShowParameter.getCustomParam("bidOpenId");
			if (tenderGrading) {
				// In tender grading the lines arrive as a JSONArray of JSONObjects. Reference
				// fields are nested objects carrying an "id", and null elements are skipped.
				JSONArray purDetails = (JSONArray) formShowParameter.getCustomParam("purDetails");
				if (purDetails != null && purDetails.size() > 0) {
					for (int j = 0; j < purDetails.size(); j++) {
						JSONObject purDetail = (JSONObject) purDetails.get(j);
						if (purDetail != null) {
							JSONObject materObject = (JSONObject) purDetail.get("materialid");
							JSONObject purEntryProjectObject = (JSONObject) purDetail.get("purentryproject");
							JSONObject purEntryContentObject = (JSONObject) purDetail.get("purentrycontent");
							JSONObject baseUnitObject = (JSONObject) purDetail.get("baseunit");

							int index = model.createNewEntryRow("entryentity");
							model.setValue("sectionId", sectionId, index);
							model.setValue("supplier", supplierid, index);
							// purentryproject is set to the nested object's id, or to 0 when the
							// object is absent.
							Long purEntryContentId = 0L;
							if (purEntryProjectObject != null) {
								purEntryContentId = purEntryProjectObject.getLong("id");
							}
							model.setValue("purentryproject", purEntryContentId, index);
							if (purEntryContentObject != null) { // 如果是国际化字段,取当前用户语言
								// The content arrives as a map keyed by language name. Only the
								// entry for the current user's language is kept in the
								// LocaleString, and an empty map leaves the field unset.
								Lang lang = RequestContext.get().getLang();
								@SuppressWarnings("unchecked")
								Map<String, Object> purEntryContentMap = purEntryContentObject;
								if (!CollectionUtils.isEmpty(purEntryContentMap)) {
									model.setValue("purentrycontent",
											new LocaleString(lang.name(), purEntryContentMap.get(lang.name())),
											index);
								}
							}
							if (materObject != null) {
								model.setValue("materialid", materObject.getLong("id"), index);
							}

							Long baseUnitId = 0L;
							if (baseUnitObject != null) {
								baseUnitId = baseUnitObject.getLong("id");
							}
							model.setValue("baseunit", baseUnitId, index);
							model.setValue("materialdes", purDetail.get("materialdes"), index);
							// Numeric fields are copied as BigDecimal with no scaling, so a key
							// missing from the JSON sets the field to null.
							model.setValue("qty", purDetail.getBigDecimal("qty"), index);
							model.setValue("taxrate", purDetail.getBigDecimal("taxrate"), index);
							model.setValue("inclutaxamount", purDetail.getBigDecimal("inclutaxamount"), index);
							model.setValue("inclutaxprice", purDetail.getBigDecimal("inclutaxprice"), index);
							model.setValue("excepttaxamount", purDetail.getBigDecimal("excepttaxamount"), index);
							model.setValue("costrate", purDetail.getBigDecimal("costrate"), index);
							model.setValue("taxamount", purDetail.getBigDecimal("taxamount"), index);
							JSONObject bdTaxrate = (JSONObject) purDetail.get("bd_taxrate");
							if (bdTaxrate != null) {
								model.setValue("bd_taxrate", bdTaxrate.getLong("id"), index);
							}
							// Rebm projects also copy the list number, the list name and the
							// resource item id.
							if ("rebm".equals(appId)) {
								model.setValue("listnumber", purDetail.get("listnumber"), index);
								model.setValue("listname", purDetail.get("listname"), index);
								JSONObject resourceitem = (JSONObject) purDetail.get("resourceitem");
								if (resourceitem != null) {
									model.setValue("resourceitem", resourceitem.getLong("id"), index);
								}
							}
						}
					}
				}
			} else {
				// Outside tender grading, the bidopen bill is loaded by bidOpenId, with the form
				// id resolved for this class. Every section whose name equals sectionName is
				// processed.
				DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(bidOpenId,
						FormTypeConstants.getFormConstant("bidopen", this.getClass()));
				DynamicObjectCollection bidOpenSections = bidOpen.getDynamicObjectCollection("bidsection");
				for (DynamicObject bidOpenSection : bidOpenSections) {
					if (StringUtils.equals(bidOpenSection.getString("sectionname"), sectionName)) {
						DynamicObjectCollection purDetails = bidOpenSection.getDynamicObjectCollection("supplierdetail");

						DynamicObject currencySupplier = null;
						if (purDetails != null && purDetails.size() > 0) {
							for (int i = 0; i < purDetails.size(); i++) {
								currencySupplier = purDetails.get(i).getDynamicObject("pursupplier");
								if (purDetails.get(i) != null) {
									if (StringUtils.equals(currencySupplier.getString("id"), supplierid)) {
										// 保证创建的新行位于最于
										int index = model.createNewEntryRow("entryentity");
										// 给新增行赋值
										model.setValue("sectionId", sectionId, index);
										model.setValue("supplier", currencySupplier, index);
										for (String key : moreFieldKeys) {
											// Here taxrate and costrate are multiplied by 100
											// while other keys are copied as they are; for
											// example, a stored 0.13 becomes 13. The value must be
											// non-null, because toString is called on it.
											if ("taxrate".equals(key) || "costrate".equals(key)) {
												model.setValue(key, new BigDecimal(
														purDetails.get(i).get(key).toString())
																.multiply(new BigDecimal("100")),
														index);
											} else {
												model.setValue(key, purDetails.get(i).get(key), index);
											}
										}
										DynamicObject baseUnit = purDetails.get(i).getDynamicObject("baseunit");
										Long baseUnitId = 0L;
										if (baseUnit != null) {
											baseUnitId = baseUnit.getLong("id");
										}
										model.setValue("baseunit", baseUnitId, index);
									}
								} else {
									// 保证创建的新行位于最于
									int index = model.createNewEntryRow("entryentity");
									// 给新增行赋值
									model.setValue("sectionId", sectionId, index);
									model.setValue("supplier", currencySupplier, index);
									for (String key : moreFieldKeys) {
										model.setValue(key, purDetails.get(i).get(key), index);
									}
									DynamicObject baseUnit = purDetails.get(i).getDynamicObject("baseunit");
									Long baseUnitId = 0L;
									if (baseUnit != null) {
										baseUnitId = baseUnit.getLong("id");
									}
									model.setValue("baseunit", baseUnitId, index);
								}
							}
						} else {
							// This is the same project-detail fallback as in the bidopen branch,
							// looked up by the loaded section's name.
							DynamicObjectCollection pSupplierDetails = projectService.getMaDetailCollectionByProjectAndSec(
									bidProjectData, bidOpenSection.getString("sectionname"));
							if (pSupplierDetails != null && pSupplierDetails.size() > 0) {
								for (int j = 0; j < pSupplierDetails.size(); j++) {
									// 保证创建的新行位于最于
									int index = model.createNewEntryRow("entryentity");
									// 给新增行赋值
									model.setValue("sectionId", sectionId, index);
									model.setValue("supplier", supplierid, index);
									for (String key : lessFieldKeys) {
										model.setValue(key, pSupplierDetails.get(j).get(key), index);
									}
									DynamicObject baseUnit = pSupplierDetails.get(j).getDynamicObject("baseunit");
									Long baseUnitId = 0L;
									if (baseUnit != null) {
										baseUnitId = baseUnit.getLong("id");
									}
									model.setValue("baseunit", baseUnitId, index);
								}
							}
						}
					}
				}
			}
		}
		// The "enable" system parameter is read for appId at the root org. When it is true, or the
		// form is in VIEW status, baritemap is hidden.
		boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
		BizLog.log(ResManager.loadKDString("是否开门户", "BidOpenSupplierDetailEdit_8", "scm-bid-formplugin") + enable);
		if (enable || formShowParameter.getStatus() == OperationStatus.VIEW) {
			BizLog.log(
					ResManager.loadKDString("是否开门户进来了", "BidOpenSupplierDetailEdit_9", "scm-bid-formplugin") + enable);
			this.getView().setVisible(Boolean.FALSE, "baritemap");
		}
		// The rows were created through the model, so the grid is refreshed for them to show.
		this.getView().updateView("entryentity");
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		// 手动回调保存方法
		if (StringUtils.equals(operate.getOperateKey(), "callbacksave")) {
			Object id = this.getView().getFormShowParameter().getCustomParam("id");
			// A null id, or a numeric id of 0, skips the status check. Otherwise the bidopen bill
			// is loaded, and any billstatus other than A or D cancels the operation with a tip,
			// leaving the form open.
			if (id != null && !(id instanceof Number && ((Number) id).longValue() == 0L)) {
				// 单据在提交后不可再次修改
				DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(id,
						FormTypeConstants.getFormConstant("bidopen", this.getClass()));
				String billstatus = bidOpen.getString("billstatus");
				if (!(billstatus.equals("A") || billstatus.equals("D"))) {
					this.getView().showTipNotification(ResManager.loadKDString("当前开标单据已被提交，不允许保存。",
							"BidOpenSupplierDetailEdit_4", "scm-bid-formplugin"));
					args.setCancel(true);
					return;
				}
			}
			// Each grid row is flattened into a map. References become id strings, missing text or
			// references become "", and amounts and rates pass through as they are, which may be
			// null.
			DynamicObject purdetailmain = this.getModel().getDataEntity(true);
			Object[] resultObject = new Object[1];
			Map<String, Object> resultMap = new HashMap<>();
			List<Object> resultList = new ArrayList<>();
			DynamicObjectCollection sonPurDetails = purdetailmain.getDynamicObjectCollection("entryentity");
			// entryCurrentRowIndex and supplierid are echoed in the result so that the parent can
			// find the section row and supplier the lines belong to.
			int entryCurrentRowIndex = (int) this.getView().getFormShowParameter().getCustomParam("entryCurrentRowIndex");
			String supplierid = (String) this.getView().getFormShowParameter().getCustomParam("supplierid");
			DynamicObject currencySection = this.getView().getParentView().getModel().getEntryRowEntity("bidsection",
					entryCurrentRowIndex);
			DynamicObjectCollection allsecSupplierdetails = currencySection
					.getDynamicObjectCollection("supplierdetail");
			resultMap.put("entryCurrentRowIndex", entryCurrentRowIndex);
			resultMap.put("supplierid", supplierid);
			for (DynamicObject sonPurDetail : sonPurDetails) {
				Map<String, Object> resultDetailMap = new HashMap<>();
				resultDetailMap.put("purentrycontent",
						sonPurDetail.getString("purentrycontent") == null ? ""
								: sonPurDetail.getString("purentrycontent"));
				resultDetailMap.put("purentryprojectid",
						sonPurDetail.getDynamicObject("purentryproject") == null ? ""
								: sonPurDetail.getDynamicObject("purentryproject").getString("id"));
				resultDetailMap.put("materialid",
						sonPurDetail.getDynamicObject("materialid") == null ? ""
								: sonPurDetail.getDynamicObject("materialid").getString("id"));
				resultDetailMap.put("materialdes",
						sonPurDetail.getString("materialdes") == null ? "" : sonPurDetail.getString("materialdes"));
				resultDetailMap.put("inclutaxprice", sonPurDetail.get("inclutaxprice"));
				resultDetailMap.put("inclutaxamount", sonPurDetail.get("inclutaxamount"));
				resultDetailMap.put("taxrate", sonPurDetail.get("taxrate"));
				resultDetailMap.put("taxamount", sonPurDetail.get("taxamount"));
				resultDetailMap.put("excepttaxamount", sonPurDetail.get("excepttaxamount"));
				resultDetailMap.put("costrate", sonPurDetail.get("costrate"));
				resultList.add(resultDetailMap);
			}
			resultMap.put("resultList", resultList);
			// The map is wrapped in a one-element array and handed to the parent through
			// returnDataToParent before the form closes.
			resultObject[0] = resultMap;
			this.getView().returnDataToParent(resultObject);
			this.getView().showMessage(
					ResManager.loadKDString("报价明细保存成功。", "BidOpenSupplierDetailEdit_10", "scm-bid-formplugin"));
			this.getView().close();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		ChangeData[] datas = e.getChangeSet();
		String keyname = e.getProperty().getName();
		// Only the first change entry is used. Its row index selects the row that is read and
		// written.
		ChangeData changedata = datas[0];
		Object oldVal = changedata.getOldValue();
		int rowindex = changedata.getRowIndex();
		// An empty qty or taxrate is treated as 0.
		BigDecimal qty = (BigDecimal) this.getModel().getValue("qty", rowindex) == null ? new BigDecimal(0)
				: (BigDecimal) this.getModel().getValue("qty", rowindex);
		BigDecimal taxrate = (BigDecimal) this.getModel().getValue("taxrate", rowindex) == null ? new BigDecimal(0)
				: (BigDecimal) this.getModel().getValue("taxrate", rowindex);
		BigDecimal inclutaxamount = new BigDecimal(0);
		BigDecimal taxamount = new BigDecimal(0);
		BigDecimal excepttaxamount = new BigDecimal(0);
		boolean isMaterialpur = (boolean) this.getView().getFormShowParameter().getCustomParam("isMaterialpur");
		int bidtype = (int) this.getView().getFormShowParameter().getCustomParam("bidType");
		// With bidType 1, editing the unit price drives the total. With any other bidType, the
		// total is typed directly and drives the tax split.
		if (bidtype == 1) {
			if (keyname.equals("inclutaxprice")) {
				BigDecimal inclutaxprice = (BigDecimal) this.getModel().getValue("inclutaxprice", rowindex) == null
						? new BigDecimal(0)
						: (BigDecimal) this.getModel().getValue("inclutaxprice", rowindex);
				Integer isZero = inclutaxprice.compareTo(BigDecimal.ZERO);
				if (isZero > 0) {
					// The total is qty × price at scale 10 with rounding mode 4 (HALF_UP); for
					// example, qty 2 and price 56.5 give 113.0000000000.
					inclutaxamount = qty.multiply(inclutaxprice).setScale(10, 4);
					this.getModel().setValue("inclutaxamount", inclutaxamount, rowindex);
				} else {
					// A zero or negative price is refused by putting the previous value back. That
					// setValue raises propertyChanged again for inclutaxprice with the old value,
					// so a positive old value recomputes the amount. A non-positive old value is
					// not restored; a negative entry is set to 0 instead.
					if (oldVal instanceof BigDecimal && ((BigDecimal) oldVal).compareTo(BigDecimal.ZERO) > 0) {
						this.getModel().setValue("inclutaxprice", oldVal, rowindex);
					} else if (isZero < 0) {
						this.getModel().setValue("inclutaxprice", BigDecimal.ZERO, rowindex);
					}
				}
				// The tax split is taxamount = total × r / (1 + r), where r = taxrate / 100. For
				// example, 113 at 13 gives 14.69 / 1.13 = 13, and excepttaxamount = 100. It is
				// skipped while the total is 0, so a refused price leaves the old figures in
				// place.
				if (inclutaxamount.compareTo(new BigDecimal(0)) != 0) {
					taxamount = inclutaxamount.multiply(taxrate.divide(new BigDecimal("100")))
							.divide(new BigDecimal(1).add(taxrate.divide(new BigDecimal("100"))), 10, 4);
					excepttaxamount = inclutaxamount.subtract(taxamount);
					this.getModel().setValue("taxamount", taxamount, rowindex);
					this.getModel().setValue("excepttaxamount", excepttaxamount, rowindex);
				}
			}
		} else {
			// A positive total is split immediately, using the same formula as the price path.
			if (keyname.equals("inclutaxamount")) {
				inclutaxamount = (BigDecimal) this.getModel().getValue("inclutaxamount", rowindex) == null
						? new BigDecimal(0)
						: (BigDecimal) this.getModel().getValue("inclutaxamount", rowindex);
				int isZero = inclutaxamount.compareTo(BigDecimal.ZERO);
				if (isZero > 0) {
					taxamount = inclutaxamount.multiply(taxrate.divide(new BigDecimal("100")))
							.divide(new BigDecimal(1).add(taxrate.divide(new BigDecimal("100"))), 10, 4);
					excepttaxamount = inclutaxamount.subtract(taxamount);
					this.getModel().setValue("taxamount", taxamount, rowindex);
					this.getModel().setValue("excepttaxamount", excepttaxamount, rowindex);
				} else {
					// Same rule as the price in bidType 1: a non-positive total is rolled back to
					// the previous value, which fires this handler once more with the old value.
					// A non-positive old value is not restored; a negative entry is set to 0 instead.
					if (oldVal instanceof BigDecimal && ((BigDecimal) oldVal).compareTo(BigDecimal.ZERO) > 0) {
						this.getModel().setValue("inclutaxamount", oldVal, rowindex);
					} else if (isZero < 0) {
						this.getModel().setValue("inclutaxamount", BigDecimal.ZERO, rowindex);
					}
				}
			}
		}

		// A tax rate change re-splits the row's current total, and an empty total yields 0 for
		// both parts. It also runs when the bd_taxrate handling below sets taxrate.
		if (keyname.equals("taxrate")) {
			inclutaxamount = (BigDecimal) this.getModel().getValue("inclutaxamount", rowindex) == null
					? new BigDecimal(0)
					: (BigDecimal) this.getModel().getValue("inclutaxamount", rowindex);
			taxamount = inclutaxamount.multiply(taxrate.divide(new BigDecimal("100")))
					.divide(new BigDecimal(1).add(taxrate.divide(new BigDecimal("100"))), 10, 4);
			excepttaxamount = inclutaxamount.subtract(taxamount);
			this.getModel().setValue("taxamount", taxamount, rowindex);
			this.getModel().setValue("excepttaxamount", excepttaxamount, rowindex);
		} else if (keyname.equals("bd_taxrate")) {
			// Clearing bd_taxrate sets taxrate to 0. Otherwise taxrate is copied from the selected
			// record, and that setValue then triggers the taxrate re-split.
			Object newVal = changedata.getNewValue();
			if (newVal == null) {
				this.getModel().setValue("taxrate", new BigDecimal(0), rowindex);
			} else {
				DynamicObject bd_taxrate = (DynamicObject) newVal;
				this.getModel().setValue("taxrate", bd_taxrate.getBigDecimal("taxrate"), rowindex);
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Column visibility is set after binding, once the grid rows exist.
		setPurTypeModelStatus();
	}

	private void setPurTypeModelStatus() {
		// isratebidding must be supplied, because a null makes the boolean cast throw. bidType
		// defaults to 0 when absent and is parsed from its string form.
		boolean isratebidding = (boolean) this.getView().getFormShowParameter().getCustomParam("isratebidding");
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Integer bidType = Integer.parseInt(customParams.getOrDefault("bidType", 0).toString());
		// For a non-zero bidType, the content and cost rate columns are hidden. The total column
		// gets a grid property change, is disabled, and is made not mandatory.
		if (bidType != 0) {
			this.getView().setVisible(Boolean.FALSE, "purentrycontent");
			this.getView().setVisible(Boolean.FALSE, "costrate");
			EntryGrid detailGrid = this.getControl("entryentity");
			// 改列表中的属性
			detailGrid.setColumnProperty("inclutaxamount", "l", 55);
			this.getView().setEnable(Boolean.FALSE, "inclutaxamount");
			// bidType 1 hides the resource columns, and any other non-zero bidType hides the
			// material columns.
			if (bidType == 1) {
				this.getView().setVisible(Boolean.FALSE, "resourceitem");
				this.getView().setVisible(Boolean.FALSE, "resitemname");
				this.getView().setVisible(Boolean.FALSE, "resourcemodel");
				this.getView().setVisible(Boolean.FALSE, "resourceunit");
			}else{
				this.getView().setVisible(Boolean.FALSE, "materialname");
				this.getView().setVisible(Boolean.FALSE, "materialid");
				this.getView().setVisible(Boolean.FALSE, "model");
				this.getView().setVisible(Boolean.FALSE, "unit");
			}
			FieldEdit purTypeControl = this.getView().getControl("inclutaxamount");
			purTypeControl.setMustInput(false);
		} else {
			this.getView().setVisible(Boolean.FALSE, "materialid");
			this.getView().setVisible(Boolean.FALSE, "materialname");
			this.getView().setVisible(Boolean.FALSE, "materialdes");
			this.getView().setVisible(Boolean.FALSE, "model");
			this.getView().setVisible(Boolean.FALSE, "unit");
			this.getView().setVisible(Boolean.FALSE, "baseunit");
			this.getView().setVisible(Boolean.FALSE, "qty");
			this.getView().setVisible(Boolean.FALSE, "inclutaxprice");
			this.getView().setVisible(Boolean.FALSE, "resourceitem");
			this.getView().setVisible(Boolean.FALSE, "resitemname");
			this.getView().setVisible(Boolean.FALSE, "resourcemodel");
			this.getView().setVisible(Boolean.FALSE, "resourceunit");
			this.getView().setVisible(Boolean.FALSE, "bd_taxrate");
			if (!isratebidding) {
				this.getView().setVisible(Boolean.FALSE, "costrate");
			} else {
				this.getView().setVisible(Boolean.FALSE, "inclutaxamount");
				this.getView().setVisible(Boolean.FALSE, "taxrate");
				this.getView().setVisible(Boolean.FALSE, "taxamount");
				this.getView().setVisible(Boolean.FALSE, "excepttaxamount");
			}
		}
	}
}
