/*
 * Decides whether a bill has a usable approval workflow in two steps. It first collects the keys
 * of published, non-discarded wf_model designs for the bill, then checks that an enabled process
 * definition for the same bill has one of those keys.
 */
package kd.scm.bid.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工作流判断
 */
public class ReWfUtil {

    /** 单据是否有已发布、未废弃且已启用的审批流 */
    public static boolean hasEableProcess(String entityNumber) {
        DynamicObject[] designs = BusinessDataServiceHelper.load("wf_model", "key", new QFilter[]{
                new QFilter("entrabill", "=", entityNumber), new QFilter("publish", "=", Boolean.TRUE),
                new QFilter("discard", "=", Boolean.FALSE)});
        // The keys link the design records to the process definitions. A definition whose key
        // comes from an unpublished or discarded design is not counted.
        List<String> keys = new ArrayList<>(designs.length);
        for (DynamicObject design : designs) {
            keys.add(design.getString("key"));
        }
        // When no design qualifies, the short-circuit returns false without running the second
        // query, so an "in" filter with an empty list is never built.
        return !keys.isEmpty() && QueryServiceHelper.exists("wf_processdefinition", new QFilter[]{
                new QFilter("entrabill", "=", entityNumber), new QFilter("enable", "=", "enable"),
                new QFilter("key", "in", keys)});
    }
}
