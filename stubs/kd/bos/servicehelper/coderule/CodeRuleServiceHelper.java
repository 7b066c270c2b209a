// Stand-in for the host platform's code rules: "bos_coderule" records (bizobject, org, prefix).
// Rule: a number is the prefix and the rule's next running number in six digits.
package kd.bos.servicehelper.coderule;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CodeRuleServiceHelper {

    private static final Map<Object, Long> SEQS = new ConcurrentHashMap<>();

    public static boolean isExist(String entity, DynamicObject obj, String orgId) {
        return rule(entity, orgId) != null;
    }

    /** Fills billno of each object that has a rule for its org. */
    public static void injectNumbers(String entity, List<DynamicObject> objs) {
        for (DynamicObject obj : objs) {
            DynamicObject rule = rule(entity, obj.getLong("org"));
            if (rule != null) {
                long seq = SEQS.merge(rule.getPkValue(), 1L, Long::sum);
                obj.set("billno", rule.getString("prefix") + String.format("%06d", seq));
            }
        }
    }

    private static DynamicObject rule(String entity, Object orgId) {
        QFilter filter = new QFilter("bizobject", "=", entity).and("org", "=", orgId);
        return BusinessDataServiceHelper.loadSingle("bos_coderule", "id, prefix", new QFilter[]{filter});
    }
}
