/*
 * Queries around the bid project bill: loading it, finding the projects a user serves on with a
 * given duty, reading a named section's detail entry, and checking whether later steps have
 * started. generatorPermissionFilter relies on getDutyRow, applied to both the member entry and
 * the leader entry.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.common.enums.BidStepEnum;

public class BidProjectServiceImpl implements IBidProjectService {

    private static final String ENTITY = "bid_project";

    @Override
    public DynamicObject getBidProjectAllById(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }

    @Override
    public Set<String> generatorPermissionFilter(String userId, String dutyNo) {
        Set<String> projectIds = new HashSet<>();
        // An empty filter array loads every project, and each is checked in memory; the result
        // holds the matching ids as strings.
        DynamicObject[] projects = BusinessDataServiceHelper.load(ENTITY,
                "id,memberentity.user,memberentity.respbusiness,memberleaderentity.userleader,memberleaderentity.respbusinessleader",
                new QFilter[0]);
        for (DynamicObject project : projects) {
            if (getDutyRow(project, "memberentity", "user", "respbusiness", userId, dutyNo) != null
                    || getDutyRow(project, "memberleaderentity", "userleader", "respbusinessleader", userId, dutyNo) != null) {
                projectIds.add(project.getPkValue().toString());
            }
        }
        return projectIds;
    }

    /** The first row of the entry that names the user and whose comma list of duties holds the duty, or null. */
    public static DynamicObject getDutyRow(DynamicObject project, String entry, String userField, String dutyField,
            String userId, String dutyNo) {
        // The user must match exactly, and userId must not be null. The duty list is split on
        // commas without trimming, so "01,02" holds "02" but "01, 02" does not.
        for (DynamicObject row : project.getDynamicObjectCollection(entry)) {
            String duties = row.getString(dutyField);
            if (userId.equals(row.getString(userField)) && duties != null
                    && Arrays.asList(duties.split(",")).contains(dutyNo)) {
                return row;
            }
        }
        return null;
    }

    @Override
    public DynamicObjectCollection getMaDetailCollectionByProjectAndSec(DynamicObject project, String sectionName) {
        for (DynamicObject section : project.getDynamicObjectCollection("bidsection")) {
            // The first section with exactly that name wins; a null name or no match gives null.
            if (sectionName != null && sectionName.equals(section.getString("sectionname"))) {
                return section.getDynamicObjectCollection("projectentry");
            }
        }
        return null;
    }

    /**
     * Whether no step after the project (its only caller's step) has started: no bill of a later step is
     * submitted or beyond (a saved draft or an invalid bill does not count).
     */
    public boolean checkNextStepUnStarted(DynamicObject bidProject, BidStepEnum step) {
        String appId = bidProject.getDataEntityType().getAppId();
        // Any bill of these five later steps for this project with a status other than A, X or XX
        // counts as started, and the first one found returns false.
        String[] laterSteps = {"_biddocument_edit", "_bidpublish", "_bidopen", "_bidevaluation", "_decision"};
        for (String laterStep : laterSteps) {
            if (QueryServiceHelper.exists(appId + laterStep, new QFilter[]{
                    new QFilter("bidproject", "=", bidProject.getPkValue()),
                    new QFilter("billstatus", "not in", new String[]{"A", "X", "XX"})})) {
                return false;
            }
        }
        return true;
    }
}
