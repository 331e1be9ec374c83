/*
 * Supplies a Qing analysis data set for the purchase amount report, broken down by purchase type.
 * getMeta declares one entry entity with three fixed columns and four more columns for each leaf
 * purchase type found in the app's purtype entity. buildDataIndex runs the same type query to give
 * each column key a position in a row array. getData reads report rows that were already computed
 * from the form's rowData custom parameter as JSON, puts each known key's value at its indexed
 * position, and drops the total row. Both meta and data depend on the appId parameter the form was
 * opened with.
 */
package kd.scm.bid.formplugin.report.purmenoy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.EntryEntity;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingMeta;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 采购类型
 *
 */
public class BidPurprojectTypeQingData extends AbstractFormPlugin implements IQingDataProvider {

    /**
     * Column keys declared here must equal the keys in the rowData maps and in buildDataIndex,
     * otherwise values have no column to land in.
     */
    @Override
    public QingMeta getMeta(String pageId) {
        // One key is shared by the entity and every column, so all fields attach to this single
        // entry entity.
        String entityKey = "purmoneyTypeEntity";

        QingMeta meta = new QingMeta();

        //采购类型
        EntryEntity entity = new EntryEntity();
        entity.setKey(entityKey);
        entity.setName(new LocaleString(ResManager.loadKDString("采购金额统计表-采购类型", "BidPurprojectTypeQingData_0", "scm-bid-formplugin", new Object[0])));
        // No column is declared for id; getData fills position 0 of each row with a freshly
        // generated id.
        entity.setPkFieldName("id");
        meta.addEntryEntity(entity);

        Field column = new Field();
        column.setEntity(entityKey);
        column.setKey("orgname");
        column.setFieldType(QingFieldType.String.toNumber());
        column.setName(new LocaleString(ResManager.loadKDString("采购组织", "BidPurprojectTypeQingData_1", "scm-bid-formplugin", new Object[0])));
        meta.addColumn(column);

        column = new Field();
        column.setEntity(entityKey);
        column.setKey("totalnumber");
        column.setFieldType(QingFieldType.Number.toNumber());
        column.setName(new LocaleString(ResManager.loadKDString("招标总次数", "BidPurprojectTypeQingData_2", "scm-bid-formplugin", new Object[0])));
        meta.addColumn(column);

        column = new Field();
        column.setEntity(entityKey);
        column.setKey("totalprice");
        column.setFieldType(QingFieldType.Number.toNumber());
        column.setName(new LocaleString(ResManager.loadKDString("累计中标总金额", "BidPurprojectTypeQingData_3", "scm-bid-formplugin", new Object[0])));
        meta.addColumn(column);

        // appId prefixes the purchase-type entity name, so an appId of rebm queries rebm_purtype.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String appId = (String) formShowParameter.getCustomParam("appId");
        // 选择采购类型 作为表头
        DynamicObjectCollection purTypeCol = QueryServiceHelper.query(appId + "_purtype", "id,number,name",
                new QFilter[] { new QFilter("isleaf", "=", "1"), new QFilter("number", "!=", "001"),
                        new QFilter("entitytypeid", "=", appId + "_purtype") },
                null);

        // Only leaf types other than number 001, restricted to the app's own entity type, get
        // columns; buildDataIndex repeats the same filter, so both sides see the same type set.
        for (DynamicObject purType : purTypeCol) {
            String purTypeId = purType.getString("id");
            String purTypeName = purType.getString("name");

            // Each type adds four columns, in the same prefix order that buildDataIndex uses for
            // positions.
            createPurTypeColumn(purTypeId, purTypeName, entityKey, meta);

        }

        return meta;
    }

    /**
     * The Qing engine calls this for row data; rows come from the form parameter rather than from
     * a database query.
     */
    @Override
    public QingData getData(String pageId, int startRow,
                            int limit) {
        QingData data = new QingData();

        // Rows are built only when startRow does not exceed limit; otherwise an empty QingData is
        // returned.
        if ((startRow <= limit)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String rowData = (String) formShowParameter.getCustomParam("rowData");
            String appId = (String) formShowParameter.getCustomParam("appId");
            Map<String, Integer> dataIndex = new HashMap<>();

            // The passed dataIndex map is filled as a side effect. The returned map is the one
            // used here, and it also carries dataIndexLength, the highest position assigned.
            HashMap<String, Integer> dataIndexMap = buildDataIndex(dataIndex, appId);
            Integer dataIndexLength = dataIndexMap.get("dataIndexLength");

            if (!StringUtils.isEmpty(rowData)) {
                List<Object[]> rows = new ArrayList<>();
                // rowData is a JSON array of objects, each turned into an ordered key-value map
                // for one org row.
                List<LinkedHashMap<String, Object>> rowDataCol = SerializationUtils.fromJsonString(rowData, List.class);

                for (LinkedHashMap<String, Object> rowDataMap : rowDataCol) {

                    // Length is the highest position plus one. With two purchase types, positions
                    // run 0 to 11 and each row holds 12 slots.
                    Object[] row = new Object[dataIndexLength.intValue() + 1];
                    for (Map.Entry<String, Object> rowDataMapData : rowDataMap.entrySet()) {
                        String key = rowDataMapData.getKey();
                        Object value = rowDataMapData.getValue();
                        // Position 0 gets a newly generated id; it is set inside the entry loop,
                        // so a map with no entries leaves it null.
                        row[0] = ID.genLongId();
                        // Only the three fixed keys and keys with one of the four per-type
                        // prefixes are copied; a prefixed key whose purchase type is not in the
                        // index map is skipped by the null check.
                        if ("orgname".equals(key) || "totalnumber".equals(key) || "totalprice".equals(key) || key.startsWith(BidPurprojectConst.TENDER_PRO_NUMBER_PREFIX) || key.startsWith(BidPurprojectConst.TENDER_PRO_PERIOD_PREFIX) || key.startsWith(BidPurprojectConst.SUM_ZHONG_Money_PREFIX) || key.startsWith(BidPurprojectConst.SUM_PRO_PERIOD_PREFIX)) {
                            Integer index = dataIndexMap.get(key);
                            if (index != null) {
                                row[index.intValue()] = value;
                            }
                        }
                    }
                    String orgName = (String) rowDataMap.get("orgname");
                    // Rows whose orgname equals the localized total label are left out, so the
                    // data set holds only per-org rows.
                    if (!ResManager.loadKDString("合计", "BidPurprojectTypeQingData_4", "scm-bid-formplugin", new Object[0]).equals(orgName)) {
                        rows.add(row);
                    }
                }
                // These are set only when rowData is non-empty; an empty parameter yields a
                // QingData with neither index nor rows.
                data.setDataindex(dataIndexMap);
                data.setRows(rows);
            }
        }
        return data;
    }

    /**
     * 构建列索引
     */
    public HashMap<String, Integer> buildDataIndex(Map<String, Integer> dataIndex, String appId) {
        // Positions run id 0, orgname 1, totalnumber 2, totalprice 3. index is not raised after
        // totalprice because the loop raises it before every put.
        int index = 0;
        HashMap<String, Integer> dataIndexMap = new HashMap<>();

        dataIndex.put("id", index);
        dataIndexMap.put("id", index);
        index++;

        dataIndex.put("orgname", index);
        dataIndexMap.put("orgname", index);
        index++;

        dataIndex.put("totalnumber", index);
        dataIndexMap.put("totalnumber", index);
        index++;

        dataIndex.put("totalprice", index);
        dataIndexMap.put("totalprice", index);

        // 选择采购类型 作为表头
        DynamicObjectCollection purTypeCol = QueryServiceHelper.query(appId + "_purtype", "id,number,name",
                new QFilter[] { new QFilter("isleaf", "=", "1"), new QFilter("number", "!=", "001"), new QFilter("entitytypeid", "=", appId + "_purtype") },
                null);

        // Each type takes four positions in a row, in prefix order: tender count, count share,
        // awarded amount, amount share. The first type gets 4 to 7.
        for (DynamicObject purType : purTypeCol) {

            String purTypeId = purType.getString("id");
            String numberKey = BidPurprojectConst.TENDER_PRO_NUMBER_PREFIX + purTypeId;
            index++;
            dataIndex.put(numberKey, index);
            dataIndexMap.put(BidPurprojectConst.TENDER_PRO_NUMBER_PREFIX + purTypeId, index);

            String periodKey = BidPurprojectConst.TENDER_PRO_PERIOD_PREFIX + purTypeId;
            index++;
            dataIndex.put(periodKey, index);
            dataIndexMap.put(BidPurprojectConst.TENDER_PRO_PERIOD_PREFIX + purTypeId, index);

            String zhongMoneyKey = BidPurprojectConst.SUM_ZHONG_Money_PREFIX + purTypeId;
            index++;
            dataIndex.put(zhongMoneyKey, index);
            dataIndexMap.put(BidPurprojectConst.SUM_ZHONG_Money_PREFIX + purTypeId, index);

            String proPeriodKey = BidPurprojectConst.SUM_PRO_PERIOD_PREFIX + purTypeId;
            index++;
            dataIndex.put(proPeriodKey, index);
            dataIndexMap.put(BidPurprojectConst.SUM_PRO_PERIOD_PREFIX + purTypeId, index);

        }
        // Stores the last position used, not a count; with no purchase types it stays 3.
        dataIndexMap.put("dataIndexLength", index);
        return dataIndexMap;
    }

    /**
     * 动态创建字段
     */
    public void createPurTypeColumn(String purTypeId, String purTypeName, String entityKey, QingMeta meta) {

        // All four per-type columns are declared with the String field type, and their keys must
        // match the prefixes that getData copies.
        Field tenderNumberColumn = new Field();
        tenderNumberColumn.setEntity(entityKey);
        tenderNumberColumn.setKey(BidPurprojectConst.TENDER_PRO_NUMBER_PREFIX + purTypeId);
        tenderNumberColumn.setFieldType(QingFieldType.String.toNumber());
        tenderNumberColumn.setName(new LocaleString(String.format(ResManager.loadKDString("%s_招标总次数", "BidPurprojectTypeQingData_5", "scm-bid-formplugin", new Object[0]), purTypeName)));
        meta.addColumn(tenderNumberColumn);

        Field tenderAvgPeriodColumn = new Field();
        tenderAvgPeriodColumn.setEntity(entityKey);
        tenderAvgPeriodColumn.setKey(BidPurprojectConst.TENDER_PRO_PERIOD_PREFIX + purTypeId);
        tenderAvgPeriodColumn.setFieldType(QingFieldType.String.toNumber());
        // The doubled percent sign comes out of String.format as a literal % in the label.
        tenderAvgPeriodColumn.setName(new LocaleString(String.format(ResManager.loadKDString("%s_次数占比（%%）", "BidPurprojectTypeQingData_6", "scm-bid-formplugin", new Object[0]), purTypeName)));
        meta.addColumn(tenderAvgPeriodColumn);

        Field conAvgPeriodColumn = new Field();
        conAvgPeriodColumn.setEntity(entityKey);
        conAvgPeriodColumn.setKey(BidPurprojectConst.SUM_ZHONG_Money_PREFIX + purTypeId);
        conAvgPeriodColumn.setFieldType(QingFieldType.String.toNumber());
        conAvgPeriodColumn.setName(new LocaleString(String.format(ResManager.loadKDString("%s_累计中标总金额", "BidPurprojectTypeQingData_7", "scm-bid-formplugin", new Object[0]), purTypeName)));
        meta.addColumn(conAvgPeriodColumn);


        Field sumProMoneyColumn = new Field();
        sumProMoneyColumn.setEntity(entityKey);
        sumProMoneyColumn.setKey(BidPurprojectConst.SUM_PRO_PERIOD_PREFIX + purTypeId);
        sumProMoneyColumn.setFieldType(QingFieldType.String.toNumber());
        sumProMoneyColumn.setName(new LocaleString(String.format(ResManager.loadKDString("%s_金额占比（%%）", "BidPurprojectTypeQingData_8", "scm-bid-formplugin", new Object[0]), purTypeName)));
        meta.addColumn(sumProMoneyColumn);

    }

}
