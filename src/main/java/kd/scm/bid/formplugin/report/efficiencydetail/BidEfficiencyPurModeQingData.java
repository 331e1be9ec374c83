/*
 * Feeds a light-analysis report on bid efficiency grouped by purchasing organisation and
 * purchasing mode, from rows that the opening form passes in as a JSON string. getMeta declares
 * one entry entity with two text columns and thirteen numeric columns. getData parses the JSON
 * into one Object[] per row. It places each value at the position that buildDataIndex assigns to
 * its key, and drops the total row. The column positions from buildDataIndex must stay in step
 * with the column keys declared in getMeta.
 */
package kd.scm.bid.formplugin.report.efficiencydetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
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
import kd.bos.lang.Lang;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.util.StringUtils;

/**
 * 轻分析数据提供：按采购方式统计招标效率，数据取自表单参数 rowData
 */

public class BidEfficiencyPurModeQingData extends AbstractFormPlugin implements IQingDataProvider {

	// 获取报表元数据
	public QingMeta getMeta(String pageId) {
		// All columns below point at this key, and so does the entity itself; renaming it in one
		// place only would detach the columns from the entity.
		String entityKey = "modeEntity";
		QingMeta meta = new QingMeta();
		EntryEntity entity = new EntryEntity();
		entity.setKey(entityKey);// 定义分录的标识
		entity.setName(new LocaleString(
				ResManager.loadKDString("招标效率统计", "BidEfficiencyPurModeQingData_0", "scm-bid-formplugin", new Object[0])));// 定义分录的名称
		// The "id" key is not declared as a column; getData fills it at position 0 with a
		// generated long.
		entity.setPkFieldName("id");// 设置主键id
		meta.addEntryEntity(entity);// 将分录注入元数据
		// 采购组织
		Field column = new Field();
		column.setEntity(entityKey);// 设置所属实体
		column.setKey("orgname");// 设置字段标识
		// Only orgname and purmode are text; every later column is numeric, so getData must supply
		// numbers or nulls for them.
		column.setFieldType(QingFieldType.String.toNumber());// 设置字段的数据类型
		column.setName(new LocaleString(
				ResManager.loadKDString("采购组织", "BidEfficiencyPurModeQingData_1", "scm-bid-formplugin", new Object[0])));// 定义字段的名称
		meta.addColumn(column);
		// 采购方式
		column = new Field();
		column.setEntity(entityKey);// 设置所属实体
		column.setKey("purmode");// 设置字段标识
		column.setFieldType(QingFieldType.String.toNumber());// 设置字段的数据类型
		column.setName(new LocaleString(
				ResManager.loadKDString("采购方式", "BidEfficiencyPurModeQingData_2", "scm-bid-formplugin", new Object[0])));// 定义字段的名称
		meta.addColumn(column);
		// 招标总次数
		column = new Field();
		column.setEntity(entityKey);// 设置所属实体
		column.setKey("totalnumber");// 设置字段标识
		column.setFieldType(QingFieldType.Number.toNumber());// 设置字段的数据类型
		column.setName(new LocaleString(
				ResManager.loadKDString("招标总次数", "BidEfficiencyPurModeQingData_3", "scm-bid-formplugin", new Object[0])));// 定义字段的名称
		meta.addColumn(column);
		// 平均招标周期（天）
		column = new Field();
		column.setEntity(entityKey);// 设置所属实体
		column.setKey("avgperiod");// 设置字段标识
		column.setFieldType(QingFieldType.Number.toNumber());// 设置字段的数据类型
		column.setName(new LocaleString(ResManager.loadKDString("平均招标周期（天）", "BidEfficiencyPurModeQingData_4",
				"scm-bid-formplugin", new Object[0])));// 定义字段的名称
		meta.addColumn(column);
		// 招标立项平均时长（天）
		column = new Field();
		column.setEntity(entityKey);// 设置所属实体
		column.setKey("projecttime");// 设置字段标识
		column.setFieldType(QingFieldType.Number.toNumber());// 设置字段的数据类型
		column.setName(new LocaleString(ResManager.loadKDString("招标立项平均时长（天）", "BidEfficiencyPurModeQingData_5",
				"scm-bid-formplugin", new Object[0])));// 定义字段的名称
		meta.addColumn(column);
		// 供方入围平均时长（天）
		column = new Field();
		column.setEntity(entityKey);// 设置所属实体
		column.setKey("supplierinvtime");// 设置字段标识
		column.setFieldType(QingFieldType.Number.toNumber());// 设置字段的数据类型
		column.setName(new LocaleString(ResManager.loadKDString("供方入围平均时长（天）",
				"BidEfficiencyPurModeQingData_6", "scm-bid-formplugin", new Object[0])));// 定义字段的名称
		meta.addColumn(column);
		// 标书编制平均时长（天）
		column = new Field();
		column.setEntity(entityKey);// 设置所属实体
		column.setKey("documenttime");// 设置字段标识
		column.setFieldType(QingFieldType.Number.toNumber());// 设置字段的数据类型
		column.setName(new LocaleString(
				ResManager.loadKDString("标书编制平均时长（天）", "BidEfficiencyPurModeQingData_7", "scm-bid-formplugin", new Object[0])));// 定义字段的名称
		meta.addColumn(column);
		// 标底编制平均时长（天）
		column = new Field();
		column.setEntity(entityKey);// 设置所属实体
		column.setKey("bottommaketime");// 设置字段标识
		column.setFieldType(QingFieldType.Number.toNumber());// 设置字段的数据类型
		column.setName(new LocaleString(
				ResManager.loadKDString("标底编制平均时长（天）", "BidEfficiencyPurModeQingData_8", "scm-bid-formplugin", new Object[0])));// 定义字段的名称
		meta.addColumn(column);
		// 发标平均时长（天）
		column = new Field();
		column.setEntity(entityKey);// 设置所属实体
		column.setKey("publishtime");// 设置字段标识
		column.setFieldType(QingFieldType.Number.toNumber());// 设置字段的数据类型
		column.setName(new LocaleString(
				ResManager.loadKDString("发标平均时长（天）", "BidEfficiencyPurModeQingData_9", "scm-bid-formplugin", new Object[0])));// 定义字段的名称
		meta.addColumn(column);
		// 招标交底平均时长（天）
		column = new Field();
		column.setEntity(entityKey);// 设置所属实体
		column.setKey("clarificaitontime");// 设置字段标识
		column.setFieldType(QingFieldType.Number.toNumber());// 设置字段的数据类型
		column.setName(new LocaleString(
				ResManager.loadKDString("招标交底平均时长（天）", "BidEfficiencyPurModeQingData_10", "scm-bid-formplugin", new Object[0])));// 定义字段的名称
		meta.addColumn(column);
		// 答疑平均时长（天）
		column = new Field();
		column.setEntity(entityKey);// 设置所属实体
		column.setKey("dytime");// 设置字段标识
		column.setFieldType(QingFieldType.Number.toNumber());// 设置字段的数据类型
		column.setName(new LocaleString(
				ResManager.loadKDString("答疑平均时长（天）", "BidEfficiencyPurModeQingData_11", "scm-bid-formplugin", new Object[0])));// 定义字段的名称
		meta.addColumn(column);
		// 开标平均时长（天）
		column = new Field();
		column.setEntity(entityKey);// 设置所属实体
		column.setKey("opentime");// 设置字段标识
		column.setFieldType(QingFieldType.Number.toNumber());// 设置字段的数据类型
		column.setName(new LocaleString(
				ResManager.loadKDString("开标平均时长（天）", "BidEfficiencyPurModeQingData_12", "scm-bid-formplugin", new Object[0])));// 定义字段的名称
		meta.addColumn(column);
		// 评标平均时长（天）
		column = new Field();
		column.setEntity(entityKey);// 设置所属实体
		column.setKey("evaluationtime");// 设置字段标识
		column.setFieldType(QingFieldType.Number.toNumber());// 设置字段的数据类型
		column.setName(new LocaleString(
				ResManager.loadKDString("评标平均时长（天）", "BidEfficiencyPurModeQingData_13", "scm-bid-formplugin", new Object[0])));// 定义字段的名称
		meta.addColumn(column);
		// 商务谈判平均时长（天）
		column = new Field();
		column.setEntity(entityKey);// 设置所属实体
		column.setKey("swtptime");// 设置字段标识
		column.setFieldType(QingFieldType.Number.toNumber());// 设置字段的数据类型
		column.setName(new LocaleString(
				ResManager.loadKDString("商务谈判平均时长（天）", "BidEfficiencyPurModeQingData_14", "scm-bid-formplugin", new Object[0])));// 定义字段的名称
		meta.addColumn(column);
		// 定标平均时长（天）
		column = new Field();
		column.setEntity(entityKey);// 设置所属实体
		column.setKey("decisiontime");// 设置字段标识
		column.setFieldType(QingFieldType.Number.toNumber());// 设置字段的数据类型
		column.setName(new LocaleString(
				ResManager.loadKDString("定标平均时长（天）", "BidEfficiencyPurModeQingData_15", "scm-bid-formplugin", new Object[0])));// 定义字段的名称
		meta.addColumn(column);
		// Columns are added in the same order as the positions in buildDataIndex, from orgname at
		// 1 to decisiontime at 15.
		return meta;
	}

	// 返回报表数据
	public QingData getData(String pageId, int offset, int round) {
		QingData data = new QingData();
		// When the requested offset is past round, an empty QingData is returned with neither
		// dataindex nor rows.
		if (offset > round) {
			return data;
		}
		// The request language is used only to pick the localized purchasing-mode name further
		// down.
		Lang lang = RequestContext.get().getLang();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// The rows come from a custom parameter on this view's show parameter, not from a query;
		// without it no rows are produced.
		String rowData = (String) formShowParameter.getCustomParam("rowData");
		Map<String, Integer> dataIndex = new HashMap<>();
		// dataIndex is filled in place and later handed to QingData. The returned map holds the
		// same key positions plus an extra "dataIndexLength" entry.
		HashMap<String, Integer> dataIndexMap = this.buildDataIndex(dataIndex);
		// This is 15, the last position, so each row array below needs 15 + 1 = 16 slots.
		Integer dataIndexLength = dataIndexMap.get("dataIndexLength");
		// For a null or empty rowData, the result has no dataindex and no rows.
		if (!StringUtils.isEmpty(rowData)) {
			List<Object[]> rows = new ArrayList<>();
			// The JSON is expected to be an array of objects; each object becomes one map of field
			// key to value.
			List<LinkedHashMap<String, Object>> rowDataCol = (List<LinkedHashMap<String, Object>>) SerializationUtils
					.fromJsonString(rowData, List.class);
			for (LinkedHashMap<String, Object> rowDataMap : rowDataCol) {
				Object[] row = new Object[dataIndexLength + 1];
				for (Map.Entry<String, Object> rowDataMapData : rowDataMap.entrySet()) {
					String key = rowDataMapData.getKey();
					Object value = rowDataMapData.getValue();
					// Written on every entry, so the last generated id stands. A row map with no
					// entries leaves position 0 null.
					row[0] = ID.genLongId();
					// Keys that buildDataIndex does not know are skipped, so extra fields in the
					// JSON are harmless.
					Integer index = dataIndexMap.get(key);
					if (index != null) {
						// A purchasing mode that arrives as an object is reduced to its localized
						// text. For example, under zh_CN, {"name":{"zh_CN":"公开招标",...}} becomes
						// "公开招标".
						if ("purmode".equals(key) && value instanceof LinkedHashMap) {
							Object name = ((LinkedHashMap) value).get("name");
							// For a language other than these three, value stays the whole map.
							if (Lang.zh_CN.equals(lang)) {
								value = ((LinkedHashMap) name).get(Lang.zh_CN.name());
							} else if (Lang.zh_TW.equals(lang)) {
								value = ((LinkedHashMap) name).get(Lang.zh_TW.name());
							} else if (Lang.en_US.equals(lang)) {
								value = ((LinkedHashMap) name).get(Lang.en_US.name());
							}
						}
						// Values are stored unconverted, as the JSON parser produced them.
						row[index] = value;
					}
				}
				// 合计行不展示
				String orgName = (String) rowDataMap.get("orgname");
				// The total row is recognised by comparing orgname with the localized label for
				// "合计". A total row whose label is in another language would still be added.
				if (!ResManager.loadKDString("合计", "BidEfficiencyPurModeQingData_16", "scm-bid-formplugin", new Object[0]).equals(orgName)) {
					rows.add(row);
			    }
			}
			// The same dataIndex map filled by buildDataIndex tells the consumer which array
			// position holds each field.
			data.setDataindex(dataIndex);
			data.setRows(rows);
		}
		return data;
	}

	/**
	 * Assigns consecutive positions from 0 ("id") to 15 ("decisiontime"). Each key-to-position
	 * pair is written both into the caller's dataIndex and into a new map. Only the new map also
	 * gets "dataIndexLength" = 15, the highest position. Inserting a field means shifting every
	 * later position and matching the column added in getMeta.
	 */
	public HashMap<String, Integer> buildDataIndex(Map<String, Integer> dataIndex) {
		// The counter is bumped before each field, so positions have no gaps.
		int j = 0;
		HashMap<String, Integer> dataIndexMap = new HashMap<>();
		dataIndex.put("id", j);
		dataIndexMap.put("id", j);
		
		j++;
		dataIndex.put("orgname", j);// 采购组织
		dataIndexMap.put("orgname", j);
		
		j++;
		dataIndex.put("purmode", j);// 采购方式
		dataIndexMap.put("purmode", j);
		
		j++;
		dataIndex.put("totalnumber", j);// 招标总次数
		dataIndexMap.put("totalnumber", j);
		
		j++;
		dataIndex.put("avgperiod", j);// 平均招标周期（天）
		dataIndexMap.put("avgperiod", j);
		
		j++;
		dataIndex.put("projecttime", j);// 招标立项平均时长（天）
		dataIndexMap.put("projecttime", j);
		
		j++;
		dataIndex.put("supplierinvtime", j);// 供方入围平均时长（天）
		dataIndexMap.put("supplierinvtime", j);
		
		j++;
		dataIndex.put("documenttime", j);// 标书编制平均时长（天）
		dataIndexMap.put("documenttime", j);
		
		j++;
		dataIndex.put("bottommaketime", j);// 标底编制平均时长（天）
		dataIndexMap.put("bottommaketime", j);
		
		j++;
		dataIndex.put("publishtime", j);// 发标平均时长（天）
		dataIndexMap.put("publishtime", j);
		
		j++;
		dataIndex.put("clarificaitontime", j);// 招标交底平均时长（天）
		dataIndexMap.put("clarificaitontime", j);
		
		j++;
		dataIndex.put("dytime", j);// 答疑平均时长（天）
		dataIndexMap.put("dytime", j);
		
		j++;
		dataIndex.put("opentime", j);// 开标平均时长（天）
		dataIndexMap.put("opentime", j);
		
		j++;
		dataIndex.put("evaluationtime", j);// 评标平均时长（天）
		dataIndexMap.put("evaluationtime", j);
		
		j++;
		dataIndex.put("swtptime", j);// 商务谈判平均时长（天）
		dataIndexMap.put("swtptime", j);
		
		j++;
		dataIndex.put("decisiontime", j);// 定标平均时长（天）
		dataIndexMap.put("decisiontime", j);
		
		// This is the highest index, not the count; callers add 1 to size a row.
		dataIndexMap.put("dataIndexLength", j);// dataIndex最后一个字段的索引
		return dataIndexMap;
	}
}
