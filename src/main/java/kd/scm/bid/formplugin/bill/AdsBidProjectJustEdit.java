package kd.scm.bid.formplugin.bill;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;

/**
 * 立项调整基类：计划关键时点须按业务顺序排列
 */
public abstract class AdsBidProjectJustEdit extends AbstractBillPlugIn {

    /**
     * The plan dates of a project in the order of its steps: each must be on or after the ones before it.
     */
    protected static final List<String> PLAN_DATE_FLAG = Arrays.asList("enrolldeadline", "invitationdeadline",
            "supplierinvienddate", "technicaldocenddate", "commercialdocenddate", "bidpublishdate",
            "answerquestiontime", "answercomplete", "bidopendeadline", "bidopentime", "bidevaluationdate",
            "bidbustalkdate", "biddecisiondate");

    /** The deadlines and document dates, compared only when the project shortlists or bids publicly. */
    private static final List<String> DOC_AND_DEADLINES = Arrays.asList("enrolldeadline", "invitationdeadline",
            "technicaldocenddate", "commercialdocenddate");

    /** 1 when the first date is later than the second, -1 when earlier, 0 when the same. */
    public int compareDate(Date first, Date second) {
        // signum maps any compareTo result to -1, 0 or 1, so callers can test for exactly 1.
        return Integer.signum(first.compareTo(second));
    }

    /**
     * Checks a changed plan date against the other plan dates set: one that is earlier than a date of an
     * earlier step, or later than a date of a later step, is refused with a tip and the old date comes back,
     * without a change event, so dates stored out of order do not check it again.
     * The enrolment deadline counts for a public bidding, the invitation deadline otherwise.
     */
    public void compareDate(String fieldKey, Date newDate, Date oldDate, boolean withDocAndDeadlines,
            boolean isPublicBidding) {
        int index = PLAN_DATE_FLAG.indexOf(fieldKey);
        // Fields outside the plan list and cleared dates are not checked.
        if (newDate == null || index < 0) {
            return;
        }
        for (int i = 0; i < PLAN_DATE_FLAG.size(); i++) {
            String other = PLAN_DATE_FLAG.get(i);
            // Skips the changed field itself, the document dates and deadlines unless asked for,
            // and the deadline that does not fit the bidding type.
            if (i == index || (!withDocAndDeadlines && DOC_AND_DEADLINES.contains(other))
                    || ("enrolldeadline".equals(other) && !isPublicBidding)
                    || ("invitationdeadline".equals(other) && isPublicBidding)) {
                continue;
            }
            Date otherDate = (Date) this.getModel().getValue(other);
            if (otherDate == null) {
                continue;
            }
            // Earlier steps must not be after the new date and later steps not before it; equal
            // dates pass.
            int order = i < index ? compareDate(otherDate, newDate) : compareDate(newDate, otherDate);
            if (order == 1) {
                String tip = i < index
                        ? ResManager.loadKDString("%1$s须晚于等于%2$s。", "AdsBidProjectJustEdit_0", "scm-bid-formplugin", new Object[0])
                        : ResManager.loadKDString("%1$s须早于等于%2$s。", "AdsBidProjectJustEdit_1", "scm-bid-formplugin", new Object[0]);
                this.getView().showTipNotification(String.format(tip, this.getModel().getProperty(fieldKey).getDisplayName().getLocaleValue(),
                        this.getModel().getProperty(other).getDisplayName().getLocaleValue()));
                // Set on the data entity rather than through the model, so updateView is needed to
                // show the old date again.
                this.getModel().getDataEntity().set(fieldKey, oldDate);
                this.getView().updateView(fieldKey);
                // Stops at the first conflict, so only one tip shows.
                return;
            }
        }
    }
}
