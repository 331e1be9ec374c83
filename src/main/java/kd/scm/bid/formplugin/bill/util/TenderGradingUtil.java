/*
 * Builds, at runtime, both the layout and the data properties of a per-supplier tender grading
 * entry. createTenderGradingAp assembles the entry control and its columns, and
 * registerDynamicProps registers matching simple properties on the tendergrading entry of a main
 * entity type. The two halves are tied only by string keys, so a column added on one side needs a
 * property of the same name on the other. Both entry points load the bid opening bill (entity
 * threadAppId plus "_bidopen") by id. Its expert entries decide the per-expert result columns, and
 * its currency's amtprecision sets the decimals of the amount columns. All pass/fail dropdowns use
 * value "1" for 合格 and "0" for 不合格.
 */
package kd.scm.bid.formplugin.bill.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.LargeTextField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 投标评审动态Ap工具类
 */
public class TenderGradingUtil {
    /**
     * Builds the whole grading entry control and returns it. id is the bid opening bill's primary
     * key, and threadAppId is the prefix of that bill's entity name. Each helper appends to the
     * control's item list, so the order of the calls below is the order of the columns. The column
     * keys line up with the properties that registerDynamicProps registers for the same bill.
     */
    public EntryAp createTenderGradingAp(Long id, String threadAppId) {
        EntryAp tenderGradingAp = new EntryAp();
        // Key by which the control is found on the form; it differs from the tendergrading entity
        // name used when properties are registered.
        tenderGradingAp.setKey("tenderGradAp");
        // Shows the row sequence column, so each supplier row is numbered.
        tenderGradingAp.setShowSeq(true);
        // Identity columns come first: the hidden supplier id, the visible supplier name and its
        // _dark twin, then the hidden section name and section id.
        createSupplierIdFieldAp(tenderGradingAp);
        createSupplierNameFieldAp(tenderGradingAp);
        createDarkSupplierNameFieldAp(tenderGradingAp);
        createSectionNameFieldAp(tenderGradingAp);
        createSectionIdFieldAp(tenderGradingAp);
        /* 技术标评标结论 */
        createTechEvalResultFieldAp(tenderGradingAp);
        // The technical advice summary sits right after the technical conclusion. Neither column
        // depends on the bill loaded below.
        createTechevaladviceFieldAp(tenderGradingAp);

        // Only the currency and the expert entry fields are requested. The expert entry's
        // proficient_technical and proficient_commercial flags decide which result groups each
        // expert appears in.
        String selectProps = "currency,"
            + "bidopen_proficient,bidopen_proficient.proficient,proficient_technical,proficient_commercial";
        // Loads the bill by primary key from the entity named threadAppId plus "_bidopen"; for
        // example, "bid" gives "bid_bidopen". Every use below also copes with a null result.
        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(id, threadAppId + "_bidopen", selectProps);
        // Decimal places for the amount columns. The value stays 0 when there is no bill or the
        // bill has no currency, and amounts then show as whole numbers.
        int saveScale = 0;
        if (bidOpen != null) {
            DynamicObject currency = bidOpen.getDynamicObject("currency");
            if (currency != null) {
                // Takes the currency's amount precision. For example, amtprecision 2 makes the
                // tax-inclusive price, tax amount and tax-exclusive price columns use two
                // decimals.
                saveScale = currency.getInt("amtprecision");
            }
        }
        /* 技术标评标结果汇总 */
        createTechEvalResultCollectFieldAp(tenderGradingAp, bidOpen);
        /* 商务标评标结论 */
        createBusEvalResultFieldAp(tenderGradingAp);
        /* 商务标评标意见汇总 */
        createBsevaladviceFieldAp(tenderGradingAp);
        /* 商务标评标结果汇总 */
        createBusEvalResultCollectFieldAp(tenderGradingAp, bidOpen);
        /* 供应商的技术文件的文档ID */
        createSupplierTechFileField(tenderGradingAp);
        /* 供应商的商务文件的ID */
        createSupplierComFileField(tenderGradingAp);
        /* 综合费率 */
        createSupplierRateField(tenderGradingAp);
        /* 投标报价 */
        createSupplierTenderPriceField(tenderGradingAp, saveScale);
        /* 报价浮动比例 */
        createFloatScaleField(tenderGradingAp);
        /* 综合税率 */
        createSupplierTaxRateField(tenderGradingAp);
        /* 税额 */
        createSupplierPriceVatField(tenderGradingAp, saveScale);

        /* 投标报价（不含税） */
        createSupplierExceptVatField(tenderGradingAp, saveScale);
        /* 报价明细 */
        createPurDetailFieldAp(tenderGradingAp);
        // Hidden marker column, appended after the quote detail link and before the quote note.
        createIsFromBackBidFieldAp(tenderGradingAp);
        /* 报价说明 */
        createSupplierIlluStrationFieldAp(tenderGradingAp);
        /* 操作 */
        createFileDownFieldAp(tenderGradingAp);
        // Returns the same instance that was passed to every helper, which all modified it in
        // place.
        return tenderGradingAp;
    }

    /**
     * 供应商名称 实体ID suppliername_dark
     * @param tenderGradingAp 分录控件
     * @return 分录控件
     */
    public EntryAp createDarkSupplierNameFieldAp(EntryAp tenderGradingAp) {
        // Set up exactly like the suppliername column except for its key. Its data lives in the
        // suppliername_dark property from registerSupplierNameDark.
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId("suppliername_dark");
        entryFieldAp.setKey("suppliername_dark");
        entryFieldAp.setName(new LocaleString(ResManager.loadKDString("供应商名称", "TenderGradingUtil_4",
                "scm-bid-formplugin", new Object[] {})));
        // Locked in the new, edit, view, submit and audit states, so the cell can be read but not
        // typed into. Every column here uses this list except the two conclusion dropdowns.
        entryFieldAp.setLock("new,edit,view,submit,audit");
        TextField textField = new TextField();
        textField.setId("suppliername_dark");
        textField.setKey("suppliername_dark");
        // The inner field's id and key match the column key, which is also the name of the
        // property registered for it.
        entryFieldAp.setField(textField);
        // Appended at the end of the items, so the column's position depends on call order in
        // createTenderGradingAp.
        tenderGradingAp.getItems().add(entryFieldAp);
        return tenderGradingAp;
    }

    /**
     * 报价浮动比例 等于（当前轮报价-上一轮报价）/上一轮报价 实体Id:float_scale
     * @param tenderGradingAp 分录控件
     */
    public void createFloatScaleField(EntryAp tenderGradingAp) {
        // Column for the change in price against the previous round. It is a locked text field, so
        // it only shows a value that code writes into it and never computes one.
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId("float_scale");
        entryFieldAp.setKey("float_scale");
        entryFieldAp.setName(new LocaleString(ResManager.loadKDString("本轮价格浮动比例", "TenderGradingUtil_24",
                "scm-bid-formplugin", new Object[] {})));
        entryFieldAp.setLock("new,edit,view,submit,audit");
        entryFieldAp.setTextAlign("center");
        // 鼠标悬停在文本框上，提示本轮价格浮动比例 =（本轮投标报价（含税）-上轮投标报价（含税））/上轮投标报价（含税）
        Tips tips = new Tips();
        // Hover tip that spells out the ratio. For example, a previous tax-inclusive quote of 100
        // and a current one of 110 give (110 - 100) / 100 = 0.1. Only the text is shown here.
        tips.setContent(new LocaleString(ResManager.loadKDString(
                "本轮价格浮动比例 =（本轮投标报价（含税）-上轮投标报价（含税））/上轮投标报价（含税）", "TenderGradingUtil_25",
                "scm-bid-formplugin", new Object[] {})));
        entryFieldAp.setCtlTips(tips);
        // Text rather than decimal, to match the string property float_scale registered in
        // registerDynamicProps.
        TextField textField = new TextField();
        textField.setId("float_scale");
        textField.setKey("float_scale");
        entryFieldAp.setField(textField);
        tenderGradingAp.getItems().add(entryFieldAp);
    }

    /**
     * 商务标评标意见汇总 实体Id: bsevaladvice
     * @param tenderGradingAp 分录控件
     */
    public void createBsevaladviceFieldAp(EntryAp tenderGradingAp) {
        // Read-only summary of business-bid advice. It is backed by the 2000-character large-text
        // property and its _tag companion from registerBsevalAdvice.
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId("bsevaladvice");
        entryFieldAp.setKey("bsevaladvice");
        entryFieldAp.setName(new LocaleString(ResManager.loadKDString("商务标评标意见汇总", "TenderGradingUtil_0",
                "scm-bid-formplugin", new Object[] {})));
        entryFieldAp.setLock("new,edit,view,submit,audit");
        entryFieldAp.setTextAlign("center");
        // A large-text field, to pair with the LargeTextProp registered under the same key.
        LargeTextField textField = new LargeTextField();
        textField.setKey("bsevaladvice");
        textField.setId("bsevaladvice");
        entryFieldAp.setField(textField);
        tenderGradingAp.getItems().add(entryFieldAp);
    }

    /**
     * 技术标评标意见汇总 实体Id: techevaladvice
     * @param tenderGradingAp 分录控件
     */
    public void createTechevaladviceFieldAp(EntryAp tenderGradingAp) {
        // Mirror of createBsevaladviceFieldAp for the technical bid, backed by
        // registerTechevalAdvice.
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId("techevaladvice");
        entryFieldAp.setKey("techevaladvice");
        entryFieldAp.setName(new LocaleString(ResManager.loadKDString("技术标评标意见汇总", "TenderGradingUtil_1",
                "scm-bid-formplugin", new Object[] {})));
        entryFieldAp.setLock("new,edit,view,submit,audit");
        entryFieldAp.setTextAlign("center");
        LargeTextField textField = new LargeTextField();
        textField.setKey("techevaladvice");
        textField.setId("techevaladvice");
        entryFieldAp.setField(textField);
        tenderGradingAp.getItems().add(entryFieldAp);
    }

    /**
     * 供应商id 实体id supplier
     * @param tenderGradingAp 分录控件
     * @return 分录控件
     */
    public EntryAp createSupplierIdFieldAp(EntryAp tenderGradingAp) {
        // Hidden numeric column for the supplier id. The BigIntField pairs with the BigIntProp
        // from registerSupplierId.
        EntryFieldAp supplierFieldAp = new EntryFieldAp();
        supplierFieldAp.setId("supplier");
        supplierFieldAp.setKey("supplier");
        supplierFieldAp.setName(new LocaleString(
            ResManager.loadKDString("供应商ID", "TenderGradingUtil_2", "scm-bid-formplugin", new Object[] {})));
        supplierFieldAp.setLock("new,edit,view,submit,audit");// 锁定
        supplierFieldAp.setVisible("");// 不显示
        BigIntField supplierBigIntField = new BigIntField();
        supplierBigIntField.setId("supplier");
        supplierBigIntField.setKey("supplier");
        supplierFieldAp.setField(supplierBigIntField);
        tenderGradingAp.getItems().add(supplierFieldAp);
        return tenderGradingAp;
    }

    /**
     * 开标单标段id 实体Id: bidopensectionid
     * @param tenderGradingAp 分录控件
     * @return 分录控件
     */
    public EntryAp createSectionIdFieldAp(EntryAp tenderGradingAp) {
        // Hidden BigIntField paired with the BigIntProp from registerOpenSectionId.
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId("bidopensectionid");
        entryFieldAp.setKey("bidopensectionid");
        entryFieldAp.setName(new LocaleString(
            ResManager.loadKDString("开标单标段ID", "TenderGradingUtil_3", "scm-bid-formplugin", new Object[] {})));
        entryFieldAp.setLock("new,edit,view,submit,audit");// 锁定
        entryFieldAp.setVisible("");// 不显示
        BigIntField bigIntField = new BigIntField();
        bigIntField.setId("bidopensectionid");
        bigIntField.setKey("bidopensectionid");
        entryFieldAp.setField(bigIntField);
        tenderGradingAp.getItems().add(entryFieldAp);
        return tenderGradingAp;
    }

    /**
     * 供应商名称 实体ID suppliername
     * @param tenderGradingAp 分录控件
     * @return 分录控件
     */
    public EntryAp createSupplierNameFieldAp(EntryAp tenderGradingAp) {
        // Visible supplier name, paired with the text property from registerSupplierName.
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId("suppliername");
        entryFieldAp.setKey("suppliername");
        entryFieldAp.setName(new LocaleString(ResManager.loadKDString("供应商名称", "TenderGradingUtil_4",
                "scm-bid-formplugin", new Object[] {})));
        entryFieldAp.setLock("new,edit,view,submit,audit");
        TextField textField = new TextField();
        textField.setId("suppliername");
        textField.setKey("suppliername");
        entryFieldAp.setField(textField);
        tenderGradingAp.getItems().add(entryFieldAp);
        return tenderGradingAp;
    }

    /**
     * 标段名称 实体ID: sectionname
     * @param tenderGradingAp 分录控件
     * @return 分录控件
     */
    public EntryAp createSectionNameFieldAp(EntryAp tenderGradingAp) {
        // Hidden text column whose property is registered by registerStringProp under the same
        // key.
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId("sectionname");
        entryFieldAp.setKey("sectionname");
        entryFieldAp.setName(new LocaleString(
            ResManager.loadKDString("标段名称", "TenderGradingUtil_5", "scm-bid-formplugin", new Object[] {})));
        entryFieldAp.setLock("new,edit,view,submit,audit");
        entryFieldAp.setVisible("");// 不显示
        TextField textField = new TextField();
        textField.setId("sectionname");
        textField.setKey("sectionname");
        entryFieldAp.setField(textField);
        tenderGradingAp.getItems().add(entryFieldAp);
        return tenderGradingAp;
    }

    /**
     * 技术标评标结论 实体Id：techevalresult
     * @param tenderGradingAp 分录控件
     * @return 分录控件
     */
    public EntryAp createTechEvalResultFieldAp(EntryAp tenderGradingAp) {
        // Per-row technical conclusion dropdown with pass/fail options. Along with busevalresult,
        // it is one of only two columns left editable in the new and edit states.
        EntryFieldAp techEvalResultFieldAp = new EntryFieldAp();
        techEvalResultFieldAp.setId("techevalresult");
        techEvalResultFieldAp.setKey("techevalresult");
        techEvalResultFieldAp.setName(new LocaleString(
            ResManager.loadKDString("技术标评标结论", "TenderGradingUtil_6", "scm-bid-formplugin", new Object[] {})));
        // Leaves new and edit out of the lock list, so the conclusion can be changed while the
        // bill is created or edited, but not while it is viewed, submitted or audited.
        techEvalResultFieldAp.setLock("view,submit,audit");
        // Raises an update event as soon as an option is picked, so code that reacts to a changed
        // conclusion runs right away.
        techEvalResultFieldAp.setFireUpdEvt(true);
        ComboField techEvalResultFileApCombo = new ComboField();
        // Builds a fresh item list for each field, so two dropdowns never share one list instance.
        List<ComboItem> comboItemList = getComboItemList();
        techEvalResultFileApCombo.setItems(comboItemList);
        // Defaults to "1" (合格), the same default that registerTechOrBsEvalResult gives the
        // property, so a new row starts as passed.
        techEvalResultFileApCombo.setDefValue("1");
        // Marks the conclusion as required input.
        techEvalResultFileApCombo.setMustInput(true);
        techEvalResultFieldAp.setField(techEvalResultFileApCombo);
        tenderGradingAp.getItems().add(techEvalResultFieldAp);
        return tenderGradingAp;
    }

    /**
     * 技术标评标结果汇总 实体id techevalresultcollect，每位技术评标专家一列合格/不合格下拉 实体ID: proficient_tech_专家ID
     * @param tenderGradingAp 分录控件
     * @param bidOpen 开标单
     */
    public void createTechEvalResultCollectFieldAp(EntryAp tenderGradingAp, DynamicObject bidOpen) {
        // Reads the expert entries only when a bill was loaded. With no bill the collection is
        // null and the group below stays empty.
        DynamicObjectCollection proficientCol =
            bidOpen != null ? bidOpen.getDynamicObjectCollection("bidopen_proficient") : null;
        // Field group that heads one column per technical expert.
        EntryFieldGroupAp techEvalResultCollectFieldGroupAp = new EntryFieldGroupAp();
        techEvalResultCollectFieldGroupAp.setId("techevalresultcollect");
        techEvalResultCollectFieldGroupAp.setKey("techevalresultcollect");
        techEvalResultCollectFieldGroupAp.setName(new LocaleString(
            ResManager.loadKDString("技术标评标结果汇总", "TenderGradingUtil_7", "scm-bid-formplugin", new Object[] {})));
        // When the collection is null, or no entry is flagged technical, the group is still added
        // but has no columns.
        if (proficientCol != null) {
            for (DynamicObject proficientEntry : proficientCol) {
                // The expert reference is read before the technical flag is checked, so it is
                // fetched for every entry, including the ones then skipped.
                DynamicObject proficient = proficientEntry.getDynamicObject("proficient");
                // Only experts whose proficient_technical flag is true get a column here.
                // registerProficient registers both tech and bus properties for every expert, so
                // the data side holds more properties than the layout shows.
                if (!proficientEntry.getBoolean("proficient_technical")) {
                    continue;
                }
                // The key is the prefix plus the expert id; for example, id 100234 gives
                // "proficient_tech_100234". It must equal the key built in registerProficient for
                // the cell to have a property behind it.
                String proficientIdKey = "proficient_tech_" + proficient.getString("id");
                EntryFieldAp entryFieldAp = new EntryFieldAp();
                entryFieldAp.setId(proficientIdKey);
                entryFieldAp.setKey(proficientIdKey);
                // The caption is the expert's name taken as it is, not a localized resource.
                entryFieldAp.setName(new LocaleString(proficient.getString("name")));
                // Locked in every listed state, so per-expert results can only be filled by code.
                entryFieldAp.setLock("new,edit,view,submit,audit");
                entryFieldAp.setTextAlign("center");
                // Fixed at 300px for both the column width and the label width.
                entryFieldAp.setWidth(new LocaleString("300px"));
                entryFieldAp.setLabelWidth(new LocaleString("300px"));
                ComboField comboField = new ComboField();
                // Uses the same two options as the conclusion but with no default and no required
                // flag. This matches the null defaults in registerProficient.
                List<ComboItem> comboItemList = getComboItemList();
                comboField.setItems(comboItemList);
                entryFieldAp.setField(comboField);
                techEvalResultCollectFieldGroupAp.getItems().add(entryFieldAp);
            }
        }
        // The group is appended even when empty, so the layout always contains
        // techevalresultcollect.
        tenderGradingAp.getItems().add(techEvalResultCollectFieldGroupAp);
    }

    /**
     * 商务标评标结论 实体Id：busevalresult
     * @param tenderGradingAp 分录控件
     * @return 分录控件
     */
    public EntryAp createBusEvalResultFieldAp(EntryAp tenderGradingAp) {
        // Business-bid counterpart of createTechEvalResultFieldAp, with the same lock states,
        // update event, default "1" and required flag.
        EntryFieldAp busEvalResultFieldAp = new EntryFieldAp();
        busEvalResultFieldAp.setId("busevalresult");
        busEvalResultFieldAp.setKey("busevalresult");
        busEvalResultFieldAp.setName(new LocaleString(
            ResManager.loadKDString("商务标评标结论", "TenderGradingUtil_8", "scm-bid-formplugin", new Object[] {})));
        busEvalResultFieldAp.setLock("view,submit,audit");
        busEvalResultFieldAp.setFireUpdEvt(true);
        ComboField busEvalResultFileApCombo = new ComboField();
        List<ComboItem> comboItemList = getComboItemList();
        busEvalResultFileApCombo.setItems(comboItemList);
        busEvalResultFileApCombo.setDefValue("1");
        busEvalResultFileApCombo.setMustInput(true);
        busEvalResultFieldAp.setField(busEvalResultFileApCombo);
        tenderGradingAp.getItems().add(busEvalResultFieldAp);
        return tenderGradingAp;
    }

    /**
     * 商务标评标结果汇总 实体id busevalresultcollect，每位商务评标专家一列合格/不合格下拉 实体ID: proficient_bus_专家ID
     * @param tenderGradingAp 分录控件
     * @param bidOpen 开标单
     */
    public void createBusEvalResultCollectFieldAp(EntryAp tenderGradingAp, DynamicObject bidOpen) {
        // Mirror of createTechEvalResultCollectFieldAp, with the same null handling. It filters on
        // proficient_commercial instead and keys each column as proficient_bus_ plus the expert
        // id.
        DynamicObjectCollection proficientCol =
            bidOpen != null ? bidOpen.getDynamicObjectCollection("bidopen_proficient") : null;
        EntryFieldGroupAp busEvalResultCollectFieldGroupAp = new EntryFieldGroupAp();
        busEvalResultCollectFieldGroupAp.setId("busevalresultcollect");
        busEvalResultCollectFieldGroupAp.setKey("busevalresultcollect");
        busEvalResultCollectFieldGroupAp.setName(new LocaleString(
            ResManager.loadKDString("商务标评标结果汇总", "TenderGradingUtil_9", "scm-bid-formplugin", new Object[] {})));
        if (proficientCol != null) {
            for (DynamicObject proficientEntry : proficientCol) {
                DynamicObject proficient = proficientEntry.getDynamicObject("proficient");
                // An expert flagged both technical and commercial gets one column in each group.
                if (!proficientEntry.getBoolean("proficient_commercial")) {
                    continue;
                }
                // Must match proficientBusKey in registerProficient; for example, id 100234 gives
                // "proficient_bus_100234".
                String proficientIdKey = "proficient_bus_" + proficient.getString("id");
                EntryFieldAp entryFieldAp = new EntryFieldAp();
                entryFieldAp.setId(proficientIdKey);
                entryFieldAp.setKey(proficientIdKey);
                entryFieldAp.setName(new LocaleString(proficient.getString("name")));
                entryFieldAp.setLock("new,edit,view,submit,audit");
                entryFieldAp.setTextAlign("center");
                entryFieldAp.setWidth(new LocaleString("300px"));
                entryFieldAp.setLabelWidth(new LocaleString("300px"));
                ComboField comboField = new ComboField();
                List<ComboItem> comboItemList = getComboItemList();
                comboField.setItems(comboItemList);
                entryFieldAp.setField(comboField);
                busEvalResultCollectFieldGroupAp.getItems().add(entryFieldAp);
            }
        }
        // Added even when there are no commercial experts.
        tenderGradingAp.getItems().add(busEvalResultCollectFieldGroupAp);
    }

    /**
     * 供应商的技术文件的文档ID 实体ID: supplier_techfile
     * @param tenderGradingAp 分录控件
     */
    public void createSupplierTechFileField(EntryAp tenderGradingAp) {
        // Holds the id of the supplier's technical file document as an integer, shown as a
        // centered link.
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId("supplier_techfile");
        entryFieldAp.setKey("supplier_techfile");
        entryFieldAp.setName(new LocaleString(
            ResManager.loadKDString("技术文件", "TenderGradingUtil_10", "scm-bid-formplugin", new Object[] {})));
        entryFieldAp.setLock("new,edit,view,submit,audit");
        // Shows the cell as a hyperlink, so it stays clickable even though it is locked against
        // typing.
        entryFieldAp.setHyperlink(true);
        entryFieldAp.setTextAlign("center");
        // The IntegerField pairs with the IntegerProp that registerIntProp creates under this key.
        IntegerField integerField = new IntegerField();
        integerField.setId("supplier_techfile");
        integerField.setKey("supplier_techfile");
        entryFieldAp.setField(integerField);
        tenderGradingAp.getItems().add(entryFieldAp);
    }

    /**
     * 供应商的商务文件的ID 实体ID: supplier_comfile
     * @param tenderGradingAp 分录控件
     */
    public void createSupplierComFileField(EntryAp tenderGradingAp) {
        // Same as the technical file column, but for the business file id.
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId("supplier_comfile");
        entryFieldAp.setKey("supplier_comfile");
        entryFieldAp.setName(new LocaleString(
            ResManager.loadKDString("商务文件", "TenderGradingUtil_11", "scm-bid-formplugin", new Object[] {})));
        entryFieldAp.setLock("new,edit,view,submit,audit");
        entryFieldAp.setHyperlink(true);
        entryFieldAp.setTextAlign("center");
        IntegerField integerField = new IntegerField();
        integerField.setId("supplier_comfile");
        integerField.setKey("supplier_comfile");
        entryFieldAp.setField(integerField);
        tenderGradingAp.getItems().add(entryFieldAp);
    }

    /**
     * 综合费率 实体ID: supplier_rate
     * @param tenderGradingAp 分录控件
     */
    public void createSupplierRateField(EntryAp tenderGradingAp) {
        // Hidden rate column with two decimals.
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId("supplier_rate");
        entryFieldAp.setKey("supplier_rate");
        entryFieldAp.setName(new LocaleString(
            ResManager.loadKDString("综合费率", "TenderGradingUtil_12", "scm-bid-formplugin", new Object[] {})));
        entryFieldAp.setLock("new,edit,view,submit,audit");
        entryFieldAp.setTextAlign("center");
        entryFieldAp.setVisible("");// 不显示
        DecimalField decimalField = new DecimalField();
        decimalField.setId("supplier_rate");
        decimalField.setKey("supplier_rate");
        // Two decimal places, with the allowed range given as [0,100].
        decimalField.setScale(2);
        decimalField.setDataScope("[0,100]");
        entryFieldAp.setField(decimalField);
        tenderGradingAp.getItems().add(entryFieldAp);
    }

    /**
     * 投标报价（含税价）实体ID: supplier_tenderprice
     * @param tenderGradingAp 分录控件
     * @param saveScale 投标报价小数位数
     */
    public void createSupplierTenderPriceField(EntryAp tenderGradingAp, int saveScale) {
        // Tax-inclusive tender price column whose decimals follow the bid currency.
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId("supplier_tenderprice");
        entryFieldAp.setKey("supplier_tenderprice");
        entryFieldAp.setName(new LocaleString(
            ResManager.loadKDString("投标报价（含税价）", "TenderGradingUtil_13", "scm-bid-formplugin", new Object[] {})));
        entryFieldAp.setLock("new,edit,view,submit,audit");
        entryFieldAp.setTextAlign("center");
        DecimalField decimalField = new DecimalField();
        decimalField.setId("supplier_tenderprice");
        decimalField.setKey("supplier_tenderprice");
        // The scale comes from the currency precision read in createTenderGradingAp, and is 0 when
        // that is unknown.
        decimalField.setScale(saveScale);
        // Shows a zero amount as 0 instead of leaving the cell blank.
        decimalField.setZeroShow(true);
        decimalField.setDataScope("[0,100]");
        entryFieldAp.setField(decimalField);
        tenderGradingAp.getItems().add(entryFieldAp);
    }

    /**
     * 综合税率 实体Id: supplier_taxrate
     * @param tenderGradingAp 分录控件
     */
    public void createSupplierTaxRateField(EntryAp tenderGradingAp) {
        // Tax rate in percent, with two decimals and a range written as [0,100].
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId("supplier_taxrate");
        entryFieldAp.setKey("supplier_taxrate");
        entryFieldAp
            .setName(new LocaleString(ResManager.loadKDString("综合税率(%)", "TenderGradingUtil_14", "scm-bid-formplugin", new Object[] {})));
        entryFieldAp.setLock("new,edit,view,submit,audit");
        entryFieldAp.setTextAlign("center");
        DecimalField decimalField = new DecimalField();
        decimalField.setId("supplier_taxrate");
        decimalField.setKey("supplier_taxrate");
        decimalField.setScale(2);
        decimalField.setZeroShow(true);
        decimalField.setDataScope("[0,100]");
        entryFieldAp.setField(decimalField);
        tenderGradingAp.getItems().add(entryFieldAp);
    }

    /**
     * 税额 实体Id: supplier_pricevat
     * @param tenderGradingAp 分录控件
     */
    public void createSupplierPriceVatField(EntryAp tenderGradingAp, int saveScale) {
        // Tax amount column. Like the tender price, it takes its decimals from saveScale and shows
        // zeros.
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId("supplier_pricevat");
        entryFieldAp.setKey("supplier_pricevat");
        entryFieldAp
            .setName(new LocaleString(ResManager.loadKDString("税额", "TenderGradingUtil_15", "scm-bid-formplugin", new Object[] {})));
        entryFieldAp.setLock("new,edit,view,submit,audit");
        entryFieldAp.setTextAlign("center");
        DecimalField decimalField = new DecimalField();
        decimalField.setId("supplier_pricevat");
        decimalField.setKey("supplier_pricevat");
        decimalField.setScale(saveScale);
        decimalField.setZeroShow(true);
        decimalField.setDataScope("[0,100]");
        entryFieldAp.setField(decimalField);
        tenderGradingAp.getItems().add(entryFieldAp);
    }

    /**
     * 投标报价（不含税） 实体ID: supplier_exceptvat
     * @param tenderGradingAp 分录控件
     */
    public void createSupplierExceptVatField(EntryAp tenderGradingAp, int saveScale) {
        // Tax-exclusive price column, set up the same way as the tax amount.
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId("supplier_exceptvat");
        entryFieldAp.setKey("supplier_exceptvat");
        entryFieldAp.setName(new LocaleString(
            ResManager.loadKDString("投标报价（不含税）", "TenderGradingUtil_16", "scm-bid-formplugin", new Object[] {})));
        entryFieldAp.setLock("new,edit,view,submit,audit");
        entryFieldAp.setTextAlign("center");
        DecimalField decimalField = new DecimalField();
        decimalField.setId("supplier_exceptvat");
        decimalField.setKey("supplier_exceptvat");
        decimalField.setScale(saveScale);
        decimalField.setZeroShow(true);
        decimalField.setDataScope("[0,100]");
        entryFieldAp.setField(decimalField);
        tenderGradingAp.getItems().add(entryFieldAp);
    }

    /**
     * 报价明细 实体ID: purdetail
     * @param tenderGradingAp 分录控件
     */
    public void createPurDetailFieldAp(EntryAp tenderGradingAp) {
        // Quote detail shown as a locked text cell that is clickable as a link.
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId("purdetail");
        entryFieldAp.setKey("purdetail");
        entryFieldAp.setName(new LocaleString(
            ResManager.loadKDString("报价明细", "TenderGradingUtil_17", "scm-bid-formplugin", new Object[] {})));
        entryFieldAp.setLock("new,edit,view,submit,audit");
        entryFieldAp.setHyperlink(true);
        entryFieldAp.setTextAlign("center");
        TextField textField = new TextField();
        textField.setId("purdetail");
        textField.setKey("purdetail");
        entryFieldAp.setField(textField);
        tenderGradingAp.getItems().add(entryFieldAp);
    }

    /**
     * 是否来自投标 实体Id：isfrombackbid
     * @param tenderGradingAp 分录控件
     */
    public void createIsFromBackBidFieldAp(EntryAp tenderGradingAp) {
        // Hidden text marker, stored as a string by registerStringProp.
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId("isfrombackbid");
        entryFieldAp.setKey("isfrombackbid");
        entryFieldAp.setName(new LocaleString(
            ResManager.loadKDString("是否来自投标", "TenderGradingUtil_18", "scm-bid-formplugin", new Object[] {})));
        entryFieldAp.setLock("new,edit,view,submit,audit");
        // Hidden in the same way as the other columns marked 不显示.
        entryFieldAp.setVisible("");
        TextField textField = new TextField();
        textField.setId("isfrombackbid");
        textField.setKey("isfrombackbid");
        entryFieldAp.setField(textField);
        tenderGradingAp.getItems().add(entryFieldAp);
    }

    /**
     * 报价说明 实体Id：supplier_illustration
     * @param tenderGradingAp 分录控件
     */
    public void createSupplierIlluStrationFieldAp(EntryAp tenderGradingAp) {
        // Visible, locked text column for the supplier's quote note.
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId("supplier_illustration");
        entryFieldAp.setKey("supplier_illustration");
        entryFieldAp.setName(new LocaleString(
            ResManager.loadKDString("报价说明", "TenderGradingUtil_19", "scm-bid-formplugin", new Object[] {})));
        entryFieldAp.setLock("new,edit,view,submit,audit");
        entryFieldAp.setTextAlign("center");
        TextField textField = new TextField();
        textField.setId("supplier_illustration");
        textField.setKey("supplier_illustration");
        entryFieldAp.setField(textField);
        tenderGradingAp.getItems().add(entryFieldAp);
    }

    /**
     * 操作 实体Id：gradeoperationcolumnap
     * @param tenderGradingAp 分录控件
     */
    public void createFileDownFieldAp(EntryAp tenderGradingAp) {
        // Action column: a locked text field shown as a link, keyed gradeoperationcolumnap to
        // match the string property registered for it.
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId("gradeoperationcolumnap");
        entryFieldAp.setKey("gradeoperationcolumnap");
        entryFieldAp.setName(new LocaleString(
            ResManager.loadKDString("操作", "TenderGradingUtil_26", "scm-bid-formplugin", new Object[] {})));
        entryFieldAp.setLock("new,edit,view,submit,audit");
        entryFieldAp.setHyperlink(true);
        entryFieldAp.setTextAlign("center");
        TextField textField = new TextField();
        textField.setId("gradeoperationcolumnap");
        textField.setKey("gradeoperationcolumnap");
        entryFieldAp.setField(textField);
        tenderGradingAp.getItems().add(entryFieldAp);
    }

    // 以下是注册动态属性的方法
    public void registerDynamicProps(MainEntityType newMainType, Long billId, String threadAppId) {
        // Registers runtime properties on the tendergrading entry of the given main type, using
        // the same keys as the columns built by createTenderGradingAp. The entry is looked up by
        // name among all entities of the type and cast to EntryType.
        EntryType entryType = (EntryType)newMainType.getAllEntities().get("tendergrading");
        // 供应商ID
        registerSupplierId(entryType);
        // 供应商名称
        registerSupplierName(entryType);
        // 供应商名称(暗色)
        registerSupplierNameDark(entryType);
        // 开标单标段id
        registerOpenSectionId(entryType);
        // 技术标评标结果汇总 和商务标评标结果汇总
        String selectProps = "bidopen_proficient,bidopen_proficient.proficient";
        // Loads the same bill again, but only its expert entries. No currency is needed, because
        // the properties carry no scale.
        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(billId, threadAppId + "_bidopen", selectProps);
        // Without a bill, no per-expert properties are registered, which matches the empty result
        // groups on the layout side.
        if (bidOpen != null) {
            registerProficient(entryType, bidOpen);
        }
        // 商务标评标意见汇总
        registerBsevalAdvice(entryType);
        // 技术标评标意见汇总
        registerTechevalAdvice(entryType);
        // 技术标评标结论
        registerTechOrBsEvalResult(entryType, "techevalresult",
            ResManager.loadKDString("技术标评标结论", "TenderGradingUtil_6", "scm-bid-formplugin", new Object[] {}));
        // 商务标评标结论
        registerTechOrBsEvalResult(entryType, "busevalresult",
            ResManager.loadKDString("商务标评标结论", "TenderGradingUtil_8", "scm-bid-formplugin", new Object[] {}));
        // 技术文件
        registerIntProp(entryType, "supplier_techfile",
            ResManager.loadKDString("技术文件", "TenderGradingUtil_10", "scm-bid-formplugin", new Object[] {}));
        // 商务文件
        registerIntProp(entryType, "supplier_comfile",
            ResManager.loadKDString("商务文件", "TenderGradingUtil_11", "scm-bid-formplugin", new Object[] {}));
        // The rate and the three amount fields become plain DecimalProps; their decimals are set
        // only on the layout fields.
        registerDecimalProp(entryType, "supplier_rate",
            ResManager.loadKDString("综合费率", "TenderGradingUtil_12", "scm-bid-formplugin", new Object[] {}));
        registerDecimalProp(entryType, "supplier_tenderprice",
            ResManager.loadKDString("投标报价（含税价）", "TenderGradingUtil_13", "scm-bid-formplugin", new Object[] {}));
        // 综合税率
        registerDecimalProp(entryType, "supplier_taxrate",
            ResManager.loadKDString("综合税率(%)", "TenderGradingUtil_14", "scm-bid-formplugin", new Object[] {}));
        // 税额
        registerDecimalProp(entryType, "supplier_pricevat",
            ResManager.loadKDString("税额", "TenderGradingUtil_15", "scm-bid-formplugin", new Object[] {}));
        // 投标报价（不含税）
        registerDecimalProp(entryType, "supplier_exceptvat",
            ResManager.loadKDString("投标报价（不含税）", "TenderGradingUtil_16", "scm-bid-formplugin", new Object[] {}));

        // The remaining columns are stored as text, including float_scale, sectionname and the
        // action column.
        registerStringProp(entryType, "purdetail",
            ResManager.loadKDString("报价明细", "TenderGradingUtil_17", "scm-bid-formplugin", new Object[] {}));
        registerStringProp(entryType, "supplier_illustration",
            ResManager.loadKDString("报价说明", "TenderGradingUtil_19", "scm-bid-formplugin", new Object[] {}));
        registerStringProp(entryType, "isfrombackbid",
            ResManager.loadKDString("是否来自投标", "TenderGradingUtil_18", "scm-bid-formplugin", new Object[] {}));
        registerStringProp(entryType, "sectionname",
            ResManager.loadKDString("标段名称", "TenderGradingUtil_5", "scm-bid-formplugin", new Object[] {}));
        registerStringProp(entryType, "float_scale",
            ResManager.loadKDString("本轮价格浮动比例", "TenderGradingUtil_24", "scm-bid-formplugin", new Object[] {}));
        registerStringProp(entryType, "gradeoperationcolumnap",
            ResManager.loadKDString("操作", "TenderGradingUtil_26", "scm-bid-formplugin", new Object[] {}));
    }

    /**
     * Text property for the suppliername_dark column, built the same way as registerSupplierName.
     */
    public void registerSupplierNameDark(EntryType entryType) {
        TextProp textProp = new TextProp();
        textProp.setName("suppliername_dark");
        textProp.setDisplayName(new LocaleString(
            ResManager.loadKDString("供应商名称", "TenderGradingUtil_4", "scm-bid-formplugin", new Object[] {})));
        // Marked DbIgnore, like every property registered in this class.
        textProp.setDbIgnore(true);
        textProp.setAlias("");
        entryType.registerSimpleProperty(textProp);
    }

    /**
     * Registers the business advice large-text property and then a companion text property with
     * the same caption, named with an added _tag suffix.
     */
    public void registerBsevalAdvice(EntryType entryType) {
        LargeTextProp largeTextProp = new LargeTextProp();
        // Caps the advice at 2000 characters.
        largeTextProp.setMaxLenth(2000);
        largeTextProp.setName("bsevaladvice");
        largeTextProp.setDisplayName(new LocaleString(
            ResManager.loadKDString("商务评标意见", "TenderGradingUtil_20", "scm-bid-formplugin", new Object[] {})));
        largeTextProp.setDbIgnore(true);
        largeTextProp.setAlias("");
        TextProp tagProp = new TextProp();
        tagProp.setDisplayName(new LocaleString(
            ResManager.loadKDString("商务评标意见", "TenderGradingUtil_20", "scm-bid-formplugin", new Object[] {})));
        tagProp.setName("bsevaladvice_tag");
        tagProp.setAlias("");
        tagProp.setDbIgnore(true);
        tagProp.setDefaultValue("");
        // The _tag companion is flagged as a system field and given an empty default.
        tagProp.setSysField(true);
        // The main property is registered first, then its _tag companion.
        entryType.registerSimpleProperty(largeTextProp);
        entryType.registerSimpleProperty(tagProp);
    }

    /**
     * Technical counterpart of registerBsevalAdvice, using the names techevaladvice and
     * techevaladvice_tag.
     */
    public void registerTechevalAdvice(EntryType entryType) {
        LargeTextProp largeTextProp = new LargeTextProp();
        largeTextProp.setMaxLenth(2000);
        largeTextProp.setName("techevaladvice");
        largeTextProp.setDisplayName(new LocaleString(
            ResManager.loadKDString("技术评标意见", "TenderGradingUtil_21", "scm-bid-formplugin", new Object[] {})));
        largeTextProp.setDbIgnore(true);
        largeTextProp.setAlias("");
        TextProp tagProp = new TextProp();
        tagProp.setDisplayName(new LocaleString(
            ResManager.loadKDString("技术评标意见", "TenderGradingUtil_21", "scm-bid-formplugin", new Object[] {})));
        tagProp.setName("techevaladvice_tag");
        tagProp.setAlias("");
        tagProp.setDbIgnore(true);
        tagProp.setDefaultValue("");
        tagProp.setSysField(true);
        entryType.registerSimpleProperty(largeTextProp);
        entryType.registerSimpleProperty(tagProp);
    }

    /**
     * BigIntProp behind the hidden bidopensectionid column.
     */
    public void registerOpenSectionId(EntryType entryType) {
        BigIntProp supplierProp = new BigIntProp();
        supplierProp.setName("bidopensectionid");
        supplierProp.setDisplayName(new LocaleString(
            ResManager.loadKDString("开标单标段ID", "TenderGradingUtil_3", "scm-bid-formplugin", new Object[] {})));
        supplierProp.setDbIgnore(true);
        supplierProp.setAlias("");
        entryType.registerSimpleProperty(supplierProp);
    }

    /**
     * BigIntProp behind the hidden supplier id column; its caption comes from the supplier-name
     * resource.
     */
    public void registerSupplierId(EntryType entryType) {
        BigIntProp supplierProp = new BigIntProp();
        supplierProp.setName("supplier");
        supplierProp.setDisplayName(new LocaleString(
            ResManager.loadKDString("供应商名称", "TenderGradingUtil_4", "scm-bid-formplugin", new Object[] {})));
        supplierProp.setDbIgnore(true);
        supplierProp.setAlias("");
        entryType.registerSimpleProperty(supplierProp);
    }

    /**
     * Text property behind the visible suppliername column.
     */
    public void registerSupplierName(EntryType entryType) {
        TextProp textProp = new TextProp();
        textProp.setName("suppliername");
        textProp.setDisplayName(new LocaleString(
            ResManager.loadKDString("供应商名称", "TenderGradingUtil_4", "scm-bid-formplugin", new Object[] {})));
        textProp.setDbIgnore(true);
        textProp.setAlias("");
        entryType.registerSimpleProperty(textProp);
    }

    /**
     * Shared by both conclusion columns. key picks techevalresult or busevalresult, and name is
     * the already-localized caption.
     */
    public void registerTechOrBsEvalResult(EntryType entryType, String key, String name) {
        ComboProp comboProp = new ComboProp();
        // Options "1" and "0", matching the ComboItems of the layout dropdowns.
        List<ValueMapItem> comboItems = getValueMapItemList();
        comboProp.setComboItems(comboItems);
        comboProp.setName(key);
        comboProp.setDisplayName(new LocaleString(name));
        comboProp.setDbIgnore(true);
        comboProp.setAlias("");
        // 默认合格
        comboProp.setDefValue("1");
        // Both default setters get "1", the same default as the layout field, so a new row reads
        // as 合格 on either side.
        comboProp.setDefaultValue("1");
        entryType.registerSimpleProperty(comboProp);
    }

    /**
     * Registers two pass/fail properties per expert entry, named proficient_bus_ and
     * proficient_tech_ plus the expert id. This happens whatever the expert's technical or
     * commercial flags say.
     */
    public void registerProficient(EntryType entryType, DynamicObject bidOpen) {
        // Called only with a loaded bill. The collection and each proficient reference are then
        // used without null checks.
        DynamicObjectCollection proficientCol = bidOpen.getDynamicObjectCollection("bidopen_proficient");
        for (DynamicObject proficientEntry : proficientCol) {
            DynamicObject proficient = proficientEntry.getDynamicObject("proficient");
            String proficientBusKey = "proficient_bus_" + proficient.getString("id");
            String proficientTechKey = "proficient_tech_" + proficient.getString("id");
            // 商务标
            List<ValueMapItem> comboItems = getValueMapItemList();
            ComboProp proficientBusComboProp = new ComboProp();
            proficientBusComboProp.setComboItems(comboItems);
            proficientBusComboProp.setName(proficientBusKey);
            // Empty caption here; the header the user sees is the expert name set on the layout
            // column.
            proficientBusComboProp.setDisplayName(new LocaleString(""));
            proficientBusComboProp.setDbIgnore(true);
            proficientBusComboProp.setAlias("");
            // Null defaults leave each expert's result empty until it is set, unlike the
            // conclusions, which start at "1".
            proficientBusComboProp.setDefValue(null);
            proficientBusComboProp.setDefaultValue(null);
            // 技术标
            ComboProp proficientTechComboProp = new ComboProp();
            proficientTechComboProp.setComboItems(comboItems);
            proficientTechComboProp.setName(proficientTechKey);
            proficientTechComboProp.setDisplayName(new LocaleString(""));
            proficientTechComboProp.setDbIgnore(true);
            proficientTechComboProp.setAlias("");
            proficientTechComboProp.setDefValue(null);
            proficientTechComboProp.setDefaultValue(null);
            /* 注册 */
            entryType.registerSimpleProperty(proficientBusComboProp);
            entryType.registerSimpleProperty(proficientTechComboProp);
        }
    }

    /**
     * Creates one DbIgnore IntegerProp named key, with caption name, and registers it on the
     * entry.
     */
    public void registerIntProp(EntryType entryType, String key, String name) {
        IntegerProp integerProp = new IntegerProp();
        integerProp.setName(key);
        integerProp.setDisplayName(new LocaleString(name));
        integerProp.setDbIgnore(true);
        integerProp.setAlias("");
        entryType.registerSimpleProperty(integerProp);
    }

    /**
     * Same pattern as registerIntProp for a DecimalProp. No scale is set, so the layout field
     * alone decides the decimals shown.
     */
    public void registerDecimalProp(EntryType entryType, String key, String name) {
        DecimalProp decimalProp = new DecimalProp();
        decimalProp.setName(key);
        decimalProp.setDisplayName(new LocaleString(name));
        decimalProp.setDbIgnore(true);
        decimalProp.setAlias("");
        entryType.registerSimpleProperty(decimalProp);
    }

    /**
     * Same pattern for a TextProp. It backs every text column that has no dedicated register
     * method.
     */
    public void registerStringProp(EntryType entryType, String key, String name) {
        TextProp otherTextProp = new TextProp();
        otherTextProp.setName(key);
        otherTextProp.setDisplayName(new LocaleString(name));
        otherTextProp.setDbIgnore(true);
        otherTextProp.setAlias("");
        entryType.registerSimpleProperty(otherTextProp);
    }

    /**
     * Builds two pass/fail ComboItems for the layout ComboFields: "1" 合格 first, then "0" 不合格. A
     * new list is built on each call.
     */
    public static List<ComboItem> getComboItemList() {
        List<ComboItem> comboItemList = new ArrayList<>();
        ComboItem comboItem1 = new ComboItem();
        comboItem1.setValue("1");
        comboItem1
            .setCaption(new LocaleString(ResManager.loadKDString("合格", "TenderGradingUtil_22", "scm-bid-formplugin", new Object[] {})));
        comboItemList.add(comboItem1);
        ComboItem comboItem2 = new ComboItem();
        comboItem2.setValue("0");
        comboItem2.setCaption(
            new LocaleString(ResManager.loadKDString("不合格", "TenderGradingUtil_23", "scm-bid-formplugin", new Object[] {})));
        comboItemList.add(comboItem2);
        return comboItemList;
    }

    /**
     * Same options as getComboItemList, but as ValueMapItems for ComboProp, so the layout and the
     * data agree on "1" and "0".
     */
    public static List<ValueMapItem> getValueMapItemList() {
        List<ValueMapItem> comboItems = new ArrayList<>();
        ValueMapItem valueMapItem0 = new ValueMapItem();
        valueMapItem0.setValue("1");
        valueMapItem0.setName(
            new LocaleString(ResManager.loadKDString("合格", "TenderGradingUtil_22", "scm-bid-formplugin", new Object[] {})));
        comboItems.add(valueMapItem0);
        ValueMapItem valueMapItem1 = new ValueMapItem();
        valueMapItem1.setValue("0");
        valueMapItem1.setName(
            new LocaleString(ResManager.loadKDString("不合格", "TenderGradingUtil_23", "scm-bid-formplugin", new Object[] {})));
        comboItems.add(valueMapItem1);
        return comboItems;
    }

    /**
     * Joins a prefix, a bid opening section id and a supplier id into one key string.
     */
    public static String getEvalResultKey(String prefix, Object bidOpenSectionId, String supplierId) {
        StringBuilder sb = new StringBuilder();
        // There is no separator between the prefix and the section id, only before the supplier
        // id. For example, prefix "tech", section 5 and supplier "9" give "tech5_9". A null
        // section id or supplier id is appended as the text "null".
        sb.append(prefix).append(bidOpenSectionId).append('_').append(supplierId);
        return sb.toString();
    }
}
