/*
 * Builds a report of bid records with one row per organization and one column group per purchase
 * type, plus a closing total row. The query method turns the report's filter items and the user's
 * permitted organizations into one QFilter. It loads the matching report records and aggregates
 * them in SQL per organization. The purchase-type part of that SQL comes from the same column list
 * that getColumns builds, so both methods must pick the same types from the same filters.
 * getColumns reads the filters again to choose the types and the money scale, and
 * createPurTypeGroupColumn builds each type's four sub-columns.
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
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BidPurprojectTypeList extends AbstractReportListDataPlugin implements FilterContainerInitListener {

    @Override
    public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {

    }

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {

        List<FilterItemInfo> filterItemList = reportQueryParam.getFilter().getFilterItems();
        // The base filter always matches only report records of the app's report entity
        // (bid_report_data here) whose decisionstatus is crs; each recognized filter item below is
        // ANDed onto it, and unrecognized property names are ignored.
        QFilter qFilter = new QFilter("entitytypeid", "=", getAppId() + "_report_data");
        qFilter.and(new QFilter("decisionstatus","=","crs"));
        FilterItemInfo orgFilterItem = null;
        for (FilterItemInfo filterItemInfo : filterItemList) {
            if ("orgfilter.id".equals(filterItemInfo.getPropName())) {
                qFilter.and(new QFilter("org.id", filterItemInfo.getCompareType(), filterItemInfo.getValue()));
            } else if ("orgfilter.name".equals(filterItemInfo.getPropName())) {

                qFilter.and(new QFilter("org.name", filterItemInfo.getCompareType(), filterItemInfo.getValue()));
            } else if ("bidpurtype.id".equals(filterItemInfo.getPropName())) {
                // For a type picked by id, the records are matched with "in" on the filter value,
                // whatever compare type the item carries.
                QFilter purTypeQFilter =
                    new QFilter("purtype.id", "in", filterItemInfo.getValue());
                qFilter.and(purTypeQFilter);
            } else if ("bidpurtype.name".equals(filterItemInfo.getPropName())) {
                QFilter purTypeQFilter =
                    new QFilter("purtype.name", filterItemInfo.getCompareType(), filterItemInfo.getValue());
                // These restrictions (leaf, own entity type, number not 001) mirror the name
                // branch in getColumns, so the rows kept here belong to types that also get
                // columns.
                purTypeQFilter.and(new QFilter("purtype.isleaf", "=", "1"));
                purTypeQFilter.and(new QFilter("purtype.entitytypeid","=",getAppId() + "_purtype"));
                purTypeQFilter.and(new QFilter("purtype.number","!=","001"));
                qFilter.and(purTypeQFilter);
            } else if ("purmodel".equals(filterItemInfo.getPropName())) {
                QFilter purModelQFilter =
                    new QFilter("purmodel", filterItemInfo.getCompareType(), filterItemInfo.getValue());
                qFilter.and(purModelQFilter);
            } else if ("setupdate".equals(filterItemInfo.getPropName())) {
                QFilter setupDateQFilter =
                    new QFilter("setupdate", filterItemInfo.getCompareType(), filterItemInfo.getValue());
                qFilter.and(setupDateQFilter);
            } else if ("decisiondate".equals(filterItemInfo.getPropName())) {
                QFilter decisiondate =
                    new QFilter("decisiondate", filterItemInfo.getCompareType(), filterItemInfo.getValue());
                qFilter.and(decisiondate);
            }else if ("currencycolum.id".equals(filterItemInfo.getPropName())) {
                // The report's currencycolum.id filter is applied to the record's currency field;
                // getColumns reads the same item to set the money scale.
                QFilter currencyQFilter =
                    new QFilter("currency", filterItemInfo.getCompareType(), filterItemInfo.getValue());
                qFilter.and(currencyQFilter);
            }
        }

        // Restrict to the organizations the current user may view
        HasPermOrgResult userHasPermOrgResult =
            PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "02",
                getAppId(), getAppId() + "_purmenoy_purttype", "47150e89000000ac");
        // A user with every organization needs no extra condition; otherwise the rows are limited
        // to the permitted org ids, even when an organization filter was applied above.
        if (!userHasPermOrgResult.hasAllOrgPerm()) {
            qFilter.and(new QFilter("org.id", "in", userHasPermOrgResult.getHasPermOrgs()));
        }

        StringBuilder sqlBuilder = new StringBuilder();
        // totalnumber and totalprice start as zero placeholders; the SQL below replaces them with
        // count(*) and sum(toltalfinalprice).
        sqlBuilder.append("id, currency, org, org.number,org.name as orgname,purtype");
        sqlBuilder.append(",0 as totalnumber, toltalfinalprice,0 as totalprice");

        DataSet bidDataSet = QueryServiceHelper.queryDataSet(getAppId() + "_report_data",
            getAppId() + "_report_data", sqlBuilder.toString(), new QFilter[] {qFilter}, null);
        // The SQL aggregates the queried rows per org; the table alias refers to the source data
        // set registered under the entity name, so the selected fields must include org and
        // toltalfinalprice for this to resolve.
        // Each type getColumns lists adds its four cells to the row.
        String purTypeSql = BidPurprojectConst.groupSql(getColumns(new ArrayList<>()), "purtype");
        // Per org, toltalfinalprice and totalprice both carry the same sum. For example, three
        // records of 100, 200 and 300 give one row with totalnumber 3 and both prices 600.
        DataSet dataSet = bidDataSet.executeSql(
            "select org,max(orgname) as orgname,sum(toltalfinalprice) as toltalfinalprice,sum(toltalfinalprice) as totalprice, count(*) as totalnumber" + purTypeSql + "  from t_bid_report_data tbrd group by org");
        // A separate existence query with the same filter decides whether the total row is built.
        boolean existDataFlag = QueryServiceHelper.exists(getAppId() + "_report_data", new QFilter[] {qFilter});
        if(existDataFlag){
            // The total line: the same figures over all the filtered records, labelled 合计
            String totalFiled = "null as org,'" + ResManager.loadKDString("合计", "BidPurprojectTypeList_4", "scm-bid-formplugin")
                + "' as orgname,sum(toltalfinalprice) as toltalfinalprice,sum(toltalfinalprice) as totalprice, count(*) as totalnumber";
            // The same fields and filter are queried again, and the same purTypeSql is used, so
            // the total row has the same column layout as the per-org rows; null stands in for
            // org.
            DataSet totalDataSet = QueryServiceHelper.queryDataSet(getAppId() + "_report_data",
                getAppId() + "_report_data", sqlBuilder.toString(), new QFilter[] {qFilter}, null)
                .executeSql("select " + totalFiled + purTypeSql + " from t_bid_report_data tbrd");
            // It is appended only when at least one row matches, so an empty result gets no total
            // row.
            return dataSet.union(totalDataSet);
        }
        return dataSet;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {

        ReportQueryParam reportQueryParam = getQueryParam();
        List<FilterItemInfo> filterItemList = reportQueryParam.getFilter().getFilterItems();

        // Money columns default to 2 decimals unless a currency filter names a currency with its
        // own amtprecision.
        int amtPrecision = 2;
        boolean existSelectPurTypeFlag = false;
        if (filterItemList != null && filterItemList.size() > 0) {
            List<FilterItemInfo> currencyFilterItemList = filterItemList.stream()
                .filter(item -> "currencycolum.id".equals(item.getPropName()))
                .collect(Collectors.toList());
            if (currencyFilterItemList != null && currencyFilterItemList.size() > 0) {
                // Only the first currency filter item is read, and its value is cast to Long, so
                // it must be a currency id. If no bd_currency is found, the scale stays at 2.
                DynamicObject bdCurrency = BusinessDataServiceHelper.loadSingle((Long) currencyFilterItemList.get(0).getValue(), "bd_currency");
                if(bdCurrency!= null){
                    amtPrecision = bdCurrency.getInt("amtprecision");
                }
            }
            for (FilterItemInfo filterItemInfo : filterItemList) {

                // Any purchase-type filter, by id or by name, replaces the default full type list
                // with only the matching types.
                if ("bidpurtype.id".equals(filterItemInfo.getPropName())) {
                    DynamicObjectCollection purTypeCol = QueryServiceHelper.query(
                        getAppId() + "_purtype", "id,number,name", new QFilter[] {
                            new QFilter("id", filterItemInfo.getCompareType(), filterItemInfo.getValue())});

                    for (DynamicObject purType : purTypeCol) {
                        String purTypeId = purType.getString("id");
                        String purTypeName = purType.getString("name");
                        ReportColumnGroup reportColumnGroup = createPurTypeGroupColumn(purTypeId, purTypeName, amtPrecision);
                        columns.add(reportColumnGroup);
                    }
                    // The flag is set even when the lookup finds no type, so a filter that matches
                    // nothing yields no type columns at all instead of the full list.
                    existSelectPurTypeFlag = true;
                } else if ("bidpurtype.name".equals(filterItemInfo.getPropName())) {
                    // Same leaf, entity-type and number conditions as the name branch in query,
                    // with the name compared using the filter's own operator.
                    DynamicObjectCollection purTypeCol = QueryServiceHelper.query(
                        getAppId() + "_purtype", "id,number,name", new QFilter[] {
                            new QFilter("isleaf", "=", "1"),
                            new QFilter("entitytypeid", "=", getAppId() + "_purtype"),
                            new QFilter("number","!=","001"),
                            new QFilter("name", filterItemInfo.getCompareType(), filterItemInfo.getValue())});

                    for (DynamicObject purType : purTypeCol) {
                        String purTypeId = purType.getString("id");
                        String purTypeName = purType.getString("name");
                        ReportColumnGroup reportColumnGroup = createPurTypeGroupColumn(purTypeId, purTypeName, amtPrecision);
                        columns.add(reportColumnGroup);
                    }
                    existSelectPurTypeFlag = true;
                }
            }
        }

        // With no type filter, every leaf type of the app's purchase-type entity except number 001
        // gets a column group, ordered by number ascending. The other two branches set no order.
        if (!existSelectPurTypeFlag) {
            DynamicObjectCollection purTypeCol = QueryServiceHelper.query(
                getAppId() + "_purtype", "id,number,name", new QFilter[] {
                    new QFilter("isleaf", "=", "1"),
                    new QFilter("number","!=","001"),
                    new QFilter("entitytypeid", "=", getAppId() + "_purtype")},"number asc");

            for (DynamicObject purType : purTypeCol) {
                String purTypeId = purType.getString("id");
                String purTypeName = purType.getString("name");
                ReportColumnGroup reportColumnGroup = createPurTypeGroupColumn(purTypeId, purTypeName, amtPrecision);
                columns.add(reportColumnGroup);
            }
        }


        // The type groups are appended to the caller's list before it is passed on, so query,
        // which passes an empty list, receives only those groups plus whatever the base class
        // adds.
        return super.getColumns(columns);
    }

    /**
     * The group's field key is the raw type id, and each child key is a constant prefix plus that
     * id. For example, type id 123 yields four child keys that all end in 123, which the per-type
     * SQL columns must match.
     */
    public ReportColumnGroup createPurTypeGroupColumn(String purTypeId, String purTypeName, int amtPrecision) {
        ReportColumnGroup reportColumnGroup = new ReportColumnGroup();
        reportColumnGroup.setCaption(new LocaleString(purTypeName));
        reportColumnGroup.setFieldKey(purTypeId);
        Map<String, Object> columnMap = reportColumnGroup.createColumn();

        // The right-aligned style is set only on the count-share column.
        ColumnStyle columnStyle = new ColumnStyle();
        columnStyle.setTextAlign("right");

        List<AbstractReportColumn> childrenColumnList = reportColumnGroup.getChildren();
        ReportColumn bidNumberGroupColumn = new ReportColumn();
        bidNumberGroupColumn.setFieldKey(BidPurprojectConst.TENDER_PRO_NUMBER_PREFIX + purTypeId);
        bidNumberGroupColumn.setWidth(new LocaleString("100px"));
        // The count column is a hyperlinked decimal with scale 2 that hides zeros.
        bidNumberGroupColumn
            .setCaption(new LocaleString(ResManager.loadKDString("招标次数", "BidPurprojectTypeList_0", "scm-bid-formplugin")));
        bidNumberGroupColumn.setHyperlink(true);
        bidNumberGroupColumn.setFieldType("decimal");
        bidNumberGroupColumn.setZeroShow(false);
        bidNumberGroupColumn.setScale(2);

        ReportColumn bidProNumberColumn = new ReportColumn();
        bidProNumberColumn.setFieldKey(BidPurprojectConst.TENDER_PRO_PERIOD_PREFIX + purTypeId);
        bidProNumberColumn.setWidth(new LocaleString("130px"));
        bidProNumberColumn
            .setCaption(new LocaleString(ResManager.loadKDString("次数占比（%）", "BidPurprojectTypeList_1", "scm-bid-formplugin")));
        bidProNumberColumn.setFieldType("text");
        bidProNumberColumn.setStyle(columnStyle);
        bidProNumberColumn.setZeroShow(false);

        ReportColumn sumZhongMoney = new ReportColumn();
        sumZhongMoney.setFieldKey(BidPurprojectConst.SUM_ZHONG_Money_PREFIX + purTypeId);
        sumZhongMoney.setWidth(new LocaleString("150px"));
        // Only the winning-amount column uses the currency precision; for a currency with
        // amtprecision 4 it shows four decimals. Both share columns are text.
        sumZhongMoney
            .setCaption(new LocaleString(ResManager.loadKDString("累计中标金额", "BidPurprojectTypeList_2", "scm-bid-formplugin")));
        sumZhongMoney.setFieldType("decimal");
        sumZhongMoney.setScale(amtPrecision);

        ReportColumn sumProMoney = new ReportColumn();
        sumProMoney.setFieldKey(BidPurprojectConst.SUM_PRO_PERIOD_PREFIX + purTypeId);
        sumProMoney.setWidth(new LocaleString("150px"));
        sumProMoney
            .setCaption(new LocaleString(ResManager.loadKDString("金额占比（%）", "BidPurprojectTypeList_3", "scm-bid-formplugin")));
        sumProMoney.setFieldType("text");

        childrenColumnList.add(bidNumberGroupColumn);
        childrenColumnList.add(bidProNumberColumn);
        childrenColumnList.add(sumZhongMoney);
        childrenColumnList.add(sumProMoney);
        // The child list is also stored under "children" in the map returned by createColumn.
        columnMap.put("children", childrenColumnList);
        return reportColumnGroup;
    }

    public QFilter getEntrustmentorgunitQFilter(Object value) {
        // Wraps the given value in an "in" condition on entrustmentorgunit.
        return new QFilter("entrustmentorgunit", "in", value);
    }

    /**
     * The permission lookup here uses the purproject_model entity, not the one used in query.
     */
    public QFilter handleOrgFilter(FilterItemInfo filterItemInfo, String appId) {
        HasPermOrgResult userHasPermOrgResult = PermissionServiceHelper
            .getAllPermOrgs(RequestContext.get().getCurrUserId(), "02", getAppId(), getAppId() + "_purproject_model", "47150e89000000ac");
        if (filterItemInfo != null) {
            // With a filter item, the org ids from the item are intersected with the permitted
            // orgs; entrustmentorgunit is not considered on this path.
            QFilter orgQFilter = new QFilter("org.id", "in", filterItemInfo.getValue());
            return orgQFilter.and(new QFilter("org", "in", userHasPermOrgResult.getHasPermOrgs()));
        }

        if (userHasPermOrgResult.hasAllOrgPerm()) {
            // With full permission, this matches any row whose org or entrustmentorgunit differs
            // from -1.
            return new QFilter("org", "!=", -1).or(new QFilter("entrustmentorgunit", "!=", -1));
        }
        // Otherwise a row passes if either its org or its entrustmentorgunit is among the
        // permitted orgs.
        return new QFilter("org", "in", userHasPermOrgResult.getHasPermOrgs())
            .or(getEntrustmentorgunitQFilter(userHasPermOrgResult.getHasPermOrgs()));
    }

    public String getAppId() {
        // The app id "bid" prefixes every entity name used above, for example bid_report_data and
        // bid_purtype.
        return "bid";
    }
}
