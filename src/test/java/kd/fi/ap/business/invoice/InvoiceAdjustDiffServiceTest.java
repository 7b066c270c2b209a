/*
 * Runs the invoice difference service on payables that are built in memory and saved through the
 * host save operation, each with detail rows, invoice rows and an organisation whose parameter row
 * is written once for the class. The adjust case checks how an invoice gap lands on the rows,
 * head, local amounts, plan and operation log. The rollback cases check that recorded row
 * differences are taken back out, including after a rollback-then-adjust. The validation case
 * sorts thirteen bills into reason sets, and the preview case checks that differences are reported
 * while the bill stays as built. The helpers build every amount from decimal strings and compare
 * by value.
 */
package kd.fi.ap.business.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.enums.InvoiceAdjustEnum;
import kd.fi.ap.enums.InvoiceAdjustFilterEnum;
import kd.fi.ap.vo.InvoiceAdjustDiffVO;
import kd.fi.ap.vo.InvoiceAdjustParam;

/** Payables in currency at rate 2 (quotation "0"), organisation 1 adjusts within 0.50, organisation 2 not at all. */
class InvoiceAdjustDiffServiceTest {

    /**
     * Runs once before all tests, because each bill's org points at organisation 1 or 2 and the
     * validation case relies on their differing parameter rows.
     */
    @BeforeAll
    static void parameters() {
        // Organisation 1 gets ap_024 and ap_022 true with condition 0.50; organisation 2 gets both
        // false with 0, and the validation case expects its bill under OTHERS.
        save("ap_appparameter", param(1L, true, true, "0.50"), param(2L, false, false, "0"));
    }

    @Test
    void adjustSpreadsTheGapOverTheRowsAndWritesTheHeadPlanAndLog() {
        // The rows total 600/78 against invoices totalling 600.05/78.04, so the gaps are 0.05 on
        // amount and 0.04 on tax.
        DynamicObject bill = threeRowBill("A-1");
        new InvoiceAdjustDiffService().executeAdjustDiff(new DynamicObject[]{bill}, param(InvoiceAdjustEnum.ADJUST));

        // Row 0 (100/13) gets only the tax remainder of 0.01, giving 13.01, 113.01 and local 26.02
        // and 226.02; its expected e_unallocatedamt of 5 equals the intercostamt given to it.
        List<DynamicObject> rows = bill.getDynamicObjectCollection("detailentry");
        // amount gap 0.05 by 300/200/100: 0.03, 0.02, remainder 0.00; tax gap 0.04 by 39/26/13: 0.02, 0.01, remainder 0.01
        check(rows.get(0), "e_amount", "100", "e_tax", "13.01", "e_pricetaxtotal", "113.01", "e_amountdiffamt", "0",
                "e_taxdiffamt", "0.01", "e_pricetaxdiffamt", "0.01", "e_amountbase", "200", "e_taxlocalamt", "26.02",
                "e_pricetaxtotalbase", "226.02", "e_unallocatedamt", "5");
        // Row 1 (300/39) takes 0.03 and 0.02, giving 300.03, 39.02 and 339.05, with local amounts
        // at twice those (600.06, 78.04, 678.10); its unlockamt is 339.05 - 100 locked = 239.05,
        // and with no cost its e_unallocatedamt equals its local amount.
        check(rows.get(1), "e_amount", "300.03", "e_tax", "39.02", "e_pricetaxtotal", "339.05", "e_amountdiffamt", "0.03",
                "e_taxdiffamt", "0.02", "e_pricetaxdiffamt", "0.05", "e_amountbase", "600.06", "e_taxlocalamt", "78.04",
                "e_pricetaxtotalbase", "678.10", "e_unverifyamount", "300.03", "unlockamt", "239.05",
                "e_unallocatedamt", "600.06");
        // Row 2 (200/26) takes 0.02 and 0.01; its local price-tax of 452.06 is twice 226.03.
        check(rows.get(2), "e_amount", "200.02", "e_tax", "26.01", "e_pricetaxtotal", "226.03", "e_amountdiffamt", "0.02",
                "e_taxdiffamt", "0.01", "e_amountbase", "400.04", "e_pricetaxtotalbase", "452.06");
        // The head is the sum of the rows: 600.05 + 78.04 = 678.09, with local values at twice
        // each. The unsettled, unverified and uninvoiced amounts follow the new totals, and
        // premiumamt 67.81 is 10% of 678.09 (67.809) at the currency's two decimals.
        check(bill, "amount", "600.05", "tax", "78.04", "pricetaxtotal", "678.09", "amountbase", "1200.10",
                "taxlocamt", "156.08", "pricetaxtotalbase", "1356.18", "unsettleamount", "678.09",
                "unsettleamountbase", "1356.18", "unverifyamount", "600.05", "uninvoicedamt", "678.09",
                "premiumamt", "67.81");
        // Exactly one plan row is expected, carrying the whole new price-tax and its local value.
        assertEquals(1, bill.getDynamicObjectCollection("planentity").size());
        check(bill.getDynamicObjectCollection("planentity").get(0), "planpricetax", "678.09", "planpricetaxloc", "1356.18");

        // The log is found by bill number, so this count depends on no other test using billno
        // A-1.
        DynamicObject[] logs = BusinessDataServiceHelper.load("bos_operationlog", null,
                new QFilter[]{new QFilter("billno", "=", "A-1")});
        assertEquals(1, logs.length);
        assertEquals("invoiceadjust", logs[0].getString("opname"));
        assertTrue(logs[0].getString("opdescription").contains("mode=ADJUST"));
        // The expected text carries row 1's differences: 0.03, 0.02 and 0.05.
        assertTrue(logs[0].getString("opdescription").contains("diff amount 0.03, tax 0.02, price-tax 0.05"));
    }

    @Test
    void rollbackReturnsTheRowsToTheirAmountsBeforeTheDifferences() {
        // Rows 300.03/39.02 and 100/13 make a head of 400.03/52.02, equal to the single invoice.
        DynamicObject bill = bill("R-1", 1L, rows("300.03", "39.02", "100", "13"), invoice("400.03", "52.02", "0"));
        // Marks 0.03 and 0.02 inside row 0 as an earlier adjustment, which the checks below expect
        // rollback to subtract: 300.03 - 0.03 = 300 and 39.02 - 0.02 = 39.
        recordDiff(bill.getDynamicObjectCollection("detailentry").get(0), "0.03", "0.02");

        new InvoiceAdjustDiffService().executeAdjustDiff(new DynamicObject[]{bill}, param(InvoiceAdjustEnum.ROLLBACK));

        // The local values are expected back at twice the restored amounts: 600 and 678.
        check(bill.getDynamicObjectCollection("detailentry").get(0), "e_amount", "300", "e_tax", "39",
                "e_pricetaxtotal", "339", "e_amountdiffamt", "0", "e_taxdiffamt", "0", "e_pricetaxdiffamt", "0",
                "e_amountbase", "600", "e_pricetaxtotalbase", "678");
        // The head drops by the same 0.03 and 0.02, to 400, 52 and 452, and to 800 and 904 in
        // local terms.
        check(bill, "amount", "400", "tax", "52", "pricetaxtotal", "452", "amountbase", "800", "pricetaxtotalbase", "904");
    }

    @Test
    void rollbackThenAdjustEndsAtTheChangedInvoiceTotals() {
        // The rows sum to 500.03/65.02 against an invoice of 499.90/64.98; once row 0's 0.03/0.02
        // are undone the rows are 500/65, so reaching the invoice takes -0.10 on amount and -0.02
        // on tax.
        DynamicObject bill = bill("RA-1", 1L, rows("300.03", "39.02", "200", "26"), invoice("499.90", "64.98", "0"));
        recordDiff(bill.getDynamicObjectCollection("detailentry").get(0), "0.03", "0.02");

        new InvoiceAdjustDiffService().executeAdjustDiff(new DynamicObject[]{bill},
                param(InvoiceAdjustEnum.ROLLBACKTHENADJUST));

        check(bill, "amount", "499.90", "tax", "64.98", "pricetaxtotal", "564.88");
        BigDecimal rowSum = bill.getDynamicObjectCollection("detailentry").stream()
                .map(r -> r.getBigDecimal("e_pricetaxtotal")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // The row price-taxes must add up to the head; compareTo ignores scale, so 564.880 would
        // also pass.
        assertEquals(0, new BigDecimal("564.88").compareTo(rowSum));

        // a later rollback returns the rows to their amounts before both adjustments
        new InvoiceAdjustDiffService().executeAdjustDiff(new DynamicObject[]{bill}, param(InvoiceAdjustEnum.ROLLBACK));
        // The first rollback cleared the recorded differences, so only those written by the adjust
        // step remain, and removing them gives 300/39 and 200/26 again.
        check(bill.getDynamicObjectCollection("detailentry").get(0), "e_amount", "300", "e_tax", "39");
        check(bill.getDynamicObjectCollection("detailentry").get(1), "e_amount", "200", "e_tax", "26");
        // After this rollback the head of 500/65/565 no longer matches the invoice of
        // 499.90/64.98.
        check(bill, "amount", "500", "tax", "65", "pricetaxtotal", "565");
    }

    @Test
    void validateSortsTheBillsIntoTheThreeReasonSets() {
        // An invoice of 100.02/13.01 against a 100/13 row leaves gaps of 0.02 and 0.01, inside
        // organisation 1's 0.50; each bill below differs from this one in a single respect.
        DynamicObject good = bill("V-good", 1L, rows("100", "13"), invoice("100.02", "13.01", "0"));
        // The same data under organisation 2, whose parameter row has ap_024 false.
        DynamicObject ap024Off = bill("V-ap024", 2L, rows("100", "13"), invoice("100.02", "13.01", "0"));
        DynamicObject audited = bill("V-audited", 1L, rows("100", "13"), invoice("100.02", "13.01", "0"));
        audited.set("billstatus", "C");
        DynamicObject noRows = bill("V-norows", 1L, rows(), invoice("100.02", "13.01", "0"));
        // Invoice status "2" is the only difference here, and the test expects this bill under
        // OTHERS.
        DynamicObject voided = bill("V-voided", 1L, rows("100", "13"), invoice("100.02", "13.01", "2"));
        DynamicObject settled = bill("V-settled", 1L, rows("100", "13"), invoice("100.02", "13.01", "0"));
        settled.set("settleamount", new BigDecimal("10"));
        DynamicObject fromAr = bill("V-fromar", 1L, rows("100", "13"), invoice("100.02", "13.01", "0"));
        fromAr.set("relationpay", true);
        fromAr.set("sourcebilltype", "ar_finarbill");
        // An amount gap of 1.00 exceeds the 0.50 condition; this is the only bill expected under
        // DATANOTINRANGE.
        DynamicObject outOfRange = bill("V-range", 1L, rows("100", "13"), invoice("101.00", "13", "0"));
        DynamicObject shared = invoice("100.02", "13.01", "0");
        DynamicObject occupied = bill("V-occupied", 1L, rows("100", "13"), shared);
        // V-other is saved but not passed to the service, yet it shares the invoice, and the test
        // expects V-occupied under OTHERBILLOCCUPY because of that link.
        bill("V-other", 1L, rows("100", "13"), shared);
        String[] flags = {"istanspay", "iswrittenoff", "ispremium", "isvoucher"};
        // The nine fixed bills go first, then one bill per flag at indexes 9 to 12, each with only
        // that boolean set true.
        DynamicObject[] bills = new DynamicObject[9 + flags.length];
        System.arraycopy(new DynamicObject[]{good, ap024Off, audited, noRows, voided, settled, fromAr, outOfRange, occupied},
                0, bills, 0, 9);
        for (int i = 0; i < flags.length; i++) {
            bills[9 + i] = bill("V-" + flags[i], 1L, rows("100", "13"), invoice("100.02", "13.01", "0"));
            bills[9 + i].set(flags[i], true);
        }

        // Each reason maps to the bill numbers filed under it, and a bill that passes every check
        // appears in none.
        Map<InvoiceAdjustFilterEnum, Set<String>> reasons = new InvoiceAdjustDiffService()
                .preValidateFinApBills(bills, param(InvoiceAdjustEnum.ADJUST));

        assertEquals(Set.of("V-ap024", "V-audited", "V-norows", "V-voided", "V-settled", "V-fromar", "V-istanspay",
                "V-iswrittenoff", "V-ispremium", "V-isvoucher"), reasons.get(InvoiceAdjustFilterEnum.OTHERS));
        assertEquals(Set.of("V-range"), reasons.get(InvoiceAdjustFilterEnum.DATANOTINRANGE));
        assertEquals(Set.of("V-occupied"), reasons.get(InvoiceAdjustFilterEnum.OTHERBILLOCCUPY));
        assertFalse(reasons.values().stream().anyMatch(s -> s.contains("V-good")));
    }

    @Test
    void previewReturnsTheDifferencesAndLeavesTheBillAlone() {
        DynamicObject bill = threeRowBill("P-1");

        List<InvoiceAdjustDiffVO> vos = new InvoiceAdjustDiffService()
                .preAdjustDiff(new DynamicObject[]{bill}, param(InvoiceAdjustEnum.ADJUST));

        assertEquals(1, vos.size());
        InvoiceAdjustDiffVO vo = vos.get(0);
        // The preview ties each result to its bill id and gives one entry item per detail row.
        assertEquals(bill.getLong("id"), vo.getBillId());
        assertEquals(3, vo.getEntryItems().size());
        // Both the invoice amount and the new amount read 600.05, and the local price-tax of
        // 1356.18 is 678.09 at rate 2.
        assertEquals(0, new BigDecimal("600.05").compareTo(vo.getInvAmount()));
        assertEquals(0, new BigDecimal("600.05").compareTo(vo.getNewAmount()));
        assertEquals(0, new BigDecimal("678.09").compareTo(vo.getNewPriceTax()));
        assertEquals(0, new BigDecimal("1356.18").compareTo(vo.getNewLocalPriceTax()));
        // The bill keeps its built totals, row 1 keeps a zero difference and no plan row appears,
        // so the preview writes nothing back to the objects it was given.
        check(bill, "amount", "600", "tax", "78", "pricetaxtotal", "678");
        check(bill.getDynamicObjectCollection("detailentry").get(1), "e_amount", "300", "e_amountdiffamt", "0");
        assertTrue(bill.getDynamicObjectCollection("planentity").isEmpty());
    }

    // ---- data

    /** Rows 100/13, 300/39 and 200/26 against invoices of 600.05 and tax 78.04; row 1 has a cost, row 2 a lock. */
    private static DynamicObject threeRowBill(String billNo) {
        // Invoices of 400/52 and 200.05/26.04 make up the 600.05/78.04 totals.
        DynamicObject bill = bill(billNo, 1L, rows("100", "13", "300", "39", "200", "26"),
                invoice("400", "52", "0"), invoice("200.05", "26.04", "0"));
        // A premium rate of 10 yields the 67.81 premiumamt expected after adjusting.
        bill.set("premiumrate", new BigDecimal("10"));
        bill.getDynamicObjectCollection("detailentry").get(0).set("intercostamt", new BigDecimal("5"));
        bill.getDynamicObjectCollection("detailentry").get(1).set("lockedamt", new BigDecimal("100"));
        return bill;
    }

    /** A saved payable: rows given as amount, tax pairs; local amounts at rate 2; one invoice row per invoice. */
    private static DynamicObject bill(String billNo, long orgId, String[] amountTax, DynamicObject... invoices) {
        // Every bill uses one currency object, id 1 with two-decimal precision, as both
        // transaction and base currency, and its local amounts are held at exactly twice the
        // transaction amounts.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ap_finapbill");
        DynamicObject currency = ref(1L);
        currency.set("amtprecision", 2);
        bill.set("billno", billNo);
        bill.set("org", ref(orgId));
        bill.set("billstatus", "B");
        bill.set("currency", currency);
        bill.set("basecurrency", currency);
        bill.set("quotation", "0");
        bill.set("exchangerate", new BigDecimal("2"));
        bill.set("isintax", true);
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        // Reads pairs two at a time, so an odd-length array throws ArrayIndexOutOfBoundsException,
        // and an empty one makes a bill with no detail rows, as in V-norows.
        for (int i = 0; i < amountTax.length; i += 2) {
            DynamicObject row = bill.getDynamicObjectCollection("detailentry").addNew();
            BigDecimal a = new BigDecimal(amountTax[i]);
            BigDecimal t = new BigDecimal(amountTax[i + 1]);
            set(row, "e_amount", a, "e_tax", t, "e_pricetaxtotal", a.add(t), "e_amountbase", a.add(a),
                    "e_taxlocalamt", t.add(t), "e_pricetaxtotalbase", a.add(t).add(a).add(t));
            amount = amount.add(a);
            tax = tax.add(t);
        }
        // The head totals are the row sums; unsettled and uninvoiced amounts start at the full
        // price-tax, and the unverified amount starts at the full amount.
        BigDecimal priceTax = amount.add(tax);
        set(bill, "amount", amount, "tax", tax, "pricetaxtotal", priceTax, "amountbase", amount.add(amount),
                "taxlocamt", tax.add(tax), "pricetaxtotalbase", priceTax.add(priceTax), "unsettleamount", priceTax,
                "unsettleamountbase", priceTax.add(priceTax), "unverifyamount", amount, "uninvoicedamt", priceTax);
        // Each invoice becomes one inventry row with its primary key and amounts copied, so
        // passing the same invoice to two bills links both to it.
        for (DynamicObject invoice : invoices) {
            DynamicObject invRow = bill.getDynamicObjectCollection("inventry").addNew();
            set(invRow, "invid", invoice.getPkValue(), "i_srctype", "1", "i_amount", invoice.get("amount"),
                    "i_tax", invoice.get("tax"), "i_pricetaxtotal", invoice.get("pricetaxtotal"));
        }
        // save asserts success, so a rejected bill stops the test here.
        save("ap_finapbill", bill);
        return bill;
    }

    /**
     * Price-tax is the amount plus the tax; the status string is stored as given.
     */
    private static DynamicObject invoice(String amount, String tax, String status) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("ap_invoice");
        set(invoice, "amount", new BigDecimal(amount), "tax", new BigDecimal(tax),
                "pricetaxtotal", new BigDecimal(amount).add(new BigDecimal(tax)), "invoicestatus", status);
        save("ap_invoice", invoice);
        return invoice;
    }

    /** Records an earlier adjustment of the row (already inside its amounts), local amounts included. */
    private static void recordDiff(DynamicObject row, String amountDiff, String taxDiff) {
        // The price-tax difference is the sum of the two differences; the row amounts are left
        // alone, since they already include the difference.
        BigDecimal a = new BigDecimal(amountDiff);
        BigDecimal t = new BigDecimal(taxDiff);
        set(row, "e_amountdiffamt", a, "e_taxdiffamt", t, "e_pricetaxdiffamt", a.add(t));
    }

    /**
     * Builds one organisation's ap_appparameter row; condition is parsed as a decimal, so it must
     * be a numeric string.
     */
    private static DynamicObject param(long orgId, boolean ap024, boolean ap022, String condition) {
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("ap_appparameter");
        set(param, "org", orgId, "ap_024", ap024, "ap_022", ap022, "ap022_condition", new BigDecimal(condition));
        return param;
    }

    /**
     * Overload for the service calls that sets only the mode.
     */
    private static InvoiceAdjustParam param(InvoiceAdjustEnum mode) {
        InvoiceAdjustParam param = new InvoiceAdjustParam();
        param.setInvoiceAdjustEnum(mode);
        return param;
    }

    /**
     * Referenced objects are plain bd_ref objects carrying just an id; the currency also gets a
     * precision.
     */
    private static DynamicObject ref(long id) {
        DynamicObject ref = new DynamicObject(new DynamicObjectType("bd_ref"));
        ref.set("id", id);
        return ref;
    }

    private static String[] rows(String... amountTax) {
        return amountTax;
    }

    /**
     * Takes name and value pairs; each name must be a String, and an odd count throws on the last
     * index.
     */
    private static void set(DynamicObject obj, Object... fieldValues) {
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
    }

    /**
     * Passes null as the operation option.
     */
    private static void save(String entity, DynamicObject... objs) {
        assertTrue(OperationServiceHelper.executeOperate("save", entity, objs, null).isSuccess());
    }

    /** Each named field equals the given amount by value. */
    private static void check(DynamicObject obj, String... fieldAmounts) {
        // Uses compareTo rather than equals, so 13.01 matches 13.010, and the failure message
        // names the field and its actual value.
        for (int i = 0; i < fieldAmounts.length; i += 2) {
            BigDecimal actual = obj.getBigDecimal(fieldAmounts[i]);
            assertEquals(0, new BigDecimal(fieldAmounts[i + 1]).compareTo(actual), fieldAmounts[i] + " was " + actual);
        }
    }
}
