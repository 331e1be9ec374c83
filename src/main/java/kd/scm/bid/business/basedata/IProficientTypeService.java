package kd.scm.bid.business.basedata;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 专家类型服务
 */
public interface IProficientTypeService {

    /**
     * The expert type with this pk, or null when there is none.
     */
    DynamicObject getProficientType(String id, String selectFields);
}
