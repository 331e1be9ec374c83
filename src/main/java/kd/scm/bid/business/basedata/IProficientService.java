package kd.scm.bid.business.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 专家服务
 */
public interface IProficientService {

    /**
     * The expert with this pk, or null when there is none.
     */
    DynamicObject getProficient(Long id, String selectFields);

    /**
     * Whether a bid opening lists this expert.
     */
    boolean checkRefByBill(Long id);

    /**
     * The names of the chosen major types, joined with commas.
     */
    String getMajorTypeNames(DynamicObjectCollection majorTypeColl);
}
