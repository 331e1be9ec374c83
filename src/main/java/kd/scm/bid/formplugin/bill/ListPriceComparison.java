/*
 * Builds the price-comparison form for one bid section. It reads the bid opening of a bid project
 * and turns each supplier that tendered and is not invalid into a dynamic quote column. It then
 * fills a quote summary, comparison rows with per-row max, min and average, and per-supplier
 * detail (parity) rows. getEntityType registers the dynamic properties, and loadCustomControlMetas
 * and bindData add the grid columns before beforeBindData fills the model. A supplier's newer
 * clarification, found by getDataFromlatestData through the opening id cached in beforeBindData,
 * replaces opening prices. Date changes and cell clicks reload recent award references for the
 * focused row.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.UnitField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.ClarifyStatusEnum;

public class ListPriceComparison extends AbstractFormPlugin implements RowClickEventListener, CellClickListener,IBillPlugin{

	/**
	 * Page-cache key under which beforeBindData stores the primary key of the loaded bid opening.
	 * getDataFromlatestData reads it back to limit clarifications to that opening, and adds no
	 * such limit when the entry is absent or empty.
	 */
	public static final String CACHE_BIDOPENID = "cacheBidOpenId";
	/**
	 * Fallback application code, starting as "bid". preOpenForm replaces it with the service app
	 * id, and getAppId returns it only while getView() is null. Several methods compare the app id
	 * with "rebm" to add resource fields or to pick rebm entity names.
	 */
	String appName = "bid";

	// 记录打开表单时的应用编码
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		// Stores the app id from the show parameter so getAppId still has a value when it is
		// called while getView() returns null.
		super.preOpenForm(e);
		appName = e.getFormShowParameter().getServiceAppId();
	}

	// 取当前表单的应用编码
	public String getAppId() {
		// A live view takes precedence, so the id comes from the parameters the view was shown
		// with rather than from the stored field.
		if (this.getView() != null) {
			return this.getView().getFormShowParameter().getServiceAppId();
		}
		return appName;
	}

	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		// Sends the client a column description for the comparisoninformation entry grid. The
		// "columns" value is null when createDynamicEntryAp finds no entry or no bid opening, so
		// the item then carries no column list.
		Map<String, Object> mapEntry = new HashMap<String, Object>();
		mapEntry.put("id", "comparisoninformation");
		FormShowParameter source = (FormShowParameter) e.getSource();
		mapEntry.put("columns", buildDyncColumns(source));
		e.getItems().add(mapEntry);
	}

	private Object buildDyncColumns(FormShowParameter source) {
		// Uses the same builder as bindData, so the column list sent to the client and the runtime
		// controls both come from an EntryAp built by createDynamicEntryAp.
		EntryAp entryAp = createDynamicEntryAp(source);
		if (entryAp == null) {
			return null;
		}
		return entryAp.createControl().get("columns");
	}

	// 按开标供应商动态生成比价信息分录的报价列
	private EntryAp createDynamicEntryAp(FormShowParameter formShowParameter) {
		// Metadata is resolved per application: the form number is the app id followed by
		// _listpricecomparison. The entity metadata is bound to the form metadata so that the
		// currency item and the new amount fields can refer to it.
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(getAppId() + "_listpricecomparison");
		FormMetadata formMeta = (FormMetadata) MetadataDao
				.readRuntimeMeta(MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Form), MetaCategory.Form);

		EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(),
				MetaCategory.Entity);
		formMeta.bindEntityMetadata(entityMetadata);

		// Without a comparisoninformation item on the form the method returns null, which both
		// callers treat as "add no dynamic columns".
		Optional<ControlAp<?>> findFirst = formMeta.getItems().stream()
				.filter(item1 -> item1.getKey().equals("comparisoninformation")).findFirst();
		EntryAp entryAp = null;
		if (findFirst.isPresent()) {
			entryAp = (EntryAp) findFirst.get();
		} else {
			return null;
		}

		// Reads the caller's custom parameters bidproject, sectionname, evaltype, isDark and
		// isOnlineEval. The two flags are cast to Boolean and unboxed, so both must be present or
		// the unboxing throws.
		Map<String, Object> parentData = formShowParameter.getCustomParams();
		Object bidProjectID = parentData.get("bidproject");
		Object sectionName = parentData.get("sectionname");
		Object evalType = parentData.get("evaltype");
		QFilter qFilter_openType = null;
		DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectID, "bid_project",
				"bidopentype,doctype");
		String bidOpenSelectType = bidProject.getString("bidopentype");
		String docType = bidProject.getString("doctype");
		boolean isDark = (Boolean) parentData.get("isDark");
		boolean isOnlineEval = (Boolean) parentData.get("isOnlineEval");
		// Open-type rule: a united opening selects the business opening when the project's
		// document type is business and the multi opening otherwise; any other opening mode
		// filters by the evaltype parameter as passed. getEntityType and beforeBindData apply the
		// same rule.
		if (BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidOpenSelectType)) {
			if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docType)) {
				qFilter_openType = new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue());
			} else {
				qFilter_openType = new QFilter("opentype", "=", BidOpenTypeEnum.MULTI.getValue());
			}
		} else {
			qFilter_openType = new QFilter("opentype", "=", evalType);
		}
		// Loads one bid opening for this project and section name with billstatus O and the chosen
		// open type. When nothing matches, the method returns null and the grid gets no dynamic
		// columns.
		DynamicObject open = BusinessDataServiceHelper.loadSingle(
				FormTypeConstants.getFormConstant("bidopen", this.getClass()),
				"opentype,bidsection,sectionname,supplierentry,supplier"
						+ ",supplier_rate,supplier_istender,supplier_isinvalid,supplierdetail,pursupplier",
				new QFilter[] { new QFilter("bidproject", "=", bidProjectID),
						new QFilter("bidsection.sectionname", "=", sectionName),
						qFilter_openType.and(new QFilter("billstatus", "=", "O")) });
		if (open == null) {
			return null;
		}

		// When isDark is set and a supplier has an anonymous name in the dark record, that name
		// becomes the column header below; otherwise the real supplier name is used.
		HashMap<Long, String> supplierDarkNameMap = getSupplierDarkName(open, isOnlineEval, (String) sectionName,
				isDark);

		DynamicObject bidProjectColl = BusinessDataServiceHelper.loadSingle(bidProjectID,
				FormTypeConstants.getFormConstant("project", this.getClass()), "isratebidding,bidtype");
		// Rate bidding decides below whether columns are percentage decimals or currency amounts.
		Boolean isRate = bidProjectColl.getBoolean("isratebidding");
		List<String> supplierName = new ArrayList<>();
		// Narrows the collection from all opening sections to the supplier entries of the first
		// section whose name equals sectionname; the loop stops at that match.
		DynamicObjectCollection supplierDetailColl = open.getDynamicObjectCollection("bidsection");
		for (int i = 0; i < supplierDetailColl.size(); i++) {
			DynamicObject supplier = supplierDetailColl.get(i);
			String section = supplier.getString("sectionname");
			if (section.equals(sectionName)) {
				supplierDetailColl = supplier.getDynamicObjectCollection("supplierentry");
				break;
			}
		}
		// One header per supplier entry that tendered and is not invalid, in entry order: entries
		// A (tendered), B (not tendered) and C (tendered) give headers A and C.
		for (int i = 0; i < supplierDetailColl.size(); i++) {
			DynamicObject supplierDetailRow = supplierDetailColl.get(i);
			boolean isTender = supplierDetailRow.getBoolean("supplier_istender");
			boolean isInvalId = supplierDetailRow.getBoolean("supplier_isinvalid");
			// 如果未投标或者无效供应商在比价表单中不显示
			if (isTender && !isInvalId) {
				String purSupplier;
				Long supplierId = (Long) supplierDetailRow.getDynamicObject("supplier").getPkValue();
				// 是否暗标，并且是否有供应商匿名名字
				if ((isDark && supplierDarkNameMap.containsKey(supplierId))) {
					purSupplier = supplierDarkNameMap.get(supplierId);
				} else {
					purSupplier = supplierDetailRow.getString("supplier.name");
				}
				supplierName.add(purSupplier);
			}
		}
		// Maps header text to column keys dyn_column0, dyn_column1 and so on in list order. Two
		// suppliers with the same header text share one map key, and the later index replaces the
		// earlier one, so fewer columns than suppliers are produced.
		Map<String, String> supplierToIdentification = new HashMap<>(16);
		int j = 0;
		for (String string : supplierName) {
			String Identification = "dyn_column" + j;
			supplierToIdentification.put(string, Identification);
			j++;
		}

		/////////////////////////////////// 动态增加列////////////////////////////////
		List<EntityItem<?>> items = entityMetadata.getItems();
		String currencyFieldId = null;
		if (items != null && items.size() > 0) {
			EntityItem item = items.stream().filter(e -> e.getKey().equals("currency")).findFirst().get();
			if (item != null) {
				currencyFieldId = item.getId();
			}
		}

		// 增加多行表头供应商
		Iterator<Entry<String, String>> identification = supplierToIdentification.entrySet().iterator();
		while (identification.hasNext()) {
			Entry<String, String> entry = identification.next();
			String columnKey = entry.getValue();
			String s = entry.getKey();
			EntryFieldAp fieldAp = new EntryFieldAp();
			fieldAp.setId(columnKey);
			fieldAp.setKey(columnKey);
			fieldAp.setName(new LocaleString(s));
			fieldAp.setWidth(new LocaleString("220px"));
			// Rate bidding builds a decimal field with four decimals and a % mask; otherwise an
			// amount field linked to the currency field. Both use precision 23, show zero values
			// and fire update events.
			if (isRate) {// 费率
				fieldAp.setMask("%");
				fieldAp.setFireUpdEvt(true);
				fieldAp.setNoDisplayScaleZero(true);
				DecimalField decimalField = new DecimalField();
				decimalField.setId(columnKey);
				decimalField.setScale(4);
				decimalField.setName(new LocaleString(columnKey));
				decimalField.setZeroShow(true);
				decimalField.setPrecision(23);
				decimalField.setKey(columnKey);
				fieldAp.setField(decimalField);
				entryAp.getItems().add(fieldAp);
			} else {
				fieldAp.setFireUpdEvt(true);
				AmountField amountField = new AmountField();
				amountField.setId(columnKey);
				amountField.setName(new LocaleString(columnKey));
				amountField.setZeroShow(true);
				amountField.setPrecision(23);
				amountField.setCurrencyFieldId(currencyFieldId);
				amountField.setKey(columnKey);
				amountField.setEntityMetadata(entityMetadata);
				fieldAp.setField(amountField);
				entryAp.getItems().add(fieldAp);
			}
		}
		// The returned EntryAp holds the form's own entry items plus one field ap per supplier
		// column.
		return entryAp;
	}

	private void buildResource(EntryAp entryAp, EntityMetadata entityMetadata) {
		// Builds four resource columns in order: a basedata column on ecbd_resourceitem that shows
		// the number and allows viewing details, then text columns for name, model and unit, each
		// limited to 100 characters. Their keys equal the myresourceitem_* property names that
		// getEntityType registers when bidtype is neither 0 nor 1, so values bound to those
		// properties can show in them.
		EntryFieldAp resourceIdAp = new EntryFieldAp();
		resourceIdAp.setId("myresourceitem_number");
		resourceIdAp.setKey("myresourceitem_number");
		resourceIdAp.setName(new LocaleString(ResManager.loadKDString("资源编码", "ListPriceComparison_10",
				"scm-bid-formplugin", new Object[0])));
		BasedataField basedataField = new BasedataField();
		basedataField.setId("myresourceitem_number");
		basedataField.setBaseEntityNumber("ecbd_resourceitem");
		basedataField.setViewDetail(true);
		basedataField.setName(new LocaleString(ResManager.loadKDString("资源编码", "ListPriceComparison_10",
				"scm-bid-formplugin", new Object[0])));
		basedataField.setKey("myresourceitem_number");
		basedataField.setDisplayProp("number");
		resourceIdAp.setField(basedataField);

		EntryFieldAp nametextAp = new EntryFieldAp();
		nametextAp.setId("myresourceitem_name");
		nametextAp.setKey("myresourceitem_name");
		nametextAp.setName(new LocaleString(ResManager.loadKDString("资源名称", "ListPriceComparison_11",
				"scm-bid-formplugin", new Object[0])));
		TextField nametextField = new TextField();
		nametextField.setId("myresourceitem_name");
		nametextField.setName(new LocaleString(ResManager.loadKDString("资源名称", "ListPriceComparison_11",
				"scm-bid-formplugin", new Object[0])));
		nametextField.setMaxLength(100);
		nametextField.setKey("myresourceitem_name");
		nametextField.setDefValue("myresourceitem_name");
		nametextAp.setField(nametextField);

		EntryFieldAp modelnametextAp = new EntryFieldAp();
		modelnametextAp.setId("myresourceitem_modelname");
		modelnametextAp.setKey("myresourceitem_modelname");
		modelnametextAp.setName(new LocaleString(ResManager.loadKDString("规格型号", "ListPriceComparison_5",
				"scm-bid-formplugin", new Object[0])));
		TextField modelnametextField = new TextField();
		modelnametextField.setId("myresourceitem_modelname");
		modelnametextField.setName(new LocaleString(ResManager.loadKDString("规格型号", "ListPriceComparison_5",
				"scm-bid-formplugin", new Object[0])));
		modelnametextField.setMaxLength(100);
		modelnametextField.setKey("myresourceitem_modelname");
		modelnametextField.setDefValue("myresourceitem_modelname");
		modelnametextAp.setField(modelnametextField);

		EntryFieldAp myunittextAp = new EntryFieldAp();
		myunittextAp.setId("myresourceitem_unit");
		myunittextAp.setKey("myresourceitem_unit");
		myunittextAp.setName(new LocaleString(ResManager.loadKDString("计量单位", "ListPriceComparison_6",
				"scm-bid-formplugin", new Object[0])));
		TextField myunittextField = new TextField();
		myunittextField.setId("myresourceitem_unit");
		myunittextField.setName(new LocaleString(ResManager.loadKDString("计量单位", "ListPriceComparison_6",
				"scm-bid-formplugin", new Object[0])));
		myunittextField.setMaxLength(100);
		myunittextField.setKey("myresourceitem_unit");
		myunittextField.setDefValue("myresourceitem_unit");
		myunittextAp.setField(myunittextField);

		// Columns are appended after the existing entry items in the order number, name, model,
		// unit.
		entryAp.getItems().add(resourceIdAp);
		entryAp.getItems().add(nametextAp);
		entryAp.getItems().add(modelnametextAp);
		entryAp.getItems().add(myunittextAp);
	}

	// 增加多行表头物料相关列
	protected void buildMaterial(EntryAp entryAp, EntityMetadata entityMetadata) {
		// Builds four material columns in order: a bd_material basedata column showing the number
		// with detail viewing, text columns for name and model limited to 100 characters, and a
		// unit column on bd_measureunits. The keys equal the mymaterial_* properties that
		// getEntityType registers for bidtype 1.
		EntryFieldAp martIdAp = new EntryFieldAp();
		martIdAp.setId("mymaterial_number");
		martIdAp.setKey("mymaterial_number");
		martIdAp.setName(new LocaleString(ResManager.loadKDString("物料编码", "ListPriceComparison_2",
				"scm-bid-formplugin", new Object[0])));
		BasedataField basedataField = new BasedataField();
		basedataField.setId("mymaterial_number");
		basedataField.setBaseEntityNumber("bd_material");
		basedataField.setViewDetail(true);
		basedataField.setName(new LocaleString(ResManager.loadKDString("物料编码", "ListPriceComparison_2",
				"scm-bid-formplugin", new Object[0])));
		basedataField.setKey("mymaterial_number");
		basedataField.setDisplayProp("number");
		martIdAp.setField(basedataField);

		EntryFieldAp nametextAp = new EntryFieldAp();
		nametextAp.setId("mymaterial_name");
		nametextAp.setKey("mymaterial_name");
		nametextAp.setName(new LocaleString(ResManager.loadKDString("物料名称", "ListPriceComparison_3",
				"scm-bid-formplugin", new Object[0])));
		TextField nametextField = new TextField();
		nametextField.setId("mymaterial_name");
		nametextField.setName(new LocaleString(ResManager.loadKDString("物料名称", "ListPriceComparison_3",
				"scm-bid-formplugin", new Object[0])));
		nametextField.setMaxLength(100);
		nametextField.setKey("mymaterial_name");
		nametextField.setDefValue("mymaterial_name");
		nametextAp.setField(nametextField);

		EntryFieldAp modelnametextAp = new EntryFieldAp();
		modelnametextAp.setId("mymaterial_modelname");
		modelnametextAp.setKey("mymaterial_modelname");
		modelnametextAp.setName(new LocaleString(ResManager.loadKDString("规格型号", "ListPriceComparison_5",
				"scm-bid-formplugin", new Object[0])));
		TextField modelnametextField = new TextField();
		modelnametextField.setId("mymaterial_modelname");
		modelnametextField.setName(new LocaleString(ResManager.loadKDString("物料名称", "ListPriceComparison_3",
				"scm-bid-formplugin", new Object[0])));
		modelnametextField.setMaxLength(100);
		modelnametextField.setKey("mymaterial_modelname");
		modelnametextField.setDefValue("mymaterial_modelname");
		modelnametextAp.setField(modelnametextField);

		EntryFieldAp myunittextAp = new EntryFieldAp();
		myunittextAp.setId("mymaterial_unit");
		myunittextAp.setKey("mymaterial_unit");
		myunittextAp.setName(new LocaleString(ResManager.loadKDString("计量单位", "ListPriceComparison_6",
				"scm-bid-formplugin", new Object[0])));
		// Unlike the other three columns, the unit field is bound to entityMetadata and uses the
		// measure-unit base entity instead of plain text.
		UnitField unitField = new UnitField();
		unitField.setId("mymaterial_unit");
		unitField
				.setName(new LocaleString(ResManager.loadKDString("计量单位", "ListPriceComparison_6", "scm-bid-formplugin")));
		unitField.setKey("mymaterial_unit");
		unitField.setBaseEntityNumber("bd_measureunits");
		unitField.setEntityMetadata(entityMetadata);
		myunittextAp.setField(unitField);

		// Appended after the existing entry items in the order number, name, model, unit.
		entryAp.getItems().add(martIdAp);
		entryAp.getItems().add(nametextAp);
		entryAp.getItems().add(modelnametextAp);
		entryAp.getItems().add(myunittextAp);
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		// Keys beginning with dyn_column or equal to purentrycontenttext receive a FieldEdit bound
		// to the comparisoninformation entry and this view; every other key keeps the control
		// chosen by the base class.
		super.onGetControl(e);
		String controKey = e.getKey();
		if (e.getKey().startsWith("dyn_column") || e.getKey().equals("purentrycontenttext")) {
			FieldEdit fieldEdit = new FieldEdit();
			fieldEdit.setKey(e.getKey());
			fieldEdit.setView(this.getView());
			fieldEdit.setEntryKey("comparisoninformation");
			e.setControl(fieldEdit);
		}

	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		// Works on a clone so the entity type passed in stays unchanged; a clone failure is
		// rethrown as a KDBizException with the clone error's message.
		MainEntityType oldMainType = e.getOriginalEntityType(); // BillEntityType
		MainEntityType newMainType = null;
		try {
			newMainType = (MainEntityType) oldMainType.clone();
		} catch (CloneNotSupportedException e1) {
			throw new KDBizException(e1.getMessage());
		}
		// Every property registered below is added to this entry of the cloned type.
		EntityType entryType = newMainType.getAllEntities().get("comparisoninformation");

		// 准备实体数据
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// Reads the same custom parameters as createDynamicEntryAp and applies the same open-type
		// rule to find the opening.
		Map<String, Object> parentData = formShowParameter.getCustomParams();
		Object bidProjectID = parentData.get("bidproject");
		Object sectionName = parentData.get("sectionname");
		Object evalType = parentData.get("evaltype");
		QFilter qFilter_openType = null;
		DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectID, "bid_project",
				"bidopentype,doctype");
		String bidOpenSelectType = bidProject.getString("bidopentype");
		String docType = bidProject.getString("doctype");

		if (BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidOpenSelectType)) {
			if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docType)) {
				qFilter_openType = new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue());
			} else {
				qFilter_openType = new QFilter("opentype", "=", BidOpenTypeEnum.MULTI.getValue());
			}
		} else {
			qFilter_openType = new QFilter("opentype", "=", evalType);
		}
		// Loads the opening with billstatus O for this project, section name and open type; with
		// no match the original entity type is kept because setNewEntityType is never reached.
		DynamicObject open = BusinessDataServiceHelper.loadSingle(
				FormTypeConstants.getFormConstant("bidopen", this.getClass()),
				"opentype,bidsection,sectionname,supplierentry,supplier,supplier_istender,supplier_isinvalid,supplierdetail,pursupplier"
				, new QFilter[] { new QFilter("bidproject", "=", bidProjectID),
						new QFilter("bidsection.sectionname", "=", sectionName),
						qFilter_openType.and(new QFilter("billstatus", "=", "O")) });
		if (open == null) {
			return;
		}

		// A TreeSet of real supplier names sorts them and drops duplicates before indexes are
		// assigned: names Beta and Alpha give Alpha dyn_column0 and Beta dyn_column1. Dark names
		// play no part in the property names here.
		Set<String> supplierName = new TreeSet<>();
		DynamicObjectCollection supplierDetailColl = open.getDynamicObjectCollection("bidsection");
		for (int i = 0; i < supplierDetailColl.size(); i++) {
			DynamicObject supplier = supplierDetailColl.get(i);
			String section = supplier.getString("sectionname");
			if (section.equals(sectionName)) {
				supplierDetailColl = supplier.getDynamicObjectCollection("supplierentry");
				break;
			}
		}
		for (int i = 0; i < supplierDetailColl.size(); i++) {
			DynamicObject supplierDetailRow = supplierDetailColl.get(i);
			boolean isTender = supplierDetailRow.getBoolean("supplier_istender");
			boolean isInvalId = supplierDetailRow.getBoolean("supplier_isinvalid");
			// 如果未投标或者无效供应商在比价表单中不显示
			if (isTender && !isInvalId) {
				String purSupplier = supplierDetailRow.getString("supplier.name");
				supplierName.add(purSupplier);
			}
		}
		Map<String, String> supplierToIdentification = new HashMap<>(16);
		int j = 0;
		for (String string : supplierName) {
			String Identification = "dyn_column" + j;
			supplierToIdentification.put(string, Identification);
			j++;
		}

		/////////////////////////////////// 动态增加列////////////////////////////////

		// 根据项目设置动态字段
		DynamicObject bidProjectColl = BusinessDataServiceHelper.loadSingle(bidProjectID,
				FormTypeConstants.getFormConstant("project", this.getClass()),
				"bidsection,sectionname,isratebidding,purtype,projectentry,controlamount,enablemultisection,bidtype");
		// bidtype decides what identifies a row: 0 registers only a bid-content text property, 1
		// registers material properties, and any other value registers resource-item properties.
		// Every non-zero type also gets description, currency and quantity properties.
		Boolean isRate = false;
		isRate = bidProjectColl.getBoolean("isratebidding");
		int bidtype = bidProjectColl.getInt("bidtype");
		if (bidtype == 0) {
			TextProp textProp = new TextProp();
			textProp.setName("purentrycontenttext");
			textProp.setDisplayName(new LocaleString(
					ResManager.loadKDString("招标内容", "ListPriceComparison_9", "scm-bid-formplugin", new Object[0])));
			entryType.registerSimpleProperty(textProp);
		} else {
			if (bidtype == 1) {
				// 绑定基础字段 物料编码 物料名称 规格型号 计量单位
				DynamicObjectType dynamicObjectType = BusinessDataServiceHelper.newDynamicObject("bd_material")
						.getDynamicObjectType();
				// The basedata property is not stored in the database (dbIgnore) and carries a
				// separate long property named with an _id suffix to hold the referenced primary
				// key; that id property is added to the entry beside the basedata property.
				BasedataProp materialNumber = new BasedataProp();
				materialNumber.setName("mymaterial_number");
				materialNumber.setBaseEntityId("bd_material");
				materialNumber.setComplexType(dynamicObjectType);
				materialNumber.setDisplayProp(ResManager.loadKDString("物料编码", "ListPriceComparison_2",
						"scm-bid-formplugin", new Object[0]));
				materialNumber.setDbIgnore(true);
				DynamicSimpleProperty pRefId = new LongProp(true);
				pRefId.setPrimaryKey(false);
				pRefId.setName("mymaterial_number_id");
				materialNumber.setRefIdProp((IDataEntityProperty) pRefId);
				materialNumber.setRefIdPropName(pRefId.getName());
				TextProp mymaterialName = new TextProp();
				mymaterialName.setName("mymaterial_name");
				mymaterialName.setDisplayName(new LocaleString(ResManager.loadKDString("物料名称",
						"ListPriceComparison_3", "scm-bid-formplugin", new Object[0])));
				TextProp modelname = new TextProp();
				modelname.setName("mymaterial_modelname");
				modelname.setDisplayName(new LocaleString(ResManager.loadKDString("规格型号", "ListPriceComparison_5",
						"scm-bid-formplugin", new Object[0])));
				// The material unit is a unit property on bd_measureunits with its own
				// mymaterial_unit_id reference id, set up like the material number.
				UnitProp myunit = new UnitProp();
				myunit.setName("mymaterial_unit");
				myunit.setDisplayName(new LocaleString(ResManager.loadKDString("计量单位", "ListPriceComparison_6",
						"scm-bid-formplugin", new Object[0])));
				myunit.setComplexType(EntityMetadataCache.getDataEntityType("bd_measureunits"));
				myunit.setDbIgnore(true);
				myunit.setBaseEntityId("bd_measureunits");
				pRefId = new LongProp(true);
				pRefId.setPrimaryKey(false);
				pRefId.setName("mymaterial_unit_id");
				myunit.setRefIdProp((IDataEntityProperty) pRefId);
				myunit.setRefIdPropName(pRefId.getName());
				entryType.registerComplexProperty(materialNumber);
				entryType.addProperty((DynamicProperty) materialNumber.getRefIdProp());
				entryType.registerSimpleProperty(mymaterialName);
				entryType.registerSimpleProperty(modelname);
				entryType.registerComplexProperty(myunit);
				entryType.addProperty((DynamicProperty) myunit.getRefIdProp());
			} else {
				// 绑定基础字段 资源编码 资源名称 规格型号 计量单位
				DynamicObjectType dynamicObjectType = BusinessDataServiceHelper
						.newDynamicObject("ecbd_resourceitem").getDynamicObjectType();
				// Resource rows follow the material pattern with ecbd_resourceitem as base entity
				// and a myresourceitem_number_id reference id.
				BasedataProp materialNumber = new BasedataProp();
				materialNumber.setName("myresourceitem_number");
				materialNumber.setBaseEntityId("ecbd_resourceitem");
				materialNumber.setComplexType(dynamicObjectType);
				materialNumber.setDisplayProp(ResManager.loadKDString("资源编码", "ListPriceComparison_10",
						"scm-bid-formplugin", new Object[0]));
				materialNumber.setDbIgnore(true);
				DynamicSimpleProperty pRefId = new LongProp(true);
				pRefId.setPrimaryKey(false);
				pRefId.setName("myresourceitem_number_id");
				materialNumber.setRefIdProp((IDataEntityProperty) pRefId);
				materialNumber.setRefIdPropName(pRefId.getName());
				TextProp mymaterialName = new TextProp();
				mymaterialName.setName("myresourceitem_name");
				mymaterialName.setDisplayName(new LocaleString(ResManager.loadKDString("资源名称",
						"ListPriceComparison_11", "scm-bid-formplugin", new Object[0])));
				TextProp modelname = new TextProp();
				modelname.setName("myresourceitem_modelname");
				modelname.setDisplayName(new LocaleString(ResManager.loadKDString("规格型号", "ListPriceComparison_5",
						"scm-bid-formplugin", new Object[0])));

				// The resource unit is plain text, unlike the material branch's unit basedata.
				TextProp myunit = new TextProp();
				myunit.setName("myresourceitem_unit");
				myunit.setDisplayName(new LocaleString(ResManager.loadKDString("计量单位", "ListPriceComparison_6",
						"scm-bid-formplugin", new Object[0])));
				entryType.registerComplexProperty(materialNumber);
				entryType.addProperty((DynamicProperty) materialNumber.getRefIdProp());
				entryType.registerSimpleProperty(mymaterialName);
				entryType.registerSimpleProperty(modelname);
				entryType.registerSimpleProperty(myunit);
			}
			// Description, currency and quantity properties are shared by materials and resources
			// and are registered after the branch-specific ones.
			TextProp mymaterialdesname = new TextProp();
			mymaterialdesname.setName("mymaterial_desname");
			mymaterialdesname.setDisplayName(new LocaleString(ResManager.loadKDString("产品描述",
					"ListPriceComparison_4", "scm-bid-formplugin", new Object[0])));

			// 币别
			TextProp mycurrency = new TextProp();
			mycurrency.setName("mymaterial_currency");
			mycurrency.setDisplayName(new LocaleString(ResManager.loadKDString("币别", "ListPriceComparison_7",
					"scm-bid-formplugin", new Object[0])));
			QtyProp qtyProp = new QtyProp();
			qtyProp.setName("mymaterial_qty");
			qtyProp.setDisplayName(new LocaleString(ResManager.loadKDString("数量", "ListPriceComparison_8",
					"scm-bid-formplugin", new Object[0])));
			entryType.registerSimpleProperty(mymaterialdesname);
			entryType.registerSimpleProperty(mycurrency);
			entryType.registerSimpleProperty(qtyProp);
		}

		// One property per supplier key: DecimalProp for rate bidding, AmountProp otherwise, named
		// with the dyn_column key and labelled with the supplier name.
		Iterator<Entry<String, String>> identification = supplierToIdentification.entrySet().iterator();
		while (identification.hasNext()) {
			Entry<String, String> entry = identification.next();
			String key = entry.getValue();
			String value = entry.getKey();
			if (isRate) {// 费率
				DecimalProp decimalProp = new DecimalProp();
				decimalProp.setName(key);
				decimalProp.setDisplayName(new LocaleString(value));
				entryType.registerSimpleProperty(decimalProp);
			} else {
				AmountProp amountProp = new AmountProp();
				amountProp.setName(key);
				amountProp.setDisplayName(new LocaleString(value));
				entryType.registerSimpleProperty(amountProp);
			}
		}

		// Indexes are rebuilt after all registrations so the added properties can be resolved by
		// name; the extended clone then replaces the original type.
		newMainType.createPropIndexsNoCache();
		e.setNewEntityType(newMainType);
	}

	public void bindData() {

		// Called first in beforeBindData: rebuilds the dynamic columns from the show parameter,
		// the same input loadCustomControlMetas uses, and turns them into runtime controls.
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();

		/////////////////////////////// 动态新增列并绑定数据 //////////////////////////////////////////////
		EntryAp entryAp = this.createDynamicEntryAp(formShowParameter);

		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("comparisoninformation");
		// entryAp is null when createDynamicEntryAp found no bid opening or entry, and then no
		// columns are added.
		if (entryAp != null) {
			// Every child control of the built entry, the form's own items and the new columns
			// alike, is attached to this view and appended to the live grid's item list.
			List<Control> fieldEdits = ((kd.bos.form.container.Container) (entryAp.buildRuntimeControl())).getItems();
			for (Control fieldEdit : fieldEdits) {
				fieldEdit.setView(this.getView());
				entryGrid.getItems().add(fieldEdit);
			}
		}
		///////////////////////////// End ////////////////////////////////////////////////////////
		Map<String, Object> hightProps = new HashMap<>();
		// Sets the height metadata "h" of the startdate control to 20.
		hightProps.put("h", "20");
		this.getView().updateControlMetadata("startdate", hightProps);
	}

	public BigDecimal bindByProject(DynamicObject bidProjectColl, String sectionName) {
		// Sums controlamount over every projectentry row of each project section whose name equals
		// sectionName. Sections A with entries 100 and 250 and B with 40, asked for A, give 350.
		// No sections returns zero; null section rows and null entry collections are skipped.
		BigDecimal tempBigDecimal = BigDecimal.ZERO;
		bidProjectColl.getDynamicObject("purtype");
		DynamicObjectCollection bidProjectSectionColl = bidProjectColl
				.getDynamicObjectCollection("bidsection");
		if (bidProjectSectionColl == null || bidProjectSectionColl.size() <= 0) {
			return tempBigDecimal;
		}
		for (int i = 0; i < bidProjectSectionColl.size(); i++) {
			DynamicObject bidProjectSection = bidProjectSectionColl.get(i);
			if (bidProjectSection == null) {
				continue;
			}
			String projectSectionName = bidProjectSection.getString("sectionname");
			if (bidProjectSection != null && projectSectionName.equals(sectionName)) {
				DynamicObjectCollection projectEntryColl = bidProjectSection
						.getDynamicObjectCollection("projectentry");
				if (projectEntryColl == null) {
					continue;
				}
				for (int j = 0; j < projectEntryColl.size(); j++) {
					DynamicObject projectEntry = projectEntryColl.get(j);
					BigDecimal controlAmount = projectEntry.getBigDecimal("controlamount");
					tempBigDecimal = tempBigDecimal.add(controlAmount);
				}
			}
		}
		return tempBigDecimal;
	}

	@Override
	public void beforeBindData(EventObject eventObject) {
		
		//////////////////////////////////// 动态表头 ///////////////////////////////////////////////
		bindData();
		///////////////////////////////////// End ///////////////////////////////////////////////////
		DynamicObject listPriceComparsionModel = this.getModel().getDataEntity();

		// The form depends on custom parameters: bidproject, sectionid (matched with equals
		// against opening section primary keys), sectionname (matched against project, dark-name
		// and clarification section names), evaltype, isDark and isOnlineEval.
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> parentData = formShowParameter.getCustomParams();
		Object bidProjectID = parentData.get("bidproject");
		Object sectionID = parentData.get("sectionid");
		String sectionName = (String) parentData.get("sectionname");
		// pageeffective starts true and is set false further down when no supplier of the section
		// is valid; propertyChanged then stops before reloading references.
		this.getModel().setValue("bidproject", bidProjectID);
		this.getModel().setValue("pageeffective", Boolean.TRUE);

		// 开标单查询字段
		StringBuilder supplierDeilSQl = new StringBuilder(
				"entryentity,opentype,bidsection,sectionname,supplierdetail,"
						+ "supplierentry,supplier,supplier_taxrate,supplier_exceptvat,supplier_rate,supplier_taxrate,supplier_pricevat"
						+ ",supplier_tenderdate,supplier_tenderprice,supplier_tenderdate,supplier_istender,supplier_isinvalid,supplier_manager"
						+ ",supplier_workday,"
						+ "pursupplier,purentrycontent,purentryproject,materialid,materialname,model,baseunit,unit,materialdes,qty,"
						+ "inclutaxprice,inclutaxamount,taxrate,taxamount,excepttaxamount,costrate");

		// For rebm, detail rows also carry resourceitem, which identifies rows whenever bidtype is
		// neither 0 nor 1.
		if ("rebm".equals(this.getAppId())) {
			supplierDeilSQl.append(",resourceitem");
		}
		Object evalType = parentData.get("evaltype");
		QFilter qFilter_openType = null;
		DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectID, "bid_project",
				"bidopentype,doctype,currency");
		String bidOpenSelectType = bidProject.getString("bidopentype");
		String docType = bidProject.getString("doctype");
		// Same open-type rule as createDynamicEntryAp and getEntityType.
		if (BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidOpenSelectType)) {
			if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docType)) {
				qFilter_openType = new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue());
			} else {
				qFilter_openType = new QFilter("opentype", "=", BidOpenTypeEnum.MULTI.getValue());
			}
		} else {
			qFilter_openType = new QFilter("opentype", "=", evalType);
		}
		// This load accepts billstatus O or X and has no section filter; the section is picked
		// later by sectionid. Without an opening the method returns once columns, project and
		// pageeffective are set.
		DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(
				FormTypeConstants.getFormConstant("bidopen", this.getClass()), supplierDeilSQl.toString(),
				new QFilter[] { new QFilter("bidproject", "=", bidProjectID),
						new QFilter("billstatus", "in", new String[] { "O", "X" }), qFilter_openType });

		if (bidOpen == null) {
			return;
		}

		// isOnlineEval is passed on as a Boolean; isDark is unboxed, so it must be supplied.
		Boolean isOnlineEval = (Boolean) this.getView().getFormShowParameter().getCustomParam("isOnlineEval");
		boolean isDark = (Boolean) this.getView().getFormShowParameter().getCustomParam("isDark");
		HashMap<Long, String> supplierDarkNameMap = getSupplierDarkName(bidOpen, isOnlineEval, sectionName, isDark);

		String bidOpenIdStr = bidOpen.getPkValue().toString();
		// The opening id is cached before the first getDataFromlatestData call below, which adds a
		// bidopenid condition whenever this cache entry is present.
		this.getPageCache().put(CACHE_BIDOPENID, bidOpenIdStr);

		// Running aggregates over valid suppliers of the chosen section. Maximums start at zero,
		// minimums are seeded from the first valid supplier, and every extreme keeps a list of all
		// supplier ids that tie it.
		BigDecimal lowestTotalPrice = BigDecimal.ZERO;
		BigDecimal maximumTotalPrice = BigDecimal.ZERO;
		BigDecimal avgTotlaPrice = BigDecimal.ZERO;

		List<Long> maxestSupplier = new ArrayList<>();
		List<Long> minestSupplier = new ArrayList<>();
		BigDecimal controlPriceSum = BigDecimal.ZERO;
		BigDecimal maxRate = BigDecimal.ZERO;
		List<Long> maxRateSupplier = new ArrayList<>();
		BigDecimal minRate = BigDecimal.ZERO;
		List<Long> minRateSupplier = new ArrayList<>();
		BigDecimal avgRate = BigDecimal.ZERO;
		Boolean materialPur = Boolean.FALSE;

		int bidType = 0;
		Boolean isRate = false;
		Boolean enablemultisection = true;
		// 查询招标项目信息
		DynamicObject bidProjectColl = BusinessDataServiceHelper.loadSingle(bidProjectID,
				FormTypeConstants.getFormConstant("project", this.getClass()),
				"bidsection,sectionname,isratebidding,purtype,projectentry,controlamount,enablemultisection,ismaterialpur,bidtype");

		// Without the project, only the header project, pageeffective and the cached opening id
		// are set.
		if (bidProjectColl == null) {
			return;
		}
		// controlPriceSum is the summed control amount of the project section with this name,
		// written to purchasingcontrolamount below.
		controlPriceSum = bindByProject(bidProjectColl, sectionName);
		bidType = bidProjectColl.getInt("bidtype");
		isRate = bidProjectColl.getBoolean("isratebidding");
		enablemultisection = bidProjectColl.getBoolean("enablemultisection");
		// Visibility depends on mode. Non-zero bid types hide rate and bid-content fields and
		// either the resource or the material fields; bid type 0 hides either the rate fields
		// (price bidding) or the price and material fields (rate bidding).
		if (bidType != 0) {
			this.getView().setVisible(false,
					new String[] { "lowestrate", "miniratesupplier", "miniratesupdarkname", "maxrate",
							"topratesupplier", "topratesupdarkname", "avgrate" });
			// 隐藏汇总信息中的项目经理、工期和费率
			this.getView().setVisible(false, new String[] { "summary_manager",
					"summary_workday", "summary_rate" });

			// 多轮顶部隐藏招标内容控件
			this.getView().setVisible(false,
					new String[] { "purentrycontent", "parity_purentrycontent", "informationmaxrate",
							"informationlowestrate", "informationlowestrate", "parity_rate", "informationavgrate" });

			if (bidType == 1) {
				// 隐藏资源信息
				this.getView().setVisible(false,
						new String[] { "resourceitem", "resitemname", "resourcemodel", "resourceunit",
								"reference_resitemname", "parity_resitemname" });
			} else {
				// 隐藏物料信息
				this.getView().setVisible(false,
						new String[] { "materialid", "materialname", "model", "baseunit", "reference_materialname",
								"parity_materialname" });
			}

			// 最近中标参考默认取近90天
			Date endDate = new Date();
			// The recent-award window covers the last 90 days: the start is moved back 90 days and
			// set to 00:00:00, while the end stays at the current moment; setDecisonInfromation
			// later widens the end to the next midnight.
			Calendar startCalendar = Calendar.getInstance();
			startCalendar.setTime(endDate);
			startCalendar.add(Calendar.DATE, -90);
			startCalendar.set(Calendar.HOUR_OF_DAY, 0);
			startCalendar.set(Calendar.MINUTE, 0);
			startCalendar.set(Calendar.SECOND, 0);
			Date startDate = startCalendar.getTime();
			listPriceComparsionModel.set("startdate", startDate);
			listPriceComparsionModel.set("enddate", endDate);
		} else {

		    // For rebm, reference and resource columns are hidden in bid type 0 as well.
		    if ("rebm".equals(this.getAppId())) {
			this.getView().setVisible(false,
					new String[] { "reference_resitemname", "reference_materialname", "parity_resitemname",
							"resourceitem", "resitemname" });
		    }
			
			// Price bidding keeps price columns and hides rate, material and recent-reference
			// fields; rate bidding keeps rate columns and hides price, tax and material fields.
			if (!isRate) {
				// 隐藏费率头部字段
				this.getView().setVisible(false,
						new String[] { "lowestrate", "miniratesupplier", "miniratesupdarkname", "maxrate",
								"topratesupplier", "topratesupdarkname", "avgrate" });
				// 隐藏物料字段和汇总信息中的费率
				this.getView().setVisible(false, new String[] { "materialid", "materialname", "summary_rate",
						"materialdes", "model", "baseunit", "qty" });
				// 隐藏比价信息中的费率列
				this.getView().setVisible(false, new String[] { "informationmaxrate", "informationlowestrate",
						"informationavgrate" });
				this.getView().setVisible(false,
						new String[] { "parity_inclutaxprice", "parity_materialname", "parity_rate" });
				this.getView().setVisible(false, new String[] { "recentbidwinningreference" });
			} else {

				// 隐藏报价头部数量金额字段
				this.getView().setVisible(false,
						new String[] { "lowesttotalprice", "maximumprice", "topsupplier", "topsupdarkname",
								"averagetotalprice", "minimumsupdarkname", "minimumsupplier", "maximumtotalprice" });
				// 隐藏表头汇总信息中的供应商金额和表头供应商数量金额
				this.getView().setVisible(false,
						new String[] { "summary_tenderprice",
								"summary_taxrate", "summary_pricevat",
								"summary_exceptvat" });

				this.getView().setVisible(false,
						new String[] { "materialid", "materialdes", "materialname", "model", "baseunit", "qty",
								"maximumprice", "lowestprice", "avgprice", "lowestprice", "parity_materialname" });

				this.getView().setVisible(false,
						new String[] { "parity_inclutaxprice", "parity_inclutaxamount", "parity_taxrate",
								"parity_taxamount", "parity_excepttaxamount" });
				this.getView().setVisible(false, new String[] { "recentbidwinningreference" });
			}

		}

		// 表头币别
		this.getModel().setValue("currency", bidProject.get("currency"));
		// The header currency comes from the project; amount columns built in createDynamicEntryAp
		// are linked to this currency field.
		this.getModel().setValue("purchasingcontrolamount", controlPriceSum);

		// 获取供应商比价表单报价汇总和比价信息数据
		DynamicObjectCollection comparisonInformation = listPriceComparsionModel
				.getDynamicObjectCollection("comparisonInformation");

		// 只取表单所选标段的数据
		DynamicObjectCollection supplierDetailColl = new DynamicObjectCollection();
		// Both collections stay empty unless a section whose primary key equals sectionid is
		// found; they then hold that section's detail rows and supplier entries, used by every
		// branch below.
		DynamicObjectCollection supplierEntryColl = new DynamicObjectCollection();
		if (bidOpen != null) {
			// 抽取数据汇总表单报价汇总信息和比价信息
			DynamicObjectCollection bidSectionColl = bidOpen.getDynamicObjectCollection("bidsection");
			if (bidSectionColl != null && bidSectionColl.size() > 0) {
				for (int i = 0; i < bidSectionColl.size(); i++) {
					DynamicObject bidSection = bidSectionColl.get(i);
					BigDecimal sumTotalPrice = BigDecimal.ZERO;
					BigDecimal sumRate = BigDecimal.ZERO;
					// sectionID is compared with equals against the primary key object, so its
					// boxed type must match the key's type, for example Long against Long. The
					// sums above are reset for each section, so only the matching section
					// contributes.
					if (bidSection != null && sectionID.equals(bidSection.getPkValue())) {
						supplierDetailColl = bidSection.getDynamicObjectCollection("supplierdetail");
						supplierEntryColl = bidSection.getDynamicObjectCollection("supplierentry");
						DynamicObjectCollection supplierEntry = bidSection
								.getDynamicObjectCollection("supplierentry");
						DynamicObject priceSummaryEntryDo = listPriceComparsionModel;
						DynamicObjectCollection priceSummary = priceSummaryEntryDo
								.getDynamicObjectCollection("price_summary");
						// Summary rows are created from the price_summary entry type of
						// bid_listpricecomparison, for every application.
						MainEntityType bidListPriceComparisonType = EntityMetadataCache
								.getDataEntityType("bid_listpricecomparison");
						EntityType priceSummaryType = bidListPriceComparisonType.getAllEntities()
								.get("price_summary");
						// 无效供应商数量
						int invalidNum = 0;
						// 汇总供应商报价信息
						for (int j = 0; j < supplierEntry.size(); j++) {
							DynamicObject supplier = supplierEntry.get(j);
							Boolean isTender = supplier.getBoolean("supplier_istender");
							Boolean idInvalid = supplier.getBoolean("supplier_isinvalid");
							// 如果未投标或者无效供应商在比价表单中不显示
							if (!isTender || idInvalid) {
								invalidNum++;
								continue;
							}
							long supplierId = supplier.getLong("supplier.id");
							// 报价汇总之:报价金额
							BigDecimal sumPrice = (BigDecimal) supplier.get("supplier_tenderprice");
							// 报价汇总之:费率
							BigDecimal rate = supplier.getBigDecimal("supplier_rate");
							// When the newest matching clarification exists, its tender price and
							// rate replace the opening's values, even when they are null; null
							// values then become zero below.
							DynamicObject questionClarify = getDataFromlatestData(bidProjectID,
									supplier.getDynamicObject("supplier"), enablemultisection, sectionName);
							if (questionClarify != null) {
								sumPrice = questionClarify.getBigDecimal("tenderprice");
								rate = questionClarify.getBigDecimal("rate");
							}

							if (sumPrice == null) {
								sumPrice = BigDecimal.ZERO;
							}
							if (rate == null) {
								rate = BigDecimal.ZERO;
							}

							// lowestTotalPrice and minRate are seeded from the first valid supplier
							// entry (every entry before it was skipped as invalid). Minimum ties then
							// collect every supplier with the same value.
							if (j == invalidNum) {
								lowestTotalPrice = sumPrice;
							}
							if (j == invalidNum) {
								minRate = rate;
							}

							// 报价获取最高价
							if (sumPrice.compareTo(maximumTotalPrice) > 0) {
								// A strictly larger price restarts the tie list with this
								// supplier, an equal price only appends. Because the maximum
								// starts at zero, all-zero prices put every valid supplier in the
								// list; for valid prices 120, 90, 90 the maximum ends as 120 with
								// the first supplier only.
								maximumTotalPrice = sumPrice;
								maxestSupplier.clear();
								maxestSupplier.add(supplierId);
							} else if (sumPrice.compareTo(maximumTotalPrice) == 0) {
								maxestSupplier.add(supplierId);
							}

							// 费率获取最高值
							if (rate.compareTo(maxRate) > 0) {
								// Rate maximum follows the same rule as the price maximum,
								// starting from zero.
								maxRate = rate;
								maxRateSupplier.clear();
								maxRateSupplier.add(supplierId);
							} else if (rate.compareTo(maxRate) == 0) {
								maxRateSupplier.add(supplierId);
							}

							// 报价中获取最低价
							if (sumPrice.compareTo(lowestTotalPrice) < 0) {
								// The lowest price was seeded with the first valid supplier's
								// price, so that supplier enters the list through the equality
								// branch. For prices 120, 90, 90 the list first holds supplier 1,
								// is cleared by the first 90 and ends with suppliers 2 and 3.
								lowestTotalPrice = sumPrice;
								minestSupplier.clear();
								minestSupplier.add(supplierId);
							} else if (sumPrice.compareTo(lowestTotalPrice) == 0) {
								minestSupplier.add(supplierId);
							}

							// 费率中获取最低值
							if (rate.compareTo(minRate) < 0) {
								// Rate minimum follows the same rule as the price minimum, seeded
								// from the first valid supplier's rate.
								minRate = rate;
								minRateSupplier.clear();
								minRateSupplier.add(supplierId);
							} else if (rate.compareTo(minRate) == 0) {
								minRateSupplier.add(supplierId);
							}

							// 数量金额求和用于计算平均值
							sumTotalPrice = sumPrice.add(sumTotalPrice);

							// 费率求和
							sumRate = sumRate.add(rate);

							// 没有供应商的行不加入报价汇总
							if (!(supplier.get("supplier") != null
									&& !supplier.get("supplier").toString().equals(""))) {
								// Entries without a supplier still count in the extremes and sums
								// above but get no price-summary row.
								continue;
							}

							DynamicObject newPriceSummary = new DynamicObject(priceSummaryType);
							DynamicObject summarySupplier = supplier.getDynamicObject("supplier");
							Object summaryTenderDate = supplier.get("supplier_tenderdate");
							Object summaryTenderPrice = supplier.get("supplier_tenderprice");
							Object summaryTaxRate = supplier.get("supplier_taxrate");
							Object summaryPricevat = supplier.get("supplier_pricevat");
							Object summaryExceptvat = supplier.get("supplier_exceptvat");
							Object summaryeManager = supplier.get("supplier_manager");
							Object summaryWorkDay = supplier.get("supplier_workday");
							// Clarified values replace the opening values field by field:
							// tenderprice, pricevat into the tax-rate slot, tax into the price-vat
							// slot, notaxtenderprice, submitdate, projectmanage and workday.
							if (questionClarify != null) {
								summaryTenderPrice = questionClarify.get("tenderprice");
								summaryTaxRate = questionClarify.get("pricevat");
								summaryPricevat = questionClarify.get("tax");
								summaryExceptvat = questionClarify.get("notaxtenderprice");
								summaryTenderDate = questionClarify.get("submitdate");
								summaryeManager = questionClarify.get("projectmanage");
								summaryWorkDay = questionClarify.get("workday");
							}
							// Summary fields by mode: non-zero bid types record date, price, tax
							// rate and tax amounts; bid type 0 price bidding adds manager and work
							// day; rate bidding records date, rate, manager and work day. Tax
							// rates and rates are stored times 100, so 0.13 becomes 13.
							if (bidType != 0) {
								newPriceSummary.set("summary_supplier", summarySupplier);
								// The dark name is filled only when isDark is set and the supplier
								// has one; setVisibleOfDark later shows either this column or the
								// real supplier column.
								if (isDark && (supplierDarkNameMap.containsKey((Long) summarySupplier.getPkValue()))) {
									newPriceSummary.set("summary_darkname",
											supplierDarkNameMap.get((Long) summarySupplier.getPkValue()));
								}
								newPriceSummary.set("summary_tenderdate", summaryTenderDate);
								newPriceSummary.set("summary_tenderprice", summaryTenderPrice);
								newPriceSummary.set("summary_taxrate",
										new BigDecimal(summaryTaxRate.toString()).multiply(new BigDecimal("100")));
								newPriceSummary.set("summary_pricevat", summaryPricevat);
								newPriceSummary.set("summary_exceptvat", summaryExceptvat);
								priceSummary.add(newPriceSummary);
							} else if (!isRate) {
								newPriceSummary.set("summary_supplier", summarySupplier);
								if (isDark && (supplierDarkNameMap.containsKey((Long) summarySupplier.getPkValue()))) {
									newPriceSummary.set("summary_darkname",
											supplierDarkNameMap.get((Long) summarySupplier.getPkValue()));
								}
								newPriceSummary.set("summary_tenderdate", summaryTenderDate);
								newPriceSummary.set("summary_tenderprice", summaryTenderPrice);
								newPriceSummary.set("summary_taxrate",
										new BigDecimal(summaryTaxRate.toString()).multiply(new BigDecimal("100")));
								newPriceSummary.set("summary_pricevat", summaryPricevat);
								newPriceSummary.set("summary_exceptvat", summaryExceptvat);
								newPriceSummary.set("summary_manager", summaryeManager);
								newPriceSummary.set("summary_workday", summaryWorkDay);
								priceSummary.add(newPriceSummary);
							} else {
								newPriceSummary.set("summary_supplier", summarySupplier);
								if (isDark && (supplierDarkNameMap.containsKey((Long) summarySupplier.getPkValue()))) {
									newPriceSummary.set("summary_darkname",
											supplierDarkNameMap.get(summarySupplier.getPkValue()));
								}
								newPriceSummary.set("summary_tenderdate", summaryTenderDate);
								newPriceSummary.set("summary_rate",
										new BigDecimal(rate.toString()).multiply(new BigDecimal("100")));
								newPriceSummary.set("summary_manager", summaryeManager);
								newPriceSummary.set("summary_workday", summaryWorkDay);
								priceSummary.add(newPriceSummary);
							}
						}
						// When every supplier of the section is invalid, pageeffective becomes
						// false and the method returns before header values and comparison rows
						// are written, which also keeps the averages below from dividing by zero.
						if (supplierEntry.size() == invalidNum) {
							this.getModel().setValue("pageeffective", Boolean.FALSE);
							return;
						}

						// 取平均值
						avgTotlaPrice = sumTotalPrice.divide(new BigDecimal((supplierEntry.size() - invalidNum)), 10,
								RoundingMode.HALF_UP);
						// Prices are averaged to ten decimals and rates to four, half up. Valid
						// prices 100, 200 and 250 with one invalid entry among four give 550 / 3 =
						// 183.3333333333. A zero result is replaced by BigDecimal.ZERO, dropping
						// the computed scale.
						if (avgTotlaPrice.compareTo(BigDecimal.valueOf(0)) == 0) {
							avgTotlaPrice = BigDecimal.ZERO;
						}
						avgRate = sumRate.divide(new BigDecimal((supplierEntry.size() - invalidNum)), 4,
								RoundingMode.HALF_UP);
						if (avgRate.compareTo(BigDecimal.valueOf(0)) == 0) {
							avgRate = BigDecimal.ZERO;
						}
					}
				}
			}

			// 为比价表单报价汇总数据赋值
			this.getModel().setValue("lowesttotalprice", lowestTotalPrice);
			this.getModel().setValue("maximumtotalprice", maximumTotalPrice);
			this.getModel().setValue("averagetotalprice", avgTotlaPrice);
			// Tied supplier ids are written as arrays; with no valid section these lists stay
			// empty and the totals stay zero.
			this.getModel().setValue("minimumsupplier", minestSupplier.toArray());
			StringBuilder minestSupDarkName = new StringBuilder();
			// Dark names of tied suppliers are joined, each followed by a semicolon, so suppliers
			// named X and Y give "X;Y;". Suppliers without a dark name are left out, and with
			// isDark off the map is empty so the text stays empty.
			for (Long supplierId : minestSupplier) {
				if (supplierDarkNameMap.containsKey(supplierId)) {
					String darkName = supplierDarkNameMap.get(supplierId);
					minestSupDarkName.append(darkName).append(";");
				}
			}
			this.getModel().setValue("minimumsupdarkname",
					minestSupDarkName.toString());
			this.getModel().setValue("topsupplier", maxestSupplier.toArray());
			StringBuilder maxestSupDarkName = new StringBuilder();
			for (Long supplierId : maxestSupplier) {
				if (supplierDarkNameMap.containsKey(supplierId)) {
					String darkName = supplierDarkNameMap.get(supplierId);
					maxestSupDarkName.append(darkName).append(";");
				}
			}
			this.getModel().setValue("topsupdarkname", maxestSupDarkName.toString());
			
			// Rates are multiplied by 100 for display, so a lowest rate of 0.035 is written as
			// 3.5.
			this.getModel().setValue("lowestrate", minRate.multiply(new BigDecimal("100")));
			this.getModel().setValue("maxrate", maxRate.multiply(new BigDecimal("100")));
			this.getModel().setValue("miniratesupplier", minRateSupplier.toArray());
			StringBuilder minRateSupDarkName = new StringBuilder();
			for (Long supplierId : minRateSupplier) {
				if (supplierDarkNameMap.containsKey(supplierId)) {
					String darkName = supplierDarkNameMap.get(supplierId);
					minRateSupDarkName.append(darkName).append(";");
				}
			}
			this.getModel().setValue("miniratesupdarkname", minRateSupDarkName.toString());
			this.getModel().setValue("topratesupplier", maxRateSupplier.toArray());
			StringBuilder maxRateSupDarkName = new StringBuilder();
			for (Long supplierId : maxRateSupplier) {
				if (supplierDarkNameMap.containsKey(supplierId)) {
					String darkName = supplierDarkNameMap.get(supplierId);
					maxRateSupDarkName.append(darkName).append(";");
				}
			}
			this.getModel().setValue("topratesupdarkname", maxRateSupDarkName.toString());
			this.getModel().setValue("avgrate", avgRate.multiply(new BigDecimal("100")));

			///////////////////////// 比价信息 /////////////////////////////////////////
			List<String> supplierName = new ArrayList<>();
			// Column keys are rebuilt from the section's supplier entries in entry order with real
			// names; values below are written under dyn_column plus the supplier's index among the
			// valid entries.
			for (int i = 0; i < supplierEntryColl.size(); i++) {
				DynamicObject supplierDetailRow = supplierEntryColl.get(i);
				boolean isInvalId = supplierDetailRow.getBoolean("supplier_isinvalid");
				boolean isTender = supplierDetailRow.getBoolean("supplier_istender");
				if (!isInvalId && isTender) {
					String purSupplier = supplierDetailRow.getString("supplier.name");
					supplierName.add(purSupplier);
				}
			}
			Map<String, String> supplierToIdentification = new HashMap<>(16);
			int j = 0;
			for (String string : supplierName) {
				String Identification = "dyn_column" + j;
				supplierToIdentification.put(string, Identification);
				j++;
			}
			// Non-zero bid types build rows per material or resource line and return when done, so
			// the rate branch and the content branch below run only for bid type 0.
			if (bidType != 0) {
				Set<String> supplierSetKey = new HashSet<>();
				ArrayList<MateriaIdAndMaterialdes> materiaIdAndMteriadesList = new ArrayList<>();
				if (supplierDetailColl != null && supplierDetailColl.size() > 0) {
					for (int i = 0; i < supplierDetailColl.size(); i++) {
						DynamicObject supplierDeatailRow = supplierDetailColl.get(i);
						String purSupplierName = supplierDeatailRow
								.getString("pursupplier.name");

						// 只取第一个供应商的明细生成比价行
						if (supplierToIdentification.containsKey(purSupplierName)) {
							String pursupplier = supplierDeatailRow
									.getDynamicObject("pursupplier").getPkValue().toString();

							// The first listed supplier's id is remembered, and the loop breaks at
							// the first detail row of any other listed supplier. Rows therefore
							// come only from the leading run of that supplier's details, which
							// relies on detail rows being grouped by supplier.
							if (supplierSetKey.size() == 0) {
								supplierSetKey.add(pursupplier);
							} else {
								if (!supplierSetKey.contains(pursupplier)) {
									break;
								}
							}
							DynamicObject materiaId = supplierDeatailRow.getDynamicObject("materialid");
							// A missing material gives a null id value; the row still gets
							// materialid set from the same, possibly null, object.
							Long materidaIdPk = (materiaId == null ? null
									: Long.parseLong(materiaId.getPkValue().toString()));
							String materiaIdes = supplierDeatailRow.getString("materialdes");
							BigDecimal qty = supplierDeatailRow.getBigDecimal("qty");
							String purentrycontent = supplierDeatailRow.getString("purentrycontent");
							MateriaIdAndMaterialdes materiaIdAndMaterialdes = new MateriaIdAndMaterialdes(materiaId,
									materidaIdPk, materiaIdes, purentrycontent, qty);
							materiaIdAndMteriadesList.add(materiaIdAndMaterialdes);
							DynamicObject newComparisonInformation = comparisonInformation.addNew();
							// Bid type 1 rows carry the material, every other type the resource
							// item read from the same detail row.
							if (bidType == 1) {
								newComparisonInformation.set("materialid", materiaId);
							} else {
								DynamicObject resourceItem = supplierDeatailRow
										.getDynamicObject("resourceitem");
								newComparisonInformation.set("resourceitem", resourceItem);
							}
							newComparisonInformation.set("baseunit", supplierDeatailRow.get("baseunit"));
							newComparisonInformation.set("materialdes", materiaIdes);
							newComparisonInformation.set("qty", qty);
							newComparisonInformation.set("purentrycontent", purentrycontent);
						}
					}
				}

				// idName names the field that identifies a row in every matching step below.
				String idName = "";
				if (bidType == 1) {
					idName = "materialid";
				} else {
					idName = "resourceitem";
				}
				// 动态报价
				for (int k = 0; k < supplierDetailColl.size(); k++) {
					// 抽取供应商报价表中明细和比价单据中物料信息以及物料描述匹配的物料金额
					DynamicObject supplierDeatailRow = supplierDetailColl.get(k);
					String purSupplierName = supplierDeatailRow
							.getString("pursupplier.name");
					if (supplierToIdentification.containsKey(purSupplierName)) {

						// Null descriptions are treated as empty text so they match empty
						// descriptions on rows.
						String materiaIdes = supplierDeatailRow.getString("materialdes") == null ? ""
								: supplierDeatailRow.getString("materialdes");
						BigDecimal incluTaxmount = supplierDeatailRow.getBigDecimal("inclutaxamount");
						for (int i = 0; i < comparisonInformation.size(); i++) {
							DynamicObject comparisonInformationRow = comparisonInformation.get(i);
							DynamicObject materiaId = supplierDeatailRow.getDynamicObject(idName);
							DynamicObject materidlId = comparisonInformationRow.getDynamicObject(idName);
							String compariconMateriaIdes = comparisonInformationRow
									.getString("materialdes") == null ? ""
											: comparisonInformationRow.getString("materialdes");
							// A detail fills a row only when both ids exist, have the same primary
							// key and the descriptions are equal. One detail can match several
							// rows, and each such row receives the same amount.
							if (materiaId == null || materidlId == null || !StringUtils.equals(
									materidlId.getPkValue().toString(), materiaId.getPkValue().toString())
									|| !StringUtils.equals(compariconMateriaIdes, materiaIdes)) {
								continue;
							}

							// The newest clarification of this supplier can override the amount:
							// in every clarification section whose name matches (every section
							// when multisection is off), the last detail with the same supplier,
							// id and description wins.
							DynamicObject questionClarify = getDataFromlatestData(bidProjectID,
									supplierDeatailRow.getDynamicObject("pursupplier"), enablemultisection,
									sectionName);
							if (questionClarify != null) {
								DynamicObjectCollection clarifyBidSectionColl = questionClarify
										.getDynamicObjectCollection("bidsection");
								for (int q = 0; q < clarifyBidSectionColl.size(); q++) {
									DynamicObject calrifyBidSection = clarifyBidSectionColl.get(q);
									String calrifySectionName = calrifyBidSection
											.getString("sectionname");
									if (!enablemultisection || (!(calrifySectionName == null)
											&& calrifySectionName.equals(sectionName))) {
										DynamicObjectCollection calrifySupplierDetailColl = calrifyBidSection
												.getDynamicObjectCollection("supplierdetail");
										if (calrifySupplierDetailColl == null) {
											continue;
										}
										for (int w = 0; w < calrifySupplierDetailColl.size(); w++) {
											DynamicObject calrifySupplierDetail = calrifySupplierDetailColl.get(w);
											DynamicObject purSupplier = calrifySupplierDetail
													.getDynamicObject("pursupplier");
											DynamicObject materialId = calrifySupplierDetail
													.getDynamicObject(idName);
											String materialIdes = calrifySupplierDetail
													.getString("materialdes") == null ? ""
															: calrifySupplierDetail
																	.getString("materialdes");
											BigDecimal calrifynclutaxAmount = calrifySupplierDetail
													.getBigDecimal("inclutaxamount");
											if (!(((Long) purSupplier.getPkValue()).compareTo((Long) supplierDeatailRow
													.getDynamicObject("pursupplier").getPkValue()) == 0
													&& ((Long) materialId.getPkValue())
															.compareTo((Long) materidlId.getPkValue()) == 0
													&& StringUtils.equals(compariconMateriaIdes, materialIdes))) {
												continue;
											}
											incluTaxmount = calrifynclutaxAmount;
										}
									}
								}
							}

							// 每次循环填入一个供应商的报价
							comparisonInformationRow.set(supplierToIdentification.get(purSupplierName), incluTaxmount);
						}
					}
				}
				// 计算表头的最大值最小值平均值
				for (int i = 0; i < comparisonInformation.size(); i++) {
					// Row statistics run over every supplier column. The minimum starts at zero
					// and takes the first price; for prices 5, 3 and 8 the row gets maximum 8,
					// minimum 3 and average 16 / 3 = 5.33.
					DynamicObject comparisonInformationRow = comparisonInformation.get(i);
					BigDecimal maxPrice = BigDecimal.ZERO;
					BigDecimal minPrice = BigDecimal.ZERO;
					BigDecimal avgPrice = BigDecimal.ZERO;
					BigDecimal sumPrice = BigDecimal.ZERO;
					int size = 0;
					for (Entry<String, String> supplier : supplierToIdentification.entrySet()) {
						String identification = supplier.getValue();
						BigDecimal price = comparisonInformationRow.getBigDecimal(identification);
						if (minPrice.compareTo(BigDecimal.ZERO) == 0) {
							minPrice = price;
						}
						sumPrice = sumPrice.add(price);
						if (price.compareTo(maxPrice) > 0) {
							maxPrice = price;
						}
						if (price.compareTo(minPrice) < 0) {
							minPrice = price;
						}
						size++;
					}
					// Averages keep two decimals, half up; a zero result is normalised to
					// BigDecimal.ZERO.
					avgPrice = sumPrice.divide(new BigDecimal(size), 2, RoundingMode.HALF_UP);
					if (avgPrice.compareTo(BigDecimal.valueOf(0)) == 0) {
						avgPrice = BigDecimal.ZERO;
					}
					comparisonInformationRow.set("maximumprice", maxPrice);
					comparisonInformationRow.set("lowestprice", minPrice);
					comparisonInformationRow.set("avgprice", avgPrice);
				}

				// 动态商务协议
				Map<String, Integer> maritAndSupplierOffset = new HashMap<>();
				// maritAndSupplierOffset lives across all rows and counts how many parity rows
				// each id-plus-supplier key has produced; tempOffset is fresh per row and counts
				// matches seen in that row. Together they give the n-th row of a key the n-th
				// matching detail of that key.
				DynamicObjectCollection parentComparisonColl = listPriceComparsionModel
						.getDynamicObjectCollection("comparisoninformation");
				for (int i = 0; i < parentComparisonColl.size(); i++) {
					DynamicObject parentComparison = parentComparisonColl.get(i);
					DynamicObject materiaId = parentComparison.getDynamicObject(idName);
					String purentryContent = parentComparison.getString("purentrycontent") == null ? ""
							: parentComparison.getString("purentrycontent");
					// Loads recent award references for this row's material or resource before its
					// parity rows are built.
					setDecisonInfromation(materiaId, i);
					DynamicObjectCollection parityColl = parentComparison
							.getDynamicObjectCollection("parity");
					Map<String, Integer> tempOffset = new HashMap<>();
					for (int k = 0; k < supplierDetailColl.size(); k++) {
						// 抽取供应商报价表中明细和比价单据中物料信息以及物料描述匹配的物料信息
						DynamicObject supplierDetailRow = supplierDetailColl.get(k);
						DynamicObject purSupplier = supplierDetailRow
								.getDynamicObject("pursupplier");
						String purSupplierName = supplierDetailRow
								.getString("pursupplier.name");
						if (supplierToIdentification.containsKey(purSupplierName)) {
							DynamicObject openMateriaId = supplierDetailRow
									.getDynamicObject(idName);
							String openPurentryContent = supplierDetailRow.getString("purentrycontent") == null ? ""
									: supplierDetailRow.getString("purentrycontent");
							String openMateriaIdes = supplierDetailRow.getString("materialdes") == null ? ""
									: supplierDetailRow.getString("materialdes");
							BigDecimal incutaxPrice = supplierDetailRow.getBigDecimal("inclutaxprice");
							BigDecimal inclutaxAmount = supplierDetailRow
									.getBigDecimal("inclutaxamount");
							BigDecimal taRxate = supplierDetailRow.getBigDecimal("taxrate");
							BigDecimal taxAmount = supplierDetailRow.getBigDecimal("taxamount");
							BigDecimal excepttaxAmount = supplierDetailRow
									.getBigDecimal("excepttaxamount");
							// Clarification override for parity values: unit price, amount, tax
							// rate, tax and amount without tax all come from the last
							// clarification detail with the same id, description and supplier.
							DynamicObject questionClarify = getDataFromlatestData(bidProjectID, purSupplier,
									enablemultisection, sectionName);
							if (questionClarify != null) {
								DynamicObjectCollection clarifyBidSectionColl = questionClarify
										.getDynamicObjectCollection("bidsection");
								for (int q = 0; q < clarifyBidSectionColl.size(); q++) {
									DynamicObject calrifyBidSection = clarifyBidSectionColl.get(q);
									String calrifySectionName = calrifyBidSection
											.getString("sectionname");
									if (!enablemultisection || (!(calrifySectionName == null)
											&& calrifySectionName.equals(sectionName))) {
										DynamicObjectCollection calrifySupplierDetailColl = calrifyBidSection
												.getDynamicObjectCollection("supplierdetail");
										if (calrifySupplierDetailColl == null) {
											continue;
										}
										for (int w = 0; w < calrifySupplierDetailColl.size(); w++) {
											DynamicObject calrifySupplierDetail = calrifySupplierDetailColl.get(w);
											DynamicObject calrifyPurSupplier = calrifySupplierDetail
													.getDynamicObject("pursupplier");
											DynamicObject materialId = calrifySupplierDetail
													.getDynamicObject(idName);
											String materialIdes = calrifySupplierDetail
													.getString("materialdes") == null ? ""
															: calrifySupplierDetail
																	.getString("materialdes");
											BigDecimal calrifynclutaxAmount = calrifySupplierDetail
													.getBigDecimal("inclutaxamount");
											if (openMateriaId == null || materialId == null
													|| !StringUtils.equals(materialId.getPkValue().toString(),
															openMateriaId.getPkValue().toString())
													|| !StringUtils.equals(materialIdes, openMateriaIdes)
													|| ((Long) calrifyPurSupplier.getPkValue())
															.compareTo((Long) purSupplier
																	.getPkValue()) != 0) {
												continue;
											}

											incutaxPrice = calrifySupplierDetail
													.getBigDecimal("inclutaxprice");
											inclutaxAmount = calrifySupplierDetail
													.getBigDecimal("inclutaxamount");
											taRxate = calrifySupplierDetail.getBigDecimal("taxrate");
											taxAmount = calrifySupplierDetail
													.getBigDecimal("taxamount");
											excepttaxAmount = calrifySupplierDetail
													.getBigDecimal("excepttaxamount");
										}
									}
								}
							}

							// A detail is used for this row only when ids match by primary key and
							// the bid content is equal; descriptions are not compared at this
							// step.
							if (openMateriaId == null || materiaId == null
									|| !StringUtils.equals(materiaId.getPkValue().toString(),
											openMateriaId.getPkValue().toString())
									|| !StringUtils.equals(openPurentryContent, purentryContent)
									|| openMateriaId == null || purSupplier.getPkValue() == null) {
								continue;
							}

							StringBuilder builder = new StringBuilder();
							// The key is the id followed directly by the supplier id, with no
							// separator.
							String s = builder.append(openMateriaId.getPkValue()).append(purSupplier.getPkValue())
									.toString();
							Integer tempOffsetInt = 0;
							Integer realOffset = 0;
							if (tempOffset.get(s) != null) {
								tempOffsetInt = tempOffset.get(s);
							}
							if (maritAndSupplierOffset.get(s) != null) {
								realOffset = maritAndSupplierOffset.get(s);
							}

							// 按物料和供应商的出现次序逐行对应
							boolean flag = tempOffsetInt.intValue() != realOffset.intValue();
							tempOffsetInt++;
							tempOffset.put(s, tempOffsetInt);
							if (flag) {
								continue;
							}
							tempOffsetInt++;
							tempOffset.put(s, tempOffsetInt);
							realOffset++;
							maritAndSupplierOffset.put(s, realOffset);
							// Bid type 1 parity rows hold the material in parity_materiaid, other
							// types the resource in parity_resourceitem.
							String parityIdName = "";
							if (bidType == 1) {
								parityIdName = "parity_materiaid";
							} else {
								parityIdName = "parity_resourceitem";
							}
							DynamicObject parity = parityColl.addNew();
							parity.set(parityIdName, openMateriaId);
							parity.set("parity_purentrycontent", openPurentryContent);
							parity.set("parity_supplier", purSupplier);
							if (isDark && (supplierDarkNameMap.containsKey((Long) purSupplier.getPkValue()))) {
								parity.set("parity_darkname",
										supplierDarkNameMap.get((Long) purSupplier.getPkValue()));
							}
							parity.set("parity_inclutaxprice", incutaxPrice);
							parity.set("parity_inclutaxamount", inclutaxAmount);
							// The tax rate is stored times 100, so 0.09 is written as 9.
							parity.set("parity_taxrate",
									taRxate.multiply(new BigDecimal("100")));
							parity.set("parity_taxamount", taxAmount);
							parity.set("parity_excepttaxamount", excepttaxAmount);
						}
					}
				}
				/////////////////////////// End /////////////////////////////////////////////////
				return;
			}
			// Bid type 0 with rate bidding: rows follow the first listed supplier's bid content,
			// cells hold cost rates, and row statistics are rates shown times 100.
			if (isRate) {
				ArrayList<String> purentryContentList = new ArrayList<>();
				Set<String> supplierSetKey = new HashSet<>();
				for (int i = 0; i < supplierDetailColl.size(); i++) {
					DynamicObject supplierDeatailRow = supplierDetailColl.get(i);
					// 只取第一个供应商的明细生成比价行
					String purSupplierName = supplierDeatailRow
							.getString("pursupplier.name");
					if (supplierToIdentification.containsKey(purSupplierName)) {
						String pursupplier = supplierDeatailRow
								.getDynamicObject("pursupplier").getPkValue().toString();
						if (supplierSetKey.size() == 0) {
							supplierSetKey.add(pursupplier);
						} else {
							if (!supplierSetKey.contains(pursupplier)) {
								break;
							}
						}
						String purentrycontent = supplierDeatailRow.getString("purentrycontent");
						purentryContentList.add(purentrycontent);
					}
				}
				// Each content line becomes a row holding only purentrycontent; repeated content
				// in the list produces repeated rows.
				for (String purentrycontent : purentryContentList) {
					DynamicObject newComparisonInformation = comparisonInformation.addNew();
					newComparisonInformation.set("purentrycontent", purentrycontent);
				}

				for (int k = 0; k < supplierDetailColl.size(); k++) {
					// 抽取供应商报价表中明细和比价单据中招标内容匹配的费率
					DynamicObject supplierDeatailRow = supplierDetailColl.get(k);
					String purSupplierName = supplierDeatailRow
							.getString("pursupplier.name");
					if (supplierToIdentification.containsKey(purSupplierName)) {

						String purentryContent = supplierDeatailRow.getString("purentrycontent");
						BigDecimal costRate = supplierDeatailRow.getBigDecimal("costrate");
						for (int i = 0; i < comparisonInformation.size(); i++) {
							DynamicObject comparisonInformationRow = comparisonInformation.get(i);
							String listComparsionPurentryContent = comparisonInformationRow
									.getString("purentrycontent");
							// Rows with null content never receive a rate, and a detail writes
							// into every row with equal content.
							if (listComparsionPurentryContent == null
									|| !StringUtils.equals(listComparsionPurentryContent, purentryContent)) {
								continue;
							}

							// The newest clarification can replace the cost rate; the last
							// clarification detail with the same supplier and content in a
							// matching section wins.
							DynamicObject questionClarify = getDataFromlatestData(bidProjectID,
									supplierDeatailRow.getDynamicObject("pursupplier"),
									enablemultisection, sectionName);
							if (questionClarify != null) {
								DynamicObjectCollection clarifyBidSectionColl = questionClarify
										.getDynamicObjectCollection("bidsection");
								for (int q = 0; q < clarifyBidSectionColl.size(); q++) {
									DynamicObject calrifyBidSection = clarifyBidSectionColl.get(q);
									String calrifySectionName = calrifyBidSection
											.getString("sectionname");
									if (!enablemultisection || (!(calrifySectionName == null)
											&& StringUtils.equals(calrifySectionName, sectionName))) {
										DynamicObjectCollection calrifySupplierDetailColl = calrifyBidSection
												.getDynamicObjectCollection("supplierdetail");
										if (calrifySupplierDetailColl == null) {
											continue;
										}

										for (int w = 0; w < calrifySupplierDetailColl.size(); w++) {
											DynamicObject calrifySupplierDetail = calrifySupplierDetailColl.get(w);
											DynamicObject purSupplier = calrifySupplierDetail
													.getDynamicObject("pursupplier");
											String purrentryContent = calrifySupplierDetail
													.getString("purentrycontent");
											BigDecimal purCostRate = calrifySupplierDetail
													.getBigDecimal("costrate");
											if (!(((Long) purSupplier.getPkValue())
													.compareTo((Long) supplierDeatailRow
															.getDynamicObject("pursupplier").getPkValue()) == 0
													&& StringUtils.equals(listComparsionPurentryContent,
															purrentryContent))) {
												continue;
											}
											costRate = purCostRate;
										}
									}
								}
							}
							comparisonInformationRow.set(supplierToIdentification.get(purSupplierName), costRate);
						}
					}
				}
				// 计算表头的最大值最小值平均值
				for (int i = 0; i < comparisonInformation.size(); i++) {
					// Rate statistics follow the price ones but average to four decimals: rates
					// 0.02, 0.03 and 0.04 give 0.0300, written as 3 after scaling.
					DynamicObject comparisonInformationRow = comparisonInformation.get(i);
					BigDecimal comparisionMaxRate = BigDecimal.ZERO;
					BigDecimal comparisionMinRate = BigDecimal.ZERO;
					BigDecimal comparisionAvgRate = BigDecimal.ZERO;
					BigDecimal comparisionSumRate = BigDecimal.ZERO;
					int size = 0;
					for (Entry<String, String> supplierToIdentificationMap : supplierToIdentification.entrySet()) {
						String identification = supplierToIdentificationMap.getValue();
						BigDecimal price = comparisonInformationRow.getBigDecimal(identification);
						if (comparisionMinRate.compareTo(BigDecimal.ZERO) == 0) {
							comparisionMinRate = price;
						}
						comparisionSumRate = comparisionSumRate.add(price);
						if (price.compareTo(comparisionMaxRate) > 0) {
							comparisionMaxRate = price;
						}
						if (price.compareTo(comparisionMinRate) < 0) {
							comparisionMinRate = price;
						}
						size++;
					}
					comparisionAvgRate = comparisionSumRate.divide(new BigDecimal(size), 4, RoundingMode.HALF_UP);
					if (comparisionAvgRate.compareTo(BigDecimal.valueOf(0)) == 0) {
						comparisionAvgRate = BigDecimal.ZERO;
					}

					// Maximum, minimum and average rates are all written times 100.
					comparisonInformationRow.set("informationmaxrate",
							comparisionMaxRate.multiply(new BigDecimal("100")));
					comparisonInformationRow.set("informationlowestrate",
							comparisionMinRate.multiply(new BigDecimal("100")));
					comparisonInformationRow.set("informationavgrate",
							comparisionAvgRate.multiply(new BigDecimal("100")));

				}

				// 动态商务协议
				Map<String, Integer> maritAndSupplierOffset = new HashMap<>();
				DynamicObjectCollection parentComparisonColl = listPriceComparsionModel
						.getDynamicObjectCollection("comparisoninformation");
				// One map is reused and cleared for each row, which gives the same per-row
				// counting as the fresh map of the other branches.
				Map<String, Integer> tempOffset = new HashMap<>();
				for (int i = 0; i < parentComparisonColl.size(); i++) {
					DynamicObject parentComparison = parentComparisonColl.get(i);
					String purentryContent = parentComparison.getString("purentrycontent");
					DynamicObjectCollection parityColl = parentComparison
							.getDynamicObjectCollection("parity");
					tempOffset.clear();
					for (int k = 0; k < supplierDetailColl.size(); k++) {
						// 抽取供应商报价表中明细和比价单据中招标内容匹配的费率
						DynamicObject supplierDetailRow = supplierDetailColl.get(k);
						DynamicObject purSupplier = supplierDetailRow
								.getDynamicObject("pursupplier");
						String purSupplierName = supplierDetailRow
								.getString("pursupplier.name");
						if (!supplierToIdentification.containsKey(purSupplierName)) {
							continue;
						}
						BigDecimal parityRate = supplierDetailRow.getBigDecimal("costrate");
						String openPurentryContent = supplierDetailRow.getString("purentrycontent");
						// Clarification matching here uses bid content and supplier only; the last
						// matching detail's costrate wins.
						DynamicObject questionClarify = getDataFromlatestData(bidProjectID, purSupplier,
								enablemultisection, sectionName);
						if (questionClarify != null) {
							DynamicObjectCollection clarifyBidSectionColl = questionClarify
									.getDynamicObjectCollection("bidsection");
							for (int q = 0; q < clarifyBidSectionColl.size(); q++) {
								DynamicObject calrifyBidSection = clarifyBidSectionColl.get(q);
								String calrifySectionName = calrifyBidSection
										.getString("sectionname");
								if (!enablemultisection || (!(calrifySectionName == null)
										&& StringUtils.equals(calrifySectionName, sectionName))) {
									DynamicObjectCollection calrifySupplierDetailColl = calrifyBidSection
											.getDynamicObjectCollection("supplierdetail");
									if (calrifySupplierDetailColl == null) {
										continue;
									}

									for (int w = 0; w < calrifySupplierDetailColl.size(); w++) {
										DynamicObject calrifySupplierDetail = calrifySupplierDetailColl.get(w);
										DynamicObject calrifyPurSupplier = calrifySupplierDetail
												.getDynamicObject("pursupplier");
										String calrifyPurentryContent = calrifySupplierDetail
												.getString("purentrycontent");
										BigDecimal calrifynclutaxAmount = calrifySupplierDetail
												.getBigDecimal("inclutaxamount");
										if (!(StringUtils.equals(purentryContent, calrifyPurentryContent)
												&& ((Long) calrifyPurSupplier.getPkValue())
														.compareTo((Long) purSupplier.getPkValue()) == 0)) {
											continue;
										}
										parityRate = calrifySupplierDetail.getBigDecimal("costrate");
									}
								}
							}
						}
						// Details with null content or content different from the row's are
						// skipped, after the clarification lookup has run.
						if (openPurentryContent == null
								|| !StringUtils.equals(openPurentryContent, purentryContent)) {
							continue;
						}

						// The key joins content and supplier id with an underscore; the offset
						// counting then pairs the n-th row of a key with the n-th matching detail.
						String s = purentryContent + "_" + purSupplier.getPkValue();
						Integer tempOffsetInt = 0;
						Integer realOffset = 0;
						if (tempOffset.get(s) != null) {
							tempOffsetInt = tempOffset.get(s);
						}
						if (maritAndSupplierOffset.get(s) != null) {
							realOffset = maritAndSupplierOffset.get(s);
						}

						// 按招标内容和供应商的出现次序逐行对应
						boolean flag = tempOffsetInt.intValue() != realOffset.intValue();
						tempOffsetInt++;
						tempOffset.put(s, tempOffsetInt);
						if (flag) {
							continue;
						}
						tempOffsetInt++;
						tempOffset.put(s, tempOffsetInt);
						realOffset++;
						maritAndSupplierOffset.put(s, realOffset);
						DynamicObject parity = parityColl.addNew();

						parity.set("parity_purentrycontent", openPurentryContent);
						parity.set("parity_supplier", purSupplier);
						if (isDark && (supplierDarkNameMap.containsKey((Long) purSupplier.getPkValue()))) {
							parity.set("parity_darkname",
									supplierDarkNameMap.get((Long) purSupplier.getPkValue()));
						}
						// parity_rate is the cost rate times 100.
						parity.set("parity_rate",
								parityRate.multiply(new BigDecimal("100")));
					}
				}

				return;
			}

			// Bid type 0 with price bidding: rows follow the first listed supplier's bid content,
			// cells hold tax-inclusive amounts, and parity rows carry amount and tax values.
			ArrayList<String> purentryContentList = new ArrayList<>();
			Set<String> supplierSetKey = new HashSet<>();

			// 初始化多供应商下采购内容控件值
			if (supplierDetailColl != null && supplierDetailColl.size() > 0) {
				for (int i = 0; i < supplierDetailColl.size(); i++) {
					DynamicObject supplierDeatailRow = supplierDetailColl.get(i);
					String purSupplierName = supplierDeatailRow
							.getString("pursupplier.name");

					// 只取第一个供应商的明细生成比价行
					if (supplierToIdentification.containsKey(purSupplierName)) {
						String pursupplier = supplierDeatailRow
								.getDynamicObject("pursupplier").getPkValue().toString();

						if (supplierSetKey.size() == 0) {
							supplierSetKey.add(pursupplier);
						} else {
							if (!supplierSetKey.contains(pursupplier)) {
								break;
							}
						}
						String purentrycontent = supplierDeatailRow.getString("purentrycontent");
						purentryContentList.add(purentrycontent);
					}
				}
			}

			for (String purentrycontent : purentryContentList) {
				DynamicObject newComparisonInformation = comparisonInformation.addNew();
				newComparisonInformation.set("purentrycontent", purentrycontent);
			}

			// 动态报价
			for (int k = 0; k < supplierDetailColl.size(); k++) {
				// 抽取供应商报价表中明细和比价单据中招标内容匹配的金额
				DynamicObject supplierDeatailRow = supplierDetailColl.get(k);
				String purSupplierName = supplierDeatailRow
						.getString("pursupplier.name");
				if (supplierToIdentification.containsKey(purSupplierName)) {

					String purentryContent = supplierDeatailRow.getString("purentrycontent");
					// The opening amount is the default; a matching clarification detail replaces
					// it.
					BigDecimal incluTaxmount = supplierDeatailRow.getBigDecimal("inclutaxamount");
					for (int i = 0; i < comparisonInformation.size(); i++) {
						DynamicObject comparisonInformationRow = comparisonInformation.get(i);
						String listComparsionPurentryContent = comparisonInformationRow
								.getString("purentrycontent");
						if (listComparsionPurentryContent == null
								|| !StringUtils.equals(listComparsionPurentryContent, purentryContent)) {
							continue;
						}
						DynamicObject questionClarify = getDataFromlatestData(bidProjectID,
								supplierDeatailRow.getDynamicObject("pursupplier"), enablemultisection,
								sectionName);
						if (questionClarify != null) {
							DynamicObjectCollection clarifyBidSectionColl = questionClarify
									.getDynamicObjectCollection("bidsection");
							for (int q = 0; q < clarifyBidSectionColl.size(); q++) {
								DynamicObject calrifyBidSection = clarifyBidSectionColl.get(q);
								String calrifySectionName = calrifyBidSection
										.getString("sectionname");
								if (!enablemultisection
										|| (!(calrifySectionName == null) && calrifySectionName.equals(sectionName))) {
									DynamicObjectCollection calrifySupplierDetailColl = calrifyBidSection
											.getDynamicObjectCollection("supplierdetail");
									if (calrifySupplierDetailColl == null) {
										continue;
									}
									for (int w = 0; w < calrifySupplierDetailColl.size(); w++) {
										DynamicObject calrifySupplierDetail = calrifySupplierDetailColl.get(w);
										DynamicObject purSupplier = calrifySupplierDetail
												.getDynamicObject("pursupplier");
										// 抽取澄清报价中与比价单据招标内容匹配的金额
										String purrentryContent = calrifySupplierDetail
												.getString("purentrycontent");
										BigDecimal calrifynclutaxAmount = calrifySupplierDetail
												.getBigDecimal("inclutaxamount");
										if (!(((Long) purSupplier.getPkValue()).compareTo((Long) supplierDeatailRow
												.getDynamicObject("pursupplier").getPkValue()) == 0
												&& StringUtils.equals(listComparsionPurentryContent, purrentryContent))) {
											continue;
										}
										incluTaxmount = calrifynclutaxAmount;
									}
								}
							}
						}
						// Writes the amount under the supplier's column; every row with equal
						// content gets it.
						comparisonInformationRow.set(supplierToIdentification.get(purSupplierName), incluTaxmount);
					}
				}
			}
			// 计算表头的最大值最小值平均值
			for (int i = 0; i < comparisonInformation.size(); i++) {
				// Same per-row maximum, minimum and two-decimal average as the material branch.
				DynamicObject comparisonInformationRow = comparisonInformation.get(i);
				BigDecimal maxPrice = BigDecimal.ZERO;
				BigDecimal minPrice = BigDecimal.ZERO;
				BigDecimal avgPrice = BigDecimal.ZERO;
				BigDecimal sumPrice = BigDecimal.ZERO;
				int size = 0;
				for (Entry<String, String> supplierToIdentificationMap : supplierToIdentification.entrySet()) {
					String identification = supplierToIdentificationMap.getValue();
					BigDecimal price = comparisonInformationRow.getBigDecimal(identification);
					if (minPrice.compareTo(BigDecimal.ZERO) == 0) {
						minPrice = price;
					}
					sumPrice = sumPrice.add(price);
					if (price.compareTo(maxPrice) > 0) {
						maxPrice = price;
					}
					if (price.compareTo(minPrice) < 0) {
						minPrice = price;
					}
					size++;
				}
				avgPrice = sumPrice.divide(new BigDecimal(size), 2, RoundingMode.HALF_UP);
				if (avgPrice.compareTo(BigDecimal.valueOf(0)) == 0) {
					avgPrice = BigDecimal.ZERO;
				}
				comparisonInformationRow.set("maximumprice", maxPrice);
				comparisonInformationRow.set("lowestprice", minPrice);
				comparisonInformationRow.set("avgprice", avgPrice);
			}

			// 动态商务协议
			Map<String, Integer> maritAndSupplierOffset = new HashMap<>();
			// Parity rows follow the same offset counting as above, keyed by content and supplier.
			DynamicObjectCollection parentComparisonColl = listPriceComparsionModel
					.getDynamicObjectCollection("comparisoninformation");
			for (int i = 0; i < parentComparisonColl.size(); i++) {
				DynamicObject parentComparison = parentComparisonColl.get(i);
				String purentryContent = parentComparison.getString("purentrycontent");
				DynamicObjectCollection parityColl = parentComparison
						.getDynamicObjectCollection("parity");
				Map<String, Integer> tempOffset = new HashMap<>();
				for (int k = 0; k < supplierDetailColl.size(); k++) {
					// 抽取供应商报价表中明细和比价单据中招标内容匹配的报价信息
					DynamicObject supplierDetailRow = supplierDetailColl.get(k);
					DynamicObject purSupplier = supplierDetailRow
							.getDynamicObject("pursupplier");
					String purSupplierName = supplierDetailRow
							.getString("pursupplier.name");
					if (!supplierToIdentification.containsKey(purSupplierName)) {
						continue;
					}
					BigDecimal incutaxPrice = supplierDetailRow.getBigDecimal("inclutaxprice");
					BigDecimal inclutaxAmount = supplierDetailRow.getBigDecimal("inclutaxamount");
					BigDecimal taRxate = supplierDetailRow.getBigDecimal("taxrate");
					BigDecimal taxAmount = supplierDetailRow.getBigDecimal("taxamount");
					BigDecimal excepttaxAmount = supplierDetailRow.getBigDecimal("excepttaxamount");
					// Clarification override matches the row's content and the supplier, replacing
					// price, amount, tax rate, tax and amount without tax.
					DynamicObject questionClarify = getDataFromlatestData(bidProjectID, purSupplier,
							enablemultisection, sectionName);
					if (questionClarify != null) {
						DynamicObjectCollection clarifyBidSectionColl = questionClarify
								.getDynamicObjectCollection("bidsection");
						for (int q = 0; q < clarifyBidSectionColl.size(); q++) {
							DynamicObject calrifyBidSection = clarifyBidSectionColl.get(q);
							String calrifySectionName = calrifyBidSection
									.getString("sectionname");
							if (!enablemultisection
									|| (!(calrifySectionName == null) && StringUtils.equals(calrifySectionName, sectionName))) {
								DynamicObjectCollection calrifySupplierDetailColl = calrifyBidSection
										.getDynamicObjectCollection("supplierdetail");
								if (calrifySupplierDetailColl == null) {
									continue;
								}
								for (int w = 0; w < calrifySupplierDetailColl.size(); w++) {
									DynamicObject calrifySupplierDetail = calrifySupplierDetailColl.get(w);
									DynamicObject calrifyPurSupplier = calrifySupplierDetail
											.getDynamicObject("pursupplier");
									String calrifyPurentryContent = calrifySupplierDetail
											.getString("purentrycontent");
									BigDecimal calrifynclutaxAmount = calrifySupplierDetail
											.getBigDecimal("inclutaxamount");
									if (!(StringUtils.equals(purentryContent, calrifyPurentryContent)
											&& ((Long) calrifyPurSupplier.getPkValue())
													.compareTo((Long) purSupplier.getPkValue()) == 0)) {
										continue;
									}
									incutaxPrice = calrifySupplierDetail.getBigDecimal("inclutaxprice");
									inclutaxAmount = calrifySupplierDetail.getBigDecimal("inclutaxamount");
									taRxate = calrifySupplierDetail.getBigDecimal("taxrate");
									taxAmount = calrifySupplierDetail.getBigDecimal("taxamount");
									excepttaxAmount = calrifySupplierDetail.getBigDecimal("excepttaxamount");
								}
							}
						}
					}
					String openPurentryContent = supplierDetailRow.getString("purentrycontent");
					// Skips details whose content is missing or differs from the row's, or whose
					// supplier has no primary key.
					if (openPurentryContent == null || !StringUtils.equals(openPurentryContent, purentryContent)
							|| openPurentryContent == null || purSupplier.getPkValue() == null) {
						continue;
					}

					StringBuilder builder = new StringBuilder();
					// The key concatenates content and supplier id directly.
					String s = openPurentryContent + purSupplier.getPkValue();
					Integer tempOffsetInt = 0;
					Integer realOffset = 0;
					if (tempOffset.get(s) != null) {
						tempOffsetInt = tempOffset.get(s);
					}
					if (maritAndSupplierOffset.get(s) != null) {
						realOffset = maritAndSupplierOffset.get(s);
					}

					// 按招标内容和供应商的出现次序逐行对应
					boolean flag = tempOffsetInt.intValue() != realOffset.intValue();
					tempOffsetInt++;
					tempOffset.put(s, tempOffsetInt);
					if (flag) {
						continue;
					}
					tempOffsetInt++;
					tempOffset.put(s, tempOffsetInt);
					realOffset++;
					maritAndSupplierOffset.put(s, realOffset);
					DynamicObject parity = parityColl.addNew();

					parity.set("parity_purentrycontent", openPurentryContent);
					parity.set("parity_supplier", purSupplier);
					if (isDark && (supplierDarkNameMap.containsKey((Long) purSupplier.getPkValue()))) {
						parity.set("parity_darkname",
								supplierDarkNameMap.get((Long) purSupplier.getPkValue()));
					}
					// Only amount and tax values are written; the unit-price column is hidden for
					// this mode in beforeBindData.
					parity.set("parity_inclutaxamount", inclutaxAmount);
					parity.set("parity_taxrate", taRxate.multiply(new BigDecimal("100")));
					parity.set("parity_taxamount", taxAmount);
					parity.set("parity_excepttaxamount", excepttaxAmount);
				}
			}
		}
	}

	public HashMap<Long, String> getSupplierDarkName(DynamicObject bidOpen, Boolean isOnlineEval, String sectionName,
			boolean isDark) {

		// Returns supplier id to anonymous name for the section. The dark record is looked up only
		// when isDark is set: in bid_biddark for app id bid, in rebm_biddark for any other app, by
		// the opening's primary key. Without a record the map is empty.
		DynamicObject bid_bidDark = null;
		String appId = getAppId();
		if (isDark) {
			if ("bid".equals(appId)) {
				bid_bidDark = BusinessDataServiceHelper.loadSingle("bid_biddark",
						new QFilter[] { new QFilter("bidopen", "=", bidOpen.getPkValue()) });
			} else {
				bid_bidDark = BusinessDataServiceHelper.loadSingle("rebm_biddark",
						new QFilter[] { new QFilter("bidopen", "=", bidOpen.getPkValue()) });
			}
		}
		HashMap<Long, String> supplierDarkNameMap = new HashMap<>();
		if (bid_bidDark != null) {

			// Online evaluation reads the online section and supplier fields, otherwise the
			// evaluation ones; only the field names differ. isOnlineEval is unboxed here, so it
			// must not be null when a dark record exists.
			if (isOnlineEval) {
				supplierDarkNameMap = getDarkName(bid_bidDark, "bidonlinesection", sectionName,
						"onlinesectionname", "onlinesupplierentry",
						"onlinesupplier", "onlinedarkname");
			} else {
				supplierDarkNameMap = getDarkName(bid_bidDark, "evaluationsection", sectionName,
						"evaluasectionname", "evaluasupplierentry",
						"evaluationsupplier", "evaluationdarkname");
			}
		}

		return supplierDarkNameMap;
	}

	public HashMap<Long, String> getDarkName(DynamicObject bid_bidDark, String sectionTag, String sectionName,
			String sectionNameOfDark, String supplierEntryTag, String supplierTag, String darkNameTag) {

		// In every section whose name field equals sectionName, each supplier entry adds its
		// supplier's primary key and dark name; a supplier listed twice keeps the last name read.
		DynamicObjectCollection sectionColl = bid_bidDark.getDynamicObjectCollection(sectionTag);
		HashMap<Long, String> supplierDarkNameMap = new HashMap<>();
		for (DynamicObject section : sectionColl) {
			if (sectionName.equals(section.getString(sectionNameOfDark))) {
				DynamicObjectCollection supplierColl = section.getDynamicObjectCollection(supplierEntryTag);
				for (DynamicObject supplierEntry : supplierColl) {
					DynamicObject supplier = supplierEntry.getDynamicObject(supplierTag);
					String darkName = supplierEntry.getString(darkNameTag);
					supplierDarkNameMap.put((Long) supplier.getPkValue(), darkName);
				}
			}
		}
		return supplierDarkNameMap;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Cell clicks on the comparison grid reach cellClick, which refreshes references for the
		// focused row.
		EntryGrid sectionEntryGrid = (EntryGrid) this.getControl("comparisoninformation");
		sectionEntryGrid.addCellClickListener(this);
	}

	private void clickFristRows() {
		IDataModel dataModel = this.getModel();
		// 判断页面下分录是否有数据
		int sectionRowCount = dataModel.getEntryRowCount("comparisoninformation");
		if (sectionRowCount > 0) {

			EntryGrid entryEntityGrid = (EntryGrid) this.getControl("comparisoninformation");
			entryEntityGrid.addRowClickListener(this);
			entryEntityGrid.selectRows(0, true);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Runs after the model is filled, so the first comparison row exists to be selected and
		// column visibility applies to bound data.
		clickFristRows();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("sz", true);
		// Sets the sz metadata of mymaterial_qty to true, then refreshes the comparison grid.
		this.getView().updateControlMetadata("mymaterial_qty", map);
		this.getView().updateView("comparisoninformation");
		// isDark is unboxed, so the custom parameter must be present.
		boolean isDark = (Boolean) this.getView().getFormShowParameter().getCustomParam("isDark");
		setVisibleOfDark(isDark);

	}

	private void setVisibleOfDark(boolean isDark) {
		// One of two column sets stays visible: dark names when isDark is set, real supplier
		// columns otherwise.
		if (isDark) {
			this.getView().setVisible(false, new String[] { "miniratesupplier",
					"minimumsupplier", "topratesupplier",
					"topsupplier", "summary_supplier",
					"parity_supplier" });
		} else {
			this.getView().setVisible(false,
					new String[] { "miniratesupdarkname",
							"minimumsupdarkname",
							"topratesupdarkname", "topsupdarkname",
							"summary_darkname",
							"parity_darkname" });
		}
	}

	private void setDecisonInfromation(DynamicObject materiaId, int index) {

		// Fills the reference entry of comparison row index with recommended final-decision lines
		// for the given material or resource. The date fields are enabled before the early return
		// for a missing end date.
		this.getView().setEnable(true, new String[] { "startdate","enddate"});

		DynamicObject listPriceComparsionModel = this.getModel().getDataEntity(true);
		Date startDate = listPriceComparsionModel.getDate("startdate");
		Date endDate = listPriceComparsionModel.getDate("enddate");

		// 截止日期加一天取零点作为查询上限
		Calendar calendar = Calendar.getInstance();
		if (endDate == null) {
			return;
		}
		// An end of day D at 15:30 becomes day D+1 at 00:00, queried with <, so all of day D
		// counts; the start is used as stored with >=.
		calendar.setTime(endDate);
		calendar.add(Calendar.DATE, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		Date endDateSQL = calendar.getTime();

		// The row's old references are cleared and the view refreshed before loading, so stale
		// lines disappear even when nothing matches.
		listPriceComparsionModel
				.getDynamicObjectCollection("comparisoninformation").get(index)
						.getDynamicObjectCollection("reference").clear();
		this.getView().updateView("reference");

		StringBuilder decisioinSQL = new StringBuilder(
				"bidproject,auditdate,bidsection,supplierentry,supplier,isrecommended,supfinaldetail,lpursupplier,lmaterialid"
						+ ",lmaterialname,lqty,linclutaxprice,linclutaxamount,ltaxrate,ltaxamount,lexcepttaxamount");

		if ("rebm".equals(this.getAppId())) {
			decisioinSQL.append(",lresourceitem");
		}
		QFilter billStatus = new QFilter("billstatus", "in", new String[] { "C", "S", "R" });
		// Decisions are limited to the organisation of the comparison's bid project.
		DynamicObject project = listPriceComparsionModel
				.getDynamicObject("bidproject");
		DynamicObject org = project.getDynamicObject("org");
		Object orgPKValue = org.getPkValue();
		// Loads decisions audited within the window with billstatus C, S or R, selecting resource
		// lines too for rebm.
		DynamicObject[] decisionList = BusinessDataServiceHelper.load(
				FormTypeConstants.getFormConstant("decision", this.getClass()), decisioinSQL.toString(),
				new QFilter[] { new QFilter("auditdate", "<", endDateSQL),
						new QFilter("auditdate", ">=", startDate),
						new QFilter("org", "=", orgPKValue), billStatus });


		for (int i = 0; i < decisionList.length; i++) {
			DynamicObject decision = decisionList[i];
			DynamicObject bidProject = decision.getDynamicObject("bidproject");
			if (bidProject == null) {
				continue;
			}

			// 获取招标项目数据
			DynamicObject bidProjectData = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(),
					FormTypeConstants.getFormConstant("project", this.getClass()), "bidtype");
			// Decisions of projects with bidtype 0 are skipped.
			int bidType = bidProjectData.getInt("bidtype");
			if (bidType == 0) {
				continue;
			}

			DynamicObject bidProjectDetail = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(),
					FormTypeConstants.getFormConstant("project", this.getClass()), "org");
			// The purchase organisation of the decision's project is written on each reference
			// line.
			DynamicObject purchaseOrg = bidProjectDetail.getDynamicObject("org");

			List<DynamicObject> supplierDecision = new ArrayList<DynamicObject>(10);
			Date auditDate = decision.getDate("auditdate");
			DynamicObjectCollection bidSectionColl = decision.getDynamicObjectCollection("bidsection");
			// Recommended suppliers are collected per section and cleared after it, so a
			// final-detail line counts only when its supplier is recommended in the same section.
			for (int k = 0; k < bidSectionColl.size(); k++) {
				DynamicObject bidSection = bidSectionColl.get(k);
				DynamicObjectCollection decisionSupplierColl = bidSection.getDynamicObjectCollection("supplierentry");
				for (int p = 0; p < decisionSupplierColl.size(); p++) {
					DynamicObject decisionSupplier = decisionSupplierColl.get(p);
					DynamicObject supplier = decisionSupplier.getDynamicObject("supplier");
					boolean isRecommended = decisionSupplier.getBoolean("isrecommended");
					if (!isRecommended) {
						continue;
					}
					supplierDecision.add(supplier);
				}
				DynamicObjectCollection supFinalDetailColl = bidSection
						.getDynamicObjectCollection("supfinaldetail");
				DynamicObjectCollection dynamicObjectCollection = listPriceComparsionModel
						.getDynamicObjectCollection("comparisoninformation");
				DynamicObjectCollection dynamicObjectCollection2 = dynamicObjectCollection
						.get(index).getDynamicObjectCollection("reference");
				DynamicObjectCollection referenceColl = dynamicObjectCollection2;
				for (int q = 0; q < supFinalDetailColl.size(); q++) {
					DynamicObject supFinalDetail = supFinalDetailColl.get(q);
					DynamicObject lpurSupplier = supFinalDetail.getDynamicObject("lpursupplier");
					String idName = "";
					String referenceIdName = "";
					DynamicObject purDynamicObject = null;
					// Bidtype 1 matches materials, bidtype 2 matches resources only for rebm;
					// otherwise purDynamicObject stays null and the line is skipped.
					if (bidType == 1) {
						idName = "lmaterialid";
						referenceIdName = "reference_materialid";
						purDynamicObject = supFinalDetail.getDynamicObject(idName);
					} else if (bidType == 2 && "rebm".equals(this.getAppId())) {
						idName = "lresourceitem";
						referenceIdName = "reference_resourceitem";
						purDynamicObject = supFinalDetail.getDynamicObject(idName);
					}
					BigDecimal taxRate = supFinalDetail.getBigDecimal("ltaxrate");
					BigDecimal incluTaxmount = supFinalDetail.getBigDecimal("linclutaxamount");
					if (!supplierDecision.contains(lpurSupplier) || purDynamicObject == null || materiaId == null) {
						continue;
					}

					// Primary keys are compared as Long values, so both must be Long.
					if (((Long) purDynamicObject.getPkValue()).compareTo((Long) materiaId.getPkValue()) != 0) {
						continue;
					}
					DynamicObject reference = referenceColl.addNew();
					reference.set("reference_purchaseorg", purchaseOrg);
					reference.set(referenceIdName, purDynamicObject);
					reference.set("reference_supplier", lpurSupplier);
					reference.set("reference_scalingdate", auditDate);
					reference.set("reference_num", supFinalDetail.getBigDecimal("lqty"));
					reference.set("reference_inclutaxprice",
							supFinalDetail.getBigDecimal("linclutaxprice"));
					reference.set("reference_inclutaxamount",
							supFinalDetail.getBigDecimal("linclutaxamount"));
					// The reference tax rate is stored times 100.
					reference.set("reference_taxrate",
							supFinalDetail.getBigDecimal("ltaxrate").multiply(new BigDecimal("100")));
					reference.set("reference_excepttaxamount",
							supFinalDetail.getBigDecimal("lexcepttaxamount"));
					reference.set("reference_name",
							decision.getString("bidproject.name"));
				}
				supplierDecision.clear();
			}
			// The reference grid is refreshed after each decision.
			this.getView().updateView("reference");
		}
	}

	public DynamicObject getDataFromlatestData(Object bidProjectId, Object supplierId, boolean enablemultisection,
			String sectionName) {
		// Finds the newest clarification of the supplier: same project, open type not TECHNICAL,
		// resubmit flag true, billstatus CLARIFIED, clarification type business or multi, sorted
		// by submitdate descending and limited to one row. Returns null when none matches.
		QFilter bidProjectFilter = new QFilter("bidproject", "=", bidProjectId);
		// clarifysupplier must start with the supplier's primary key and, with multisection, also
		// end with the section name; key 1001 and section S1 give the patterns 1001% and %S1.
		// supplierId is cast to DynamicObject, so callers pass the supplier object.
		QFilter supplierFilter = new QFilter("clarifysupplier", "like",
				((DynamicObject) supplierId).getPkValue() + "%");
		if (enablemultisection) {
			supplierFilter.and(new QFilter("clarifysupplier", "like", "%" + sectionName));
		}
		QFilter clarifyStatusFilter = new QFilter("billstatus", "=", "SUBMITTED")
				.or(new QFilter("billstatus", "=", ClarifyStatusEnum.CLARIFIED));
		QFilter clarifyTypeFilter = new QFilter("clarifytype", "=", BidOpenTypeEnum.BUSSINESS)
				.or(new QFilter("clarifytype", "=", BidOpenTypeEnum.MULTI));
		// When beforeBindData cached an opening id, the clarification type filter also requires
		// that bidopenid.
		String cacheBidOpenId = this.getPageCache().get(CACHE_BIDOPENID);
		if (cacheBidOpenId != null && !cacheBidOpenId.isEmpty()) {
			clarifyTypeFilter.and(new QFilter("bidopenid", "=", Long.parseLong(cacheBidOpenId)));
		}
		QFilter resubmisstendersFilter = new QFilter("resubmisstenders", "=", true);
		String orderBys = "submitdate desc";
		int top = 1;

		StringBuilder supplierDeilSQl = new StringBuilder(
				"bidproject,id,submitdate,billstatus,tenderprice,pricevat,projectmanage,workday,tax,notaxtenderprice,rate"
						+ ",bidsection,sectionname,supplierdetail,supplierdetail.pursupplier,supplierdetail.purentrycontent"
						+ ",supplierdetail.purentryproject"
						+ ",supplierdetail.materialid,supplierdetail.materialdes,supplierdetail.inclutaxprice,supplierdetail.inclutaxamount"
						+ ",supplierdetail.taxrate,supplierdetail.taxamount,supplierdetail.excepttaxamount"
						+ ",supplierdetail.costrate");

		if ("rebm".equals(this.getAppId())) {
			supplierDeilSQl.append(",supplierdetail.resourceitem");
		}
		// The project id is parsed from its string form, so it must be numeric.
		DynamicObject[] load = BusinessDataServiceHelper.load(
				FormTypeConstants.getFormConstant("questionclarify", this.getClass()), supplierDeilSQl.toString(),
				new QFilter[] {
						new QFilter("bidproject", "=", Long.parseLong(bidProjectId.toString())),
						new QFilter("opentype", "!=", "TECHNICAL"),
						new QFilter("resubmisstenders", "=", true), supplierFilter,
						new QFilter("billstatus", "=", "CLARIFIED"), clarifyTypeFilter },
				orderBys, top);
		if (load.length > 0) {
			DynamicObject latesDate = load[0];
			return latesDate;
		}
		return null;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the first entry of the change set is read.
		String propertyName = e.getProperty().getName();
		ChangeData changeData = e.getChangeSet()[0];
		EntryGrid comparisonInformationEntryGrid = (EntryGrid) this.getView()
				.getControl("comparisoninformation");
		AbstractGrid.GridState comparisonInformationState = comparisonInformationEntryGrid.getEntryState();
		// Without a focused row, row 0 is used.
		int sectionEntryFocusRow = comparisonInformationState.getFocusRow();
		if (sectionEntryFocusRow == -1) {
			sectionEntryFocusRow = 0;
		}
		DynamicObject listPriceComparsionModel = this.getModel().getDataEntity(true);
		boolean pageEffective = listPriceComparsionModel.getBoolean("pageeffective");
		// 获取招标项目的类型
		DynamicObject bidProject = listPriceComparsionModel.getDynamicObject("bidproject");
		// bidtype is reloaded from the project on every change.
		bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(),
				FormTypeConstants.getFormConstant("project", this.getClass()), "bidtype");
		int bidType = bidProject.getInt("bidtype");
		if ("startdate".equals(propertyName)) {
			Date oldValue = (Date) changeData.getOldValue();
			Date newValue = (Date) changeData.getNewValue();
			Date endDate = listPriceComparsionModel.getDate("enddate");
			// A start later than the end reverts to the old value and shows a message; equal times
			// are accepted.
			if (newValue != null && endDate != null && newValue.getTime() > endDate.getTime()) {
				this.getModel().setValue("startdate", oldValue);
				this.getView().showMessage((getStartDateErrorInformation()));
				return;
			}
			// With no valid section (pageeffective false) no references are reloaded.
			if (!pageEffective) {
				return;
			}
			DynamicObject purDynamicObject;
			// Bidtype 1 uses the focused row's materialid, every other type its resourceitem.
			if (bidType == 1) {
				purDynamicObject = this.getModel()
						.getEntryEntity("comparisoninformation")
						.get(sectionEntryFocusRow).getDynamicObject("materialid");
			} else {
				purDynamicObject = this.getModel()
						.getEntryEntity("comparisoninformation")
						.get(sectionEntryFocusRow).getDynamicObject("resourceitem");
			}

			setDecisonInfromation(purDynamicObject, sectionEntryFocusRow);
		} else if ("enddate".equals(propertyName)) {
			Date oldValue = (Date) changeData.getOldValue();
			Date newValue = (Date) changeData.getNewValue();
			Date startDate = listPriceComparsionModel.getDate("startdate");
			// An end earlier than the start reverts to the old value and shows a message; equal
			// times are accepted.
			if (newValue != null && startDate != null && newValue.getTime() < startDate.getTime()) {
				this.getModel().setValue("enddate", oldValue);
				this.getView().showMessage(getEndDateErrorInformation());
				return;
			}
			// Same pageeffective check as for the start date.
			if (!pageEffective) {
				return;
			}
			DynamicObject purDynamicObject;
			if (bidType == 1) {
				purDynamicObject = this.getModel()
						.getEntryEntity("comparisoninformation")
						.get(sectionEntryFocusRow).getDynamicObject("materialid");
			} else {
				purDynamicObject = this.getModel()
						.getEntryEntity("comparisoninformation")
						.get(sectionEntryFocusRow).getDynamicObject("resourceitem");
			}
			setDecisonInfromation(purDynamicObject, sectionEntryFocusRow);
		}
	}

	public String getEndDateErrorInformation() {
		// Message shown when a new end date lies before the start date.
		return ResManager.loadKDString("截止时间不能早于开始时间。", "ListPriceComparison_12",
				"scm-bid-formplugin", new Object[0]);
	}

	public String getStartDateErrorInformation() {
		// Message shown when a new start date lies after the end date.
		return ResManager.loadKDString("开始时间不能晚于截止时间。", "ListPriceComparison_13",
				"scm-bid-formplugin", new Object[0]);
	}

	@Override
	public void cellClick(CellClickEvent e) {
		// 刷新当前行的最近中标参考
		DynamicObject listcomparsion = this.getModel().getDataEntity(true);
		DynamicObject bidProject = listcomparsion.getDynamicObject("bidproject");
		bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(),
				FormTypeConstants.getFormConstant("project", this.getClass()), "bidtype");
		int bidType = bidProject.getInt("bidtype");
		// Bidtype 0 returns without touching references.
		if (bidType == 0) {
			return;
		}
		EntryGrid comparisonInformationEntryGrid = (EntryGrid) this.getView()
				.getControl("comparisoninformation");
		AbstractGrid.GridState comparisonInformationState = comparisonInformationEntryGrid.getEntryState();
		// Without a focused row, row 0 is refreshed.
		int sectionEntryFocusRow = comparisonInformationState.getFocusRow();
		if (sectionEntryFocusRow == -1) {
			sectionEntryFocusRow = 0;
		}
		DynamicObject purDynamicObject;
		if (bidType == 1) {
			purDynamicObject = this.getModel()
					.getEntryEntity("comparisoninformation").get(sectionEntryFocusRow)
							.getDynamicObject("materialid");
		} else {
			purDynamicObject = this.getModel()
					.getEntryEntity("comparisoninformation").get(sectionEntryFocusRow)
							.getDynamicObject("resourceitem");
		}
		setDecisonInfromation(purDynamicObject, sectionEntryFocusRow);
	}

	/**
	 * Double clicks are ignored.
	 */
	public void cellDoubleClick(CellClickEvent e) {

	}

}
