/*
 * Turns an expert-draw condition into query filters for the expert pool: two fixed filters, then
 * one more for each condition field that is filled in.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.scm.bid.business.bill.IBidProficientExtractService;
import kd.scm.bid.common.enums.BillStatusEnum;

public class BidProficientExtractServiceImpl implements IBidProficientExtractService {

    /** Only audited, enabled experts are drawn; a blank condition does not narrow them further. */
    @Override
    public List<QFilter> listQFilterByExtractCondition(DynamicObject extractCondition) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("status", "=", BillStatusEnum.AUDITED.getVal()));
        filters.add(new QFilter("userdstatus", "=", "Enable"));
        String source = extractCondition.getString("proficientsource");
        // A blank source adds no filter, so experts of every source stay in the pool.
        if (StringUtils.isNotBlank(source)) {
            filters.add(new QFilter("type", "=", source));
        }
        String type = extractCondition.getString("proficienttype");
        if (StringUtils.isNotBlank(type)) {
            filters.add(new QFilter("proficienttype", "=", type));
        }
        DynamicObject majorType = extractCondition.getDynamicObject("majortype");
        // The major type is matched through the fbasedataid of the expert's majortype field, so an
        // expert is drawn when that field holds the chosen type's primary key.
        if (majorType != null) {
            filters.add(new QFilter("majortype.fbasedataid", "=", majorType.getPkValue()));
        }
        String level = extractCondition.getString("proficientlevel");
        if (StringUtils.isNotBlank(level)) {
            filters.add(new QFilter("proficientlevel", "=", level));
        }
        return filters;
    }
}
