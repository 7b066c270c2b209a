/*
 * Exercises Invoice4CloudResolveService in two ways: turning parsed cloud invoice records
 * (InvoiceVO) into ap_invoice objects with genInvoice, and importing serial numbers picked on a
 * host form with importInvoice4Cloud. Each test first builds its own master data through the save
 * helpers, under a distinct tag (G1 to G5, I1, I2). Queries by serial number therefore only see
 * that test's records, even though all tests share one store. A static setup sets the current user
 * and points the cloud folder property at a temporary directory. Import tests place one JSON file
 * per serial number in that directory.
 */
package kd.fi.ap.business.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.business.pojo.InvoiceResolveParam;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.invcloud.CallCloudHelper;

/**
 * Tests share master data storage and the cloud folder, so each one keeps its records apart
 * through its own tag rather than through cleanup.
 */
class Invoice4CloudResolveServiceTest {

    /**
     * User id placed in the request context; the invoices' creator and the save permission rows
     * created by org are checked against it.
     */
    private static final long USER = 7L;

    @TempDir
    static Path cloud;

    /**
     * Runs once before any test, because the user id and the folder property are process-wide
     * state that every genInvoice and import call reads.
     */
    @BeforeAll
    static void host() {
        RequestContext.get().setCurrUserId(USER);
        // Without this property the import tests would find no file for a serial number and would
        // produce no invoices.
        System.setProperty(CallCloudHelper.FOLDER_PROPERTY, cloud.toString());
    }

    /**
     * Covers a full save run with one invoice of each of the four kinds built by vos, checked in
     * that order. It then checks that they were persisted and that a second run over the same
     * serial numbers builds nothing.
     */
    @Test
    void genInvoiceBuildsAndSavesInvoicesOfEachKind() {
        DynamicObject org = org("G1");
        DynamicObject usd = save("bd_currency", "number", "USD", "amtprecision", 2);
        // Direct quotation "0", effective before the 2024-03-01 invoice date, so the USD invoice
        // is expected to use 7.1 as a multiplier.
        save("bd_exrate", "exratetable", org.get("table"), "srccurrency", usd, "destcurrency", org.get("cny"),
                "quotation", "0", "rate", new BigDecimal("7.1"), "effectdate", date("2024-01-01"));
        DynamicObject rate13 = save("bd_taxrate", "taxrate", new BigDecimal("13"));
        DynamicObject material = save("bd_material", "number", "PAPER");
        DynamicObject unit = save("bd_measureunits", "number", "BOX");
        // The mapper maps the invoice's goods name, spec and unit (Paper, A4, box) under the
        // number TX-G1 to a material and a measure unit. That number equals the supplier's tax
        // number, which is how the item entry below gets material and unit.
        DynamicObject mapper = new DynamicObject(EntityMetadataCache.getDataEntityType("ap_invoicemapper"));
        mapper.set("org", org);
        mapper.set("number", "TX-G1");
        DynamicObject mapRow = mapper.getDynamicObjectCollection("entry").addNew();
        mapRow.set("e_invname", "Paper");
        mapRow.set("e_invspectype", "A4");
        mapRow.set("e_invunit", "box");
        mapRow.set("e_material", material);
        mapRow.set("e_measureunit", unit);
        save("ap_invoicemapper", mapper);
        DynamicObject supplier = supplier("Paper Co", "TX-G1", "");
        // Two bank rows, of which only 222 is flagged as default; receivablesacct is expected to
        // take the default row, not the first one.
        bank(supplier, "111", false);
        bank(supplier, "222", true);
        DynamicObject type = save("bd_invoicetype", "number", "4");
        DynamicObject taxClass = save("er_taxclasscode", "mergecode", "G1-1010101");
        List<InvoiceVO> vos = vos("G1", usd);

        // needSave is true, so the invoices are also stored and can be loaded by serial number
        // further down.
        List<DynamicObject> invoices = new Invoice4CloudResolveService().genInvoice(param(org, "G1", "PUR", true), vos);

        assertEquals(4, invoices.size());
        // the item invoice: the discounted line and its discount line make one entry
        DynamicObject inv = invoices.get(0);
        // The prefix "INV-G1-" comes from the code rule that org("G1") saved for ap_invoice.
        assertEquals("INV-G1-000001", inv.getString("billno"));
        assertEquals(USER, inv.get("creator"));
        assertSame(org.get("cny"), inv.get("currency"));
        assertEquals("4", inv.get("invoicetype"));
        assertEquals(type.getPkValue(), inv.get("invoicetypef7"));
        assertEquals("1", inv.get("paymenttype"));
        assertSame(org, inv.get("buyer"));
        // The buyer text "Main St 5 010-1234" is expected to split at its last space into address
        // "Main St 5 " (with trailing space) and phone "010-1234". The bank and seller fields are
        // split the same way.
        assertEquals("Main St 5 ", inv.get("buyeraddr"));
        assertEquals("010-1234", inv.get("buyertel"));
        assertEquals("Bank A ", inv.get("buyerbank"));
        assertEquals("6222", inv.get("buyeracct"));
        assertEquals("Rd 9 ", inv.get("selleraddr"));
        assertEquals("88", inv.get("sellertel"));
        assertEquals("bd_supplier", inv.get("asstacttype"));
        assertEquals(supplier.getPkValue(), inv.get("asstact"));
        // "222" is the default bank row of the supplier found by tax number TX-G1.
        assertEquals("222", inv.get("receivablesacct"));
        assertEquals(1, inv.getDynamicObjectCollection("entry").size());
        DynamicObject entry = inv.getDynamicObjectCollection("entry").get(0);
        assertSame(material, entry.get("material"));
        assertSame(unit, entry.get("measureunit"));
        assertSame(rate13, entry.get("taxrateid"));
        assertSame(taxClass, entry.get("e_taxclass"));
        // With quantity 4, the per-unit discount is 11.3 / 4 = 2.825. Here 11.3 is the discount
        // line's -10 amount plus its -1.3 tax.
        assertEquals("PERUNIT", entry.get("discountmode"));
        assertAmount("4", entry.get("quantity"));
        assertAmount("90", entry.get("e_amount"));
        assertAmount("11.7", entry.get("e_tax"));
        assertAmount("101.7", entry.get("e_pricetaxtotal"));
        assertAmount("11.3", entry.get("discountamt"));
        assertAmount("2.825", entry.get("discountrate"));
        // Per-unit values with quantity 4: price 100 / 4 = 25, actprice 90 / 4 = 22.5 and
        // actpricetax 101.7 / 4 = 25.425, where 90 and 101.7 are the net amounts after merging the
        // discount line.
        assertAmount("25", entry.get("price"));
        assertAmount("22.5", entry.get("actprice"));
        assertAmount("25.425", entry.get("actpricetax"));
        // no lines: one quota entry named after the type
        DynamicObject quota = invoices.get(1).getDynamicObjectCollection("entry").get(0);
        assertEquals("定额发票", quota.get("e_invname"));
        assertAmount("50", quota.get("price"));
        assertAmount("0", quota.get("e_tax"));
        assertEquals("bd_supplier", invoices.get(1).get("asstacttype"));
        // The quota invoice has a null salerTaxNo, so no counterparty is matched; the type still
        // defaults to supplier.
        assertNull(invoices.get(1).get("asstact"));
        // foreign currency, direct quotation: multiplied by the stored rate
        DynamicObject foreign = invoices.get(2);
        assertAmount("7.1", foreign.get("exchangerate"));
        assertEquals("0", foreign.get("quotation"));
        // Amount 100 × 7.1 = 710, and total 113 × 7.1 = 802.3, on both header and entry.
        assertAmount("710", foreign.get("amountbase"));
        assertAmount("802.3", foreign.get("pricetaxtotalbase"));
        assertAmount("802.3", foreign.getDynamicObjectCollection("entry").get(0).get("e_pricetaxtotalbase"));
        // overseas customs letter: the missing detail amount is net price plus tax
        DynamicObject customs = invoices.get(3).getDynamicObjectCollection("entry").get(0);
        assertEquals(Boolean.FALSE, invoices.get(3).get("isincludetax"));
        // The customs item has netPrice 100 and tax 13, so e_amount is 100 and the tax-inclusive
        // total 100 + 13 = 113.
        assertAmount("100", customs.get("e_amount"));
        assertAmount("113", customs.get("e_pricetaxtotal"));

        // Counts only this test's four serial numbers, so records left by other tests do not
        // affect the count.
        QFilter mine = new QFilter("serialno", "in", List.of("G1-A", "G1-B", "G1-C", "G1-D"));
        assertEquals(4, BusinessDataServiceHelper.load("ap_invoice", "id", new QFilter[]{mine}).length);
        // A fresh vos list with the same serial numbers, G1-A to G1-D, must yield an empty result
        // once those serial numbers have been saved.
        assertTrue(new Invoice4CloudResolveService().genInvoice(param(org, "G1", "PUR", true), vos("G1", usd)).isEmpty());
    }

    /**
     * One FEE run over three quota invoices, each reaching its counterparty another way, and one
     * PUR run that must not find a customer.
     */
    @Test
    void counterpartyIsFoundByTaxNumberPerBusinessType() {
        DynamicObject org = org("G2");
        // Customer matched by tx_register_no TX-G2-C; its only bank row, 333, is not a default,
        // yet it is still expected as receivablesacct.
        DynamicObject customer = save("bd_customer", "name", "Cust", "enable", true, "status", "C",
                "tx_register_no", "TX-G2-C");
        bank(customer, "333", false);
        DynamicObject byCredit = supplier("Credit Co", "", "TX-G2-S");
        DynamicObject archived = supplier("Archived Co", "OTHER-G2", "");
        // The archived supplier's own tax number differs; only this ap_seller row ties number
        // TX-G2-A to it.
        save("ap_seller", "number", "TX-G2-A", "asstacttype", "bd_supplier", "asstact", archived);
        List<InvoiceVO> vos = new ArrayList<>(List.of(quotaVo("G2-C", "TX-G2-C"), quotaVo("G2-A", "TX-G2-A"),
                quotaVo("G2-S", "TX-G2-S")));

        // Results keep input order: customer, archived seller, then the supplier found through its
        // societycreditcode TX-G2-S.
        List<DynamicObject> fee = new Invoice4CloudResolveService().genInvoice(param(org, "G2", "FEE", false), vos);
        List<DynamicObject> pur = new Invoice4CloudResolveService().genInvoice(param(org, "G2", "PUR", false),
                new ArrayList<>(List.of(quotaVo("G2-P", "TX-G2-C"))));

        assertEquals("bd_customer", fee.get(0).get("asstacttype"));
        assertEquals(customer.getPkValue(), fee.get(0).get("asstact"));
        assertEquals("333", fee.get(0).get("receivablesacct"));
        assertEquals(archived.getPkValue(), fee.get(1).get("asstact"));
        assertEquals("bd_supplier", fee.get(2).get("asstacttype"));
        assertEquals(byCredit.getPkValue(), fee.get(2).get("asstact"));
        // purchase runs look at suppliers only
        assertNull(pur.get(0).get("asstact"));
    }

    /**
     * Checks division under indirect quotation and the choice of a rate whose effect date falls
     * after the invoice date.
     */
    @Test
    void foreignRateDividesWhenIndirectAndFallsBackToToday() {
        DynamicObject org = org("G3");
        DynamicObject eur = save("bd_currency", "number", "EUR", "amtprecision", 2);
        DynamicObject jpy = save("bd_currency", "number", "JPY", "amtprecision", 0);
        // Quotation "1" is indirect: EUR total 50 / 0.125 = 400.
        save("bd_exrate", "exratetable", org.get("table"), "srccurrency", eur, "destcurrency", org.get("cny"),
                "quotation", "1", "rate", new BigDecimal("0.125"), "effectdate", date("2024-01-01"));
        // effective only after the invoice date
        save("bd_exrate", "exratetable", org.get("table"), "srccurrency", jpy, "destcurrency", org.get("cny"),
                "quotation", "0", "rate", new BigDecimal("0.05"), "effectdate", date("2024-06-01"));
        // a plane ticket's amount is its total less tax, and its base amount follows
        InvoiceVO plane = vo(("{'serialNo':'G3-P','invoiceType':'10','invoiceNo':'G3-P','invoiceDate':'2024-03-01',"
                + "'currencyId':%s,'totalAmount':50,'taxAmount':5}").formatted(eur.getPkValue()));
        // Input order is EUR, JPY, plane, and the result indexes 0 to 2 follow it.
        List<InvoiceVO> vos = new ArrayList<>(List.of(withCurrency("G3-E", eur), withCurrency("G3-J", jpy), plane));

        List<DynamicObject> invoices = new Invoice4CloudResolveService().genInvoice(param(org, "G3", "PUR", false), vos);

        assertEquals("1", invoices.get(0).get("quotation"));
        assertAmount("400", invoices.get(0).get("pricetaxtotalbase"));
        assertAmount("400", invoices.get(0).getDynamicObjectCollection("entry").get(0).get("e_pricetaxtotalbase"));
        // The JPY rate starts 2024-06-01, after the 2024-03-01 invoice date, yet it is still
        // applied: 50 × 0.05 = 2.5.
        assertAmount("0.05", invoices.get(1).get("exchangerate"));
        assertAmount("2.5", invoices.get(1).get("pricetaxtotalbase"));
        assertAmount("45", invoices.get(2).get("amount"));
        // The plane ticket is in EUR: amount 50 - 5 = 45, divided by 0.125 gives 360.
        assertAmount("360", invoices.get(2).get("amountbase"));
    }

    /**
     * Overseas customs lines merge with their discount line by net price (100 and -10) rather than
     * by detailAmount, as in the item invoice.
     */
    @Test
    void customsLinesWithDiscountMergeIntoNetAmounts() {
        DynamicObject org = org("G4");
        InvoiceVO vo = vo("""
                {"serialNo":"G4-A","invoiceType":"22","invoiceNo":"G4-1","invoiceDate":"2024-03-01",
                 "salerName":"Far Ltd","amount":90,"taxAmount":11.7,"totalAmount":101.7,"items":[
                 {"seq":1,"goodsCode":"G4","goodsName":"Tool","netPrice":100,"taxAmount":13,"taxRate":0.13,"discountType":"2"},
                 {"seq":2,"goodsCode":"G4","goodsName":"Tool","netPrice":-10,"taxAmount":-1.3,"taxRate":0.13,"discountType":"1"}]}""");

        DynamicObject entry = new Invoice4CloudResolveService().genInvoice(param(org, "G4", "PUR", false),
                new ArrayList<>(List.of(vo))).get(0).getDynamicObjectCollection("entry").get(0);

        assertAmount("90", entry.get("e_amount"));
        assertAmount("11.7", entry.get("e_tax"));
        assertAmount("101.7", entry.get("e_pricetaxtotal"));
        // The discount is 10 net plus 1.3 tax = 11.3, and price stays at the undiscounted line's
        // 100.
        assertAmount("11.3", entry.get("discountamt"));
        assertAmount("100", entry.get("price"));
    }

    /**
     * Both failures must throw before anything is stored; the count check at the end confirms that
     * neither serial number was saved.
     */
    @Test
    void genInvoiceRefusesWithoutCodeRuleOrSavePermission() {
        DynamicObject org = org("G5");
        // A bare org: no code rule, ap_init or cloud config is saved for it, unlike those built by
        // org.
        DynamicObject noRule = save("bos_org", "name", "Org G5 without rule");
        InvoiceResolveParam withoutRule = param(org, "G5", "PUR", true);
        withoutRule.setOrgId((Long) noRule.getPkValue());
        InvoiceResolveParam withoutRight = param(org, "G5", "PUR", true);
        // The permission row saved by org is for app "ap-G5", so this app id has no save right.
        withoutRight.setAppId("no-such-app");
        Invoice4CloudResolveService service = new Invoice4CloudResolveService();

        assertThrows(KDBizException.class, () -> service.genInvoice(withoutRule, new ArrayList<>(List.of(quotaVo("G5-A", null)))));
        assertThrows(KDBizException.class, () -> service.genInvoice(withoutRight, new ArrayList<>(List.of(quotaVo("G5-B", null)))));
        QFilter mine = new QFilter("serialno", "in", List.of("G5-A", "G5-B"));
        assertEquals(0, BusinessDataServiceHelper.load("ap_invoice", "id", new QFilter[]{mine}).length);
    }

    /**
     * Importing from the collect form: serial numbers come comma-separated in "msg", and form
     * fields that ap_invoice also has are copied over.
     */
    @Test
    void importFromCollectFormCopiesExtFields() throws IOException {
        DynamicObject org = org("I1");
        cloudFile("I1-A");
        cloudFile("I1-B");
        // Adds "noteext" to ap_invoice's cached metadata so that a field by that name exists on
        // both the form and the invoice.
        EntityMetadataCache.getDataEntityType("ap_invoice").getProperties().add(() -> "noteext");
        Form form = new Form("ap_invcollect", "noteext", "org", "biztype");
        form.values.put("org", org);
        form.values.put("biztype", "FEE");
        form.values.put("noteext", "from the form");
        View view = new View(form, "ap-I1");

        // I1-NONE has no file in the cloud folder, so only two invoices come back. The id 555 is
        // expected to come from the "import_555" suffix.
        List<DynamicObject> invoices = new Invoice4CloudResolveService().importInvoice4Cloud(view,
                Map.of("msg", "I1-A,I1-B,I1-NONE"), "import_555");

        assertEquals(2, invoices.size());
        assertEquals(555L, invoices.get(0).get("id"));
        assertEquals("I1-B", invoices.get(1).get("serialno"));
        assertEquals("FEE", invoices.get(1).get("biztype"));
        assertSame(org, invoices.get(1).get("org"));
        assertEquals("from the form", invoices.get(1).get("noteext"));
        // The collect form leads to isreffin false; the payable bill import below expects true.
        assertFalse(invoices.get(1).getBoolean("isreffin"));
        assertTrue(view.notices.isEmpty());
    }

    /**
     * Payable bill, payment apply and replacement apply forms each supply org and counterparty
     * under their own field names. Payment apply uses settleorg and entry fields read on row 0.
     */
    @Test
    void importFromSourceBillsPresetsCounterparty() throws IOException {
        DynamicObject org = org("I2");
        DynamicObject supplier = supplier("Bill Co", "TX-I2", "");
        DynamicObject customer = save("bd_customer", "name", "Bill Cust");
        Form finap = new Form("ap_finapbill");
        finap.values.putAll(Map.of("org", org, "asstacttype", "bd_supplier", "asstact", supplier));
        Form payApply = new Form("ap_payapply");
        payApply.values.putAll(Map.of("settleorg", org, "e_asstacttype", "bd_customer", "e_asstact", customer));
        Form replace = new Form("ap_replaceinvapply");
        replace.values.putAll(Map.of("org", org, "asstacttype", "bd_customer", "asstact", customer));
        List<DynamicObject> invoices = new ArrayList<>();
        // Post-increment: the first pass uses serial number "I2-0" and import id "import_1", which
        // is why the first invoice's id is 1.
        int i = 0;
        for (Form form : List.of(finap, payApply, replace)) {
            String serialNo = "I2-" + i++;
            cloudFile(serialNo);
            // Here serial numbers arrive as an invoiceData list of maps, not as a "msg" string.
            Map<String, Object> returnData = Map.of("invoiceData", List.of(Map.of("serialNo", serialNo)));
            invoices.addAll(new Invoice4CloudResolveService().importInvoice4Cloud(new View(form, "ap-I2"), returnData, "import_" + i));
        }

        assertEquals(3, invoices.size());
        assertEquals("PUR", invoices.get(0).get("biztype"));
        assertEquals(supplier.getPkValue(), invoices.get(0).get("asstact"));
        assertEquals(1L, invoices.get(0).get("id"));
        assertTrue(invoices.get(0).getBoolean("isreffin"));
        for (DynamicObject invoice : invoices.subList(1, 3)) {
            assertEquals("FEE", invoice.get("biztype"));
            assertEquals("bd_customer", invoice.get("asstacttype"));
            assertEquals(customer.getPkValue(), invoice.get("asstact"));
        }
        // Nothing is saved by import: all three serial numbers are absent from ap_invoice
        // afterwards.
        assertEquals(0, BusinessDataServiceHelper.load("ap_invoice", "id",
                new QFilter[]{new QFilter("serialno", "in", List.of("I2-0", "I2-1", "I2-2"))}).length);
    }

    /**
     * An empty or comma-only selection yields an empty list and a notice on the view. The notice
     * text differs between the collect form and a payable bill.
     */
    @Test
    void importWithoutSerialNumbersAsksForInvoicesExceptOnPayables() {
        View collect = new View(new Form("ap_invcollect"), "ap");
        View payable = new View(new Form("ap_finapbill"), "ap");
        Invoice4CloudResolveService service = new Invoice4CloudResolveService();

        assertTrue(service.importInvoice4Cloud(collect, Map.of("msg", ""), "import_1").isEmpty());
        assertTrue(service.importInvoice4Cloud(payable, Map.of("msg", ""), "import_1").isEmpty());
        assertTrue(service.importInvoice4Cloud(payable, Map.of("msg", ","), "import_1").isEmpty());

        assertEquals(List.of("请先添加发票"), collect.notices);
        assertEquals(List.of("未选中发票"), payable.notices);
    }

    /** The four kinds of invoice of one run: item lines, no lines, foreign currency, overseas customs. */
    private static List<InvoiceVO> vos(String tag, DynamicObject usd) {
        // Builds one G-tagged invoice per kind: A with two lines (discounted and discount), B
        // quota without saler tax number, C in the given foreign currency, D overseas customs
        // (type 22). Format argument %1$s repeats the tag.
        return new ArrayList<>(List.of(vo("""
                {"serialNo":"%1$s-A","invoiceType":"4","invoiceCode":"%1$s","invoiceNo":"1","invoiceDate":"2024-03-01",
                 "buyerName":"Org %1$s","buyerAddressPhone":"Main St 5 010-1234","buyerAccount":"Bank A 6222",
                 "salerName":"Paper Co","salerTaxNo":"TX-%1$s","salerAddressPhone":"Rd 9 88",
                 "amount":90,"taxAmount":11.7,"totalAmount":101.7,"items":[
                 {"seq":1,"goodsCode":"%1$s-1010101","goodsName":"Paper","specModel":"A4","unit":"box","num":4,
                  "detailAmount":100,"taxRate":0.13,"taxAmount":13,"discountType":"2"},
                 {"seq":2,"goodsCode":"%1$s-1010101","goodsName":"Paper","detailAmount":-10,"taxRate":0.13,
                  "taxAmount":-1.3,"discountType":"1"}]}""".formatted(tag)),
                quotaVo(tag + "-B", null),
                vo(("{'serialNo':'%1$s-C','invoiceType':'4','invoiceCode':'%1$s','invoiceNo':'3','invoiceDate':'2024-03-01',"
                        + "'currencyId':%2$s,'amount':100,'taxAmount':13,'totalAmount':113}")
                        .formatted(tag, usd.getPkValue())),
                vo("""
                {"serialNo":"%1$s-D","invoiceType":"22","invoiceNo":"%1$s-4","invoiceDate":"2024-03-01","salerName":"Far Ltd",
                 "amount":100,"taxAmount":13,"totalAmount":113,"items":[
                 {"seq":1,"goodsName":"Tool","netPrice":100,"taxAmount":13,"taxRate":0.13}]}""".formatted(tag))));
    }

    /**
     * Type 5 with only a total of 50 and no items. A null tax number is written as the JSON
     * literal null, not as a quoted string. The plain %s markers take the arguments in order,
     * while %1$s repeats the serial number.
     */
    private static InvoiceVO quotaVo(String serialNo, String salerTaxNo) {
        return vo(("{'serialNo':'%s','invoiceType':'5','invoiceNo':'%1$s','invoiceDate':'2024-03-01',"
                + "'salerTaxNo':%s,'totalAmount':50}").formatted(serialNo, salerTaxNo == null ? null : "'" + salerTaxNo + "'"));
    }

    /**
     * Same quota shape as quotaVo, with the currency's primary key as currencyId.
     */
    private static InvoiceVO withCurrency(String serialNo, DynamicObject currency) {
        return vo(("{'serialNo':'%s','invoiceType':'5','invoiceNo':'%1$s','invoiceDate':'2024-03-01',"
                + "'currencyId':%s,'totalAmount':50}").formatted(serialNo, currency.getPkValue()));
    }

    /**
     * fastjson accepts the single-quoted JSON used by the other builders. SupportNonPublicField
     * lets it fill InvoiceVO fields that have no public setter.
     */
    private static InvoiceVO vo(String json) {
        return JSON.parseObject(json, InvoiceVO.class, Feature.SupportNonPublicField);
    }

    /**
     * One file per serial number, named "<serialNo>.json", each a type 5 invoice with total 20. A
     * serial number without a file is not imported.
     */
    private static void cloudFile(String serialNo) throws IOException {
        Files.writeString(cloud.resolve(serialNo + ".json"), ("{'serialNo':'%s','invoiceType':'5','invoiceNo':'%1$s',"
                + "'invoiceDate':'2024-03-01','totalAmount':20}").formatted(serialNo));
    }

    /** An org with its host settings; "cny" and "table" hold its base currency and rate table. */
    private static DynamicObject org(String tag) {
        // Each org gets its own CNY currency and rate table, so rates saved by one test never
        // match another test's org.
        DynamicObject org = save("bos_org", "name", "Org " + tag);
        DynamicObject cny = save("bd_currency", "number", "CNY", "amtprecision", 2);
        DynamicObject table = save("bd_exratetable", "number", tag);
        save("ap_init", "org", org, "standardcurrency", cny, "exratetable", table);
        save("ap_invcloudcfg", "org", org, "currency", cny);
        // genInvoice needs this code rule (see the G5 test); its prefix makes the bill number
        // "INV-<tag>-000001".
        save("bos_coderule", "bizobject", "ap_invoice", "org", org, "prefix", "INV-" + tag + "-");
        // Grants USER save on ap_invoice under app "ap-<tag>", which param and the View objects
        // pass as app id.
        save("bos_permission", "user", USER, "app", "ap-" + tag, "entity", "ap_invoice", "operation", "save");
        // Extra values on the org object so tests can reach its base currency and rate table; they
        // are set after the save.
        org.set("cny", cny);
        org.set("table", table);
        return org;
    }

    /**
     * The app id follows the same "ap-<tag>" pattern as the permission row saved by org, so the
     * save check passes unless a test overrides it.
     */
    private static InvoiceResolveParam param(DynamicObject org, String tag, String bizType, boolean needSave) {
        InvoiceResolveParam param = new InvoiceResolveParam();
        param.setOrgId((Long) org.getPkValue());
        param.setBizType(bizType);
        param.setNeedSave(needSave);
        param.setAppId("ap-" + tag);
        return param;
    }

    /**
     * Enabled with status "C". The tax number and the credit code are the two values the
     * counterparty lookup is tested against.
     */
    private static DynamicObject supplier(String name, String taxNo, String creditCode) {
        return save("bd_supplier", "name", name, "enable", true, "status", "C", "tx_register_no", taxNo,
                "societycreditcode", creditCode);
    }

    /**
     * Adds the row in memory only; the supplier or customer is not saved again here.
     */
    private static void bank(DynamicObject asstact, String account, boolean isDefault) {
        DynamicObject row = asstact.getDynamicObjectCollection("entry_bank").addNew();
        row.set("bankaccount", account);
        row.set("isdefault_bank", isDefault);
    }

    /**
     * Arguments alternate field name and value, so an odd count fails with an index error on the
     * last name.
     */
    private static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return save(entity, obj);
    }

    /**
     * Runs the platform "save" operation and returns the same object it was given.
     */
    private static DynamicObject save(String entity, DynamicObject obj) {
        OperationServiceHelper.executeOperate("save", entity, new DynamicObject[]{obj}, OperateOption.create());
        return obj;
    }

    /**
     * Midnight of the given ISO day, as a java.util.Date for the effectdate fields.
     */
    private static java.util.Date date(String day) {
        return java.sql.Date.valueOf(LocalDate.parse(day));
    }

    /**
     * stripTrailingZeros compares values regardless of scale, so 90.00 equals 90. A non-BigDecimal
     * value fails with a ClassCastException.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(new BigDecimal(expected).stripTrailingZeros(), ((BigDecimal) actual).stripTrailingZeros());
    }

    /** The host form's data: an entity with the given fields, and values (entry fields read on row 0). */
    private static class Form implements IDataModel {

        /**
         * Holds only the property names given to the constructor; the import copies a form field
         * to the invoice only when the names match.
         */
        private final MainEntityType type;
        private final Map<String, Object> values = new HashMap<>();

        /**
         * Each field becomes a property whose name is the given string; values are put straight
         * into the values map by the tests.
         */
        Form(String entity, String... fields) {
            type = new MainEntityType(entity);
            for (String field : fields) {
                type.getProperties().add(() -> field);
            }
        }

        @Override
        public MainEntityType getDataEntityType() {
            return type;
        }

        @Override
        public Object getValue(String name) {
            return values.get(name);
        }

        /**
         * Only row 0 has data, so entry fields such as e_asstact act as if the entry had a single
         * row.
         */
        @Override
        public Object getValue(String name, int row) {
            return row == 0 ? values.get(name) : null;
        }
    }

    /** The host form's view: its model, its app and the notifications it showed. */
    private static class View implements IFormView {

        private final Form model;
        private final FormShowParameter showParameter = new FormShowParameter();
        /**
         * Records each error notification in order, so tests can compare the list exactly.
         */
        private final List<String> notices = new ArrayList<>();

        View(Form model, String appId) {
            this.model = model;
            showParameter.setAppId(appId);
        }

        @Override
        public IDataModel getModel() {
            return model;
        }

        /**
         * Stores the message instead of showing it.
         */
        @Override
        public void showErrorNotification(String message) {
            notices.add(message);
        }

        @Override
        public FormShowParameter getFormShowParameter() {
            return showParameter;
        }
    }
}
