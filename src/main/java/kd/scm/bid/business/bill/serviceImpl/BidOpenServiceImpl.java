/*
 * Handles the step after bid opening by checking, deleting and creating the project's evaluation
 * bills. The three step methods all work on the list from nextStepBills, which leaves out invalid
 * (XX) evaluations, so a voided bill neither blocks the step, nor gets deleted, nor counts as
 * existing. Those entity names take the project's app prefix; the getters by id use the fixed
 * prefix or the one passed in.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidOpenService;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;

public class BidOpenServiceImpl implements IBidOpenService {

    private static final String APP = "bid";

    @Override
    public DynamicObject getBidOpenById(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, APP + "_bidopen");
    }

    @Override
    public DynamicObject getBidOpenById(Long id, String selectFields) {
        return BusinessDataServiceHelper.loadSingle(id, APP + "_bidopen", selectFields);
    }

    @Override
    public DynamicObject getBidOpenByIdAndType(Long id, String appId) {
        return BusinessDataServiceHelper.loadSingle(id, appId + "_bidopen");
    }

    /** After the opening comes the evaluation: it has not started while every live one is still "not started". */
    @Override
    public Boolean checkNextStepUnStarted(DynamicObject project, BidStepEnum step) {
        for (DynamicObject bill : nextStepBills(project, step)) {
            // Any evaluation past not started returns false at once; with no evaluations the
            // result is true.
            if (!BillStatusEnum.DISBEGIN.getVal().equals(bill.getString("billstatus"))) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    @Override
    public void deleteNextStepUnStarted(DynamicObject project, BidStepEnum step) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject bill : nextStepBills(project, step)) {
            // Only evaluations still not started are collected for deletion; ones already under
            // way are kept.
            if (BillStatusEnum.DISBEGIN.getVal().equals(bill.getString("billstatus"))) {
                ids.add(bill.getPkValue());
            }
        }
        // The delete is skipped when nothing qualifies, so no filter with an empty id list is
        // sent.
        if (!ids.isEmpty()) {
            DeleteServiceHelper.delete(project.getDataEntityType().getAppId() + "_bidevaluation",
                    new QFilter[]{new QFilter("id", "in", ids)});
        }
    }

    /** One evaluation for each opened bid opening of the project that has no live evaluation. */
    @Override
    public void createNextStep(DynamicObject project, BidStepEnum step) {
        String appId = project.getDataEntityType().getAppId();
        List<DynamicObject> evaluations = new ArrayList<>();
        // Only openings in the opened status get an evaluation; the fields read here are the ones
        // copied onto it.
        DynamicObject[] bidOpens = BusinessDataServiceHelper.load(appId + "_bidopen", "id,org,opentype,isonlineeval,evaluatedmethod", new QFilter[]{
                new QFilter("bidproject", "=", project.getPkValue()), new QFilter("billstatus", "=", BillStatusEnum.OPEN.getVal())});
        List<DynamicObject> existing = nextStepBills(project, step);
        for (DynamicObject bidOpen : bidOpens) {
            boolean exists = false;
            // An opening counts as covered when any non-invalid evaluation carries its id in
            // bidopenid; an opening whose evaluation was voided gets a new one.
            for (DynamicObject bill : existing) {
                exists |= bidOpen.getPkValue().equals(bill.get("bidopenid"));
            }
            if (exists) {
                continue;
            }
            DynamicObject evaluation = BusinessDataServiceHelper.newDynamicObject(appId + "_bidevaluation");
            evaluation.set("bidproject", project);
            evaluation.set("org", bidOpen.get("org"));
            evaluation.set("bidopenid", bidOpen.getPkValue());
            evaluation.set("evaltype", bidOpen.get("opentype"));
            evaluation.set("isonlineeval", bidOpen.get("isonlineeval"));
            evaluation.set("evaluatedmethod", bidOpen.get("evaluatedmethod"));
            // New evaluations start as not started, so checkNextStepUnStarted still returns true
            // and deleteNextStepUnStarted can remove them until work on them begins.
            evaluation.set("billstatus", BillStatusEnum.DISBEGIN.getVal());
            // The number is requested after the other fields are set, so the object handed to the
            // code rule already carries them.
            evaluation.set("billno", CodeRuleServiceHelper.getNumber(appId + "_bidevaluation", evaluation, null));
            evaluations.add(evaluation);
        }
        // All new evaluations are saved in one call.
        SaveServiceHelper.save(evaluations.toArray(new DynamicObject[0]));
    }

    /** The project's evaluations that are not history (XX). */
    private List<DynamicObject> nextStepBills(DynamicObject project, BidStepEnum step) {
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(project.getDataEntityType().getAppId() + "_bidevaluation",
                "id,billstatus,bidopenid", new QFilter[]{new QFilter("bidproject", "=", project.getPkValue())})) {
            if (!BillStatusEnum.INVALIDXX.getVal().equals(bill.getString("billstatus"))) {
                bills.add(bill);
            }
        }
        return bills;
    }
}
