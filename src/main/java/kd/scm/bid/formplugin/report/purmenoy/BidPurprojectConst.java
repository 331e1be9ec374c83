/*
 * Keeps the field-key prefixes of the purchase-amount report's per-group columns and builds the
 * aggregate SQL whose aliases use them. Each column group yields four columns, named prefix plus
 * group id: count, count share, awarded amount and amount share.
 */
package kd.scm.bid.formplugin.report.purmenoy;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumnGroup;

/**
 * 采购金额统计：每个采购方式/采购类型列组的字段标识前缀，后接其id
 */
public class BidPurprojectConst {

    /** 招标次数 */
    public static final String TENDER_PRO_NUMBER_PREFIX = "tendernumber_";

    /** 次数占比 */
    public static final String TENDER_PRO_PERIOD_PREFIX = "tenderperiod_";

    /** 累计中标金额 */
    public static final String SUM_ZHONG_Money_PREFIX = "sumzhongmoney_";

    /** 金额占比 */
    public static final String SUM_PRO_PERIOD_PREFIX = "sumproperiod_";

    /**
     * 报表查询的列组SQL列（接在select列之后）：getColumns所列每个列组（采购方式/采购类型，列组标识为其id）的次数、
     * 次数占比、中标金额、金额占比，占比为该行总次数/总金额的百分比；idField为数据集中存其id的字段
     */
    public static String groupSql(List<AbstractReportColumn> columns, String idField) {
        StringBuilder sql = new StringBuilder();
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumnGroup) {
                // A group's field key must be a numeric id, otherwise parsing throws.
                long id = Long.parseLong(column.getFieldKey());
                String number = "sum(case when " + idField + " = " + id + " then 1 else 0 end)";
                String money = "sum(case when " + idField + " = " + id + " then toltalfinalprice else 0 end)";
                sql.append(',').append(number).append(" as ").append(TENDER_PRO_NUMBER_PREFIX).append(id);
                // Example: 3 of 12 rows with id 5 give tenderperiod_5 = 3 * 100.0 / 12 = 25.00.
                sql.append(",cast(").append(number).append(" * 100.0 / count(*) as decimal(18,2)) as ").append(TENDER_PRO_PERIOD_PREFIX).append(id);
                sql.append(',').append(money).append(" as ").append(SUM_ZHONG_Money_PREFIX).append(id);
                // nullif makes the share null, rather than a division by zero, when the row's
                // amount total is zero.
                sql.append(",cast(").append(money).append(" * 100 / nullif(sum(toltalfinalprice), 0) as decimal(18,2)) as ").append(SUM_PRO_PERIOD_PREFIX).append(id);
            }
        }
        return sql.toString();
    }
}
