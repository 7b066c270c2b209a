// Stand-in for the shared library's invoice-cloud API helper.
package kd.fi.arapcommon.business.piaozone.kingdee;

import kd.fi.arapcommon.enums.InvoiceType;

public class APIHelper {

    /** True for the cloud's type code of an overseas customs payment letter. */
    public static boolean isOverSeasInvoice(String cloudInvoiceType) {
        return InvoiceType.OVERSEAS.getValue().equals(InvoiceType.getValue(cloudInvoiceType));
    }
}
