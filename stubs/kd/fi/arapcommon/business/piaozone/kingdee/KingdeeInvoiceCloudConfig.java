// Stand-in for the shared library's cloud-config class: "ap_invcloudcfg" records (org, currency).
package kd.fi.arapcommon.business.piaozone.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;

public class KingdeeInvoiceCloudConfig {

    /** The organisation's settings; without a record, settings with no currency. */
    public static InvoiceCloudCfg getConfig(Long orgId) {
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle("ap_invcloudcfg", "currency",
                new QFilter[]{new QFilter("org", "=", orgId)});
        return new InvoiceCloudCfg(cfg == null ? 0L : cfg.getLong("currency"));
    }
}
