/*
 * Decides whether a project's bid documents in bid_biddocument_edit are finished by loading each
 * document's status and testing it against the DONE list.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.IBidDocumentService;
import kd.scm.bid.common.enums.BillStatusEnum;

public class BidDocumentServiceImpl implements IBidDocumentService {

    private static final String ENTITY = "bid_biddocument_edit";

    /** Audited, invalid and history documents wait for nothing. */
    private static final List<String> DONE = Arrays.asList(BillStatusEnum.AUDITED.getVal(),
            BillStatusEnum.INVALID.getVal(), BillStatusEnum.INVALIDXX.getVal());

    @Override
    public boolean checkDocumentAudited(Long projectId) {
        // One document outside DONE, for example one still submitted, returns false at once; a
        // project with no documents returns true.
        for (DynamicObject document : BusinessDataServiceHelper.load(ENTITY, "id,billstatus",
                new QFilter[]{new QFilter("bidproject", "=", projectId)})) {
            if (!DONE.contains(document.getString("billstatus"))) {
                return false;
            }
        }
        return true;
    }
}
