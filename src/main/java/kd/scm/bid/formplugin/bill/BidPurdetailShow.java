/*
 * Fills the "supbackdetail" entry with one supplier's quoted purchase detail rows and then hides
 * columns to suit the project's purchase type. afterCreateNewData loads the detail-show record
 * named by the "pkId" custom parameter and copies the project currency from it. It picks a field
 * list by service app, and createEntry then dispatches on the record's quotesource to one of four
 * builders that append rows from the matching source document. afterBindData reloads the same
 * record and its project to decide which grid columns stay visible. Service app "bid" maps entity
 * prefixes to "bid" and "ten"; any other app maps them to "rebm" and "resp".
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;

/**
 * 采购信息明细显示插件
 *
 */
public class BidPurdetailShow extends AbstractBillPlugIn {

    /**
     * Field keys copied from each source supplier detail row into a new supbackdetail row when the
     * form runs under the "bid" app, so every key must exist on both the source row and the target
     * entry.
     */
    String[] supbackDetails = new String[]{"purentrycontent", "purentryproject", "materialid", "materialdes", "baseunit",
            "qty", "inclutaxprice", "inclutaxamount", "bd_taxrate", "taxrate", "taxamount", "excepttaxamount", "costrate"};

    /**
     * Field list used under any app other than "bid"; it adds "resourceitem" and holds the same
     * keys otherwise, in a different order.
     */
    String[] rebmbackDetails = new String[]{"purentrycontent", "purentryproject",
            "resourceitem", "materialid", "materialdes",
            "baseunit", "qty", "inclutaxprice",
            "inclutaxamount", "taxrate", "taxamount", "excepttaxamount", "costrate", "bd_taxrate"};

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection supbackdetail = dataEntity.getDynamicObjectCollection("supbackdetail");
        // Clearing first means the builders below append onto an empty entry, so the grid shows
        // only rows from this record's source.
        supbackdetail.clear();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // "pkId" carries the primary key of the detail-show record, and the caller must pass it
        // because every later step reads from that record.
        Object projectID = showParameter.getCustomParam("pkId");
        // 报名信息明细查看
        DynamicObject decipurdetailshow = BusinessDataServiceHelper.loadSingle(projectID, getBidAppId() + "_decipurdetailshow");
        // 项目
        DynamicObject bidproject = decipurdetailshow.getDynamicObject("bidproject");
        if (bidproject != null) {
            // Only the currency field is loaded from the project, since currency is the only
            // project value copied onto the form here.
            DynamicObject bidPro = BusinessDataServiceHelper.loadSingle(bidproject.getPkValue(), getBidAppId() + "_project", "currency");
            if (bidPro != null) {
                dataEntity.set("currency", bidPro.get("currency"));
            }
        }

        String sourceid = decipurdetailshow.getString("sourceid");
        String quotesource = decipurdetailshow.getString("quotesource");
        // 标段 获取多语言
        String sectionname = decipurdetailshow.getLocaleString("sectionname").getLocaleValue();
        String entitytype = decipurdetailshow.getString("entitytype");
        // The supplier id is used only on the bustalk path, to keep the rows of this one supplier.
        Long idSupplier = decipurdetailshow.getDynamicObject("supplier").getLong("id");
        String[] details;
        // Any app id other than "bid" gets rebmbackDetails, so "resourceitem" is copied only
        // outside "bid".
        if (!StringUtils.equals("bid", this.getAppId())) {
            details = rebmbackDetails;
        } else {
            details = supbackDetails;
        }
        createEntry(quotesource, supbackdetail, sectionname, details, sourceid, idSupplier, entitytype);
    }

    /**
     * 获取服务id
     *
     * @return
     */
    public String getAppId() {
        String appName = this.getView().getFormShowParameter().getServiceAppId();
        return appName;
    }

    /**
     * 获取寻源服务id
     *
     * @return
     */
    public String getBidAppId() {
        // Entity names are built from this prefix, for example "rebm" + "_project" gives
        // "rebm_project"; every app id except "bid" yields "rebm".
        return getAppId().equals("bid") ? "bid" : "rebm";
    }

    /**
     * 获取在线应标服务id
     *
     * @return
     */
    public String getTenAppId() {
        // Prefix for online response entities, for example "ten_online_bid_detail" under "bid" and
        // "resp_online_bid_detail" under any other app.
        return getAppId().equals("bid") ? "ten" : "resp";
    }


    /**
     * 按报价来源生成采购信息明细
     *
     * @param quotesource   报价来源
     * @param supbackdetail 明细行
     * @param sectionname   标段名称
     * @param details       需复制的字段
     * @param sourceid      源ID
     * @param idSupplier    供应商
     * @param entitytype    实体类型
     */
    public void createEntry(String quotesource, DynamicObjectCollection supbackdetail, String sectionname,
                            String[] details, String sourceid, Long idSupplier, String entitytype) {
        // A quotesource that matches none of the three cases adds no rows, so the entry stays
        // empty after the clear in afterCreateNewData.
        switch (quotesource) {
            case "tenonline":
                SystemParamHelper.getSystemParameter(getBidAppId(), OrgUnitHelper.ROOT_ORG_ID,
                        "enable");
                createBackPurDetailEntryByTen(supbackdetail, details, sourceid);
                break;
            case "questionclarify":
                createBackPurDetailEntryByQue(supbackdetail, sectionname, details, sourceid);
                break;
            case "bustalk":
                // An entitytype of "rebm" or "bid" reads entitytype + "_bustalk" and keeps one
                // supplier's rows; any other entitytype reads the online bustalk entity and keeps
                // every supplier row of the section.
                if ("rebm".equals(entitytype) || "bid".equals(entitytype)) {
                    // 采购方向下游传的报价查看
                    createCloseBackPurDetailEntryByBus(supbackdetail, sectionname, details, sourceid, idSupplier, entitytype);
                } else {
                    createBackPurDetailEntryByBus(supbackdetail, sectionname, details, sourceid);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 在线应标对应的采购信息明细
     *
     * @param supbackdetail
     */
    public void createBackPurDetailEntryByTen(DynamicObjectCollection supbackdetail, String[] details, String sourceid) {
        // sourceid must hold a decimal long, because Long.valueOf throws NumberFormatException on
        // any other text; a missing document adds no rows.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(sourceid), getTenAppId() + "_online_bid_detail");
        if (dynamicObject != null) {
            DynamicObjectCollection supplierdetails = dynamicObject.getDynamicObjectCollection("supplierdetail");
            for (DynamicObject supplierdetail : supplierdetails) {
                DynamicObject backFinalDetailModel = supbackdetail.addNew();
                for (String key : details) {
                    // Rates are multiplied by 100 for display, for example a taxrate of 0.13
                    // becomes 13.00; every other key is copied as is.
                    if (!"taxrate".equals(key) && !"costrate".equals(key)) {
                        backFinalDetailModel.set(key, supplierdetail.get(key));
                    } else {
                        backFinalDetailModel.set(key, supplierdetail.getBigDecimal(key).multiply(new BigDecimal("100")));
                    }
                }
            }
        }
    }

    /**
     * 澄清留言对应的采购信息明细
     *
     * @param supbackdetail
     * @param sectionname
     */
    public void createBackPurDetailEntryByQue(DynamicObjectCollection supbackdetail, String sectionname, String[] details, String sourceid) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(sourceid), getTenAppId() + "_questionclarify");
        if (dynamicObject != null) {
            // Sections are matched by their name in the current locale, so only sections whose
            // text equals the record's section name contribute rows; a null sectionname adds none.
            DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("bidsection");
            for (DynamicObject dynamicObject1 : entry) {
                // 标段 获取多语言
                String sectionname1 = dynamicObject1.getLocaleString("sectionname").getLocaleValue();
                if (sectionname != null && sectionname.equals(sectionname1)) {
                    DynamicObjectCollection supplierdetails = dynamicObject1.getDynamicObjectCollection("supplierdetail");
                    for (DynamicObject supplierdetail : supplierdetails) {
                        DynamicObject backFinalDetailModel = supbackdetail.addNew();
                        for (String key : details) {
                            if (!"taxrate".equals(key) && !"costrate".equals(key)) {
                                backFinalDetailModel.set(key, supplierdetail.get(key));
                            } else {
                                backFinalDetailModel.set(key, supplierdetail.getBigDecimal(key).multiply(new BigDecimal("100")));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 采购方下游查看报价，对应的采购信息明细
     *
     * @param supbackdetail
     * @param sectionname
     * @param details
     * @param sourceid
     */
    public void createBackPurDetailEntryByBus(DynamicObjectCollection supbackdetail, String sectionname, String[] details, String sourceid) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(sourceid), getTenAppId() + "_onlie_bustalk");
        if (dynamicObject != null) {
            DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entry");
            for (DynamicObject dynamicObject1 : entry) {
                // Here the section name is read with getString, not as a locale value, and the
                // copy below moves taxrate and costrate without the ×100 scaling that the other
                // builders apply.
                String sectionname1 = dynamicObject1.getString("sectionname");
                if (sectionname != null && sectionname.equals(sectionname1)) {
                    DynamicObjectCollection supplierdetails = dynamicObject1.getDynamicObjectCollection("supplierdetail");
                    for (DynamicObject supplierdetail : supplierdetails) {
                        DynamicObject backFinalDetailModel = supbackdetail.addNew();
                        for (String key : details) {
                            backFinalDetailModel.set(key, supplierdetail.get(key));
                        }
                    }
                }
            }
        }
    }

    /**
     * 供应商向上游查看回传报价，对应的采购信息明细
     *
     * @param supbackdetail
     * @param sectionname
     * @param details
     * @param sourceid
     * @param idSupplier
     * @param entitytype
     */
    public void createCloseBackPurDetailEntryByBus(DynamicObjectCollection supbackdetail, String sectionname, String[] details, String sourceid, Long idSupplier, String entitytype) {
        // The entity comes from entitytype, for example "rebm" gives "rebm_bustalk", rather than
        // from the app prefix.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(sourceid), entitytype + "_bustalk");
        if (dynamicObject != null) {
            DynamicObjectCollection bidsectionCol = dynamicObject.getDynamicObjectCollection("bidsection");
            for (DynamicObject bidsection : bidsectionCol) {
                String bussectionname = bidsection.getString("sectionname");
                if (bussectionname.equals(sectionname)) {
                    DynamicObjectCollection ssupplierdetailCol = bidsection.getDynamicObjectCollection("supplierdetail");
                    for (DynamicObject supplierdetail : ssupplierdetailCol) {
                        DynamicObject supplier = supplierdetail.getDynamicObject("pursupplier");
                        Long idsup = supplier.getLong("id");
                        // Long.equals compares by value, so only detail rows whose pursupplier id
                        // equals the record's supplier add a row.
                        if (idsup.equals(idSupplier)) {
                            DynamicObject backFinalDetailModel = supbackdetail.addNew();
                            for (String key : details) {
                                if ("taxrate".equals(key)) {
                                    // Tax rate comes from the source key "staxrate", not
                                    // "taxrate", and is scaled by 100, so 0.09 becomes 9.00.
                                    backFinalDetailModel.set(key, supplierdetail.getBigDecimal("staxrate").multiply(new BigDecimal("100")));
                                } else if ("costrate".equals(key)) {
                                    // Cost rate is taken from the section's supplierentry row for
                                    // the same supplier ("newrate" × 100), not from the detail
                                    // row; if several rows match the last one wins, and if none
                                    // match costrate stays unset.
                                    DynamicObjectCollection supplierentryCol = bidsection.getDynamicObjectCollection("supplierentry");
                                    for (DynamicObject supplierentry : supplierentryCol) {
                                        DynamicObject supplierEn = supplierentry.getDynamicObject("supplier");
                                        Long idsupEn = supplierEn.getLong("id");
                                        if (idsupEn.equals(idSupplier)) {
                                            backFinalDetailModel.set("costrate", supplierentry.getBigDecimal("newrate").multiply(new BigDecimal("100")));
                                        }
                                    }
                                } else {
                                    backFinalDetailModel.set(key, supplierdetail.get(key));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Column visibility is set after binding, once the grid controls exist.
        setPurTypeModelStatus();
    }

    /**
     * 根据材料/服务/混合类型，显示不同的采购信息明细
     */
    private void setPurTypeModelStatus() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object projectID = showParameter.getCustomParam("pkId");
        // 报名信息明细查看
        DynamicObject decipurdetailshow = BusinessDataServiceHelper.loadSingle(projectID, getBidAppId() + "_decipurdetailshow");
        // 项目
        DynamicObject bidproject = decipurdetailshow.getDynamicObject("bidproject");
        // A detail-show record without a project keeps the default column layout, as
        // afterCreateNewData also tolerates it.
        if (bidproject == null) {
            return;
        }
        Object pkValue = bidproject.getPkValue();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, getBidAppId() + "_project");
        dynamicObject.getBoolean("ismaterialpur");
        boolean isratebidding = dynamicObject.getBoolean("isratebidding");
        int bidType = dynamicObject.getInt("bidtype"); //采购类别
        // Any non-zero bidtype hides purentrycontent and costrate and adjusts two columns; zero
        // hides the material columns instead.
        if (bidType != 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"purentrycontent", "costrate"});
            EntryGrid supbackdetailGrid = (EntryGrid) this.getControl("supbackdetail");
            supbackdetailGrid.setColumnProperty("inclutaxamount", "l", 55);
            supbackdetailGrid.setColumnProperty("taxrate", "l", 55);
            // Under rebm, bidtype 1 hides the resource columns and any other non-zero type hides
            // the material columns, so only one of the two column sets remains.
            if (StringUtils.equals("rebm", this.getBidAppId())) {
                if (bidType == 1) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"resourceitem", "resitemname", "resourcemodel", "resourceunit"});
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"materialname", "materialid", "model", "unit"});
                }
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"materialid", "materialname", "materialdes",
                    "model", "unit", "baseunit", "qty", "inclutaxprice", "bd_taxrate"});
            if (StringUtils.equals("rebm", this.getBidAppId())) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"resourceitem", "resitemname", "resourcemodel", "resourceunit"});
            }
            // With bidtype 0, non-rate bidding hides costrate, while rate bidding keeps costrate
            // and hides the amount and tax columns.
            if (!isratebidding) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"costrate"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"inclutaxamount",
                        "taxrate", "taxamount", "excepttaxamount"});
            }
        }
    }
}
