/*
 * Checks PayTransfer against records saved through the platform's save operation: transferSummly
 * builds one payable from all transfer rows, transferDispersedly one per source bill, dispose
 * locks transferred amounts on the sources, and getAsstactInfo picks default bank and payee data.
 * Helpers build source payables from int arrays, a transfer head with supplier and rate, and
 * transfer rows that point back at source rows by id. The BeforeAll step saves the transfer
 * extension once for the class, and tests that need an organisation save their own, with plan
 * settlement on or off.
 */
package kd.fi.ap.business.fin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PayTransferTest {

    /**
     * A fixed instant, so the due-date assertion compares exact values.
     */
    private static final Date DUE = new Date(1_800_000_000_000L);

    /**
     * Saved once before any test: the head field description, which the first test sees copied to
     * the new payable, an empty detail field list, and the plan field planduedate.
     */
    @BeforeAll
    static void extendFields() {
        save("ap_transferextend", "billtype", "transferpaybill", "head", "description", "detailentry", "", "planentity", "planduedate");
    }

    static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = fill(BusinessDataServiceHelper.newDynamicObject(entity), fieldValues);
        OperationServiceHelper.executeOperate("save", entity, new DynamicObject[]{obj}, OperateOption.create());
        return obj;
    }

    static DynamicObject fill(DynamicObject obj, Object... fieldValues) {
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return obj;
    }

    /**
     * BigDecimal keeps the string's scale and equals compares scale too, so dec("700.00") does not
     * equal dec("700") in the assertions below.
     */
    static BigDecimal dec(String value) {
        return new BigDecimal(value);
    }

    /** Source payable with detail rows of {amount, tax, quantity, split dimension} and plan rows of {amount, split dimension}. */
    static DynamicObject sourceBill(DynamicObject org, String billNo, String settleVersion, Object payDimension, int[][] rows, int[][] plans) {
        DynamicObject bill = fill(BusinessDataServiceHelper.newDynamicObject("ap_finapbill"), "billno", billNo, "org", org,
                "settleversion", settleVersion, "paydimension", payDimension);
        // Each row {amount, tax, quantity, dimension} gets price-tax total amount + tax, all of it
        // unlocked, and e_project P plus the dimension: {100, 13, 10, 0} gives 113 and P0; no
        // local figures are set.
        for (int[] r : rows) {
            fill(bill.getDynamicObjectCollection("detailentry").addNew(), "e_amount", dec("" + r[0]), "e_tax", dec("" + r[1]),
                    "e_pricetaxtotal", dec("" + (r[0] + r[1])), "quantity", dec("" + r[2]), "e_unitconvertrate", BigDecimal.ONE,
                    "e_splitdimensionid", r[3], "e_project", "P" + r[3], "lockedamt", BigDecimal.ZERO, "unlockamt", dec("" + (r[0] + r[1])));
        }
        // Each plan row {amount, dimension} starts fully unlocked, with unplanlockamt equal to
        // planpricetax.
        for (int[] p : plans) {
            fill(bill.getDynamicObjectCollection("planentity").addNew(), "planpricetax", dec("" + p[0]), "unplanlockamt", dec("" + p[0]),
                    "planlockedamt", BigDecimal.ZERO, "p_splitdimensionid", p[1]);
        }
        OperationServiceHelper.executeOperate("save", "ap_finapbill", new DynamicObject[]{bill}, OperateOption.create());
        return bill;
    }

    /**
     * A fresh organisation on each call, with isplansettle set as given.
     */
    static DynamicObject org(boolean planSettle) {
        DynamicObject org = save("bos_org", "name", "org");
        save("ap_appparameter", "org", org, "isplansettle", planSettle);
        return org;
    }

    /**
     * The supplier pays in USD and points its three related-supplier fields at another supplier
     * named other, which the first test finds on the new payable.
     */
    static DynamicObject supplier() {
        DynamicObject other = save("bd_supplier", "name", "other");
        return save("bd_supplier", "name", "supplier", "bizfunction", "1,2", "paymentcurrency", save("bd_currency", "number", "USD"),
                "invoicesupplierid", other, "deliversupplierid", other, "receivingsupplierid", other);
    }

    /**
     * Also makes a newly saved user the request's current user on each call, before the transfer
     * head is built.
     */
    static DynamicObject transferInfo(DynamicObject org, String quotation, String rate) {
        RequestContext.get().setCurrUserId(save("bos_user", "name", "user").getLong("id"));
        return fill(BusinessDataServiceHelper.newDynamicObject("ap_transferpay"), "org", org, "transdate", DUE, "duedate", DUE,
                "quotation", quotation, "head_exchangerate", dec(rate), "asstacttype", "bd_supplier", "asstact", supplier(),
                "description", "moved");
    }

    /** Transfer row of a source row: total, tax and quantity transferred. */
    static void transferRow(DynamicObject info, DynamicObject srcRow, String total, String tax, String qty) {
        // The source bill is the row's parent; ids go in as strings, the transferred amount is
        // total minus tax, e.g. 56.5 − 6.5 = 50.0, and the row keeps the source's dimension.
        DynamicObject bill = (DynamicObject) srcRow.getParent();
        fill(info.getDynamicObjectCollection("entry").addNew(), "finbillid", bill.getPkValue().toString(), "finentryid",
                srcRow.getPkValue().toString(), "transpricetaxtotal", dec(total), "transtax", dec(tax),
                "transamount", dec(total).subtract(dec(tax)), "transqty", dec(qty), "e_splitdimensionid", srcRow.getInt("e_splitdimensionid"));
    }

    /**
     * Every plan row is transferred at a pay rate of 100.
     */
    static void transferPlan(DynamicObject info, DynamicObject srcPlan, String total) {
        fill(info.getDynamicObjectCollection("planentry").addNew(), "p_billid", ((DynamicObject) srcPlan.getParent()).getPkValue(),
                "p_entryid", srcPlan.getPkValue(), "p_transpricetaxtotal", dec(total),
                "p_splitdimensionid", srcPlan.getInt("p_splitdimensionid"), "p_payrate", dec("100"));
    }

    static List<Object> column(DynamicObject bill, String entry, String field) {
        return bill.getDynamicObjectCollection(entry).stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    static DynamicObject row(DynamicObject bill, int index) {
        return bill.getDynamicObjectCollection("detailentry").get(index);
    }

    @Test
    void transferSummlyBuildsOnePayableOfTheTransferredRows() {
        DynamicObject org = org(false);
        DynamicObject s1 = sourceBill(org, "AP-1", "", null, new int[][]{{100, 13, 10, 0}, {200, 26, 20, 0}}, new int[0][]);
        DynamicObject s2 = sourceBill(org, "AP-2", "", null, new int[][]{{300, 39, 30, 0}, {400, 52, 40, 0}}, new int[0][]);
        DynamicObject info = transferInfo(org, "0", "7");
        // All of AP-1's first row (113, quantity 10) and a sixth of AP-2's first row (56.5 of 339,
        // quantity 5 of 30).
        transferRow(info, row(s1, 0), "113", "13", "10");
        transferRow(info, row(s2, 0), "56.5", "6.5", "5");
        PayTransfer payTransfer = new PayTransfer();

        DynamicObject bill = payTransfer.transferSummly(info);

        assertEquals(List.of(dec("113"), dec("56.5")), column(bill, "detailentry", "e_pricetaxtotal"));
        // Quotation 0 multiplies by the rate: 100 × 7 = 700.00 and 50.0 × 7 = 350.00.
        assertEquals(List.of(dec("700.00"), dec("350.00")), column(bill, "detailentry", "e_amountbase"));
        assertEquals(List.of(dec("791.00"), dec("395.50")), column(bill, "detailentry", "e_pricetaxtotalbase"));
        assertEquals(List.of(dec("91.00"), dec("45.50")), column(bill, "detailentry", "e_taxlocalamt"));
        // Total over quantity, at ten places: 113 / 10 and 56.5 / 5 both give 11.3.
        assertEquals(List.of(dec("11.3000000000"), dec("11.3000000000")), column(bill, "detailentry", "actpricetax"));
        // The head sums the rows: amount 100 + 50.0 = 150.0 and local amount 700.00 + 350.00 =
        // 1050.00.
        assertEquals(dec("150.0"), bill.getBigDecimal("amount"));
        assertEquals(dec("169.5"), bill.getBigDecimal("pricetaxtotal"));
        assertEquals(dec("1050.00"), bill.getBigDecimal("amountbase"));
        assertEquals(dec("1186.50"), bill.getBigDecimal("pricetaxtotalbase"));
        assertEquals("AP-1,AP-2", bill.getString("sourcebillno"));
        assertEquals("USD", bill.getDynamicObject("paymentcurrency").getString("number"));
        assertEquals("other", bill.getDynamicObject("receivingsupplierid").getString("name"));
        assertEquals("moved", bill.getString("description"));
        // Without plan settlement one plan row carries the whole 169.5, though the sources had no
        // plan rows.
        assertEquals(List.of(dec("169.5")), column(bill, "planentity", "planpricetax"));
        assertEquals(DUE, bill.getDate("duedate"));
        assertEquals(1, payTransfer.getConvertResults().size());
        // Exactly one conversion ran, reported with this rule id.
        assertEquals("707702118542230528", payTransfer.getConvertResults().get(0).getRuleId());
    }

    @Test
    void transferSummlyInPlanSettleModeFillsPlanRowsByDimension() {
        DynamicObject org = org(true);
        // The pay dimension maps detail field e_project to plan field p_project, so rows and plans
        // are grouped by project.
        DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject("ap_paydimension");
        fill(dimension.getDynamicObjectCollection("entry").addNew(), "dimfield", "project", "detailfield", "e_project", "planfield", "p_project");
        OperationServiceHelper.executeOperate("save", "ap_paydimension", new DynamicObject[]{dimension}, OperateOption.create());
        // Rows of 100 under dimension 3 and 60 under dimension 5; plans of 50 and 50 under 3 and
        // 60 under 5.
        DynamicObject src = sourceBill(org, "AP-3", "2", dimension, new int[][]{{100, 0, 1, 3}, {60, 0, 1, 5}},
                new int[][]{{50, 3}, {50, 3}, {60, 5}});
        // Quotation 1 divides by the rate: 100 / 3 = 33.33 and 60 / 3 = 20.00, as asserted below.
        DynamicObject info = transferInfo(org, "1", "3");
        transferRow(info, row(src, 0), "100", "0", "1");
        transferRow(info, row(src, 1), "60", "0", "1");
        src.getDynamicObjectCollection("planentity").forEach(p -> transferPlan(info, p, p.getString("planpricetax")));
        PayTransfer payTransfer = new PayTransfer();

        DynamicObject bill = payTransfer.transferSummly(info);

        // The plan-settle run reports a rule id different from the one the first test's conversion
        // uses.
        assertEquals("1626919231126078464", payTransfer.getRuleId());
        assertEquals(List.of("P3", "P5"), column(bill, "detailentry", "e_project"));
        // Source dimensions 3 and 5 are renumbered 0 and 1 on the new bill, and the plan rows
        // follow as 0, 0, 1.
        assertEquals(List.of(0, 1), column(bill, "detailentry", "e_splitdimensionid"));
        assertEquals(List.of(dec("33.33"), dec("20.00")), column(bill, "detailentry", "e_pricetaxtotalbase"));
        assertEquals(List.of(dec("50"), dec("50"), dec("60")), column(bill, "planentity", "planpricetax"));
        assertEquals(List.of("P3", "P3", "P5"), column(bill, "planentity", "p_project"));
        assertEquals(List.of(0, 0, 1), column(bill, "planentity", "p_splitdimensionid"));
        // the last plan row of a dimension takes the local remainder: 33.33 - 16.67
        assertEquals(List.of(dec("16.67"), dec("16.66"), dec("20.00")), column(bill, "planentity", "planpricetaxloc"));
    }

    @Test
    void transferSummlyTakesAZeroQuantityAndAZeroIndirectRate() {
        DynamicObject org = org(false);
        DynamicObject src = sourceBill(org, "AP-6", "", null, new int[][]{{100, 13, 10, 0}}, new int[0][]);
        // Quotation 1 with rate 0, and the transfer row has quantity 0.
        DynamicObject info = transferInfo(org, "1", "0");
        transferRow(info, row(src, 0), "113", "13", "0");

        DynamicObject bill = new PayTransfer().transferSummly(info);

        // Price and price-tax come out as zero rather than the zero quantity making the transfer
        // fail.
        assertEquals(List.of(BigDecimal.ZERO), column(bill, "detailentry", "pricetax"));
        assertEquals(List.of(BigDecimal.ZERO), column(bill, "detailentry", "price"));
        // The zero rate likewise yields a zero local amount, while the foreign total stays 113.
        assertEquals(0, bill.getBigDecimal("amountbase").signum());
        assertEquals(dec("113"), bill.getBigDecimal("pricetaxtotal"));
    }

    @Test
    void transferDispersedlyBuildsOnePayablePerSourceInBothModes() {
        for (boolean planSettle : new boolean[]{false, true}) {
            DynamicObject org = org(planSettle);
            // AP-4 has rows of 113 and 226 with one 339 plan row; AP-5 has one 339 row and one 339
            // plan row.
            DynamicObject s1 = sourceBill(org, "AP-4", "", null, new int[][]{{100, 13, 10, 0}, {200, 26, 20, 0}}, new int[][]{{339, 0}});
            DynamicObject s2 = sourceBill(org, "AP-5", "", null, new int[][]{{300, 39, 30, 0}}, new int[][]{{339, 0}});
            // Quotation 1 at rate 0.5 doubles local figures: 113 gives 226.00, 226 gives 452.00,
            // 339 gives 678.00.
            DynamicObject info = transferInfo(org, "1", "0.5");
            transferRow(info, row(s1, 0), "113", "13", "10");
            transferRow(info, row(s1, 1), "226", "26", "20");
            transferRow(info, row(s2, 0), "339", "39", "30");
            transferPlan(info, s1.getDynamicObjectCollection("planentity").get(0), "339");
            transferPlan(info, s2.getDynamicObjectCollection("planentity").get(0), "339");
            // locks put on the sources by an earlier transfer are not handed over
            new PayTransfer().dispose(info, new DynamicObject[]{s1, s2});

            // Keyed by sourcebillno, so each source must yield exactly one bill; toMap throws
            // IllegalStateException on a duplicate key.
            Map<String, DynamicObject> bills = new PayTransfer().transferDispersedly(info).stream()
                    .collect(Collectors.toMap(b -> b.getString("sourcebillno"), b -> b));

            assertEquals(List.of(dec("226.00"), dec("452.00")), column(bills.get("AP-4"), "detailentry", "e_pricetaxtotalbase"));
            assertEquals(List.of(dec("678.00")), column(bills.get("AP-5"), "detailentry", "e_pricetaxtotalbase"));
            assertEquals(dec("339"), bills.get("AP-5").getBigDecimal("pricetaxtotal"));
            assertEquals(List.of(dec("339")), column(bills.get("AP-4"), "planentity", "planpricetax"));
            // dispose locked AP-4's first row for its full 113.
            assertEquals(dec("113"), row(s1, 0).getBigDecimal("lockedamt"));
            // None of that lock reaches the new bills, whose detail and plan locks are all zero.
            for (DynamicObject bill : bills.values()) {
                bill.getDynamicObjectCollection("detailentry").forEach(r -> assertEquals(0, r.getBigDecimal("lockedamt").signum()));
                bill.getDynamicObjectCollection("planentity").forEach(p -> assertEquals(0, p.getBigDecimal("planlockedamt").signum()));
            }
        }
    }

    @Test
    void disposeLocksTheTransferredAmountsOnTheSourceBill() {
        // The source is never saved here; its ids are set by hand so transfer rows and the final
        // load can name them.
        DynamicObject src = BusinessDataServiceHelper.newDynamicObject("ap_finapbill");
        fill(src, "id", 7_000_001L);
        fill(src.getDynamicObjectCollection("detailentry").addNew(), "id", 7_000_002L, "lockedamt", dec("0"), "unlockamt", dec("113"));
        fill(src.getDynamicObjectCollection("detailentry").addNew(), "id", 7_000_003L, "lockedamt", dec("0"), "unlockamt", dec("226"));
        fill(src.getDynamicObjectCollection("planentity").addNew(), "id", 7_000_004L, "unplanlockamt", dec("150"), "planlockedamt", dec("0"));
        fill(src.getDynamicObjectCollection("planentity").addNew(), "id", 7_000_005L, "unplanlockamt", dec("189"), "planlockedamt", dec("0"));
        DynamicObject info = BusinessDataServiceHelper.newDynamicObject("ap_transferpay");
        transferRow(info, row(src, 0), "113", "13", "10");
        transferRow(info, row(src, 1), "100", "0", "1");
        // A row for bill 7000009, which is not passed to dispose, naming the same entry id as the
        // source's first row.
        fill(info.getDynamicObjectCollection("entry").addNew(), "finbillid", "7000009", "finentryid", "7000002", "transpricetaxtotal", dec("5"));

        new PayTransfer().dispose(info, new DynamicObject[]{src});

        DynamicObject stored = BusinessDataServiceHelper.loadSingleFromCache(7_000_001L, "ap_finapbill");
        // dispose saved the source object itself, so the cache returns that same instance.
        assertSame(src, stored);
        assertEquals(List.of(dec("113"), dec("100")), column(stored, "detailentry", "lockedamt"));
        // Each row's unlocked amount falls by its lock: 113 − 113 = 0 and 226 − 100 = 126.
        assertEquals(List.of(dec("0"), dec("126")), column(stored, "detailentry", "unlockamt"));
        // The locked total 113 + 100 = 213 fills the plan rows in order: all 150 of the first,
        // then 63 of the second, leaving it 189 − 63 = 126 unlocked.
        assertEquals(List.of(dec("150"), dec("63")), column(stored, "planentity", "planlockedamt"));
        assertEquals(List.of(dec("0"), dec("126")), column(stored, "planentity", "unplanlockamt"));
        // The row for bill 7000009 neither creates that bill nor adds its 5 to the first row's
        // lock of 113.
        assertNull(BusinessDataServiceHelper.loadSingleFromCache(7_000_009L, "ap_finapbill"));
    }

    @Test
    void asstactInfoTakesTheDefaultBankAndPayee() {
        DynamicObject bank = save("bd_bebank", "name", "bank");
        DynamicObject payCond = save("bd_paycondition", "name", "30 days");
        DynamicObject supplier = BusinessDataServiceHelper.newDynamicObject("bd_supplier");
        fill(supplier, "paycond", payCond, "settlementtypeid", save("bd_settlementtype", "name", "wire"));
        // S0 is not default; S1 is default and carries the bank.
        fill(supplier.getDynamicObjectCollection("entry_bank").addNew(), "bankaccount", "S0", "isdefault_bank", false);
        fill(supplier.getDynamicObjectCollection("entry_bank").addNew(), "bankaccount", "S1", "bank", bank, "isdefault_bank", true);
        OperationServiceHelper.executeOperate("save", "bd_supplier", new DynamicObject[]{supplier}, OperateOption.create());
        DynamicObject customer = BusinessDataServiceHelper.newDynamicObject("bd_customer");
        // Neither customer row is default; the assertions below show the first row, C0, is taken.
        fill(customer.getDynamicObjectCollection("entry_bank").addNew(), "bankaccount", "C0", "bank", bank, "isdefault_bank", false);
        fill(customer.getDynamicObjectCollection("entry_bank").addNew(), "bankaccount", "C1", "isdefault_bank", false);
        OperationServiceHelper.executeOperate("save", "bd_customer", new DynamicObject[]{customer}, OperateOption.create());
        DynamicObject user = save("bos_user", "name", "payee");
        // Payee records of a user: U1 is the default and carries the bank.
        save("er_payeer", "payer", user, "payeraccount", "U0", "isdefault", false);
        save("er_payeer", "payer", user, "payeraccount", "U1", "payerbank", bank, "isdefault", true);
        PayTransfer payTransfer = new PayTransfer();

        Map<String, Object> supplierInfo = payTransfer.getAsstactInfo(List.of(supplier)).get(supplier.getLong("id"));
        Map<String, Object> customerInfo = payTransfer.getAsstactInfo(List.of(customer)).get(customer.getLong("id"));
        Map<String, Object> userInfo = payTransfer.getAsstactInfo(List.of(user)).get(user.getLong("id"));

        assertEquals("S1", supplierInfo.get("accountOb"));
        assertSame(bank, supplierInfo.get("bebankOb"));
        assertSame(payCond, supplierInfo.get("paycond"));
        assertEquals("wire", ((DynamicObject) supplierInfo.get("settlementtypeid")).getString("name"));
        assertEquals("C0", customerInfo.get("accountOb"));
        assertNull(customerInfo.get("paycond"));
        assertEquals("U1", userInfo.get("accountOb"));
        assertSame(bank, userInfo.get("bebankOb"));
        // An empty list is refused with KDBizException.
        assertThrows(KDBizException.class, () -> payTransfer.getAsstactInfo(new ArrayList<>()));
    }
}
