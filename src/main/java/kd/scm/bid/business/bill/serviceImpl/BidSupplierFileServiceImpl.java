/*
 * Looks up one supplier file record by supplier, opened section and file type, loading only the
 * fields the caller names.
 */
package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.IBidSupplierFileService;

public class BidSupplierFileServiceImpl implements IBidSupplierFileService {

    private static final String ENTITY = "bid_supplier_file";

    @Override
    public DynamicObject getOneFileRecordByIds(Long supplierId, Long openSectionId, String type, String selectFields) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, selectFields, new QFilter[]{new QFilter("supplier", "=", supplierId),
                new QFilter("sectionid", "=", openSectionId), new QFilter("type", "=", type)});
    }
}
