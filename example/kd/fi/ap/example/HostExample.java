/*
 * Runs the payables services from a main method against records it saves first: a user, a
 * currency, a supplier, organisations with their parameters, and payables shaped for each job. It
 * drives the pay-transfer jobs, the invoice adjust-difference jobs and the cloud-invoice resolve
 * and import in turn, and prints one line per result. Every record is made by save or fill, which
 * take alternating field names and values. The request's current user is set before anything else,
 * and InvoiceResolveParam's default userId depends on that. The cloud folder property is set
 * before the cloud query.
 */
package kd.fi.ap.example;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.business.fin.PayTransfer;
import kd.fi.ap.business.invoice.Invoice4CloudResolveService;
import kd.fi.ap.business.invoice.InvoiceAdjustDiffService;
import kd.fi.ap.business.pojo.InvoiceResolveParam;
import kd.fi.ap.enums.InvoiceAdjustEnum;
import kd.fi.ap.vo.InvoiceAdjustParam;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.invcloud.CallCloudHelper;

/**
 * Does the host platform's part: saves a small set of host data into the stand-in store, sets the
 * request user, runs every job of the three services and prints what each produced.
 */
public class HostExample {

    public static void main(String[] args) {
        // the services' own info logs would drown what the jobs produced
        Logger.getLogger("kd").setLevel(Level.WARNING);
        // Makes the saved user the request's current user; InvoiceResolveParam, built further
        // down, takes its default userId from the request, and the permission record for the
        // invoicing org names this same user.
        DynamicObject user = save("bos_user", "name", "clerk");
        RequestContext.get().setCurrUserId(user.getLong("id"));
        DynamicObject currency = save("bd_currency", "number", "CNY", "amtprecision", 2);
        DynamicObject supplier = save("bd_supplier", "name", "Acme Supply", "bizfunction", "1,2", "paymentcurrency", currency);
        // The default bank row is added to the supplier object after its save; getAsstactInfo
        // reads this object, and the test shows that method picks the row flagged isdefault_bank.
        fill(supplier.getDynamicObjectCollection("entry_bank").addNew(), "bankaccount", "6222-0001", "isdefault_bank", true);
        save("ap_transferextend", "billtype", "transferpaybill", "head", "description");

        // Ordinary org first, then plan-settle, each pass with its own organisation, parameter
        // record and pair of payables, so the first pass's dispose cannot touch the second pass's
        // bills.
        for (boolean planSettle : new boolean[]{false, true}) {
            DynamicObject org = save("bos_org", "name", planSettle ? "Plan-settle org" : "Ordinary org");
            save("ap_appparameter", "org", org, "isplansettle", planSettle);
            // One detail row and one plan row each, of amount plus tax: 100 + 13 = 113 here and
            // 300 + 39 = 339 on the next line.
            DynamicObject s1 = payable(org, currency, "AP-" + planSettle + "-1", "100", "13");
            DynamicObject s2 = payable(org, currency, "AP-" + planSettle + "-2", "300", "39");
            DynamicObject transfer = transferInfo(org, supplier, s1, s2);
            System.out.println("== " + org.getString("name"));
            // Builds one payable from all transfer rows. The first test uses the same quotation 0
            // and rate 7 and shows that local figures are the foreign ones times 7. So in the
            // ordinary pass, 56.5 + 169.5 print as a price-tax total of 226 and a local total of
            // 1582.00.
            printBill("transferSummly", new PayTransfer().transferSummly(transfer));
            // One payable per source bill, so two lines print, each named from sourcebillno.
            for (DynamicObject bill : new PayTransfer().transferDispersedly(transfer)) {
                printBill("transferDispersedly", bill);
            }
            // Locks the transferred halves on both sources and saves them, after both transfer
            // jobs have already read the sources.
            new PayTransfer().dispose(transfer, new DynamicObject[]{s1, s2});
            // The test shows this cache load returns the very object dispose saved, so the print
            // shows the first source's detail and plan rows after the lock.
            DynamicObject stored = BusinessDataServiceHelper.loadSingleFromCache(s1.getPkValue(), "ap_finapbill");
            System.out.println("dispose: " + stored.getString("billno") + " locked " + stored.getDynamicObjectCollection("detailentry").get(0).get("lockedamt")
                    + ", plan locked " + stored.getDynamicObjectCollection("planentity").get(0).get("planlockedamt"));
        }
        // getAsstactInfo is called from inside an anonymous PayTransfer subclass; it returns a map
        // keyed by counterparty id, and the test shows it throws KDBizException on an empty list.
        System.out.println("getAsstactInfo: " + new PayTransfer() {
            Object info() {
                return getAsstactInfo(List.of(supplier));
            }
        }.info());

        // invoice adjust-difference: payables whose invoices differ by a few cents
        DynamicObject org = save("bos_org", "name", "Adjusting org");
        // ap_024 true means the adjust jobs run that parameter check, since adjustParam leaves
        // ignoreSysParam false; ap022_condition 0.50 is the widest gap to the invoices a bill may
        // have and still be adjusted.
        save("ap_appparameter", "org", org, "ap_024", true, "ap_022", true, "ap022_condition", new BigDecimal("0.50"));
        // Bill 113 against an invoice of 100.03 + 13.01 = 113.04: gaps of 0.03 on amount, 0.01 on
        // tax and 0.04 in total, all within 0.50.
        DynamicObject adjusted = invoicedPayable(org, currency, "AP-ADJ", "100.03", "13.01");
        // Bill 113 against an invoice of 300.30 + 39 = 339.30: a gap of 226.30, far wider than
        // 0.50, the case DATANOTINRANGE names.
        DynamicObject other = invoicedPayable(org, currency, "AP-OTHER", "300.30", "39");
        System.out.println("== " + org.getString("name"));
        System.out.println("preValidateFinApBills: " + new InvoiceAdjustDiffService().preValidateFinApBills(
                new DynamicObject[]{adjusted, other}, adjustParam(InvoiceAdjustEnum.ADJUST)));
        System.out.println("preAdjustDiff: " + new InvoiceAdjustDiffService().preAdjustDiff(
                new DynamicObject[]{adjusted}, adjustParam(InvoiceAdjustEnum.ADJUST)));
        // All three modes run on the same bill object in order, so each starts from what the
        // previous one left: adjust to the invoice, roll back, then roll back and adjust again.
        for (InvoiceAdjustEnum mode : new InvoiceAdjustEnum[]{InvoiceAdjustEnum.ADJUST, InvoiceAdjustEnum.ROLLBACK, InvoiceAdjustEnum.ROLLBACKTHENADJUST}) {
            new InvoiceAdjustDiffService().executeAdjustDiff(new DynamicObject[]{adjusted}, adjustParam(mode));
            printBill("executeAdjustDiff " + mode, adjusted);
        }

        // cloud invoices: the cloud's answers are the JSON files of example/cloud
        System.setProperty("invcloud.folder", "example/cloud");
        // The records the invoice jobs read for this organisation follow: initial settings with
        // standard currency and an exchange-rate table, cloud settings with a currency, a code
        // rule for ap_invoice, a save permission on ap_invoice for the current user, and a tax
        // rate.
        DynamicObject invOrg = save("bos_org", "name", "Invoicing org");
        save("ap_init", "org", invOrg, "standardcurrency", currency, "exratetable", save("bd_exratetable", "number", "MAIN"));
        save("ap_invcloudcfg", "org", invOrg, "currency", currency);
        save("bos_coderule", "bizobject", "ap_invoice", "org", invOrg, "prefix", "INV-");
        save("bos_permission", "user", user.getPkValue(), "app", "ap", "entity", "ap_invoice", "operation", "save");
        save("bd_taxrate", "taxrate", new BigDecimal("13"));
        fill(supplier, "enable", true, "status", "C", "tx_register_no", "TX-ACME");
        System.out.println("== " + invOrg.getString("name"));
        // needSave asks genInvoice to store the invoices it builds; printInvoice then checks the
        // store for each one, and bizType PUR matches what CollectForm answers for biztype.
        InvoiceResolveParam param = new InvoiceResolveParam();
        param.setOrgId((Long) invOrg.getPkValue());
        param.setBizType("PUR");
        param.setNeedSave(true);
        param.setAppId("ap");
        // With invcloud.folder set just above, the cloud's answer for EX-1 under this org's id
        // comes from the JSON files in example/cloud; the key cast needs the org's primary key to
        // be a Long.
        List<InvoiceVO> vos = CallCloudHelper.queryCloudInvoice(Map.of((Long) invOrg.getPkValue(), "EX-1"));
        new Invoice4CloudResolveService().genInvoice(param, vos).forEach(inv -> printInvoice("genInvoice", inv));
        // One object serves as both view and model of the collect form, so the service reads org
        // and biztype from it and any error notification prints to the console.
        CollectForm form = new CollectForm(invOrg);
        new Invoice4CloudResolveService().importInvoice4Cloud(form, Map.of("msg", "EX-2"), "import_0")
                .forEach(inv -> printInvoice("importInvoice4Cloud", inv));
        // Runs again with an empty msg and drops the returned list; any notification the service
        // raises prints through CollectForm.
        new Invoice4CloudResolveService().importInvoice4Cloud(form, Map.of("msg", ""), "import_0");
    }

    static void printInvoice(String job, DynamicObject inv) {
        System.out.println(job + ": " + inv.get("billno") + " serial " + inv.get("serialno") + ", seller "
                + inv.get("asstactname") + ", price-tax total " + inv.get("pricetaxtotal") + ", entries "
                + inv.getDynamicObjectCollection("entry").size() + ", stored " + (BusinessDataServiceHelper.loadSingleFromCache(
                inv.getPkValue(), "ap_invoice") != null));
    }

    /** The host's invoice-collect form, opened in app "ap": its view and its model. */
    static class CollectForm implements IFormView, IDataModel {

        private final MainEntityType type = new MainEntityType("ap_invcollect");
        private final FormShowParameter showParameter = new FormShowParameter();
        private final DynamicObject org;

        CollectForm(DynamicObject org) {
            this.org = org;
            showParameter.setAppId("ap");
        }

        public IDataModel getModel() {
            return this;
        }

        public void showErrorNotification(String message) {
            System.out.println("importInvoice4Cloud notification: " + message);
        }

        public FormShowParameter getFormShowParameter() {
            return showParameter;
        }

        public MainEntityType getDataEntityType() {
            return type;
        }

        /**
         * Answers only org, with the organisation given to the constructor, and biztype, with PUR;
         * every other field reads as null.
         */
        public Object getValue(String name) {
            return "org".equals(name) ? org : "biztype".equals(name) ? "PUR" : null;
        }

        public Object getValue(String name, int row) {
            return getValue(name);
        }
    }

    /** A stored payable of one row of 100 + 13, with one invoice of the given amount and tax. */
    static DynamicObject invoicedPayable(DynamicObject org, DynamicObject currency, String billNo, String invAmount, String invTax) {
        // Starts from a saved 100 + 13 payable and gives it head figures at rate 1 and quotation
        // 0, so foreign and local price-tax totals are both 113.
        DynamicObject bill = payable(org, currency, billNo, "100", "13");
        fill(bill, "currency", currency, "quotation", "0", "exchangerate", BigDecimal.ONE, "amount", new BigDecimal("100"), "tax",
                new BigDecimal("13"), "pricetaxtotal", new BigDecimal("113"), "pricetaxtotalbase", new BigDecimal("113"));
        DynamicObject invoice = save("ap_invoice", "amount", new BigDecimal(invAmount), "tax", new BigDecimal(invTax),
                "pricetaxtotal", new BigDecimal(invAmount).add(new BigDecimal(invTax)), "invoicestatus", "0");
        // i_srctype 1 is InvoiceSrcTypeEnum.MANUAL, so this row counts among the bill's invoices;
        // it copies the invoice's id, amount, tax and total.
        fill(bill.getDynamicObjectCollection("inventry").addNew(), "invid", invoice.getPkValue(), "i_srctype", "1",
                "i_amount", invoice.get("amount"), "i_tax", invoice.get("tax"), "i_pricetaxtotal", invoice.get("pricetaxtotal"));
        return bill;
    }

    /**
     * invoices stay null, so the job uses the bill's own invoice rows; ignoreSysParam stays false,
     * so ap_024 is checked; operateKey stays null.
     */
    static InvoiceAdjustParam adjustParam(InvoiceAdjustEnum mode) {
        InvoiceAdjustParam param = new InvoiceAdjustParam();
        param.setInvoiceAdjustEnum(mode);
        return param;
    }

    /** A stored payable of one detail row and one plan row. */
    static DynamicObject payable(DynamicObject org, DynamicObject currency, String billNo, String amount, String tax) {
        BigDecimal total = new BigDecimal(amount).add(new BigDecimal(tax));
        DynamicObject bill = fill(BusinessDataServiceHelper.newDynamicObject("ap_finapbill"), "billno", billNo, "org", org,
                "basecurrency", currency, "settleversion", "2");
        // Local figures equal foreign ones and the whole total starts unlocked, lockedamt 0 and
        // unlockamt 113 for 100 + 13, for dispose to draw down later.
        fill(bill.getDynamicObjectCollection("detailentry").addNew(), "e_amount", new BigDecimal(amount), "e_tax", new BigDecimal(tax),
                "e_pricetaxtotal", total, "e_amountbase", new BigDecimal(amount), "e_taxlocalamt", new BigDecimal(tax),
                "e_pricetaxtotalbase", total, "quantity", BigDecimal.ONE, "e_unitconvertrate", BigDecimal.ONE, "e_splitdimensionid", 0,
                "lockedamt", BigDecimal.ZERO, "unlockamt", total);
        fill(bill.getDynamicObjectCollection("planentity").addNew(), "planpricetax", total, "unplanlockamt", total,
                "planlockedamt", BigDecimal.ZERO, "p_splitdimensionid", 0);
        OperationServiceHelper.executeOperate("save", "ap_finapbill", new DynamicObject[]{bill}, OperateOption.create());
        return bill;
    }

    /** Transfers half of each payable's row and plan, at rate 7. */
    static DynamicObject transferInfo(DynamicObject org, DynamicObject supplier, DynamicObject... sources) {
        DynamicObject info = fill(BusinessDataServiceHelper.newDynamicObject("ap_transferpay"), "org", org, "transdate", new Date(),
                "duedate", new Date(), "quotation", "0", "head_exchangerate", new BigDecimal("7"), "asstacttype", "bd_supplier",
                "asstact", supplier, "description", "transfer example");
        // Half of every figure: a 113 row moves 56.5 total, 50.0 amount and 6.5 tax, and a
        // quantity of 0.5 whatever the source row holds.
        BigDecimal half = new BigDecimal("0.5");
        for (DynamicObject source : sources) {
            DynamicObject row = source.getDynamicObjectCollection("detailentry").get(0);
            DynamicObject plan = source.getDynamicObjectCollection("planentity").get(0);
            fill(info.getDynamicObjectCollection("entry").addNew(), "finbillid", source.getPkValue().toString(),
                    "finentryid", row.getPkValue().toString(), "transpricetaxtotal", row.getBigDecimal("e_pricetaxtotal").multiply(half),
                    "transamount", row.getBigDecimal("e_amount").multiply(half), "transtax", row.getBigDecimal("e_tax").multiply(half),
                    "transqty", half, "e_splitdimensionid", 0);
            fill(info.getDynamicObjectCollection("planentry").addNew(), "p_billid", source.getPkValue(), "p_entryid", plan.getPkValue(),
                    "p_transpricetaxtotal", plan.getBigDecimal("planpricetax").multiply(half), "p_splitdimensionid", 0);
        }
        return info;
    }

    static void printBill(String job, DynamicObject bill) {
        // Bills from the transfer jobs have no billno yet, so they are named by sourcebillno
        // instead.
        String name = bill.get("billno") == null ? "new bill from " + bill.getString("sourcebillno") : bill.getString("billno");
        System.out.println(job + ": " + name + ", amount " + bill.get("amount") + ", price-tax total "
                + bill.get("pricetaxtotal") + " (local " + bill.get("pricetaxtotalbase") + "), rows "
                + bill.getDynamicObjectCollection("detailentry").size() + ", plan rows " + bill.getDynamicObjectCollection("planentity").size());
    }

    static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = fill(BusinessDataServiceHelper.newDynamicObject(entity), fieldValues);
        OperationServiceHelper.executeOperate("save", entity, new DynamicObject[]{obj}, OperateOption.create());
        return obj;
    }

    /**
     * Takes name-value pairs; an odd count throws ArrayIndexOutOfBoundsException at the last name,
     * and a name that is not a String throws ClassCastException.
     */
    static DynamicObject fill(DynamicObject obj, Object... fieldValues) {
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return obj;
    }
}
