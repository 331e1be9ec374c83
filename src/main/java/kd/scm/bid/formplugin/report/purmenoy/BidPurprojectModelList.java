/*
 * Builds a purchasing-mode statistics report for the bid app, one row per purchasing organisation
 * plus an optional 合计 total row. query turns the user's filter items into a QFilter on the
 * report-data entity, narrows it to the organisations the current user may see, then aggregates
 * the rows in memory. getColumns returns one column group per bid mode, either the modes the user
 * picked or all of them, and query passes it to BidPurprojectConst.groupSql, so the SQL and the
 * displayed columns come from the same mode list. createPurTypeGroupColumn gives each group four
 * child columns whose keys are a constant prefix plus the mode id.
 */
package kd.scm.bid.formplugin.report.purmenoy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 项目采购方式统计
 */

public class BidPurprojectModelList extends AbstractReportListDataPlugin {
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object preObj) throws Throwable {

        // Each recognised property name adds one AND condition to the base filter; items with
        // other property names are ignored.
        List<FilterItemInfo> filterItemList = reportQueryParam.getFilter().getFilterItems();
        // Base condition: only records of this app's report-data type whose decisionstatus is
        // "crs".
        QFilter qFilter = new QFilter("entitytypeid", "=", getAppId() + "_report_data");
        qFilter.and(new QFilter("decisionstatus", "=", "crs"));
        FilterItemInfo orgFilterItem = null;
        for (FilterItemInfo filterItemInfo : filterItemList) {
            if ("orgfilter.id".equals(filterItemInfo.getPropName())) {
                orgFilterItem = filterItemInfo;
                // The item's own compare type is kept, so whatever operator the filter panel chose
                // applies to org.id.
                qFilter.and(new QFilter("org.id", filterItemInfo.getCompareType(), filterItemInfo.getValue()));
            } else if ("orgfilter.name".equals(filterItemInfo.getPropName())) {
                qFilter.and(new QFilter("org.name", filterItemInfo.getCompareType(), filterItemInfo.getValue()));
            }else if("bidmode.id".equals(filterItemInfo.getPropName())) {
                // Mode ids always use "in", whatever compare type the item carries, because the
                // item's value is treated as a collection of mode ids.
                QFilter purTypeQFilter = new QFilter("purmode", "in", filterItemInfo.getValue());
                qFilter.and(purTypeQFilter);
            }else if("bidmode.name".equals(filterItemInfo.getPropName())){
                QFilter purTypeQFilter = new QFilter("purmode.name", filterItemInfo.getCompareType(), filterItemInfo.getValue());
                // A name match is restricted to bid modes of this app and excludes the mode
                // numbered "001", the same rule getColumns uses for the name filter.
                purTypeQFilter.and(new QFilter("purmode.entitytypeid", "=", getAppId() + "_bidmode"));
                purTypeQFilter.and(new QFilter("purmode.number", "!=", "001"));
                qFilter.and(purTypeQFilter);
            }else if("purmodel".equals(filterItemInfo.getPropName())){
                QFilter purModelQFilter = new QFilter("purmodel", filterItemInfo.getCompareType(), filterItemInfo.getValue());
                qFilter.and(purModelQFilter);
            }else if("setupdate".equals(filterItemInfo.getPropName())){
                QFilter setupDateQFilter = new QFilter("setupdate", filterItemInfo.getCompareType(),filterItemInfo.getValue());
                qFilter.and(setupDateQFilter);
            }else if("decisiondate".equals(filterItemInfo.getPropName())){
                QFilter decisiondate = new QFilter("decisiondate", filterItemInfo.getCompareType(), filterItemInfo.getValue());
                qFilter.and(decisiondate);
            }else if ("currencycolum.id".equals(filterItemInfo.getPropName())) {
                QFilter currencyQFilter = new QFilter("currency", filterItemInfo.getCompareType(), filterItemInfo.getValue());
                qFilter.and(currencyQFilter);
            }

        }
        // Looks up the current user's permitted organisations for this report. When the user does
        // not have all-organisation permission, rows are limited to the returned org list, on top
        // of any organisation filter chosen above.
        HasPermOrgResult userHasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "02", getAppId(), getAppId() + "_purmenoy_purttype", "47150e89000000ac");
        if (!userHasPermOrgResult.hasAllOrgPerm()) {
            qFilter.and(new QFilter("org.id", "in", userHasPermOrgResult.getHasPermOrgs()));
        }
        StringBuilder sqlBuilder = new StringBuilder();
        // purmode is aliased purmodelist, the field name handed to groupSql below.
        sqlBuilder.append("id,org, currency, org.number,org.name as orgname,purmode as purmodelist");
        // The two zero constants only reserve the column names; the in-memory SQL recomputes
        // totalnumber with count(*) and totalprice as a sum of toltalfinalprice.
        sqlBuilder.append(",0 as totalnumber, toltalfinalprice,0 as totalprice");
        DataSet bidDataSet = QueryServiceHelper.queryDataSet(getAppId() + "_report_data", getAppId() + "_report_data", sqlBuilder.toString(), new QFilter[]{qFilter}, null);
        // The in-memory SQL groups by org only, so each org gives one row whatever its mode or
        // currency. Example: three records for one org priced 10, 20 and 30 give toltalfinalprice
        // 60 and totalnumber 3. Each mode getColumns lists adds its four cells to the row.
        String purModeSql = BidPurprojectConst.groupSql(getColumns(new ArrayList<>()), "purmodelist");
        // totalprice and toltalfinalprice hold the same sum; max(orgname) just picks the name,
        // which is the same on every row of one org group.
        DataSet dataSet = bidDataSet.executeSql("select org,max(orgname) as orgname,sum(toltalfinalprice) as toltalfinalprice,sum(toltalfinalprice) as totalprice, count(*) as totalnumber" + purModeSql + "  from t_bid_report_data tbrd group by org");
        // The total row is added only when at least one record passes the filter, so an empty
        // result has no 合计 row.
        boolean existDataFlag = QueryServiceHelper.exists(getAppId() + "_report_data", new QFilter[]{qFilter});
        if (existDataFlag) {
            // org is null in the total row because it spans every organisation.
            // BidPurprojectModelQingData recognises this row by its orgname 合计 and drops it.
            String totalFiled = "null as org,'" + ResManager.loadKDString("合计", "BidPurprojectModelList_4", "scm-bid-formplugin", new Object[0]) + "' as orgname,sum(toltalfinalprice) as toltalfinalprice,sum(toltalfinalprice) as totalprice, count(*) as totalnumber";
            // The total row: the same figures over all the filtered records, labelled 合计.
            DataSet totalDataSet = QueryServiceHelper.queryDataSet(getAppId() + "_report_data", getAppId() + "_report_data", sqlBuilder.toString(), new QFilter[]{qFilter}, null).executeSql("select " + totalFiled + purModeSql + " from t_bid_report_data tbrd");
            // The union works because both statements select the same fields in the same order,
            // followed by the same purModeSql columns.
            DataSet totalSet = dataSet.union(totalDataSet);
            return totalSet;
        } else {
            return dataSet;
        }
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Reads the current query parameters, so the columns follow the filters of the running
        // query, including when query itself calls this method.
        ReportQueryParam reportQueryParam = this.getQueryParam();
        List<FilterItemInfo> filterItemList = reportQueryParam.getFilter().getFilterItems();
        boolean existSelectPurTypeFlag = false;
        List<QFilter> listQFilter = new ArrayList<>(8);
        // Default amount precision, replaced by the chosen currency's amtprecision when a currency
        // filter is present and its record loads.
        int amtPrecision = 2;
        if (filterItemList != null && filterItemList.size() > 0) {
            List<FilterItemInfo> currencyFilterItemList = filterItemList.stream().filter(item -> "currencycolum.id".equals(item.getPropName())).collect(Collectors.toList());
            if (currencyFilterItemList != null && currencyFilterItemList.size() > 0) {
                // Only the first currency item is used, and its value must be a Long id.
                DynamicObject bdCurrency = BusinessDataServiceHelper.loadSingle((Long) currencyFilterItemList.get(0).getValue(), "bd_currency");
                if (bdCurrency != null) {
                    amtPrecision = bdCurrency.getInt("amtprecision");
                }
            }
            for (FilterItemInfo filterItemInfo : filterItemList) {
                if ("bidmode.id".equals(filterItemInfo.getPropName())) {
                    // Selected mode ids become an "in" filter on the bid mode's own id.
                    listQFilter.add(new QFilter("id", "in", filterItemInfo.getValue()));
                    existSelectPurTypeFlag = true;
                }
                if ("bidmode.name".equals(filterItemInfo.getPropName())) {
                    // Same restriction as the name branch in query: this app's modes only,
                    // excluding number "001", matched by name with the item's compare type.
                    QFilter purTypeQFilter = new QFilter("entitytypeid", "=", getAppId()+"_bidmode");
                    purTypeQFilter.and(new QFilter("number", "!=", "001"));
                    purTypeQFilter.and(new QFilter("name", filterItemInfo.getCompareType(), filterItemInfo.getValue()));
                    listQFilter.add(purTypeQFilter);
                    existSelectPurTypeFlag = true;
                }
            }
        }
        if (existSelectPurTypeFlag && listQFilter.size() > 0) {
            QFilter[] qFilters = listQFilter.toArray(new QFilter[0]);
            // Sorting by number fixes the left-to-right order of the groups.
            DynamicObjectCollection purTypeCol = QueryServiceHelper.query(getAppId() + "_bidmode", "id,number,name", qFilters, "number asc");
            for (DynamicObject purType : purTypeCol) {
                String purTypeId = purType.getString("id");
                String purTypeName = purType.getString("name");
                ReportColumnGroup reportColumnGroup = createPurTypeGroupColumn(purTypeId, purTypeName, amtPrecision);
                columns.add(reportColumnGroup);
            }
            // The flag ends up true only when at least one mode filter was built, so the fallback
            // below runs only when the user picked no modes.
            existSelectPurTypeFlag = true;
        } else {
            existSelectPurTypeFlag = false;
        }
        if (!existSelectPurTypeFlag) {
            // Fallback lists every bid mode of this app type, in number order. Unlike the name
            // branch, it does not exclude number "001".
            DynamicObjectCollection purTypeCol = QueryServiceHelper.query(getAppId() + "_bidmode", "id,number,name", new QFilter[]{new QFilter("entitytypeid", "=", getAppId() +"_bidmode")}, "number asc");
            for (DynamicObject purType : purTypeCol) {
                String purTypeId = purType.getString("id");
                String purTypeName = purType.getString("name");
                ReportColumnGroup reportColumnGroup = createPurTypeGroupColumn(purTypeId, purTypeName, amtPrecision);
                columns.add(reportColumnGroup);
            }
        }
        // The mode groups are appended after any columns the caller passed; query passes an empty
        // list and gets only the mode groups plus whatever the base class adds.
        return super.getColumns(columns);
    }

    /**
     * 创建每个采购方式对应的列组
     */
    public ReportColumnGroup createPurTypeGroupColumn(String purTypeId, String purTypeName, int amtPrecision) {
        // The group's field key is the bare mode id. Its children use prefix plus mode id, the
        // keys BidPurprojectModelQingData's buildDataIndex matches on.
        ReportColumnGroup reportColumnGroup = new ReportColumnGroup();
        reportColumnGroup.setCaption(new LocaleString(purTypeName));
        reportColumnGroup.setFieldKey(purTypeId);
        // The column map returned by createColumn receives the children list at the end, after all
        // four columns are added.
        Map<String, Object> columnMap = reportColumnGroup.createColumn();
        List<AbstractReportColumn> childrenColumnList = reportColumnGroup.getChildren();
        ReportColumn bidNumberGroupColumn = new ReportColumn();
        bidNumberGroupColumn.setFieldKey(BidPurprojectConst.TENDER_PRO_NUMBER_PREFIX + purTypeId);
        bidNumberGroupColumn.setWidth(new LocaleString("100px"));
        bidNumberGroupColumn.setCaption(new LocaleString(ResManager.loadKDString("招标次数", "BidPurprojectModelList_0", "scm-bid-formplugin", new Object[0])));
        // Only the count column is a hyperlink. It has a fixed scale of 2, while the amount column
        // uses the currency precision passed in.
        bidNumberGroupColumn.setHyperlink(true);
        bidNumberGroupColumn.setFieldType("decimal");
        bidNumberGroupColumn.setZeroShow(false);
        bidNumberGroupColumn.setScale(2);
        ReportColumn bidProNumberColumn = new ReportColumn();
        bidProNumberColumn.setFieldKey(BidPurprojectConst.TENDER_PRO_PERIOD_PREFIX + purTypeId);
        bidProNumberColumn.setWidth(new LocaleString("130px"));
        bidProNumberColumn.setCaption(new LocaleString(ResManager.loadKDString("次数占比（%）", "BidPurprojectModelList_1", "scm-bid-formplugin", new Object[0])));
        // The two percentage columns are text-typed, so their values are shown as given and not
        // formatted as numbers.
        bidProNumberColumn.setFieldType("text");
        bidProNumberColumn.setZeroShow(false);
        ReportColumn sumZhongMoney = new ReportColumn();
        sumZhongMoney.setFieldKey(BidPurprojectConst.SUM_ZHONG_Money_PREFIX + purTypeId);
        sumZhongMoney.setWidth(new LocaleString("150px"));
        sumZhongMoney.setCaption(new LocaleString(ResManager.loadKDString("累计中标金额", "BidPurprojectModelList_2", "scm-bid-formplugin", new Object[0])));
        sumZhongMoney.setFieldType("decimal");
        sumZhongMoney.setScale(amtPrecision);
        ReportColumn sumProMoney = new ReportColumn();
        sumProMoney.setFieldKey(BidPurprojectConst.SUM_PRO_PERIOD_PREFIX + purTypeId);
        sumProMoney.setWidth(new LocaleString("150px"));
        sumProMoney.setCaption(new LocaleString(ResManager.loadKDString("金额占比（%）", "BidPurprojectModelList_3", "scm-bid-formplugin", new Object[0])));
        sumProMoney.setFieldType("text");
        childrenColumnList.add(bidNumberGroupColumn);
        childrenColumnList.add(bidProNumberColumn);
        childrenColumnList.add(sumZhongMoney);
        childrenColumnList.add(sumProMoney);
        columnMap.put("children", childrenColumnList);
        return reportColumnGroup;
    }

    /**
     * 按代理机构过滤
     */
    public QFilter getEntrustmentorgunitQFilter(Object value) {
        // Filters on the entrustmentorgunit field with an "in" match against the given value.
        return new QFilter("entrustmentorgunit", "in", value);
    }

    /**
     * Builds an organisation condition from the user's permissions on the purproject_model entity.
     * With an org filter item, the picked org ids are ANDed with the permitted orgs. Without one,
     * the condition matches on org or entrustmentorgunit: against -1 when the user has
     * all-organisation permission, otherwise against the permitted list.
     */
    public QFilter handleOrgFilter(FilterItemInfo filterItemInfo, String appId) {
        HasPermOrgResult userHasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "02", getAppId(), getAppId() + "_purproject_model", "47150e89000000ac");
        if (filterItemInfo != null) {
            QFilter orgQFilter = new QFilter("org.id", "in", filterItemInfo.getValue());
            return orgQFilter.and("org", "in", userHasPermOrgResult.getHasPermOrgs());
        } else {
            if (userHasPermOrgResult.hasAllOrgPerm()) {
                return new QFilter("org", "!=", -1).or(new QFilter("entrustmentorgunit", "!=", -1));
            } else {
                return new QFilter("org", "in", userHasPermOrgResult.getHasPermOrgs()).or(getEntrustmentorgunitQFilter(userHasPermOrgResult.getHasPermOrgs()));
            }
        }
    }

    /**
     * Prefix for every entity and permission name built in this class, such as bid_report_data and
     * bid_bidmode.
     */
    public String getAppId() {
        return "bid";
    }


}
