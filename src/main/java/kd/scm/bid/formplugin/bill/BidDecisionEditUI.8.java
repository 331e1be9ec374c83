package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.PurchaseModel;

public class BidDecisionEditUI extends BidBillEdit implements UploadListener, CellClickListener {
    /**
     * 自定义事件赋值
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Only the first change in the set is inspected; batch changes to several rows are handled
        // as if only this row changed.
        ChangeData cd = e.getChangeSet()[0];
        Object newVal = cd.getNewValue();
        Object oldVal = cd.getOldValue();
        //值没有改变则什么都不用做
        if (newVal != null && newVal.equals(oldVal)) {
            return;
        }

        String fieldKey = e.getProperty().getName();
        // 当评分改变后，重新计算排名
        if (StringUtils.equals("score", fieldKey)) {
            // 评标决定方式
            DynamicObject evaluatedecideway = ((DynamicObject) this.getModel().getDataEntity(true))
                    .getDynamicObject("evaluatedecideway");
            evaluatedecideway.getString("name");
            Long typeId = evaluatedecideway.getLong("id");
            // 各类最低评标价法
            if (typeId.equals(500440734785081344L) || typeId.equals(493255229064684544L)) {
                rangeSupplierEntry();
            }
            // 综合评估法
            else {
                rangeSupplierEntryByScore();
            }
        }
        // 最终含增值税标价
        if (StringUtils.equals("finalvat", fieldKey)) {
            sumAmount();
        }
        // 是否推荐
        if (StringUtils.equals("isrecommended", fieldKey)) {
            // A null new value skips syncing the final-detail flags but the totals are still
            // recalculated.
            if (newVal != null) {
                recommendedFieldChange((Boolean) newVal);
            }
            sumAmount();
            // 设置推荐单位
            DynamicObject project = (DynamicObject) this.getModel().getValue("bidproject");
            if (project == null) {
                return;
            }
            // 获取采购项目类型的是否允许推荐多个中标单位属性值
            String purTypeId = project.getString("purtype.id");
            DynamicObject purType = BusinessDataServiceHelper
                    .loadSingle(purTypeId, FormTypeConstants.getFormConstant("purtype", this.getClass()), "enablemultiunitwon");
            Boolean enableMultiUnitWon = purType == null ? false : purType.getBoolean("enablemultiunitwon");
            String purModel = project.getString("purmodel");
            boolean isStrategy = PurchaseModel.StrategySourcing.getVal().equals(purModel);
            // 是否允许推荐多个中标单位为否，并且不是策略寻源才执行，否则不执行
            if (enableMultiUnitWon || isStrategy) {
                return;
            }
            int index = cd.getRowIndex();
            // A row index of -1 means the change was not on an entry row, so there is no row to
            // keep as the only recommended one.
            if (index == -1) {
                return;
            }
            // Unboxing throws if newVal is null, which the earlier null check does not guard on
            // this path.
            setIsRecommendedStatus((Boolean) newVal, index);
        }
        // 评标决定方式
        if (StringUtils.equals("evaluatedecideway", fieldKey)) {
            setScoreByDecideWay();
            if (newVal != null) {
                // 评标决定方式
                ((DynamicObject) newVal).getString("name");
                Long typeId = ((DynamicObject) newVal).getLong("id");
                // 各类最低评标价法
                if (typeId.equals(500440734785081344L) || typeId.equals(493255229064684544L)) {
                    rangeSupplierEntry();
                }
                // 综合评估法
                else {
                    rangeSupplierEntryByScore();
                }
            }
        }
        if (StringUtils.equals("finalrate", fieldKey)) {
            // When a non-zero score exists under the decision way that hides scores, ranking by
            // final rate is skipped so the score-based order is kept.
            if(isExistScore()){
                return;
            }
            // 排名
            rangeSupplierEntryByFinalrate();
        }
        if (StringUtils.equals("finalprice", fieldKey) || StringUtils.equals("finaltaxrate", fieldKey)) {
            DynamicObject bidDecision = (DynamicObject) this.getModel().getDataEntity(true);
            EntryGrid sectionEntryGrid = (EntryGrid) this.getView().getControl("bidsection");
            AbstractGrid.GridState sectionEntryState = sectionEntryGrid.getEntryState();
            int sectionEntryFocusRow = sectionEntryState.getFocusRow();
            EntryGrid supplierEntryGrid = (EntryGrid) this.getView().getControl("supplierentry");
            AbstractGrid.GridState supplierEntryState = supplierEntryGrid.getEntryState();
            int supplierEntryFocusRow = supplierEntryState.getFocusRow();
            DynamicObject sectionEntryRow = bidDecision.getDynamicObjectCollection("bidsection").get(sectionEntryFocusRow);
            // The focused supplier is remembered by its supplier id rather than row index, because
            // re-ranking below rebuilds and reorders the rows.
            String FocusRowid = null;
            if (supplierEntryFocusRow > -1) {
                DynamicObject supplierEntryRow = sectionEntryRow.getDynamicObjectCollection("supplierentry").get(supplierEntryFocusRow);
                DynamicObject supplier = supplierEntryRow.getDynamicObject("supplier");
                FocusRowid = supplier.getString("id");
            }
            if (StringUtils.equals("finalprice", fieldKey)) {

                //修改最终标价后，按评标决定方式重新排名
                DynamicObject evaluatedecideway = ((DynamicObject) this.getModel().getDataEntity(true))
                        .getDynamicObject("evaluatedecideway");
                evaluatedecideway.getString("name");
                Long typeId = evaluatedecideway.getLong("id");
                // 各类最低评标价法
                if (typeId.equals(500440734785081344L) || typeId.equals(493255229064684544L)) {
                    rangeSupplierEntry();
                }
                // 综合评估法
                else {
                    rangeSupplierEntryByScore();
                }

            }
            DynamicObjectCollection supplierentry = getModel().getEntryEntity("supplierentry");
            DynamicObject supplierEntryRow = null;
            // onRow ends as the index of the matching row; if no row matches it is the last index,
            // which is why supplierEntryRow must also be non-null before use.
            int onRow = -1;
            for (DynamicObject dynamicObject : supplierentry) {
                onRow++;
                if (FocusRowid != null && FocusRowid.equals(dynamicObject.getDynamicObject("supplier").getString("id"))) {
                    supplierEntryRow = dynamicObject;
                    break;
                }
            }

            if (onRow > -1 && supplierEntryRow != null) {
                BigDecimal finalprice = supplierEntryRow.getBigDecimal("finalprice");
                BigDecimal finaltaxrate = supplierEntryRow.getBigDecimal("finaltaxrate");
                // The tax rate is stored as a percentage, e.g. 13 becomes 0.13.
                finaltaxrate = finaltaxrate.divide(new BigDecimal("100"));
                BigDecimal finaltax = BigDecimal.ZERO;
                BigDecimal finalnotTaxTenderPrice = BigDecimal.ZERO;
                if (finaltaxrate.compareTo(BigDecimal.ZERO) > 0 && finalprice.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal multiplyNumber = finalprice.multiply(finaltaxrate);
                    BigDecimal addNumbner = finaltaxrate.add(new BigDecimal(1));
                    // Tax is backed out of the tax-inclusive price: 1130 × 0.13 / 1.13 = 130.00,
                    // rounded to 2 places with mode 4 (half-up), giving 1000.00 excluding tax.
                    finaltax = multiplyNumber.divide(addNumbner, 2, 4);
                    finalnotTaxTenderPrice = finalprice.subtract(finaltax);
                    this.getModel().setValue("finalvat", finaltax, onRow);
                    this.getModel().setValue("finalexceptvat", finalnotTaxTenderPrice, onRow);
                    this.getView().updateView("supplierentry");
                } else if (finalprice.compareTo(BigDecimal.ZERO) == 0) {
                    this.getModel().setValue("finalvat", BigDecimal.ZERO, onRow);
                    this.getModel().setValue("finalexceptvat", BigDecimal.ZERO, onRow);
                    this.getView().updateView("supplierentry");
                } else if (finaltaxrate.compareTo(BigDecimal.ZERO) == 0) {
                    // These are set on the row object directly rather than through the model, so
                    // no property-changed event fires for finalvat here, unlike the branch above.
                    supplierEntryRow.set("finalvat", BigDecimal.ZERO);
                    supplierEntryRow.set("finalexceptvat", finalprice);
                    this.getView().updateView("supplierentry");
                }
            }
            // Totals are refreshed after the derived amounts change; the return stops the
            // declared-amount handling from running for price or rate edits.
            sumAmount();
            return;
        }
        if (StringUtils.equals(fieldKey, "declareamount")) {
            //申报金额合计
            BigDecimal basePrice = BigDecimal.ZERO;
            DynamicObject dataEntity = (DynamicObject) this.getView().getModel().getDataEntity(true);
            // 开标结果
            EntryGrid entryEntityGrid = (EntryGrid) this.getControl("bottomentry");
            entryEntityGrid.getSelectRows();
            // 标段
            DynamicObjectCollection bottomSectionColl = dataEntity.getDynamicObjectCollection("bottomsection");
            // Every node in every bottom section is reset: its final audited amount is overwritten
            // by its declared amount, and all declared amounts sum into the base price.
            for (int i = 0; i < bottomSectionColl.size(); i++) {
                DynamicObject bidBottomSection = (DynamicObject) bottomSectionColl.get(i);
                DynamicObjectCollection openBottomEntryColl = bidBottomSection.getDynamicObjectCollection("bottomentry");
                for (int j = 0; j < openBottomEntryColl.size(); j++) {
                    DynamicObject openBottomEntry = (DynamicObject) openBottomEntryColl.get(j);
                    //最终审定金额=节点的申报金额
                    openBottomEntry.set("finalauditamount", openBottomEntry.getBigDecimal("declareamount"));
                    //重算申报金额合计
                    basePrice = basePrice.add(openBottomEntry.getBigDecimal("declareamount"));
                }
            }
            //重新计算后的基准价覆盖原基准价
            dataEntity.set("baseprice", basePrice);
            this.getView().updateView("baseprice");
            this.getView().updateView("bottomentry");
        }
    }

    /**
     * Copies the recommended flag from the focused supplier row onto every final-detail row of the
     * same section with the same supplier.
     */
    protected void recommendedFieldChange(boolean newVal) {
        EntryGrid supplierentryGrid = (EntryGrid) this.getView().getControl("supplierentry");
        int focusRow = supplierentryGrid.getEntryState().getFocusRow();
        // Without a focused supplier row there is no row to read the supplier from, so nothing is
        // synced.
        if (focusRow < 0) {
            return;
        }
        DynamicObject dataEntity = getModel().getDataEntity(true);
        EntryGrid bidsectionEntry = (EntryGrid) this.getView().getControl("bidsection");
        int sectionfocusRow = bidsectionEntry.getEntryState().getFocusRow();
        if (sectionfocusRow < 0) {
            // With no focused section the first section is used, so at least one section row must
            // exist.
            sectionfocusRow = 0;
        }
        DynamicObject bidsection = dataEntity.getDynamicObjectCollection("bidsection").get(sectionfocusRow);

        DynamicObjectCollection supplierentry = bidsection.getDynamicObjectCollection("supplierentry");

        DynamicObject entry = supplierentry.get(focusRow);

        //单位id
        long supplier = (long) ((DynamicObject) entry.getDynamicObject("supplier")).getPkValue();

        DynamicObjectCollection supfinaldetail = bidsection.getDynamicObjectCollection("supfinaldetail");
        supfinaldetail.forEach(supEntry -> {
            DynamicObject lpursupplier = supEntry.getDynamicObject("lpursupplier");
            if (lpursupplier == null) {
                return;
            }
            //同一个单位
            if (supplier == (long) lpursupplier.getPkValue()) {
                supEntry.set("recommendedflag", (boolean) newVal);
            }
        });
        getView().updateView("supfinaldetail");
    }

    /**
     * 统计金额
     */
    private void sumAmount() {
        // 金额合计
        BigDecimal amt = BigDecimal.ZERO;
        // 不含税金额合计
        BigDecimal amtExceptVat = BigDecimal.ZERO;

        DynamicObjectCollection bidSection = getModel().getEntryEntity("bidsection");
        for (int i = 0; i < bidSection.size(); i++) {
            DynamicObjectCollection supplierEntry = bidSection.get(i).getDynamicObjectCollection("supplierentry");
            if (supplierEntry != null && supplierEntry.size() > 0) {
                for (int j = 0; j < supplierEntry.size(); j++) {
                    if (supplierEntry.get(j).getBoolean("isrecommended")) {
                        BigDecimal fp = supplierEntry.get(j).getBigDecimal("finalprice");
                        if (fp != null) {
                            amt = amt.add(fp);
                        }
                        BigDecimal fev = supplierEntry.get(j).getBigDecimal("finalexceptvat");
                        if (fev != null) {
                            amtExceptVat = amtExceptVat.add(fev);
                        }
                    }
                }
            }
        }
        this.getModel().setValue("amount", amt);
        this.getModel().setValue("exctaxamount", amtExceptVat);
    }

    /**
     * 设置是否推荐状态
     */
    private void setIsRecommendedStatus(boolean newVal, int index) {
        if (newVal) {
            int size = getModel().getEntryEntity("supplierentry").size();
            for (int i = 0; i < size; i++) {
                if (i != index) {
                    // Each setValue fires a property change on isrecommended with false, which
                    // recomputes totals but skips the exclusive clearing because the value is
                    // false.
                    getModel().setValue("isrecommended", false, i);
                }
            }
            // 刷新供应商分录
            this.getView().updateView("supplierentry");
            if (needFlagNewSupplier()) {
                updateBackCroundColour();
            }
        }
    }

    /**
     * 排名
     */
    public void rangeSupplierEntry() {
        // 获取供应商集合
        DynamicObjectCollection ses = getModel().getEntryEntity("supplierentry");
        // The list is a detached copy of the rows, so sorting it leaves the grid order untouched
        // until ses is rebuilt below.
        List<DynamicObject> scoreList = ses.stream().collect(Collectors.toList());

        // 根据最终标价升序排序，标价相同按供应商id排序
        scoreList.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                // 比较最终标价
                BigDecimal aver3 = (BigDecimal) o1.getBigDecimal("finalprice");
                BigDecimal aver4 = (BigDecimal) o2.getBigDecimal("finalprice");
                // 比较供应商id
                if(aver3.compareTo(aver4) == 0){
                    DynamicObject supplier1 = (DynamicObject) o1.get("supplier");
                    DynamicObject supplier2 = (DynamicObject) o2.get("supplier");
                    String id1 = supplier1.getString("id");
                    String id2 = supplier2.getString("id");
                    return id1.compareTo(id2) > 0 ? 1 : -1;
                }
                return aver3.compareTo(aver4) > 0 ? 1 : -1;
            }
        });


        // 存放中转排名
        Map<String, Integer> sortMap = new HashMap<String, Integer>(16);
        for (int i = 0; i < scoreList.size(); i++) {
            DynamicObject se = scoreList.get(i);
            StringBuilder builder = new StringBuilder();
            DynamicObject supplier1 = (DynamicObject) se.get("supplier");
            String id1 = supplier1.getString("id");
            // The key is the price text followed by the supplier id, so rows only share a rank if
            // both match; with distinct suppliers every row gets its own position, e.g. prices
            // 100, 100, 120 give ranks 1, 2, 3.
            builder.append(se.getString("finalprice")).append(id1);
            // 判断map中是否存在排名，如果存在则不重新赋值排名
            if (!sortMap.containsKey(builder.toString())) {
                // 定义临时 存放当前排名
                sortMap.put(builder.toString(), i + 1);
            }
        }

        // Ranks are written back to the rows in their current order first, because the next sort
        // reads "range" from the model rows.
        for (int i = 0; i < ses.size(); i++) {
            // 获取当前行实体
            DynamicObject entry = getModel().getEntryRowEntity("supplierentry", i);
            DynamicObject supplier1 = (DynamicObject) entry.get("supplier");
            String id1 = supplier1.getString("id");
            String key = entry.getString("finalprice") + id1;
            Integer temp = sortMap.get(key);
            if (temp != null) {
                getModel().setValue("range", temp, i);
            }
        }

        //根据当前动态对象的range进行重新排序
        scoreList = getModel().getEntryEntity("supplierentry").stream().collect(Collectors.toList());
        scoreList.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                // 比较Int
                int aver1 = o1.getInt("range");
                int aver2 = o2.getInt("range");
                // Never returns 0, so equal ranks keep no guaranteed order; subtraction is fine
                // here because ranks are small positive positions.
                return (aver1 - aver2) > 0 ? 1 : -1;
            }
        });

        //清空ses
        ses.clear();
        for (int i = 0; i < scoreList.size(); i++) {
            DynamicObject entry = ses.addNew();
            copy(scoreList.get(i), entry, i);
        }

        // After the rebuild the row objects are new, so ranks are reset to 0 and then looked up
        // again by the same price+supplier key; a row whose key text changed keeps 0.
        for (int i = 0; i < ses.size(); i++) {
            getModel().setValue("range", 0, i);
            // 获取当前行实体
            DynamicObject entry = getModel().getEntryRowEntity("supplierentry", i);
            DynamicObject supplier1 = (DynamicObject) entry.get("supplier");
            String id1 = supplier1.getString("id");
            String key = entry.getString("finalprice") + id1;
            Integer integer = sortMap.get(key);
            if (integer != null) {
                getModel().setValue("range", integer, i);
            }
        }

        this.getView().updateView("supplierentry");
    }

    /**
     * 是否存在非零评分
     */
    public boolean isExistScore() {
        DynamicObject decide = (DynamicObject) getModel().getValue("evaluatedecideway");
        if (decide != null) {
            Long decideId = decide.getLong("id");
            if (decideId.longValue() != getDecideWayToWhetherHideScore().longValue()) {
                return false;
            }
        }
        DynamicObjectCollection ses = getModel().getEntryEntity("supplierentry");
        for (DynamicObject se : ses) {
            BigDecimal score = se.getBigDecimal("score");
            // Null and zero scores both count as no score.
            if (score != null && score.compareTo(BigDecimal.ZERO) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 按评分排名
     */
    public void rangeSupplierEntryByScore() {
        // 获取供应商集合
        DynamicObjectCollection ses = getModel().getEntryEntity("supplierentry");
        List<DynamicObject> scoreList = ses.stream().collect(Collectors.toList());

        // 根据评分进行降序排序 大的在前，小的在后方
        scoreList.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                BigDecimal aver1 = o1.getBigDecimal("score");
                BigDecimal aver2 = o2.getBigDecimal("score");
                return aver1.compareTo(aver2) < 0 ? 1 : -1;
            }
        });

        // 评分相同时，按最终标价升序，标价相同按供应商id排序
        scoreList.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                BigDecimal aver1 = o1.getBigDecimal("score");
                BigDecimal aver2 = o2.getBigDecimal("score");
                if (aver1.compareTo(aver2) == 0) {
                    BigDecimal aver3 = o1.getBigDecimal("finalprice");
                    BigDecimal aver4 = o2.getBigDecimal("finalprice");
                    if (aver3.compareTo(aver4) == 0) {
                        DynamicObject supplier1 = (DynamicObject) o1.get("supplier");
                        DynamicObject supplier2 = (DynamicObject) o2.get("supplier");
                        String id1 = supplier1.getString("id");
                        String id2 = supplier2.getString("id");
                        return id1.compareTo(id2) > 0 ? 1 : -1;
                    }
                    return aver3.compareTo(aver4) > 0 ? 1 : -1;
                }
                return 0;
            }
        });

        // 存放中转排名
        Map<String, Integer> sortMap = new HashMap<String, Integer>(16);
        for (int i = 0; i < scoreList.size(); i++) {
            DynamicObject se = scoreList.get(i);
            StringBuilder builder = new StringBuilder();
            DynamicObject supplier1 = (DynamicObject) se.get("supplier");
            String id1 = supplier1.getString("id");
            // The key joins score text, price text and supplier id, so equal ranks need all three
            // to match exactly as text; e.g. "80.00" and "80" would differ.
            builder.append(se.getString("score")).append(se.getString("finalprice")).append(id1);
            // 判断map中是否存在排名，如果存在则不重新赋值排名
            if (!sortMap.containsKey(builder.toString())) {
                sortMap.put(builder.toString(), i + 1);
            }
        }

        for (int i = 0; i < ses.size(); i++) {
            // 获取当前行实体
            DynamicObject entry = getModel().getEntryRowEntity("supplierentry", i);
            DynamicObject supplier1 = (DynamicObject) entry.get("supplier");
            String id1 = supplier1.getString("id");
            String key = entry.getString("score") + entry.getString("finalprice") + id1;
            Integer temp = sortMap.get(key);
            if (temp != null) {
                getModel().setValue("range", temp, i);
            }
        }

        //根据当前动态对象的range进行重新排序
        scoreList = getModel().getEntryEntity("supplierentry").stream().collect(Collectors.toList());
        scoreList.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                int aver1 = o1.getInt("range");
                int aver2 = o2.getInt("range");
                return (aver1 - aver2) > 0 ? 1 : -1;
            }
        });

        //清空ses
        ses.clear();
        for (int i = 0; i < scoreList.size(); i++) {
            DynamicObject entry = ses.addNew();
            copy(scoreList.get(i), entry, i);
        }

        for (int i = 0; i < ses.size(); i++) {
            getModel().setValue("range", 0, i);
            // 获取当前行实体
            DynamicObject entry = getModel().getEntryRowEntity("supplierentry", i);
            DynamicObject supplier1 = (DynamicObject) entry.get("supplier");
            String id1 = supplier1.getString("id");
            String key = entry.getString("score") + entry.getString("finalprice") + id1;
            Integer integer = sortMap.get(key);
            if (integer != null) {
                getModel().setValue("range", integer, i);
            }
        }

        this.getView().updateView("supplierentry");
    }

    /**
     * 复制明细数据数据
     */
    protected void copy(final DynamicObject item, final DynamicObject entry, int i) {
        // Sequence follows the new position, 1-based, rather than the copied row's value.
        entry.set("seq", i + 1);
        entry.set("id", item.get("id"));
        entry.set("supplier", item.get("supplier"));
        entry.set("score", item.get("score"));
        entry.set("range", item.get("range"));
        entry.set("winorder", item.get("winorder"));
        entry.set("isrecommended", item.get("isrecommended"));
        entry.set("finalprice", item.get("finalprice"));
        entry.set("finaltaxrate", item.get("finaltaxrate"));
        entry.set("finalvat", item.get("finalvat"));
        entry.set("finalexceptvat", item.get("finalexceptvat"));
        entry.set("tenderprice", item.get("tenderprice"));
        entry.set("tendertaxrate", item.get("tendertaxrate"));
        entry.set("tendervat", item.get("tendervat"));
        entry.set("tenderexceptvat", item.get("tenderexceptvat"));
        entry.set("finalrate", item.get("finalrate"));
        entry.set("rate", item.get("rate"));
        DynamicObjectCollection techfile_new = item.getDynamicObjectCollection("techfile_new");
        DynamicObjectCollection commfile_new = item.getDynamicObjectCollection("commfile_new");
        DynamicObjectCollection techfile_new_entry = entry.getDynamicObjectCollection("techfile_new");
        DynamicObjectCollection commfile_new_entry = entry.getDynamicObjectCollection("commfile_new");
        // Attachment collections are rebuilt row by row from their base-data ids, because the new
        // row starts with empty collections.
        techfile_new.forEach(attachment -> {
            DynamicObject dynamicObject = techfile_new_entry.addNew();
            dynamicObject.set("fbasedataid", attachment.get("fbasedataid"));
        });
        commfile_new.forEach(attachment -> {
            DynamicObject dynamicObject = commfile_new_entry.addNew();
            dynamicObject.set("fbasedataid", attachment.get("fbasedataid"));
        });
        entry.set("commentdetail", item.get("commentdetail"));
        entry.set("comment", item.get("comment"));
        entry.set("techrounds", item.get("techrounds"));
        entry.set("bussrounds", item.get("bussrounds"));
    }
}
