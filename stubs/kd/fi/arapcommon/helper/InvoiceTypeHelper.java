// Stand-in for the shared library's invoice types: "bd_invoicetype" records whose "number" is the cloud's type code.
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InvoiceTypeHelper {

    /** The id of the invoice type with the given cloud code; null when none is stored. */
    public static Long getInvoiceTypePK(String cloudInvoiceType) {
        DynamicObject type = BusinessDataServiceHelper.loadSingle("bd_invoicetype", "id",
                new QFilter[]{new QFilter("number", "=", cloudInvoiceType)});
        return type == null ? null : (Long) type.getPkValue();
    }
}
