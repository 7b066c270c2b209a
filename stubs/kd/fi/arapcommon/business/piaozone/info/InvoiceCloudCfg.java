// Stand-in for the shared library's invoice-cloud settings of an organisation.
package kd.fi.arapcommon.business.piaozone.info;

public class InvoiceCloudCfg {

    private final long invoiceCurrencyId;

    public InvoiceCloudCfg(long invoiceCurrencyId) {
        this.invoiceCurrencyId = invoiceCurrencyId;
    }

    /** The currency of invoices that carry none; 0 when none is set. */
    public long getInvoiceCurrencyId() {
        return invoiceCurrencyId;
    }
}
