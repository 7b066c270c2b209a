// Stand-in for the shared library's initial settings: one record per organisation in the given
// entity ("ap_init"), with "org", "standardcurrency" and "exratetable".
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InitHelper {

    private final DynamicObject init;

    public InitHelper(long orgId, String entity) {
        init = BusinessDataServiceHelper.loadSingle(entity, "standardcurrency, exratetable",
                new QFilter[]{new QFilter("org", "=", orgId)});
    }

    public DynamicObject getStandardCurrency() {
        return init == null ? null : init.getDynamicObject("standardcurrency");
    }

    public DynamicObject getExrateTable() {
        return init == null ? null : init.getDynamicObject("exratetable");
    }
}
