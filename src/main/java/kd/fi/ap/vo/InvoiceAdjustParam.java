package kd.fi.ap.vo;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ap.enums.InvoiceAdjustEnum;

/** The caller's request to an invoice adjust-difference job. */
public class InvoiceAdjustParam {
    private InvoiceAdjustEnum invoiceAdjustEnum;
    /** The invoices to match; null means the bills' own invoice rows. */
    private DynamicObject[] invoices;
    /** True skips the `ap_024` check. */
    private boolean ignoreSysParam;
    /** The operation that asks (`antiassign` and `deleteinventry` may adjust settled bills). */
    private String operateKey;

    public InvoiceAdjustEnum getInvoiceAdjustEnum() {
        return invoiceAdjustEnum;
    }

    public void setInvoiceAdjustEnum(InvoiceAdjustEnum invoiceAdjustEnum) {
        this.invoiceAdjustEnum = invoiceAdjustEnum;
    }

    public DynamicObject[] getInvoices() {
        return invoices;
    }

    public void setInvoices(DynamicObject[] invoices) {
        this.invoices = invoices;
    }

    public boolean isIgnoreSysParam() {
        return ignoreSysParam;
    }

    public void setIgnoreSysParam(boolean ignoreSysParam) {
        this.ignoreSysParam = ignoreSysParam;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    @Override
    public String toString() {
        return "InvoiceAdjustParam{mode=" + invoiceAdjustEnum + ", invoiceIds="
                + (invoices == null ? "null" : Arrays.toString(Arrays.stream(invoices).map(DynamicObject::getPkValue).toArray()))
                + ", ignoreSysParam=" + ignoreSysParam + ", operateKey=" + operateKey + "}";
    }
}
