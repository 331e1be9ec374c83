/*
 * Collects one group of duty-based conditions for the open-bid list: project ids, open types and
 * one doc type, each with the field path to filter on.
 */
package kd.scm.bid.formplugin.bill;

import java.util.HashSet;
import java.util.Set;

/**
 * 开标列表按职责过滤的一类条件：项目id、开标类型、项目标书类型
 */
public class DutyFilter {

    /**
     * The two sets are returned as the live instances, so callers fill them through the getters.
     * The HashSets drop duplicate ids and types.
     */
    private final Set<Object> bidProjectIdSet = new HashSet<>();

    private final Set<String> openTypeSet = new HashSet<>();

    /**
     * This stays null until set, so a caller has to decide whether a null doc type means no
     * doc-type condition.
     */
    private String docType;

    public Set<Object> getBidProjectIdSet() {
        return bidProjectIdSet;
    }

    public Set<String> getOpenTypeSet() {
        return openTypeSet;
    }

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    public String getBidProjectIdFilterName() {
        return "bidproject.id";
    }

    public String getOpenTypeFilterName() {
        return "opentype";
    }

    public String getDocTypeFilterName() {
        return "bidproject.doctype";
    }
}
