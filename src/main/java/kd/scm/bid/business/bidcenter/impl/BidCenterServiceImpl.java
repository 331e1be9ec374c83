/*
 * Builds the bid center's visibility filter, finds a user's duty row in a project, and loads a
 * project's technical or commercial evaluation bill. Membership comes from the memberentity rows
 * of bid_project, and the duty lookup is handed to BidProjectServiceImpl.getDutyRow. Both
 * evaluation lookups share getEvalData and differ only in the evaltype code they pass.
 */
package kd.scm.bid.business.bidcenter.impl;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bidcenter.IBidCenterService;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;

public class BidCenterServiceImpl implements IBidCenterService {

    private static final String PROJECT = "bid_project";

    @Override
    public QFilter getCenterLookPermissionBidIdFilter(Long userId) {
        // Loads only the ids of projects where a member row names the user; a user in no project
        // gives a filter over an empty id set.
        DynamicObject[] projects = BusinessDataServiceHelper.load(PROJECT, "id",
                new QFilter[]{new QFilter("memberentity.user", "=", userId)});
        // A set drops any repeated pk before the ids go into the "in" filter.
        Set<Object> ids = new HashSet<>();
        for (DynamicObject project : projects) {
            ids.add(project.getPkValue());
        }
        return new QFilter("id", "in", ids);
    }

    @Override
    public DynamicObject getPermissionMember(Object userId, Object bidProjectId, String respBusiness) {
        // Loads the whole project by pk; a missing project gives null without a duty lookup, and
        // the user id goes on as text, so a Long 5 becomes "5".
        DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProjectId, PROJECT);
        return project == null ? null : BidProjectServiceImpl.getDutyRow(project, "memberentity", "user", "respbusiness",
                String.valueOf(userId), respBusiness);
    }

    @Override
    public DynamicObject getTechEvalDataByBidId(Long bidProjectId, Object sectionId) {
        return getEvalData(bidProjectId, sectionId, "TECHNICAL");
    }

    @Override
    public DynamicObject getCommEvalDataByBidId(Long bidProjectId, Object sectionId) {
        return getEvalData(bidProjectId, sectionId, "BUSSINESS");
    }

    /** The project's evaluation of that type, not invalid, of the section when one is given. */
    private DynamicObject getEvalData(Long bidProjectId, Object sectionId, String evalType) {
        // Bills in status X or XX are left out; the type codes are TECHNICAL and BUSSINESS,
        // spelled as the two callers pass them.
        QFilter filter = new QFilter("bidproject", "=", bidProjectId).and("evaltype", "=", evalType)
                .and("billstatus", "not in", new String[]{"X", "XX"});
        // Without a section id the filter spans the whole project, so an evaluation of any section
        // can match.
        if (sectionId != null) {
            filter.and("bidsection.id", "=", sectionId);
        }
        return BusinessDataServiceHelper.loadSingle("bid_bidevaluation", "id,billstatus,evaltype",
                new QFilter[]{filter});
    }
}
