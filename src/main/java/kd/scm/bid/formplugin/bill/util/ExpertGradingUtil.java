/*
 * Builds at runtime the expert-grading entry grid of a bid evaluation form, and registers the
 * matching entity properties. The layout holds five fixed expert columns, then one field group per
 * supplier entry of a section, each with a supplier id column and decimal score columns. The
 * properties are registered as non-persisted fields on the "expertgrading" entry type. Layout
 * columns, properties and column-key lists must agree on keys built from the supplier number:
 * "SUP.01" becomes "sup_01", giving "supplierid_sup_01", "technical_sup_01" and
 * "commercial_sup_01". Supplier entries come from bidEvaluationService per section, and group
 * captions may be replaced by dark-bid names from getDarkTable.
 */
package kd.scm.bid.formplugin.bill.util;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidEvaluationService;
import kd.scm.bid.business.bill.serviceImpl.BidEvaluationServiceImpl;
import kd.scm.bid.common.constant.entity.BidEvaluationConstant;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.util.BidDarkUtil;

/**
 * 多方评标，混合评标，技术标评标，商务标评标的“专家评标”分对应各个供应商的动态Ap创建，及属性注册。
 */
public class ExpertGradingUtil 
{
	/**
	 * Lists the evaluation entries (one per supplier) of a section; every layout, property and
	 * column-key method reads its suppliers through this.
	 */
	protected IBidEvaluationService bidEvaluationService = new BidEvaluationServiceImpl();
	
	/**
	 * Supplies the localized captions for every column and property built here.
	 */
	protected BidEvaluationConstant bidEvaluationConstant = new BidEvaluationConstant();

	/**
	 *  动态创建评标表单的“专家评标分录”Ap的字段
	 */
	public EntryAp createDynamicExpertGradingAp(Long bidEvaluationId, Long sectionId, boolean isOnlineEval)
	{
		// Adds the five expert columns before createSupplierFieldAp, so the per-supplier groups
		// always follow them; in this overload every group gets both a technical and a commercial
		// score column.
		EntryAp expertGradingAp = new EntryAp();
		expertGradingAp.setKey("expertGradAp");
		expertGradingAp.setShowSeq(true);
		
		createProfIdFieldAp(expertGradingAp);
		createProfNameFieldAp(expertGradingAp);
		createMajorTypeFieldAp(expertGradingAp);
		createIsTechnicalFieldAp(expertGradingAp);
		createIsCommercialFieldAp(expertGradingAp);
		createSupplierFieldAp(expertGradingAp, bidEvaluationId, sectionId, isOnlineEval);
		
		return expertGradingAp;
  }
   
	/**
	 *  动态创建评标表单的“专家评标分录”Ap的字段，按评标类型只创建对应的供应商评分列
	 *  @param evalType 评标类型（技术/商务）
	 */
	public EntryAp createDynamicExpertGradingAp(Long bidEvaluationId, Long sectionId, boolean isOnlineEval, String evalType)
	{
		// Same expert columns as the other overload, but evalType decides which score column each
		// supplier group gets; a value matching neither type leaves groups with only the supplier
		// id column.
		EntryAp expertGradingAp = new EntryAp();
		expertGradingAp.setKey("expertGradAp");
		expertGradingAp.setShowSeq(true);
		
		createProfIdFieldAp(expertGradingAp);
		createProfNameFieldAp(expertGradingAp);
		createMajorTypeFieldAp(expertGradingAp);
		createIsTechnicalFieldAp(expertGradingAp);
		createIsCommercialFieldAp(expertGradingAp);
		createSupplierFieldAp(expertGradingAp, bidEvaluationId, sectionId, isOnlineEval,evalType);   //最后创建每个供应商的ap
		
		return expertGradingAp;
  }
	
	//创建ProfId
	protected void createProfIdFieldAp(EntryAp expertGradingAp)
	{
		// The Ap and its BigIntField share the key "proficientid" so the column binds to the
		// property registered by registProfIdProp.
		EntryFieldAp profIdFieldAp = new EntryFieldAp();
		profIdFieldAp.setId("proficientid");
		profIdFieldAp.setKey("proficientid");
		profIdFieldAp.setName(new LocaleString(bidEvaluationConstant.getColNameProficientId()));   // == profId
		// The lock list includes "edit", unlike the score columns, so the expert id stays
		// read-only while scores are entered.
		profIdFieldAp.setLock("new,edit,view,submit,audit");
		profIdFieldAp.setVisible("");
		
		BigIntField profIdField = new BigIntField(); 
		profIdField.setId("proficientid");
		profIdField.setKey("proficientid");
		profIdFieldAp.setField(profIdField);
		
		expertGradingAp.getItems().add(profIdFieldAp);
	}

	//创建ProfName
	protected void createProfNameFieldAp(EntryAp expertGradingAp)
	{
		// Text column for the expert name, keyed to the property from registProfNameProp; unlike
		// proficientid it sets no visibility value.
		EntryFieldAp profNameFieldAp = new EntryFieldAp();
		profNameFieldAp.setId("proficientname");
		profNameFieldAp.setKey("proficientname");
		profNameFieldAp.setName(new LocaleString(bidEvaluationConstant.getColNameProficientName()));  // == profName
		profNameFieldAp.setLock("new,edit,view,submit,audit");
		
		TextField profNameField = new TextField(); 
		profNameField.setId("proficientname");
		profNameField.setKey("proficientname");
		profNameFieldAp.setField(profNameField);

		expertGradingAp.getItems().add(profNameFieldAp);
	}
	
	//创建majorType
	public void createMajorTypeFieldAp(EntryAp expertGradingAp)
	{
		// Text column for the expert's major types; its key must equal the one used in
		// registMajorTypeProp and getExpertGradingColumnKeys.
		EntryFieldAp majorTypeFieldAp = new EntryFieldAp();
		majorTypeFieldAp.setId("majortypenames");
		majorTypeFieldAp.setKey("majortypenames");
		majorTypeFieldAp.setName(new LocaleString(bidEvaluationConstant.getColNameMagorType()));  // == majorType
		majorTypeFieldAp.setLock("new,edit,view,submit,audit");
		
		TextField majorTypeField = new TextField(); 
		majorTypeField.setId("majortypenames");
		majorTypeField.setKey("majortypenames");
		majorTypeFieldAp.setField(majorTypeField);

		expertGradingAp.getItems().add(majorTypeFieldAp);
	}

	//创建isTechnical
	protected void createIsTechnicalFieldAp(EntryAp expertGradingAp) 
	{
		// Checkbox column bound to the BooleanProp that registIsTechnicalProp registers under
		// "istechnical".
		EntryFieldAp isTechnicalFieldAp = new EntryFieldAp();
		isTechnicalFieldAp.setId("istechnical");
		isTechnicalFieldAp.setKey("istechnical");
		isTechnicalFieldAp.setName(new LocaleString(bidEvaluationConstant.getColNameIsTechnical()));
		isTechnicalFieldAp.setLock("new,edit,view,submit,audit");
		isTechnicalFieldAp.setVisible("");
		
		CheckBoxField isTechnicalField = new CheckBoxField(); 
		isTechnicalField.setId("istechnical");
		isTechnicalField.setKey("istechnical");
		isTechnicalFieldAp.setField(isTechnicalField);
		
		expertGradingAp.getItems().add(isTechnicalFieldAp);
 }
	
	//创建isCommercial
	protected void createIsCommercialFieldAp(EntryAp expertGradingAp)
	{
		// Checkbox column bound to the BooleanProp that registIsCommercialProp registers under
		// "iscommercial".
		EntryFieldAp isCommercialFieldAp = new EntryFieldAp();
		isCommercialFieldAp.setId("iscommercial");
		isCommercialFieldAp.setKey("iscommercial");
		isCommercialFieldAp.setName(new LocaleString(bidEvaluationConstant.getColNameIsCommercial()));
		isCommercialFieldAp.setLock("new,edit,view,submit,audit");
		isCommercialFieldAp.setVisible("");
		
		CheckBoxField isCommercialField = new CheckBoxField(); 
		isCommercialField.setId("iscommercial");
		isCommercialField.setKey("iscommercial");
		isCommercialFieldAp.setField(isCommercialField);
		
		expertGradingAp.getItems().add(isCommercialFieldAp);
	}
	
	//创建supplier分录
	public void createSupplierFieldAp(EntryAp expertGradingAp, Long bidEvaluationId, Long sectionId, boolean isOnlineEval) 
	{
		// section.sectionname is fetched because, together with the supplier id, it is the lookup
		// key into the dark-name table.
		String selectFields = "id,entryseq,supplier.id,supplier.number,supplier.name,score,section.sectionname";
		// Loaded once before the loop; null means the evaluation is not dark, and real supplier
		// names are shown.
		Table<String, Object, String> darkTable = getDarkTable(bidEvaluationId);
		//通过标段id获取供应商信息
		DynamicObjectCollection bidEvaluationEntryColl = bidEvaluationService.listBidEvalEntryBySections(sectionId, selectFields);
		
		// One field group per entry, in the order the service returns them; an empty collection
		// leaves only the expert columns.
		for (int i = 0; i < bidEvaluationEntryColl.size(); i++) 
		{
		  DynamicObject bidEvaluationEntry = bidEvaluationEntryColl.get(i);
		  String bidsectionName = bidEvaluationEntry.getString("section.sectionname");
		  // Kept as an Object holding a boxed Long, because it is the column key for
		  // darkTable.get; a lookup only matches column keys equal to that Long.
		  Object supplierId = bidEvaluationEntry.getLong("supplier.id");
		  String supplierName = bidEvaluationEntry.getString("supplier.name");
		  // Normalizes the number into a key fragment: lowercase, then dots to underscores, so
		  // "ABC.1" becomes "abc_1". The same steps appear in registSupplierProps and
		  // getExpertGradingSupplierColumnKeys, and numbers that normalize alike, such as "A.1"
		  // and "a_1", yield the same keys.
		  String supplierNumber = bidEvaluationEntry.getString("supplier.number").toLowerCase();
		  supplierNumber = supplierNumber.replace('.', '_');
		  
		  String supplierGroupKey = "supplier_" + supplierNumber;
		  String supplierIdKey = "supplierid_" + supplierNumber;
		  String technicalKey = "technical_" + supplierNumber;
		  String commercialKey = "commercial_" + supplierNumber;

		  // Carries the supplier id in each row, locked in every listed state like proficientid.
		  EntryFieldAp supplierIdFieldAp = new EntryFieldAp();
		  supplierIdFieldAp.setId(supplierIdKey);
		  supplierIdFieldAp.setKey(supplierIdKey);
		  supplierIdFieldAp.setName(new LocaleString(bidEvaluationConstant.getColNameSupplierId())); // == supplierid 
		  supplierIdFieldAp.setLock("new,edit,view,submit,audit");
		  supplierIdFieldAp.setVisible("");
		  
		  BigIntField supplierIdField = new BigIntField(); 
		  supplierIdField.setId(supplierIdKey);
		  supplierIdField.setKey(supplierIdKey);
		  supplierIdFieldAp.setField(supplierIdField);

		  // setFireUpdEvt(true) makes each score change raise an update event, so form plugins can
		  // react to edits.
		  EntryFieldAp technicalFieldAp = new EntryFieldAp();
		  technicalFieldAp.setId(technicalKey);
		  technicalFieldAp.setKey(technicalKey);
		  technicalFieldAp.setName(new LocaleString(bidEvaluationConstant.getColNameTechnical()));  // == technical 
		  technicalFieldAp.setFireUpdEvt(true);
		  // "edit" is left out of the lock list, so this is the cell an expert can type into in
		  // edit state; it stays locked when new, viewed, submitted or audited.
		  technicalFieldAp.setLock("new,view,submit,audit");
		  //技术标评分的背景颜色为白色
		  technicalFieldAp.setBackColor("#ffffff");
		  technicalFieldAp.setWidth(new LocaleString("300px"));
          technicalFieldAp.setTextAlign("center");
		  DecimalField technicalField = new DecimalField(); 
		  technicalField.setId(technicalKey);
		  technicalField.setKey(technicalKey);
		  // Scores keep two decimals within the inclusive range [0,100]; 85.5 fits, 100.01 does
		  // not.
		  technicalField.setScale(2);
          technicalField.setDataScope("[0,100]");
          technicalFieldAp.setField(technicalField);
		  
		  // Commercial score column, built with the same event, lock, width, scale and range
		  // settings as the technical one.
		  EntryFieldAp commercialFieldAp = new EntryFieldAp();
		  commercialFieldAp.setId(commercialKey);
		  commercialFieldAp.setKey(commercialKey);
		  commercialFieldAp.setName(new LocaleString(bidEvaluationConstant.getColNameCommercial()));  // == commercial 
		  commercialFieldAp.setFireUpdEvt(true);
		  commercialFieldAp.setLock("new,view,submit,audit");
          //商务标评分的背景颜色为白色
          commercialFieldAp.setBackColor("#ffffff");
		  commercialFieldAp.setWidth(new LocaleString("300px"));
		  commercialFieldAp.setTextAlign("center");
		  DecimalField commercialField = new DecimalField(); 
		  commercialField.setId(commercialKey);
		  commercialField.setKey(commercialKey);
		  commercialField.setScale(2);
		  commercialField.setDataScope("[0,100]");
		  commercialFieldAp.setField(commercialField);
		  
		  // Groups the supplier's three columns under a caption, keyed "supplier_" plus the
		  // normalized number.
		  EntryFieldGroupAp supplierFieldGroupAp = new EntryFieldGroupAp();
		  supplierFieldGroupAp.setId(supplierGroupKey);
		  supplierFieldGroupAp.setKey(supplierGroupKey);
		  
		  // The real name is the default caption. A non-empty dark name stored for this section
		  // name and supplier id replaces it, so the anonymized name is shown instead.
		  String showName = supplierName;
		  if(darkTable !=null){
            String darkName = darkTable.get(bidsectionName, supplierId);
            if(StringUtils.isNotEmpty(darkName)){
              showName = darkName;
            }
         }
		  supplierFieldGroupAp.setName(new LocaleString(showName));

		  supplierFieldGroupAp.getItems().add(supplierIdFieldAp);
		  supplierFieldGroupAp.getItems().add(technicalFieldAp);
		  supplierFieldGroupAp.getItems().add(commercialFieldAp);
		  
		  // Appended after the expert columns, so supplier groups come last in the grid.
		  expertGradingAp.getItems().add(supplierFieldGroupAp);   //在专家评标最后创建每个供应商的ap
		}
		
	}
	
	/**获取该评标是否暗标，若是获取暗标对应的名称
   * @param bidEvaluationId
   * @return
   */
  public Table<String,Object, String> getDarkTable(Long bidEvaluationId) {
     // Reads the evaluation's entity type, open record id and evaluation type by primary key. The
     // result is a table from section name and supplier id to dark name, or null when BidDarkUtil
     // does not report a dark evaluation.
     QFilter qFilter = new QFilter("id","=", bidEvaluationId);
     DynamicObject bidEvaluation = QueryServiceHelper.queryOne("bid_bidevaluation", "entitytypeid, bidopenid, evaltype",qFilter.toArray());
     String appId = "bid";
     // The open record id, with evaltype, is what BidDarkUtil uses to decide whether this
     // evaluation is dark.
     Object openId =  bidEvaluation.getLong("bidopenid");
     String evaltype = bidEvaluation.getString("evaltype");
    //判断所属应用
     if(bidEvaluation.getString("entitytypeid").startsWith("rebm_")){
         appId="rebm";
     }
    if(BidDarkUtil.isDarkEvaluation(appId,openId, evaltype)){
        Table<String,Object, String> darkTable = BidDarkUtil.getEvaluationDarkByEvaluationId(appId, bidEvaluationId);
        return darkTable;
    }
    return null;
  }

  //创建supplier分录，根据不同的评标类型，创建不同的供应商技术/商务评分
  public void createSupplierFieldAp(EntryAp expertGradingAp, Long bidEvaluationId, Long sectionId, boolean isOnlineEval, String evalType)
  {
	// Unlike the other overload, the score columns here are added conditionally per evalType, but
	// the caption and supplier id column are built the same way.
	String selectFields = "id,entryseq,supplier.id,supplier.number,supplier.name,score, section.sectionname";
    //通过标段id获取供应商信息
	DynamicObjectCollection bidEvaluationEntryColl = bidEvaluationService.listBidEvalEntryBySections(sectionId, selectFields);
	// Fetched once for all suppliers; null leaves every caption as the real supplier name.
	Table<String,Object, String >  darkTable = getDarkTable(bidEvaluationId);
	for (int i = 0; i < bidEvaluationEntryColl.size(); i++) {
	  DynamicObject bidEvaluationEntry = bidEvaluationEntryColl.get(i);
	  String bidsectionName = bidEvaluationEntry.getString("section.sectionname");
	  Object supplierId = bidEvaluationEntry.getLong("supplier.id");
	  String supplierName = bidEvaluationEntry.getString("supplier.name");
	  String supplierNumber = bidEvaluationEntry.getString("supplier.number").toLowerCase();
	  supplierNumber = supplierNumber.replace('.', '_');
	  
	  String supplierGroupKey = "supplier_" + supplierNumber;
	  String supplierIdKey = "supplierid_" + supplierNumber;

	  //创建供应商id的控件，供参数传值
	  EntryFieldAp supplierIdFieldAp = new EntryFieldAp();
	  supplierIdFieldAp.setId(supplierIdKey);
	  supplierIdFieldAp.setKey(supplierIdKey);
	  supplierIdFieldAp.setName(new LocaleString(bidEvaluationConstant.getColNameSupplierId())); // == supplierid 
	  supplierIdFieldAp.setLock("new,edit,view,submit,audit");
	  supplierIdFieldAp.setVisible("");
	  
	  BigIntField supplierIdField = new BigIntField(); 
	  supplierIdField.setId(supplierIdKey);
	  supplierIdField.setKey(supplierIdKey);
	  supplierIdFieldAp.setField(supplierIdField);
 
	  //创建供应商评分控件
	  EntryFieldGroupAp supplierFieldGroupAp = new EntryFieldGroupAp();
	  supplierFieldGroupAp.setId(supplierGroupKey);
	  supplierFieldGroupAp.setKey(supplierGroupKey);
	  //暗标，则显示暗标
	  String showName = supplierName;
    if(darkTable != null){
      String darkName = darkTable.get(bidsectionName, supplierId);
       if(StringUtils.isNotEmpty(darkName)){
          showName = darkName;
       }
    }
	  supplierFieldGroupAp.setName(new LocaleString(showName));

	  supplierFieldGroupAp.getItems().add(supplierIdFieldAp);
      // Only an evalType equal to the TECHNICAL enum value adds the technical score column.
      if (StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), evalType)) {
      	  String technicalKey = "technical_" + supplierNumber;
          EntryFieldAp technicalFieldAp = new EntryFieldAp();
          technicalFieldAp.setId(technicalKey);
          technicalFieldAp.setKey(technicalKey);
          technicalFieldAp.setName(new LocaleString(bidEvaluationConstant.getColNameTechnical()));  // == technical 
          technicalFieldAp.setFireUpdEvt(true);
          technicalFieldAp.setLock("new,view,submit,audit");
          //技术标评分的背景颜色为白色
          technicalFieldAp.setBackColor("#ffffff");
          technicalFieldAp.setWidth(new LocaleString("300px"));
          technicalFieldAp.setTextAlign("center");
          
          DecimalField technicalField = new DecimalField(); 
          technicalField.setId(technicalKey);
          technicalField.setKey(technicalKey);
          technicalField.setScale(2);
          technicalField.setDataScope("[0,100]");
          technicalFieldAp.setField(technicalField);
          
          supplierFieldGroupAp.getItems().add(technicalFieldAp);
        }
      // This check is independent of the technical one, so a value equal to the BUSSINESS enum
      // value adds only the commercial column.
      if (StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), evalType)) {
    	  String commercialKey = "commercial_" + supplierNumber;  
          EntryFieldAp commercialFieldAp = new EntryFieldAp();
          commercialFieldAp.setId(commercialKey);
          commercialFieldAp.setKey(commercialKey);
          commercialFieldAp.setName(new LocaleString(bidEvaluationConstant.getColNameCommercial()));  // == commercial 
          commercialFieldAp.setFireUpdEvt(true);
          commercialFieldAp.setLock("new,view,submit,audit");
          //商务标评分的背景颜色为白色
          commercialFieldAp.setBackColor("#ffffff");
          commercialFieldAp.setWidth(new LocaleString("300px"));
          commercialFieldAp.setTextAlign("center");
          
          DecimalField commercialField = new DecimalField(); 
          commercialField.setId(commercialKey);
          commercialField.setKey(commercialKey);
          commercialField.setScale(2);
          commercialField.setDataScope("[0,100]");
          commercialFieldAp.setField(commercialField);
          
          supplierFieldGroupAp.getItems().add(commercialFieldAp);
        }
      
      // Every supplier entry gets a group, even one whose only item is the supplier id column.
      expertGradingAp.getItems().add(supplierFieldGroupAp);
	 }
	  
  }
  
	/**
	 *  动态注册评标属性的“专家评标分录”表单实体属性
	 */
	public void registDynamicProps(MainEntityType newMainType, Long bidEvaluationId, Long sectionId)
	{
		// The entry named "expertgrading" receives the properties; their names must equal the
		// column keys built by the layout methods so grid cells bind to data.
		EntryType entryType = (EntryType) newMainType.getAllEntities().get("expertgrading");
		
		//注册ProfId, ProfName，majorType属性。isTechnical, isCommercial, 
		registProfIdProp(entryType);
		registProfNameProp(entryType);
		registMajorTypeProp(entryType);
		registIsTechnicalProp(entryType);
		registIsCommercialProp(entryType);
		
		registSupplierProps(entryType, bidEvaluationId, sectionId);
  }
	
	//注册ProfId 属性
	protected void registProfIdProp(EntryType entryType)
	{
		// Registers "proficientid" as a BigInt property, matching the BigIntField of the layout
		// column.
		BigIntProp profIdBigIntProp = new BigIntProp();
		profIdBigIntProp.setName("proficientid");
		profIdBigIntProp.setDisplayName(new LocaleString(bidEvaluationConstant.getColNameProficientId()));  // == profid
		profIdBigIntProp.setDbIgnore(true);  //不保存数据库
		profIdBigIntProp.setAlias("");
		
		entryType.registerSimpleProperty(profIdBigIntProp);
	}

	//注册profName
	protected void registProfNameProp(EntryType entryType)
	{
		// Registers "proficientname" as a text property, matching the TextField column.
		TextProp profNameTextProp = new TextProp();
		profNameTextProp.setName("proficientname");
		profNameTextProp.setDisplayName(new LocaleString(bidEvaluationConstant.getColNameProficientName()));  // == profName 
		profNameTextProp.setDbIgnore(true);  //不保存数据库
		profNameTextProp.setAlias("");
		
		entryType.registerSimpleProperty(profNameTextProp);		
	}
	
	//注册majorType
	protected void registMajorTypeProp(EntryType entryType)
	{
		// Registers "majortypenames" as a text property, matching the TextField column.
		TextProp majorTypeTextProp = new TextProp();
		majorTypeTextProp.setName("majortypenames");
		majorTypeTextProp.setDisplayName(new LocaleString(bidEvaluationConstant.getColNameMagorType()));  // == majorType 
		majorTypeTextProp.setDbIgnore(true);  //不保存数据库
		majorTypeTextProp.setAlias("");
		
		entryType.registerSimpleProperty(majorTypeTextProp);
	}
	
	//注册isTechnical
	protected void registIsTechnicalProp(EntryType entryType)
	{
		// Registers "istechnical" as a boolean property, matching the checkbox column.
		BooleanProp isTechBooleanProp = new BooleanProp();
		isTechBooleanProp.setName("istechnical");
		isTechBooleanProp.setDisplayName(new LocaleString(bidEvaluationConstant.getColNameIsTechnical()));  // == isTechnical 
		isTechBooleanProp.setDbIgnore(true);  //不保存数据库
		isTechBooleanProp.setAlias("");
		
		entryType.registerSimpleProperty(isTechBooleanProp);		
	}

	//注册isCommercial
	protected void registIsCommercialProp(EntryType entryType)
	{
		// Registers "iscommercial" as a boolean property, matching the checkbox column.
		BooleanProp isCommBooleanProp = new BooleanProp();
		isCommBooleanProp.setName("iscommercial");
		isCommBooleanProp.setDisplayName(new LocaleString(bidEvaluationConstant.getColNameIsCommercial()));  // == isCommercial 
		isCommBooleanProp.setDbIgnore(true);  //不保存数据库
		isCommBooleanProp.setAlias("");
		
		entryType.registerSimpleProperty(isCommBooleanProp);		
	}

  /**获取标段中被剔除的供应商id集合
   * @param sectionId
   * @return
   */
  public Set<String> getOutSupplier(Long sectionId){
    // Loads every evaluation whose section entries include sectionId; only the first loaded one is
    // used below.
    DynamicObject[] bidEvaluations =  BusinessDataServiceHelper.load("bid_bidevaluation", "id,entitytypeid,bidsection,bidsection.sectionname,bidsection.opensrcsectionid,bidopenid,evaltype",
        new QFilter[] { new QFilter("bidsection.id", "=", sectionId) });
    Set<String>  outSupplierIdSet = new HashSet<String>(); //被剔除的供应商id集合
    String senctionName = "";
    Long bidOpenId = 0L;
    DynamicObject bidEvaluation = bidEvaluations[0];
    DynamicObjectCollection bidsections = bidEvaluation.getDynamicObjectCollection("bidsection");
    bidOpenId = bidEvaluation.getLong("bidopenid");
    // Looks up the section's name by comparing primary keys as strings; the name stays "" when no
    // entry matches. Sections in the open record are matched by this name, not by id.
    for(DynamicObject bidsection : bidsections) {
       if(StringUtils.equals(sectionId.toString(), bidsection.getPkValue().toString())) {
           senctionName = bidsection.getString("sectionname");
           break;
        }
    }
    //判断所属应用
    String appId = bidEvaluation.getString("entitytypeid").split("_")[0];
    DynamicObject bidOpenDyn = null;
    if("rebm".equals(appId)){
       bidOpenDyn = BusinessDataServiceHelper.loadSingle(bidOpenId, "rebm_bidopen");
    }else {
       bidOpenDyn = BusinessDataServiceHelper.loadSingle(bidOpenId, "bid_bidopen");
     }
    
    String evalType = bidEvaluation.getString("evaltype");
    // Localized failure texts are compared by exact text with supplier_invalidreason to tell why a
    // supplier was removed at evaluation.
    String techEvalResult = ResManager.loadKDString("技术标评标不合格", "ExpertGradingUtil_2", "scm-bid-formplugin");
    String busEvalResult = ResManager.loadKDString("商务标评标不合格", "ExpertGradingUtil_3", "scm-bid-formplugin");
    //判断被剔除的供应商
    DynamicObjectCollection bidsection_DOC = bidOpenDyn.getDynamicObjectCollection("bidsection");
    // Only the first open-record section whose name equals the evaluation's section is examined,
    // because of the break at the end of the loop body.
    for (DynamicObject bidsection_DO : bidsection_DOC) {
        String bidopSection = bidsection_DO.getString("sectionname");
        if(!StringUtils.equals(bidopSection, senctionName)){
           continue;
        }
        DynamicObjectCollection supplierEntry_DOC  = bidsection_DO.getDynamicObjectCollection("supplierentry");
        for(DynamicObject supplierEntry_DO : supplierEntry_DOC){
             //判断评标结果
             boolean isTender = supplierEntry_DO.getBoolean("supplier_istender");
             boolean openOut = supplierEntry_DO.getBoolean("supplier_isinvalid");
             boolean evalOut = supplierEntry_DO.getBoolean("evalsupplierinvalid");
             String evalResult = supplierEntry_DO.getString("supplier_invalidreason");
             // Ids are stored as strings so registSupplierProps can test them against supplier.id
             // converted with toString.
             String supplierId = supplierEntry_DO.getDynamicObject("supplier").getPkValue().toString();
             // MULTI excludes suppliers that did not tender, or that were invalidated at opening
             // without an evaluation invalidation. Any evalType other than MULTI, BUSSINESS or
             // TECHNICAL excludes no one.
             if("MULTI".equals(evalType)) {
                 if(!isTender) {
                     //未投标
                     outSupplierIdSet.add(supplierId);
                 }
                 if(!evalOut && openOut) {
                     //开标剔除的供应商
                     outSupplierIdSet.add(supplierId);
                 }
            }else if("BUSSINESS".equals(evalType)) {
                if(!isTender) {
                    outSupplierIdSet.add(supplierId);
                }else {
                    //技术标评标不合格或开标剔除的供应商
                    boolean evalOutFlag =  evalOut && openOut && techEvalResult.equals(evalResult);
                    boolean openOutFlag = !evalOut && openOut;
                    if(evalOutFlag || openOutFlag) {
                        outSupplierIdSet.add(supplierId);
                    }
                }
            }else if("TECHNICAL".equals(evalType)) {
                if(!isTender) {
                    outSupplierIdSet.add(supplierId);
                }else {
                    //商务标评标不合格或开标剔除的供应商
                    boolean evalOutFlag =  evalOut && openOut && busEvalResult.equals(evalResult);
                    boolean openOutFlag = !evalOut && openOut;
                    if(evalOutFlag || openOutFlag) {
                        outSupplierIdSet.add(supplierId);
                    }
               }
            }
        }
        // Stops after the first section whose name matches, even if more sections share that name.
        break;
    }
        return outSupplierIdSet;
    }
  /**
   * 注册供应商属性
   * @param entryType
   * @param bidEvaluationId
   * @param sectionId
   */
	protected void registSupplierProps(EntryType entryType, Long bidEvaluationId, Long sectionId)
	{
		// Unlike the layout builders, this method skips suppliers returned by getOutSupplier, so
		// excluded suppliers get no properties.
		String selectFields = "id,entryseq,supplier.id,supplier.number,supplier.name,score";
		DynamicObjectCollection bidEvaluationEntryColl = bidEvaluationService.listBidEvalEntryBySections(sectionId, selectFields);
		if (bidEvaluationEntryColl == null)
		{
			// A null entry collection registers no supplier properties; the fixed expert
			// properties are already in place.
			return;
		}
		
		Set<String> outSupplier = getOutSupplier(sectionId);

		for (int i = 0; i < bidEvaluationEntryColl.size(); i++)
		{
			DynamicObject bidEvaluationEntry = bidEvaluationEntryColl.get(i);
			// Converted to a string to match the string ids collected by getOutSupplier.
			String id = bidEvaluationEntry.get("supplier.id").toString();
			if (outSupplier.contains(id)) {
				continue;
			}
			
			// Same normalization as the layout, so "ABC.1" registers "supplierid_abc_1",
			// "technical_abc_1" and "commercial_abc_1".
			String supplierNumber = bidEvaluationEntry.getString("supplier.number").toLowerCase();
			supplierNumber = supplierNumber.replace('.', '_');
			String supplierIdKey = "supplierid_" + supplierNumber;
			String technicalKey = "technical_" + supplierNumber;  //技术评分
			String commercialKey = "commercial_" + supplierNumber;  //商务评分

			//注册supplierId控件， 专家的技术，商务评分，用小数类型
			BigIntProp supplierIdBigIntProp = new BigIntProp();
			supplierIdBigIntProp.setName(supplierIdKey);
			supplierIdBigIntProp.setDisplayName(new LocaleString(bidEvaluationConstant.getColNameSupplierId()));  // == supplierid.
			supplierIdBigIntProp.setDbIgnore(true); // 不保存数据库
			supplierIdBigIntProp.setAlias("");
			entryType.registerSimpleProperty(supplierIdBigIntProp);		
			
			// 注册technical控件  技术标评分
			DecimalProp technicalDecimalProp = new DecimalProp();
			technicalDecimalProp.setName(technicalKey);
			technicalDecimalProp.setDisplayName(new LocaleString(bidEvaluationConstant.getColNameTechnical()));  // == technical.
			technicalDecimalProp.setDbIgnore(true); // 不保存数据库
			technicalDecimalProp.setAlias("");
			entryType.registerSimpleProperty(technicalDecimalProp);		
			
			// 注册commercial控件
			DecimalProp commercialDecimalProp = new DecimalProp();
			commercialDecimalProp.setName(commercialKey);
			commercialDecimalProp.setDisplayName(new LocaleString(bidEvaluationConstant.getColNameCommercial()));  // == commercial.
			commercialDecimalProp.setDbIgnore(true); // 不保存数据库
			commercialDecimalProp.setAlias("");
			entryType.registerSimpleProperty(commercialDecimalProp);		
		}
	}
	
	/**
	 * Supplier keys come first, then the five fixed keys. For two suppliers that is 6 supplier
	 * keys plus 5, giving 11 keys in all.
	 */
	public List<String> getExpertGradingColumnKeys(Long sectionId) 
	{
		List<String> columnKeys = getExpertGradingSupplierColumnKeys(sectionId);
		
		columnKeys.add("proficientid");
		columnKeys.add("proficientname");
		columnKeys.add("majortypenames");
		columnKeys.add("istechnical");
		columnKeys.add("iscommercial");
		
		return columnKeys;
	}
	
	/**
	 * Adds three keys per entry, in entry order: supplier id, technical, commercial. No
	 * getOutSupplier filter is applied, so excluded suppliers' keys are included; the list is
	 * created fresh on each call, so getExpertGradingColumnKeys can append to it.
	 */
	public List<String> getExpertGradingSupplierColumnKeys(Long sectionId) 
	{
		String selectFields = "id,entryseq,section.id,supplier.id,supplier.number,supplier.name,score";
		DynamicObjectCollection bidEvaluationEntryColl = bidEvaluationService.listBidEvalEntryBySections(sectionId, selectFields);

		List<String> supplierColumnKeyList = new ArrayList<String>(10);
		for (int i = 0; i < bidEvaluationEntryColl.size(); i++)
		{
			DynamicObject bidEvaluationEntry = bidEvaluationEntryColl.get(i);
			
			String supplierNumber = bidEvaluationEntry.getString("supplier.number").toLowerCase();
			supplierNumber = supplierNumber.replace('.', '_');

			supplierColumnKeyList.add("supplierid_" + supplierNumber);
			supplierColumnKeyList.add("technical_" + supplierNumber);  //技术评分
			supplierColumnKeyList.add("commercial_" + supplierNumber);  //商务评分
		}
		return supplierColumnKeyList;
	}
}
