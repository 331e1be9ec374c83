/*
 * Manages bid_announcement records: publishing and revoking, lookup by project, type and optional
 * section, preview data, attachments and deletion. Most lookups go through the private load, whose
 * conditions come from filters(); a null section pk drops the section condition, so the whole
 * project's announcements of that type match. Status lives in two fields, billstatus and
 * publishstatus, and getBillStatus folds them into one value. The project of a decision is
 * resolved through BidDecisionServiceImpl.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidAnnocumentService;

public class BidAnnocumentServiceImpl implements IBidAnnocumentService {

    private static final String ANNOUNCEMENT = "bid_announcement";

    @Override
    public void update() {
        // Rewrites rows that still mark release with billstatus L: each becomes billstatus C with
        // publishstatus L, and all are saved in one call; a second run finds none left at L.
        DynamicObject[] released = BusinessDataServiceHelper.load(ANNOUNCEMENT, "billstatus,publishstatus",
                new QFilter[]{new QFilter("billstatus", "=", "L")});
        for (DynamicObject anno : released) {
            anno.set("billstatus", "C");
            anno.set("publishstatus", "L");
        }
        SaveServiceHelper.save(released);
    }

    @Override
    public void changeBillStatusToA(Object pk) {
        // Both status fields change together, so the announcement counts as saved (A) and
        // unpublished (0).
        DynamicObject anno = BusinessDataServiceHelper.loadSingle(pk, ANNOUNCEMENT);
        anno.set("billstatus", "A");
        anno.set("publishstatus", "0");
        SaveServiceHelper.save(new DynamicObject[]{anno});
    }

    @Override
    public void changeBillStatusToL(Object pk, Date publishDate) {
        // Only publishstatus and publishdate change; billstatus keeps its value.
        DynamicObject anno = BusinessDataServiceHelper.loadSingle(pk, ANNOUNCEMENT);
        anno.set("publishstatus", "L");
        anno.set("publishdate", publishDate);
        SaveServiceHelper.save(new DynamicObject[]{anno});
    }

    @Override
    public List<Map<String, Object>> getBillAttach(Object formId, Object pk) {
        // The form id is turned to text, and the attachments are those of the panel named
        // attachmentpanel.
        return AttachmentServiceHelper.getAttachments(String.valueOf(formId), pk, "attachmentpanel");
    }

    @Override
    public Object getProjectPKId(Object decisionPk) {
        return new BidDecisionServiceImpl().getBidProjectId(decisionPk);
    }

    @Override
    public Map<String, Object> getPidAndSecCol(Object decisionPk) {
        // A decision with no project, or no decision at all, gives null before any project is
        // loaded.
        Object projectPk = getProjectPKId(decisionPk);
        if (projectPk == null) {
            return null;
        }
        // Only id and the bidsection rows are loaded; a project pk that loads nothing still gives
        // a map with an empty sectionList.
        DynamicObject project = BusinessDataServiceHelper.loadSingle(projectPk, "bid_project", "id,bidsection");
        List<Map<String, Object>> sectionList = new ArrayList<>();
        if (project != null) {
            for (DynamicObject section : project.getDynamicObjectCollection("bidsection")) {
                Map<String, Object> sectionMap = new HashMap<>();
                sectionMap.put("sectionPkid", section.getPkValue());
                sectionMap.put("sectionName", section.getString("sectionname"));
                sectionList.add(sectionMap);
            }
        }
        Map<String, Object> map = new HashMap<>();
        map.put("projectPkid", projectPk);
        // The section list is a fresh ArrayList, so the caller may add or remove entries.
        map.put("sectionList", sectionList);
        return map;
    }

    @Override
    public String getBillStatus(Object projectPk, String annoType, Object sectionPk) {
        DynamicObject[] annos = load(projectPk, annoType, sectionPk);
        if (annos.length == 0) {
            return null;
        }
        // Published wins: publishstatus L gives "L" whatever billstatus holds, otherwise
        // billstatus is returned; when several announcements match, only the first loaded is read.
        return "L".equals(annos[0].getString("publishstatus")) ? "L" : annos[0].getString("billstatus");
    }

    @Override
    public String getBillStatus(Object projectPk, String annoType) {
        // A null section drops the section filter, so this reads the first of the project's
        // announcements of the type.
        return getBillStatus(projectPk, annoType, null);
    }

    @Override
    public void changeAnnoStatusToA(Object projectPk, String annoType, Object sectionPk) {
        List<DynamicObject> revoked = new ArrayList<>();
        for (DynamicObject anno : load(projectPk, annoType, sectionPk)) {
            // Both the publish flag (publishstatus L) and the older marker (billstatus L) count as
            // released; other announcements stay unchanged and are not saved.
            if ("L".equals(anno.getString("publishstatus")) || "L".equals(anno.getString("billstatus"))) {
                anno.set("billstatus", "A");
                anno.set("publishstatus", "0");
                revoked.add(anno);
            }
        }
        // When nothing was released, an empty array goes to save.
        SaveServiceHelper.save(revoked.toArray(new DynamicObject[0]));
    }

    @Override
    public void changeAnnoStatusToA(Object projectPk, String annoType) {
        changeAnnoStatusToA(projectPk, annoType, null);
    }

    @Override
    public Map<String, Object> getAnnouncementPKIdMap(Object projectPk, String annoType, Object sectionPk) {
        // A Boolean section pk, such as FALSE, means no section and drops the section filter; any
        // other value filters by section.
        DynamicObject[] annos = load(projectPk, annoType, sectionPk instanceof Boolean ? null : sectionPk);
        if (annos.length == 0) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("pkvalue", annos[0].getPkValue());
        map.put("annotype", annos[0].getString("annotype"));
        map.put("annotitle", annos[0].getString("annotitle"));
        map.put("content", annos[0].getString("content"));
        map.put("publishdate", annos[0].get("publishdate"));
        return map;
    }

    @Override
    public void deleteAnnouncementByProId(Object projectPk, String annoType) {
        // Deletes the type's announcements across all sections of the project.
        DeleteServiceHelper.delete(ANNOUNCEMENT, filters(projectPk, annoType, null));
    }

    /**
     * Loads the fields every reader in this class uses, so a reader that needs another field must
     * add it here.
     */
    private DynamicObject[] load(Object projectPk, String annoType, Object sectionPk) {
        return BusinessDataServiceHelper.load(ANNOUNCEMENT,
                "id,billstatus,publishstatus,annotype,annotitle,content,publishdate,section",
                filters(projectPk, annoType, sectionPk));
    }

    /**
     * Project and type are always filtered, even when null; a section condition is added only for
     * a non-null sectionPk.
     */
    private static QFilter[] filters(Object projectPk, String annoType, Object sectionPk) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("bidproject", "=", projectPk));
        filters.add(new QFilter("annotype", "=", annoType));
        if (sectionPk != null) {
            filters.add(new QFilter("section", "=", sectionPk));
        }
        return filters.toArray(new QFilter[0]);
    }
}
