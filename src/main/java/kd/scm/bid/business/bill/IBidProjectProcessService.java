package kd.scm.bid.business.bill;

import java.util.Map;

/**
 * 招标项目流程
 */
public interface IBidProjectProcessService {

    /**
     * The project's process, node key → the node's data: "billStatus" of its bill, "planTime", "realTime" and
     * "modifytime" (dates), "jdTime", "bzTime", "spTime" (durations as text). Only the project's enabled
     * nodes are present; a node whose bill does not exist yet holds its "planTime" alone.
     */
    Map<String, Map<String, Object>> getProjectProcessData(String projectId);
}
