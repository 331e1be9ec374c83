package kd.scm.bid.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 供应商: a supplier's system supplier and its administrator user, through its business partner.
 */
public class SupplierHelper {

    /** The system supplier (bd_supplier) of a supplier-library supplier: the one of the same business partner, or null. */
    public static DynamicObject getSysSupByRESMSup(long resmSupplierId) {
        // A missing supplier-library record, or one without a business partner, gives null.
        DynamicObject resmSupplier = BusinessDataServiceHelper.loadSingle(resmSupplierId, "resm_official_supplier");
        if (resmSupplier == null || resmSupplier.getDynamicObject("bizpartner") == null) {
            return null;
        }
        // Loads only id, name and bizpartner of the one bd_supplier sharing the business partner.
        return BusinessDataServiceHelper.loadSingle("bd_supplier", "id,name,bizpartner",
                new QFilter[]{new QFilter("bizpartner", "=", resmSupplier.getDynamicObject("bizpartner").getPkValue())});
    }

    /** The user id of the supplier's enabled administrator partner user; 0 when it has none. */
    public static Long listAdminUserIdBySupplier(long supplierId) {
        // A missing supplier or one without a partner also gives 0, the same as having no admin.
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle(supplierId, "bd_supplier");
        if (supplier == null || supplier.getDynamicObject("bizpartner") == null) {
            return 0L;
        }
        DynamicObject admin = QueryServiceHelper.queryOne("bos_bizpartneruser", "user",
                new QFilter[]{new QFilter("bizpartner", "=", supplier.getDynamicObject("bizpartner").getPkValue()),
                        new QFilter("isadmin", "=", "1"), new QFilter("enable", "=", "1")});
        // The partner user must be both admin and enabled; it is found through the business
        // partner, not the supplier id.
        return admin == null ? 0L : admin.getLong("user");
    }
}
