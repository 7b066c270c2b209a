package kd.fi.ap.piaozone;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Invoice questions about payables (`ap_finapbill`). */
public class InvoiceHelper {

    /**
     * For each bill, the numbers of the other stored payables (not among `bills`) whose invoice
     * rows (`inventry.invid`) hold one of its invoices: the given ids, or, when the set is empty,
     * the bill's own invoice rows. Bills sharing none are absent.
     */
    public static Map<String, Set<String>> getInvoiceOtherOccupyMap(DynamicObject[] bills, Set<Long> invoiceIds) {
        Set<Object> ownIds = new HashSet<>();
        for (DynamicObject bill : bills) {
            ownIds.add(bill.getPkValue());
        }
        Map<String, Set<String>> result = new HashMap<>();
        for (DynamicObject bill : bills) {
            Set<Long> ids = invoiceIds;
            if (ids == null || ids.isEmpty()) {
                ids = new HashSet<>();
                for (DynamicObject invRow : bill.getDynamicObjectCollection("inventry")) {
                    ids.add(invRow.getLong("invid"));
                }
            }
            if (ids.isEmpty()) {
                continue;
            }
            Set<String> others = new HashSet<>();
            for (DynamicObject other : BusinessDataServiceHelper.load("ap_finapbill", "id,billno",
                    new QFilter[]{new QFilter("inventry.invid", "in", ids)})) {
                if (!ownIds.contains(other.getPkValue())) {
                    others.add(other.getString("billno"));
                }
            }
            if (!others.isEmpty()) {
                result.put(bill.getString("billno"), others);
            }
        }
        return result;
    }
}
