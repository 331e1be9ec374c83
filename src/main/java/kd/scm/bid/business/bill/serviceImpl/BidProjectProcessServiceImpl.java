/*
 * Builds the progress view of a bid project as an ordered map from node key to that node's data.
 * The first entry, zblx, comes from the project bill itself; then each node in NODES that the
 * project enables gets its newest bill's status, times and durations, or only its plan date when
 * no bill exists. nodeData and days derive the durations from a bill's creation, modification and
 * audit times.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.IBidProjectProcessService;

public class BidProjectProcessServiceImpl implements IBidProjectProcessService {

    /** node key, the project's flag that enables it, the node's bill, the project's plan date. */
    private static final String[][] NODES = {
            {"gfrw", "supplierinvitation", "_supplierinvitation", "supplierinvienddate"},
            {"bsbz", "biddocument", "_biddocument_edit", "commercialdocenddate"},
            {"bdbz", "bidbottommake", "_bottom_make", "bidbottommakedate"},
            {"fb", "bidpublish", "_bidpublish", "bidpublishdate"},
            {"zbjd", "clarificaiton", "_clarificaiton", "clarificaitondate"},
            {"dy", "bidanswerquestion", "_answerquestion", "answercomplete"},
            {"kb", "bidopen", "_bidopen", "bidopentime"},
            {"pb", "bidevaluation", "_bidevaluation", "bidevaluationdate"},
            {"swtp", "bidbustalk", "_bustalk", "bidbustalkdate"},
            {"db", "biddecision", "_decision", "biddecisiondate"}};

    @Override
    public Map<String, Map<String, Object>> getProjectProcessData(String projectId) {
        // A LinkedHashMap keeps zblx first and the nodes in NODES order; an unknown project yields
        // an empty map.
        Map<String, Map<String, Object>> process = new LinkedHashMap<>();
        DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, "bid_project");
        if (project == null) {
            return process;
        }
        String appId = project.getDataEntityType().getAppId();
        // The project bill stands in as the bill of its own node and gets a null planTime.
        process.put("zblx", nodeData(project, null));
        for (String[] node : NODES) {
            if (!project.getBoolean(node[1])) {
                continue;
            }
            // Bills in status X or XX are left out and the rest are sorted newest first, so
            // bills[0] is the node's latest live bill.
            DynamicObject[] bills = BusinessDataServiceHelper.load(appId + node[2],
                    "id,billstatus,createtime,modifytime,auditdate",
                    new QFilter[]{new QFilter("bidproject", "=", project.getPkValue()),
                            new QFilter("billstatus", "not in", new String[]{"X", "XX"})}, "createtime desc");
            Date planTime = (Date) project.get(node[3]);
            // With no bill the node holds only its plan date, in an immutable single-entry map.
            process.put(node[0], bills.length == 0 ? Collections.singletonMap("planTime", planTime)
                    : nodeData(bills[0], planTime));
        }
        return process;
    }

    /** A node's data from its bill: status, plan, real (audit) and modify times, and the durations in days. */
    private static Map<String, Object> nodeData(DynamicObject bill, Date planTime) {
        Date created = (Date) bill.get("createtime");
        Date modified = (Date) bill.get("modifytime");
        Date audited = (Date) bill.get("auditdate");
        Map<String, Object> data = new HashMap<>();
        data.put("billStatus", bill.getString("billstatus"));
        data.put("planTime", planTime);
        data.put("realTime", audited);
        data.put("modifytime", modified);
        // jdTime runs from creation to audit, or to now while the bill is unaudited; bzTime from
        // creation to last change; spTime from last change to audit.
        data.put("jdTime", days(created, audited == null ? new Date() : audited));
        data.put("bzTime", days(created, modified));
        data.put("spTime", days(modified, audited));
        return data;
    }

    private static String days(Date from, Date to) {
        if (from == null || to == null) {
            return "";
        }
        // Whole days, rounded down and never negative, followed by the unit character: 47 hours
        // give 1, and a to before from gives 0. Either date missing gives an empty string.
        return TimeUnit.MILLISECONDS.toDays(Math.max(0L, to.getTime() - from.getTime())) + "天";
    }
}
