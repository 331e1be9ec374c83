// Stand-in for the host platform's class: numbering rules, read from the host's "bos_coderule" records
// (entity, modifiable), which a test or the start puts into the store.
package kd.bos.servicehelper.coderule;

import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class CodeRuleServiceHelper {

    /** The entity's rule, or null when it has none. */
    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        List<DynamicObject> rules = Store.load("bos_coderule", new QFilter[]{new QFilter("entity", "=", entityNumber)});
        if (rules.isEmpty()) {
            return null;
        }
        CodeRuleInfo info = new CodeRuleInfo();
        info.setIsModifiable(rules.get(0).getBoolean("modifiable"));
        info.setEntityNumber(entityNumber);
        return info;
    }

    /** Whether the entity has a rule. */
    public static boolean isExist(String entityNumber, DynamicObject dataEntity, String orgId) {
        return getCodeRule(entityNumber, dataEntity, orgId) != null;
    }

    /** The next number of the entity's rule ("prefix" of the rule, then a running number), or null when it has none. */
    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        List<DynamicObject> rules = Store.load("bos_coderule", new QFilter[]{new QFilter("entity", "=", entityNumber)});
        if (rules.isEmpty()) {
            return null;
        }
        DynamicObject rule = rules.get(0);
        long next = rule.getLong("serial") + 1;
        rule.set("serial", next);
        Store.save(new DynamicObject[]{rule});
        String prefix = rule.getString("prefix");
        return (prefix == null ? "" : prefix) + String.format("%05d", next);
    }

    /** The next number of the rule's entity. */
    public static String getNumber(CodeRuleInfo rule, DynamicObject dataEntity) {
        return getNumber(rule.getEntityNumber(), dataEntity, null);
    }
}
