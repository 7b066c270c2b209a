// Stand-in for the shared library's extension points: the stand-in host registers no extensions,
// so each hook leaves the data as it is.
package kd.fi.arapcommon.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;

public class BizExtendHelper {

    public static void filterAdjustDiffFinAp(DynamicObject[] finApBills, List<DynamicObject> canAdjustDiffBills) {
    }

    public static void afterImportInvoice(List<InvoiceVO> invoiceVOs, List<DynamicObject> invoices) {
    }

    public static void fillReceiptNote(DynamicObject invoice, InvoiceVO invoiceVO) {
    }
}
