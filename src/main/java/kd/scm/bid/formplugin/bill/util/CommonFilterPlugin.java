/*
 * Adds filters to a bill list and to its common filter columns. setFilter appends, when the form
 * id is not blank, the filter from CommonFilterGenerator for the list's form, and for forms
 * outside a fixed ignore list a condition hiding rows whose status field, named by
 * BidAbortiveUtil, equals NOT_SHOW. filterColumnSetFilter acts only on four bidmode and purtype
 * name columns, reads through reflection the basedata entity type bound to the column, and appends
 * the common filter for that entity's form and app ids.
 */
package kd.scm.bid.formplugin.bill.util;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.scm.bid.common.util.bidabordrepair.BidAbortiveUtil;

/**
 * @description: 列表添加定制化
 **/

public class CommonFilterPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        BillList list = (BillList)e.getSource();
        // The app id stays null unless the list's entity type is a BillEntityType, and that null
        // is passed on to the generator.
        String appid = null;
        EntityType type = list.getEntityType();
        if(BillEntityType.class.isInstance(type))
            appid = ((BillEntityType)type).getAppId();
        String formId = list.getBillFormId();
        if (StringUtils.isNotBlank(formId)) {
            QFilter cf = CommonFilterGenerator.genCommonFilter(formId,appid);
            e.getQFilters().add(cf);
        }
        // The ignore list holds basic-data forms of both the bid and rebm apps; every other form
        // gets the NOT_SHOW condition.
        if(!getIngnoreFormIdList().contains(formId)){

            // The text before the first underscore is taken as a prefix, e.g. "bid_project" gives
            // "bid"; the full id and this prefix together let BidAbortiveUtil pick the status
            // field name.
            String formIdStr = formId.split("_")[0];
            String status = BidAbortiveUtil.getBillStatusName(formId,formIdStr);
            e.getQFilters().add(new QFilter(status, "!=", "NOT_SHOW"));
        }
    }

    /**
     * 获取忽略列表
     * @return list
     */
    protected List<String> getIngnoreFormIdList(){
        // Arrays.asList returns a fixed-size list, so callers must not add to it; being protected,
        // a subclass can override it to change which forms skip the NOT_SHOW condition.
        return Arrays.asList("bid_purtype", "rebm_purtype", "bid_purproject", "rebm_purproject","bid_bidmode", "rebm_bidmode",
            "bid_valuationmode", "rebm_valuationmode", "bid_evaluatedecideway", "rebm_evaluatedecideway",
            "bid_proficienttype", "rebm_proficienttype","bid_proficient", "rebm_proficient",
                "bid_proficient_f7", "rebm_proficient_f7");
    }


    /**
     * Column field names that receive the common filter; matching is exact string equality with
     * the column's field name.
     */
    private static final String[] fieldNames = new String[]{"bidmode.name","purtype.name","bidproject.bidmode.name","bidproject.purtype.name"};
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        Object source = args.getSource();
        if(CommonFilterColumn.class.isInstance(source)) {
            CommonFilterColumn cfc = (CommonFilterColumn)source;

            if (Arrays.stream(fieldNames).anyMatch(fn -> fn.equals(cfc.getFieldName()))) {
                try{
                    // 通过反射读取过滤列绑定的基础资料实体类型
                    Field field = FilterColumn.class.getDeclaredField("bindBaseDataEntityType");
                    // Opens access to the declared field so that get works whatever its
                    // visibility.
                    ReflectionUtils.makeAccessible(field);
                    MainEntityType baseType = (MainEntityType)field.get(cfc);
                    // A column with no bound basedata type adds no filter.
                    if(baseType!=null) {
                        String formId = baseType.getName();
                        String appId = baseType.getAppId();
                        if (StringUtils.isNotBlank(formId)) {
                            QFilter filter = CommonFilterGenerator.genCommonFilter(formId, appId);
                            args.getQFilters().add(filter);
                        }
                    }
                }catch (Exception e){
                    // Any reflection failure, such as the field not existing, is rethrown
                    // unchecked and aborts the filter setup.
                    throw  new RuntimeException(e);
                }
            }

        }
    }
}
