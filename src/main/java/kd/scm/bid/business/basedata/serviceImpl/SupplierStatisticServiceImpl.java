/*
 * Loads a supplier's statistic record from an entity the caller names, so one method serves any
 * statistic entity that has supplier and wonqty fields.
 */
package kd.scm.bid.business.basedata.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.basedata.ISupplierStatisticService;

public class SupplierStatisticServiceImpl implements ISupplierStatisticService {

    @Override
    public DynamicObject getSupplierStatistic(Long supplierId, String entityName) {
        // Only id, supplier and wonqty are loaded; reading any other field from the result needs
        // this field list widened.
        return BusinessDataServiceHelper.loadSingle(entityName, "id,supplier,wonqty",
                new QFilter[]{new QFilter("supplier", "=", supplierId)});
    }
}
