package kd.scm.bid.business.basedata;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 供应商统计服务
 */
public interface ISupplierStatisticService {

    /**
     * The supplier's statistic record (won bids and the like) in the given entity, or null.
     */
    DynamicObject getSupplierStatistic(Long supplierId, String entityName);
}
