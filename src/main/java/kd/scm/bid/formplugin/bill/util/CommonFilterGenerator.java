package kd.scm.bid.formplugin.bill.util;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.scm.bid.business.util.BidUtils;

/**
 * 通用过滤: bid and rebm keep their bills and base data in shared tables, told apart by the entity
 * each record was saved as; a list or picker shows only the records of its own app.
 */
public class CommonFilterGenerator {

    /** The records whose entity belongs to the app (the form id's prefix when no app is given). */
    public static QFilter genCommonFilter(String formId, String appId) {
        // A blank app id falls back to the app prefix of the form id.
        String app = StringUtils.isBlank(appId) ? BidUtils.getAppID(formId) : appId;
        // With app "bid" the pattern is "bid_%", which matches bid_project but not rebm_project.
        return new QFilter("entitytypeid", "like", app + "_%");
    }
}
