package kd.scm.bid.business.bill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 专家抽取服务
 */
public interface IBidProficientExtractService {

    /**
     * The expert filters of one extraction condition row (audited and enabled, then source, type, major type, level),
     * in a list the caller may change.
     */
    List<QFilter> listQFilterByExtractCondition(DynamicObject extractCondition);
}
