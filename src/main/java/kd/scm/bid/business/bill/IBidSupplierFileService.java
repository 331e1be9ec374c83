package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 供应商投标文件服务
 */
public interface IBidSupplierFileService {

    /**
     * The supplier's tender file record of the opened section and file type ("techFile", "comFile", "tenFile", "otherFile"), or null.
     */
    DynamicObject getOneFileRecordByIds(Long supplierId, Long openSectionId, String type, String selectFields);
}
