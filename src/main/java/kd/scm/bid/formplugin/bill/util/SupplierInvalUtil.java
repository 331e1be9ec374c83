package kd.scm.bid.formplugin.bill.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * 供应商淘汰单
 */
public class SupplierInvalUtil {

    /** Whether the project has a supplier-elimination bill of the app that is not audited yet. */
    public static boolean checkExsitUnAuditSuppleirInvalBill(DynamicObject bidProject, String appId) {
        // Any status other than audited counts; with no bill at all the result is false.
        return QueryServiceHelper.exists(appId + "_supplierinvalid", new QFilter[]{
                new QFilter("bidproject", "=", bidProject.getPkValue()),
                new QFilter("billstatus", "!=", BillStatusEnum.AUDITED.getVal())});
    }
}
