/*
 * Reads negotiation rounds of bid_bustalk, checks project state before negotiating, and opens the
 * next round. createNextJudge takes the round with the highest judge_num and, only when that round
 * is audited, copies its header fields, sections and suppliers into a new round numbered one
 * higher, which starts in status DISBEGIN. Whether the bid documents are ready is asked of
 * BidDocumentServiceImpl.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidBustalkService;
import kd.scm.bid.common.enums.BillStatusEnum;

public class BidBustalkServiceImpl implements IBidBustalkService {

    private static final String ENTITY = "bid_bustalk";

    /** The header fields a new round takes over from the last one. */
    private static final String[] ROUND_FIELDS = {"bidproject", "org", "billno", "name", "entitytypeid", "currency"};

    @Override
    public DynamicObject getBustalkById(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }

    @Override
    public DynamicObject getBustalkById(Long id, String selectProperties) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY, selectProperties);
    }

    @Override
    public boolean checkBidDocFinished(Long bidProjectId) {
        return new BidDocumentServiceImpl().checkDocumentAudited(bidProjectId);
    }

    @Override
    public boolean findBustalkByUnaudit(Long bidProjectId) {
        // A round in save, submit, DISBEGIN or auditing counts as unaudited; rounds in any other
        // status do not.
        return QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("bidproject", "=", bidProjectId),
                new QFilter("billstatus", "in", new String[]{BillStatusEnum.SAVE.getVal(), BillStatusEnum.SUBMIT.getVal(),
                        BillStatusEnum.DISBEGIN.getVal(), BillStatusEnum.AUDITING.getVal()})});
    }

    @Override
    public boolean createNextJudge(Long bidProjectId) {
        // Sorting by judge_num descending with a limit of one loads just the id of the latest
        // round, which is then loaded whole below.
        DynamicObject[] rounds = BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[]{
                new QFilter("bidproject", "=", bidProjectId)}, "judge_num desc", 1);
        if (rounds.length == 0) {
            return false;
        }
        DynamicObject last = BusinessDataServiceHelper.loadSingle(rounds[0].getPkValue(), ENTITY);
        // Only an audited latest round leads on; while it is pending the method returns false and
        // saves nothing.
        if (!BillStatusEnum.AUDITED.getVal().equals(last.getString("billstatus"))) {
            return false;
        }
        DynamicObject next = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        // Each ROUND_FIELDS value is copied unchanged from the last round, the bill number
        // included.
        for (String field : ROUND_FIELDS) {
            next.set(field, last.get(field));
        }
        // A last round with judge_num 2 gives a new round with judge_num 3.
        next.set("judge_num", last.getInt("judge_num") + 1);
        next.set("billstatus", BillStatusEnum.DISBEGIN.getVal());
        next.set("createtime", new Date());
        // Only section names and each section's suppliers carry over; the new rows' other fields
        // start empty.
        for (DynamicObject section : last.getDynamicObjectCollection("bidsection")) {
            DynamicObject nextSection = next.getDynamicObjectCollection("bidsection").addNew();
            nextSection.set("sectionname", section.get("sectionname"));
            for (DynamicObject supplier : section.getDynamicObjectCollection("supplierentry")) {
                nextSection.getDynamicObjectCollection("supplierentry").addNew().set("supplier", supplier.get("supplier"));
            }
        }
        // One save writes the header, the sections and the supplier rows together.
        SaveServiceHelper.save(new DynamicObject[]{next});
        return true;
    }
}
