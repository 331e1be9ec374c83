/*
 * Supplies the purchasing-mode statistics to Qing light analysis from report rows handed in
 * through the form's custom parameters. getMeta declares one entry entity with the organisation
 * name, total count and total amount, plus four fields for each bid mode other than number "001".
 * getData parses the JSON rows in "rowData", uses buildDataIndex to map each field key to an array
 * position, copies the matching cells, and drops the 合计 total row. getMeta and buildDataIndex each
 * query the bid modes themselves and build keys from the same BidPurprojectConst prefixes as the
 * report columns, so a row's keys line up with the declared fields.
 */
package kd.scm.bid.formplugin.report.purmenoy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
 * 项目采购方式统计清单数据集提供类
 */
public class BidPurprojectModelQingData extends AbstractFormPlugin implements IQingDataProvider {
    public BidPurprojectModelQingData() {
    }

    @Override
    public QingMeta getMeta(String pageId) {

        // Every field below is attached to this one entry entity key.
        String entityKey = "purmoneyModelEntity";
        QingMeta meta = new QingMeta();
        EntryEntity entity = new EntryEntity();
        entity.setKey(entityKey);
        entity.setName(new LocaleString(ResManager.loadKDString("采购金额统计表-采购方式", "BidPurprojectModelQingData_0", "scm-bid-formplugin", new Object[0])));
        // The primary key "id" is column 0 in buildDataIndex, which getData fills with a generated
        // long id.
        entity.setPkFieldName("id");
        //将Entity添加到MetaData中
        meta.addEntryEntity(entity);

        Field column;
        column = new Field();
        column.setEntity(entityKey);
        column.setKey("orgname");
        column.setFieldType(QingFieldType.String.toNumber());
        column.setName(new LocaleString(ResManager.loadKDString("采购组织", "BidPurprojectModelQingData_1", "scm-bid-formplugin", new Object[0])));
        meta.addColumn(column);

        column = new Field();
        column.setEntity(entityKey);
        column.setKey("totalnumber");
        column.setFieldType(QingFieldType.Number.toNumber());
        column.setName(new LocaleString(ResManager.loadKDString("招标总次数", "BidPurprojectModelQingData_2", "scm-bid-formplugin", new Object[0])));
        meta.addColumn(column);

        column = new Field();
        column.setEntity(entityKey);
        column.setKey("totalprice");
        column.setFieldType(QingFieldType.Number.toNumber());
        column.setName(new LocaleString(ResManager.loadKDString("累计中标总金额", "BidPurprojectModelQingData_3", "scm-bid-formplugin", new Object[0])));
        meta.addColumn(column);

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // appId must be set as a custom parameter by whoever opens this view, because entity names
        // are built from it.
        String appId = (String) formShowParameter.getCustomParam("appId");
        DynamicObjectCollection purTypeCol = QueryServiceHelper.query(appId +"_bidmode", "id,number,name", new QFilter[]{new QFilter("entitytypeid", "=", appId+"_bidmode"), new QFilter("number", "!=", "001")}, null);
        for (DynamicObject purType : purTypeCol) {
            String purTypeId = purType.getString("id");
            String purTypeName = purType.getString("name");
            //每次列创建采购方式前缀和采购id作为列key
            createPurTypeColumn(purTypeId, purTypeName, entityKey, meta);
        }
        return meta;
    }


    @Override
    public QingData getData(String pageId, int offset, int length) {
        QingData data = new QingData();
        // All rows are produced in one call; offset and length only decide whether any rows are
        // produced at all. When offset exceeds length, an empty QingData is returned.
        if (offset <= length) {
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            String rowData = (String) formShowParameter.getCustomParam("rowData");
            String appId = (String) formShowParameter.getCustomParam("appId");
            Map<String, Integer> dataIndex = new HashMap<>();

            HashMap<String, Integer> dataIndexMap = buildDataIndex(dataIndex, appId);
            // dataIndexLength is the highest column index, so arrays of that size + 1 cover every
            // position. With one mode, id 0, orgname 1, totalnumber 2, totalprice 3 and the four
            // mode cells take 4 to 7, giving dataIndexLength 7 and a row length of 8.
            Integer dataIndexLength = dataIndexMap.get("dataIndexLength");
            //将报表行数据转换为轻分析行数据，跳过合计行
            if (!StringUtils.isEmpty(rowData)) {
                List<Object[]> rows = new ArrayList<>();
                // Each list element is one report row, a map from report field key to cell value.
                List<LinkedHashMap<String, Object>> rowDataCol = (List<LinkedHashMap<String, Object>>) SerializationUtils.fromJsonString(rowData, List.class);
                for (LinkedHashMap<String, Object> rowDataMap : rowDataCol) {
                    Object[] row = new Object[dataIndexLength + 1];
                    Set<Map.Entry<String, Object>> rowDataMapData = rowDataMap.entrySet();
                    for (Map.Entry<String, Object> data_map : rowDataMapData) {
                        String key = data_map.getKey();
                        Object value = data_map.getValue();
                        // Column 0 gets a freshly generated id, so every Qing row has its own key
                        // regardless of the report data.
                        row[0] = ID.genLongId();
                        // Only the total fields and prefixed mode keys are copied; other keys such
                        // as org are skipped. A prefixed key whose mode is not in the index, such
                        // as mode "001", finds no index and is skipped too.
                        if ("orgname".equals(key) || "totalnumber".equals(key) || "totalprice".equals(key) || key.startsWith(BidPurprojectConst.TENDER_PRO_NUMBER_PREFIX)
                                || key.startsWith(BidPurprojectConst.TENDER_PRO_PERIOD_PREFIX) || key.startsWith(BidPurprojectConst.SUM_ZHONG_Money_PREFIX)
                                || key.startsWith(BidPurprojectConst.SUM_PRO_PERIOD_PREFIX)) {
                            Integer index = dataIndexMap.get(key);
                            if (index != null) {
                                row[index.intValue()] = value;
                            }
                        }
                    }
                    String orgName = (String) rowDataMap.get("orgname");
                    // The total row is recognised by its localised 合计 label in orgname and left
                    // out, so Qing receives only organisation rows.
                    if (!ResManager.loadKDString("合计", "BidPurprojectModelQingData_4", "scm-bid-formplugin", new Object[0]).equals(orgName)) {
                        rows.add(row);
                    }
                }
                data.setDataindex(dataIndexMap);
                data.setRows(rows);
            }
        }
        return data;
    }


    /**
     * Assigns consecutive positions: id, orgname, totalnumber and totalprice first, then four per
     * bid mode in query order, excluding number "001". The same entries go into the caller's map
     * and the returned map, and only the returned map gets the extra dataIndexLength entry. With
     * two modes, the last position is 3 + 8 = 11.
     */
    public HashMap<String, Integer> buildDataIndex(Map<String, Integer> dataIndex, String appId) {
        int colIndex = 0;
        HashMap<String, Integer> dataIndexMap = new HashMap<>();
        dataIndex.put("id", colIndex);
        dataIndexMap.put("id", colIndex);
        colIndex += 1;
        dataIndex.put("orgname", colIndex);
        dataIndexMap.put("orgname", colIndex);
        colIndex += 1;
        dataIndex.put("totalnumber", colIndex);
        dataIndexMap.put("totalnumber", colIndex);
        colIndex += 1;
        dataIndex.put("totalprice", colIndex);
        dataIndexMap.put("totalprice", colIndex);
        DynamicObjectCollection purTypeCol = QueryServiceHelper.query(appId +"_bidmode", "id,number,name", new QFilter[]{new QFilter("number", "!=", "001"), new QFilter("entitytypeid", "=", appId+"_bidmode")}, null);
        for (DynamicObject purType : purTypeCol) {
            String purTypeId = purType.getString("id");
            String numberKey = BidPurprojectConst.TENDER_PRO_NUMBER_PREFIX + purTypeId;
            colIndex += 1;
            dataIndex.put(numberKey, colIndex);
            dataIndexMap.put(BidPurprojectConst.TENDER_PRO_NUMBER_PREFIX + purTypeId, colIndex);

            String periodKey = BidPurprojectConst.TENDER_PRO_PERIOD_PREFIX + purTypeId;
            colIndex += 1;
            dataIndex.put(periodKey, colIndex);
            dataIndexMap.put(BidPurprojectConst.TENDER_PRO_PERIOD_PREFIX + purTypeId, colIndex);

            String zhongMoneyKey = BidPurprojectConst.SUM_ZHONG_Money_PREFIX + purTypeId;
            colIndex += 1;
            dataIndex.put(zhongMoneyKey, colIndex);
            dataIndexMap.put(BidPurprojectConst.SUM_ZHONG_Money_PREFIX + purTypeId, colIndex);

            String proMoneyKey = BidPurprojectConst.SUM_PRO_PERIOD_PREFIX + purTypeId;
            colIndex += 1;
            dataIndex.put(proMoneyKey, colIndex);
            dataIndexMap.put(BidPurprojectConst.SUM_PRO_PERIOD_PREFIX + purTypeId, colIndex);
        }
        // Stores the highest position assigned, not the number of columns; getData adds one when
        // sizing its rows.
        dataIndexMap.put("dataIndexLength", colIndex);
        return dataIndexMap;
    }

    /**
     * Declares the four per-mode fields with the same prefix-plus-id keys as the report columns,
     * and names each one as the mode name followed by a suffix. All four use the String field
     * type, unlike the Number totals in getMeta.
     */
    public void createPurTypeColumn(String purTypeId, String purTypeName, String entityKey, QingMeta meta) {
        Field tenderNumberColumn = new Field();
        tenderNumberColumn.setEntity(entityKey);
        tenderNumberColumn.setKey(BidPurprojectConst.TENDER_PRO_NUMBER_PREFIX + purTypeId);
        tenderNumberColumn.setFieldType(QingFieldType.String.toNumber());
        tenderNumberColumn.setName(new LocaleString(String.format(ResManager.loadKDString("%s_招标总次数", "BidPurprojectModelQingData_5", "scm-bid-formplugin", new Object[0]), purTypeName)));
        meta.addColumn(tenderNumberColumn);

        Field tenderAvgPeriodColumn = new Field();
        tenderAvgPeriodColumn.setEntity(entityKey);
        tenderAvgPeriodColumn.setKey(BidPurprojectConst.TENDER_PRO_PERIOD_PREFIX + purTypeId);
        tenderAvgPeriodColumn.setFieldType(QingFieldType.String.toNumber());
        // %% in the format string yields a literal percent sign after String.format.
        tenderAvgPeriodColumn.setName(new LocaleString(String.format(ResManager.loadKDString("%s_次数占比（%%）", "BidPurprojectModelQingData_6", "scm-bid-formplugin", new Object[0]), purTypeName)));
        meta.addColumn(tenderAvgPeriodColumn);

        Field conAvgPeriodColumn = new Field();
        conAvgPeriodColumn.setEntity(entityKey);
        conAvgPeriodColumn.setKey(BidPurprojectConst.SUM_ZHONG_Money_PREFIX + purTypeId);
        conAvgPeriodColumn.setFieldType(QingFieldType.String.toNumber());
        conAvgPeriodColumn.setName(new LocaleString(String.format(ResManager.loadKDString("%s_累计中标总金额", "BidPurprojectModelQingData_7", "scm-bid-formplugin", new Object[0]), purTypeName)));
        meta.addColumn(conAvgPeriodColumn);

        Field sumProMoneyColumn = new Field();
        sumProMoneyColumn.setEntity(entityKey);
        sumProMoneyColumn.setKey(BidPurprojectConst.SUM_PRO_PERIOD_PREFIX + purTypeId);
        sumProMoneyColumn.setFieldType(QingFieldType.String.toNumber());
        sumProMoneyColumn.setName(new LocaleString(String.format(ResManager.loadKDString("%s_金额占比（%%）", "BidPurprojectModelQingData_8", "scm-bid-formplugin", new Object[0]), purTypeName)));
        meta.addColumn(sumProMoneyColumn);
    }
}
