/*
 * Loads one expert type from bid_proficienttype by its pk, with only the fields the caller asks
 * for.
 */
package kd.scm.bid.business.basedata.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.basedata.IProficientTypeService;

public class ProficientTypeServiceImpl implements IProficientTypeService {

    private static final String ENTITY = "bid_proficienttype";

    @Override
    public DynamicObject getProficientType(String id, String selectFields) {
        // The pk is compared as the String passed in; null comes back when no type matches.
        return BusinessDataServiceHelper.loadSingle(ENTITY, selectFields, new QFilter[]{new QFilter("id", "=", id)});
    }
}
