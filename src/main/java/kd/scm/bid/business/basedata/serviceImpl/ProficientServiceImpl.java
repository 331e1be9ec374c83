/*
 * Loads experts from bid_proficient, tells whether a bid opening refers to an expert, and turns an
 * expert's multi-select major-type rows into one comma-joined name list. The three methods share
 * nothing but the entity name.
 */
package kd.scm.bid.business.basedata.serviceImpl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.basedata.IProficientService;

public class ProficientServiceImpl implements IProficientService {

    private static final String ENTITY = "bid_proficient";

    @Override
    public DynamicObject getProficient(Long id, String selectFields) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, selectFields, new QFilter[]{new QFilter("id", "=", id)});
    }

    @Override
    public boolean checkRefByBill(Long id) {
        // A reference is a bid_bidopen whose expert sub-entry bidopen_proficient holds this id in
        // its proficient field; exists only tells whether one is there, without loading any bill.
        return QueryServiceHelper.exists("bid_bidopen", new QFilter[]{new QFilter("bidopen_proficient.proficient", "=", id)});
    }

    @Override
    public String getMajorTypeNames(DynamicObjectCollection majorTypeColl) {
        List<String> names = new ArrayList<>();
        // A null collection gives an empty string, since joining an empty list yields "".
        if (majorTypeColl != null) {
            for (DynamicObject majorType : majorTypeColl) {
                // Each multi-select row wraps the chosen base data under fbasedataid; rows where
                // it is null are skipped, so chosen types A and B give "A,B".
                DynamicObject type = majorType.getDynamicObject("fbasedataid");
                if (type != null) {
                    names.add(type.getString("name"));
                }
            }
        }
        return String.join(",", names);
    }
}
