/*
 * Adjusts the detail rows of payable bills (`ap_finapbill` records carrying `detailentry` and
 * `inventry` collections) so that the bill totals match the totals of the linked invoices, and
 * rolls back adjustments recorded earlier. `preValidateFinApBills` caches the organisation
 * parameters and invoices, then sorts bill numbers into rejection sets. `preAdjustDiff` drops the
 * rejected bills and computes one `InvoiceAdjustDiffVO` per bill, holding the old and new row
 * amounts. `calculateFinApBill` writes those amounts into the rows and the bill head, re-splits
 * the payment plan and recalculates the derived amounts. Every step reads the `invoiceAdjustParam`
 * that `init` stores on the instance, so validation must run before any calculation, and each call
 * replaces the state left by the call before.
 */
package kd.fi.ap.business.invoice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.enums.InvoiceAdjustEnum;
import kd.fi.ap.enums.InvoiceAdjustFilterEnum;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.vo.InvoiceAdjustDiffVO;
import kd.fi.ap.vo.InvoiceAdjustParam;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.helper.ApFarmTaxAmtHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.service.plan.split.PlanSplitAndBuilder;
import kd.fi.arapcommon.util.AllocationUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Keeps state across calls on the same instance. `invoiceAdjustParam` is the parameter from the
 * last non-null `init` call. `appParameters` caches the `ap_024`, `ap_022` and `ap022_condition`
 * values per organisation id and only grows. `handAdjustInvoiceMap` is replaced only when the
 * parameter names no invoices; otherwise it keeps the invoices loaded by an earlier call.
 */
public class InvoiceAdjustDiffService {
    private static final Log logger = LogFactory.getLog(InvoiceAdjustDiffService.class);
    // 用于暂存参数
    private InvoiceAdjustParam invoiceAdjustParam;
    /**
     * 业务参数缓存
     */
    private final Map<Long, Map<String, Object>> appParameters = new HashMap<>(64);
    /**
     * 发票分录关联的发票数据缓存
     */
    private Map<Long, DynamicObject> handAdjustInvoiceMap = new HashMap<>(8);

    /**
     * Runs the full adjustment in one go: validate and compute the differences, then write them
     * into the bills. The order matters because `preAdjustDiff` calls `init`, which sets the
     * parameter and the caches that the write step depends on. An empty VO list, when nothing
     * passed the checks, makes `calculateFinApBill` return without touching any bill.
     */
    @SdkDeprecated
    public void executeAdjustDiff(DynamicObject[] finApBills, InvoiceAdjustParam invoiceAdjustParam) {
        // 前置校验
        if (ObjectUtils.isEmpty(finApBills)) {
            return;
        }
        logger.info("InvoiceAdjustDiffService_executeAdjustDiff finApBills.size = " + finApBills.length);
        // 计算调差金额
        List<InvoiceAdjustDiffVO> adjustDiffVOS = preAdjustDiff(finApBills, invoiceAdjustParam);
        // 计算单据
        calculateFinApBill(finApBills, adjustDiffVOS);
    }

    /**
     * 前置校验并计算调差金额
     *
     * @param finApBills         用于校验的数据
     * @param invoiceAdjustParam 回滚、调差、回滚并调差、调差金额，参数传递
     * @return 前置校验通过后的调差金额集合
     */
    public List<InvoiceAdjustDiffVO> preAdjustDiff(DynamicObject[] finApBills,
            InvoiceAdjustParam invoiceAdjustParam) {
        // An empty input returns an empty list and skips `init`, so the instance keeps the
        // parameter from any earlier call.
        if (ObjectUtils.isEmpty(finApBills)) {
            return new ArrayList<>(2);
        }
        // 校验
        Map<InvoiceAdjustFilterEnum, Set<String>> notAdjustApBillMap = preValidateFinApBills(finApBills,
                invoiceAdjustParam);
        // 过滤不符合条件的单据
        DynamicObject[] canAdjustDiffBills = filterFinApBills(finApBills, notAdjustApBillMap);
        // Every bill was rejected by the checks or by the extension filter. Nothing is computed,
        // and no operation log is written.
        if (ObjectUtils.isEmpty(canAdjustDiffBills)) {
            logger.info("InvoiceAdjustDiffService_preAdjustDiff filtered is null.");
            return new ArrayList<>(2);
        }
        // 计算调差金额
        List<InvoiceAdjustDiffVO> adjustDiffVOS = processAdjustDiffAmount(canAdjustDiffBills);
        // The operation log that follows is filed under the bill number of the first input bill,
        // even when that bill was filtered out. It carries the differences of all bills, and it is
        // skipped when the list is empty.
        logger.info("InvoiceAdjustDiffService_preAdjustDiff adjustDiffVOS : " + adjustDiffVOS);
        // 添加调差操作日志
        addAdjustLog(finApBills[0].getString("billno"), adjustDiffVOS, invoiceAdjustParam);
        return adjustDiffVOS;
    }

    /**
     * 前置校验，返回校验结果
     *
     * @param finApBills         校验数据
     * @param invoiceAdjustParam 发票调差参数
     * @return 校验结果
     */
    public Map<InvoiceAdjustFilterEnum, Set<String>> preValidateFinApBills(DynamicObject[] finApBills,
            InvoiceAdjustParam invoiceAdjustParam) {
        // With no bills, `init` is not run, so the stored parameter and the caches stay as the
        // previous call left them.
        if (ObjectUtils.isEmpty(finApBills)) {
            return new HashMap<>(8);
        }
        // `init` must come first: `getNotAdjustFinApBillMap` returns an empty map when no
        // parameter has been stored, and it reads the parameter caches that `init` fills. `false`
        // marks a first-pass check.
        init(finApBills, invoiceAdjustParam);
        return getNotAdjustFinApBillMap(finApBills, false);
    }

    /**
     * Loads the per-organisation parameters for the bills' organisations and, when the caller
     * named no invoices, the invoices referenced by the bills' invoice rows. A null parameter
     * returns at once and leaves all state unchanged.
     */
    private void init(DynamicObject[] finApBills, InvoiceAdjustParam invoiceAdjustParam) {
        // Without a parameter there is nothing to validate against. Later calls then still see
        // whatever parameter an earlier call stored, or null.
        if (invoiceAdjustParam == null) {
            return;
        }

        // 获取业务参数 ap_024、ap_022、ap022_condition
        List<Long> needQueryOrgIds = new ArrayList<>(64);
        // Collects only the organisations not yet in the cache. An organisation cached with an
        // empty map counts as missing and is queried again. Repeated ids in the list are possible
        // when several bills share an organisation.
        for (DynamicObject finApBill : finApBills) {
            long orgId = finApBill.getLong("org.id");
            if (!ObjectUtils.isEmpty(appParameters.get(orgId))) {
                // 已有的无需重复查询
                continue;
            }
            // 需要查询的组织
            needQueryOrgIds.add(orgId);
        }
        if (!needQueryOrgIds.isEmpty()) {
            // One batch query for all missing organisations. The result is merged into the cache,
            // so later calls with the same organisations make no query at all.
            Map<Long, Map<String, Object>> tempAppParameters = SystemParameterHelper.batchGetAppParameters(Boolean.FALSE,
                    needQueryOrgIds, new String[] { "ap_024", "ap_022", "ap022_condition" });
            appParameters.putAll(tempAppParameters);
        }

        // Stored before the invoice loading, so every later method reads this parameter until the
        // next non-null `init` call.
        this.invoiceAdjustParam = invoiceAdjustParam;

        // Invoices are loaded only when the caller supplied none. With supplied invoices,
        // `getInvoiceAmount` sums those directly, and the row-level invoice status check is not
        // needed.
        if (ObjectUtils.isEmpty(invoiceAdjustParam.getInvoices())) {
            // 加载发票分录关联的发票
            Set<Long> invoiceIds = new HashSet<>(8);
            for (DynamicObject finApBill : finApBills) {
                DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
                for (DynamicObject invRow : invEntry) {
                    invoiceIds.add(invRow.getLong("invid"));
                }
            }
            // Only the status and the three amount fields are loaded. `getNotAdjustFinApBillMap`
            // and `getInvoiceAmount` read the status from this map to skip voided invoices.
            DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice",
                    "invoicestatus,amount,tax,pricetaxtotal", new QFilter[] { new QFilter("id", "in", invoiceIds) });
            // Replaces the whole map, so invoices from a previous batch are dropped. Invoice ids
            // missing from the result simply have no entry, and callers treat a missing entry as
            // not voided.
            handAdjustInvoiceMap = Arrays.stream(invoices).collect(Collectors.toMap(inv -> inv.getLong("id"), Function.identity()));
        }
    }

    /**
     * Writes the computed new amounts into each bill's detail rows, then updates the head totals,
     * the payment plan and the derived amounts for the bills that changed. The VOs must come from
     * `processAdjustDiffAmount` on these same `DynamicObject` instances, because each item holds a
     * reference to the row it changes.
     */
    private void calculateFinApBill(DynamicObject[] finApBills, List<InvoiceAdjustDiffVO> adjustDiffVOS) {
        if (ObjectUtils.isEmpty(finApBills) || ObjectUtils.isEmpty(adjustDiffVOS)) {
            return;
        }
        // 有差异的数据集合
        Map<Long, InvoiceAdjustDiffVO> adjustDiffVOMap = adjustDiffVOS.stream()
                .collect(Collectors.toMap(InvoiceAdjustDiffVO::getBillId, Function.identity()));
        // 已调差的单据
        List<DynamicObject> hasAdjustBills = new ArrayList<>(64);
        // 设置金额
        for (DynamicObject finApBill : finApBills) {
            // The VOs are keyed by bill id through `Collectors.toMap`, which throws
            // `IllegalStateException` if two VOs carry the same id. Bills without a VO were
            // filtered out or unchanged, and they are skipped.
            InvoiceAdjustDiffVO adjustDiffVO = adjustDiffVOMap.get(finApBill.getLong("id"));
            if (adjustDiffVO == null) {
                continue;
            }
            List<InvoiceAdjustDiffVO.EntryAdjustItem> entryItems = adjustDiffVO.getEntryItems();
            // A VO with no items changes nothing in its bill, so that bill stays out of
            // `hasAdjustBills` and its head is left alone.
            if (entryItems.isEmpty()) {
                continue;
            }
            boolean hasAnyAdjust = false;
            for (InvoiceAdjustDiffVO.EntryAdjustItem item : entryItems) {
                DynamicObject detailRow = item.getDetailRow();
                // 原币
                detailRow.set("e_amount", item.getNewAmount());
                detailRow.set("e_tax", item.getNewTax());
                detailRow.set("e_pricetaxtotal", item.getNewPriceTax());
                detailRow.set("e_taxdiffamt", item.getTaxDiffAmt());
                detailRow.set("e_amountdiffamt", item.getAmountDiffAmt());
                detailRow.set("e_pricetaxdiffamt", item.getPriceTaxDiffAmt());
                // 本位币
                detailRow.set("e_amountbase", item.getNewLocalAmount());
                detailRow.set("e_taxlocalamt", item.getNewLocalTax());
                detailRow.set("e_pricetaxtotalbase", item.getNewLocalPriceTax());

                // 未核销金额变更
                detailRow.set("e_unverifyamount", item.getNewAmount().subtract(detailRow.getBigDecimal("verifyamount")));

                // The open balances are recomputed from the new totals minus what is already
                // consumed. For example, a new price-tax of 1130.10 with `lockedamt` 500 gives
                // `unlockamt` 630.10. `e_unverifyamount`, set just above, uses the amount without
                // tax, while the others use price-tax.
                detailRow.set("unlockamt", item.getNewPriceTax().subtract(detailRow.getBigDecimal("lockedamt")));
                detailRow.set("unsettleamt", item.getNewPriceTax().subtract(detailRow.getBigDecimal("settledamt")));
                detailRow.set("unsettleamtbase", item.getNewLocalPriceTax().subtract(detailRow.getBigDecimal("settledamtbase")));
                detailRow.set("e_uninvoicedamt", item.getNewPriceTax().subtract(detailRow.getBigDecimal("e_invoicedamt")));
                hasAnyAdjust = true;
            }

            // Any processed item marks the bill, so the head and plan steps only see bills whose
            // rows were actually written.
            if (hasAnyAdjust) {
                hasAdjustBills.add(finApBill);
            }
        }
        logger.info("InvoiceAdjustDiffService_calculateFinApBill hasAdjustBills.size = " + hasAdjustBills.size());
        if (hasAdjustBills.isEmpty()) {
            return;
        }

        // The head totals are rebuilt from the VO sums before the post-processing.
        // `afterAdjustDiff` reads the head `pricetaxtotal` and `amount` to compute the premium and
        // the allocation base.
        calculateHeadAndPlanEntry(hasAdjustBills, adjustDiffVOMap);
        // 后置处理
        afterAdjustDiff(hasAdjustBills);
    }

    /**
     * 计算调差金额
     *
     * @param finApBills 本次待处理的单据
     * @return 返回调差后的金额，用于输出调差日志
     */
    private List<InvoiceAdjustDiffVO> processAdjustDiffAmount(DynamicObject[] finApBills) {
        // Builds one VO per bill without changing any bill, so `getNotAdjustFinApBillMap` can also
        // call it just to check the range. ROLLBACK turns the recorded row differences back.
        // ADJUST spreads the gap between the invoice totals and the bill head over the rows of
        // matching sign. ROLLBACKTHENADJUST first checks whether an adjustment may follow the
        // rollback, and only adjusts when that check passes.
        List<InvoiceAdjustDiffVO> adjustDiffVOS = new ArrayList<>(64);

        // The mode is read from the stored parameter, so this method must not run before `init`
        // has stored one.
        InvoiceAdjustEnum invoiceAdjustEnum = this.invoiceAdjustParam.getInvoiceAdjustEnum();
        for (DynamicObject finApBill : finApBills) {
            // 回滚并调差时，判断回滚后能否继续调差
            boolean isCanForwardAdjust = false;
            // Re-runs the filters on this single bill with `isSecond` set to `true`. That makes
            // the `ap_024` check apply, and it cannot recurse back here, because the range check
            // in the filter runs only in ADJUST mode.
            if (InvoiceAdjustEnum.ROLLBACKTHENADJUST == invoiceAdjustEnum) {
                Map<InvoiceAdjustFilterEnum, Set<String>> notAdjustApBillMap =
                        getNotAdjustFinApBillMap(new DynamicObject[]{finApBill}, true);
                DynamicObject[] canForwardAdjust = filterFinApBills(new DynamicObject[]{finApBill}, notAdjustApBillMap);
                isCanForwardAdjust = !ObjectUtils.isEmpty(canForwardAdjust);
            }

            // Starts the VO with the invoice totals that the bill is compared against.
            InvoiceAdjustDiffVO adjustDiffVO = getInvoiceAmount(finApBill);
            adjustDiffVO.setBillId(finApBill.getLong("id"));
            String quotation = finApBill.getString("quotation");
            BigDecimal exchangeRate = finApBill.getBigDecimal("exchangerate");
            int basePrecision = finApBill.getInt("basecurrency.amtprecision");
            // A precision read as 0 is treated as 2 decimals. The same default is applied to the
            // bill's currency precision below.
            basePrecision = basePrecision == 0 ? 2 : basePrecision;
            int currPrecision = finApBill.getInt("currency.amtprecision");
            currPrecision = currPrecision == 0 ? 2 : currPrecision;
            // 回滚、回滚且调差进入此处
            if (InvoiceAdjustEnum.ROLLBACK == invoiceAdjustEnum || InvoiceAdjustEnum.ROLLBACKTHENADJUST == invoiceAdjustEnum) {
                // Only rows with a non-zero recorded difference take part in a rollback. With no
                // such rows, ROLLBACK skips the bill, while ROLLBACKTHENADJUST goes straight to
                // adjusting.
                List<DynamicObject> hasAdjustRows = getHasAdjustDetailRows(finApBill);
                if (hasAdjustRows.isEmpty()) {
                    // 没有调差金额不用回滚
                    if (InvoiceAdjustEnum.ROLLBACK == invoiceAdjustEnum) {
                        continue;
                    }
                } else {
                    BigDecimal totalAmountDiff = BigDecimal.ZERO;
                    BigDecimal totalTaxDiff = BigDecimal.ZERO;
                    BigDecimal totalPriceTaxDiff = BigDecimal.ZERO;
                    for (DynamicObject detailRow : hasAdjustRows) {
                        InvoiceAdjustDiffVO.EntryAdjustItem item = new InvoiceAdjustDiffVO.EntryAdjustItem();
                        item.setDetailRow(detailRow);

                        BigDecimal eAmountDiff = detailRow.getBigDecimal("e_amountdiffamt");
                        BigDecimal eTaxDiff = detailRow.getBigDecimal("e_taxdiffamt");
                        BigDecimal ePriceTaxDiff = detailRow.getBigDecimal("e_pricetaxdiffamt");

                        // 原金额
                        item.setOldAmount(detailRow.getBigDecimal("e_amount"));
                        item.setOldTax(detailRow.getBigDecimal("e_tax"));
                        item.setOldPriceTax(detailRow.getBigDecimal("e_pricetaxtotal"));

                        // 回滚后的金额 = 原金额 - 调差金额
                        BigDecimal newEAmount = detailRow.getBigDecimal("e_amount").subtract(eAmountDiff);
                        BigDecimal newETax = detailRow.getBigDecimal("e_tax").subtract(eTaxDiff);
                        BigDecimal newEPriceTax = detailRow.getBigDecimal("e_pricetaxtotal").subtract(ePriceTaxDiff);

                        // The rolled-back value is the current value minus the recorded
                        // difference. For example, `e_amount` 1000.05 with `e_amountdiffamt` 0.05
                        // becomes 1000.00.
                        item.setNewAmount(newEAmount);
                        item.setNewTax(newETax);
                        item.setNewPriceTax(newEPriceTax);

                        // The differences are zeroed, so once written the row no longer counts as
                        // adjusted.
                        item.setAmountDiffAmt(BigDecimal.ZERO);
                        item.setTaxDiffAmt(BigDecimal.ZERO);
                        item.setPriceTaxDiffAmt(BigDecimal.ZERO);

                        // 计算本位币金额
                        item.setOldLocalAmount(detailRow.getBigDecimal("e_amountbase"));
                        item.setOldLocalTax(detailRow.getBigDecimal("e_taxlocalamt"));
                        item.setOldLocalPriceTax(detailRow.getBigDecimal("e_pricetaxtotalbase"));

                        // 金额折算本位币时四舍五入，精度取本位币币别金额精度值
                        BigDecimal newLocalAmount;
                        BigDecimal newLocalTax;
                        BigDecimal newLocalPriceTax;
                        // A `quotation` of "0" multiplies the original amount by the exchange
                        // rate; any other value divides by it. For example, 100.00 at rate 6.5
                        // gives 650.00 when multiplying, and 15.38 when dividing at precision 2.
                        if("0".equals(quotation)) {
                            newLocalAmount = newEAmount.multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
                            newLocalTax = newETax.multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
                            newLocalPriceTax = newEPriceTax.multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
                        } else {
                            newLocalAmount = newEAmount.divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
                            newLocalTax = newETax.divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
                            newLocalPriceTax = newEPriceTax.divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
                        }
                        item.setNewLocalAmount(newLocalAmount);
                        item.setNewLocalTax(newLocalTax);
                        item.setNewLocalPriceTax(newLocalPriceTax);

                        adjustDiffVO.addEntryItem(item);
                        totalAmountDiff = totalAmountDiff.add(eAmountDiff);
                        totalTaxDiff = totalTaxDiff.add(eTaxDiff);
                        totalPriceTaxDiff = totalPriceTaxDiff.add(ePriceTaxDiff);
                    }
                    // The VO head totals cover only the rolled-back rows.
                    // `calculateHeadAndPlanEntry` applies new minus old to the bill head, so rows
                    // outside the VO do not affect the result.
                    sumEntryItemsToVOHead(adjustDiffVO);

                    // A pure rollback always keeps its VO here. The `removeIf` at the end still
                    // drops it if every row turned out unchanged.
                    if (InvoiceAdjustEnum.ROLLBACK == invoiceAdjustEnum) {
                        adjustDiffVOS.add(adjustDiffVO);
                        continue;
                    } else {
                        // These are the head totals the bill would have once the recorded
                        // differences are removed. The invoice range check runs against them
                        // rather than against the current head.
                        BigDecimal rollbackHeadAmount = finApBill.getBigDecimal("amount").subtract(totalAmountDiff);
                        BigDecimal rollbackHeadTax = finApBill.getBigDecimal("tax").subtract(totalTaxDiff);
                        BigDecimal rollbackHeadPriceTax = finApBill.getBigDecimal("pricetaxtotal").subtract(totalPriceTaxDiff);
                        // 判断发票金额是否在回滚后的单据金额范围内
                        if (isCanForwardAdjust) {
                            // A bill already rejected by the second-pass filter is not
                            // range-checked. If either check fails, the rollback is still returned
                            // on its own.
                            isCanForwardAdjust = isInAdjustDiffRange(finApBill.getLong("org.id"), adjustDiffVO, rollbackHeadAmount,
                                    rollbackHeadTax, rollbackHeadPriceTax);
                        }
                        // 不能继续调差时仅回滚
                        if (!isCanForwardAdjust) {
                            adjustDiffVOS.add(adjustDiffVO);
                            continue;
                        }
                        // 发票金额为0时仅回滚
                        if (adjustDiffVO.getInvTax().signum() == 0 && adjustDiffVO.getInvAmount().signum() == 0
                                && adjustDiffVO.getInvPriceTax().signum() == 0) {
                            // 加入日志中输出可以追溯
                            adjustDiffVOS.add(adjustDiffVO);
                            continue;
                        }
                        // 重置回滚后的调差数据
                        adjustDiffVO.getEntryItems().clear();
                    }
                }
            }
            // 调差、回滚且调差
            if (!(InvoiceAdjustEnum.ADJUST == invoiceAdjustEnum || isCanForwardAdjust)) {
                // Plain ROLLBACK bills, and ROLLBACKTHENADJUST bills that may not go on, stop
                // here. Bills that reach this point are adjusted against the invoices.
                continue;
            }
            // 发票金额为0的不需要调差
            if (adjustDiffVO.getInvTax().signum() == 0 && adjustDiffVO.getInvAmount().signum() == 0
                    && adjustDiffVO.getInvPriceTax().signum() == 0) {
                // All three invoice totals being zero means there is no invoice to match, so no VO
                // is produced. The bill is then rejected by the caller's empty-list check.
                continue;
            }

            // 计算表头金额，回滚并调差时扣除已回滚的差额
            BigDecimal headAmount;
            BigDecimal headTax;
            if (InvoiceAdjustEnum.ROLLBACKTHENADJUST == invoiceAdjustEnum) {
                BigDecimal rolledAmountDiff = adjustDiffVO.getEntryItems().stream().map(InvoiceAdjustDiffVO.EntryAdjustItem::getAmountDiffAmt)
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal rolledTaxDiff = adjustDiffVO.getEntryItems().stream().map(InvoiceAdjustDiffVO.EntryAdjustItem::getTaxDiffAmt)
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                headAmount = finApBill.getBigDecimal("amount").subtract(rolledAmountDiff);
                headTax = finApBill.getBigDecimal("tax").subtract(rolledTaxDiff);
            } else {
                headAmount = finApBill.getBigDecimal("amount");
                headTax = finApBill.getBigDecimal("tax");
            }

            // 发票与单据表头的金额差
            BigDecimal totalAmountDiff = adjustDiffVO.getInvAmount().subtract(headAmount);
            // The gaps are signed. For example, an invoice amount of 1000.10 against a head amount
            // of 1000.00 gives +0.10, which is added to the rows. A negative gap reduces them.
            BigDecimal totalTaxDiff = adjustDiffVO.getInvTax().subtract(headTax);

            // 待调差行（金额方向与发票一致）
            DynamicObjectCollection detailEntry = finApBill.getDynamicObjectCollection("detailentry");
            // A positive invoice price-tax selects rows with positive amounts. Otherwise,
            // including a zero price-tax, rows with negative amounts are selected, so the
            // difference never lands on rows of the opposite sign.
            boolean isBlue = adjustDiffVO.getInvPriceTax().signum() > 0;
            List<DynamicObject> amountCandidateRows = new ArrayList<>();
            // Rows are gathered only when there is an amount gap. A zero gap leaves the list
            // empty, and the amount allocation below is skipped.
            if (totalAmountDiff.signum() != 0) {
                amountCandidateRows = detailEntry.stream()
                        .filter(row -> isBlue ? row.getBigDecimal("e_amount").signum() > 0
                                : row.getBigDecimal("e_amount").signum() < 0)
                        // 按绝对值从大到小排序
                        .sorted((a, b) -> isBlue ? b.getBigDecimal("e_amount").compareTo(a.getBigDecimal("e_amount"))
                                : a.getBigDecimal("e_amount").compareTo(b.getBigDecimal("e_amount")))
                        .collect(Collectors.toList());
            }

            List<DynamicObject> taxCandidateRows = new ArrayList<>();
            if (totalTaxDiff.signum() != 0) {
                taxCandidateRows = detailEntry.stream()
                        .filter(row -> isBlue ? row.getBigDecimal("e_tax").signum() > 0
                                : row.getBigDecimal("e_tax").signum() < 0)
                        // 按绝对值从大到小排序
                        .sorted((a, b) -> isBlue ? b.getBigDecimal("e_tax").compareTo(a.getBigDecimal("e_tax"))
                                : a.getBigDecimal("e_tax").compareTo(b.getBigDecimal("e_tax")))
                        .collect(Collectors.toList());
            }

            List<DynamicObject> amountAllocRows = amountCandidateRows;
            String amountAllocBaseField = "e_amount";
            // When no row has an amount of the matching sign, the amount gap is spread over the
            // rows whose tax has the matching sign, weighted by tax. Without this fallback, a gap
            // on a bill of tax-only rows would go unallocated.
            if (amountAllocRows.isEmpty() && totalAmountDiff.signum() != 0) {
                amountAllocRows = detailEntry.stream()
                        .filter(row -> isBlue ? row.getBigDecimal("e_tax").signum() > 0
                                : row.getBigDecimal("e_tax").signum() < 0)
                        // 无同向金额行时，改按税额的绝对值从大到小排序并以税额为分摊基数
                        .sorted((a, b) -> isBlue ? b.getBigDecimal("e_tax").compareTo(a.getBigDecimal("e_tax"))
                                : a.getBigDecimal("e_tax").compareTo(b.getBigDecimal("e_tax")))
                        .collect(Collectors.toList());
                amountAllocBaseField = "e_tax";
            }

            List<DynamicObject> taxAllocRows = taxCandidateRows;
            String taxAllocBaseField = "e_tax";
            // The mirror fallback: a tax gap with no tax row of the matching sign is spread over
            // the amount rows, weighted by amount.
            if (taxAllocRows.isEmpty() && totalTaxDiff.signum() != 0) {
                taxAllocRows = detailEntry.stream()
                        .filter(row -> isBlue ? row.getBigDecimal("e_amount").signum() > 0
                                : row.getBigDecimal("e_amount").signum() < 0)
                        // 无同向税额行时，改按金额的绝对值从大到小排序并以金额为分摊基数
                        .sorted((a, b) -> isBlue ? b.getBigDecimal("e_amount").compareTo(a.getBigDecimal("e_amount"))
                                : a.getBigDecimal("e_amount").compareTo(b.getBigDecimal("e_amount")))
                        .collect(Collectors.toList());
                taxAllocBaseField = "e_amount";
            }

            // Neither gap found a row to land on, so the bill gets no VO and is dropped as if no
            // change were needed.
            if (amountAllocRows.isEmpty() && taxAllocRows.isEmpty()) {
                // 没有需要调差的分录行
                continue;
            }

            // For example, precision 2 gives 0.01. This is the smallest share a non-last row may
            // receive.
            BigDecimal minUnit = BigDecimal.ONE.movePointLeft(currPrecision); //最小分摊单元
            // 金额差、税额差分别按比例分摊到各行，尾差计入最后一行

            // 使用LinkedHashMap来维持计算顺序并存储
            Map<DynamicObject, BigDecimal[]> rowAllocMap = new LinkedHashMap<>();
            // 按金额差进行分摊
            if (!amountAllocRows.isEmpty() && totalAmountDiff.signum() != 0) {
                String amtBaseField = amountAllocBaseField;
                // The weights are absolute values, so red rows, whose amounts are negative, still
                // give positive weights. Their sum is used as the denominator.
                BigDecimal amountBaseSum = amountAllocRows.stream()
                        .map(row -> row.getBigDecimal(amtBaseField).abs())
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                // 末位补偿剩余分摊
                BigDecimal remainAmount = totalAmountDiff;
                // Rows are taken largest first. Each non-last row gets gap × weight ÷ total,
                // rounded half-up to the currency precision, and the last row takes the remainder.
                // For example, a gap of 0.10 over rows 300, 200 and 100 gives 0.05, then 0.0333
                // rounded to 0.03, then 0.10 − 0.05 − 0.03 = 0.02.
                for (int i = 0; i < amountAllocRows.size(); i++) {
                    DynamicObject row = amountAllocRows.get(i);

                    BigDecimal alloc;
                    // A single candidate row is also the last one, so it takes the whole gap.
                    boolean isLast = (i == amountAllocRows.size() - 1);
                    if (!isLast && amountBaseSum.signum() != 0) {
                        // 按比例分摊
                        BigDecimal rowBase = row.getBigDecimal(amtBaseField).abs();
                        alloc = totalAmountDiff.multiply(rowBase)
                                .divide(amountBaseSum, currPrecision, RoundingMode.HALF_UP);
                        // 保证至少一个最小分摊单元
                        if (alloc.signum() == 0 && totalAmountDiff.signum() != 0) {
                            // A share that rounds to zero is raised to one minimum unit carrying
                            // the gap's sign. The last row's remainder absorbs the overshoot and
                            // can end up with the opposite sign.
                            alloc = totalAmountDiff.signum() > 0 ? minUnit : minUnit.negate();
                        }
                        // 更新剩余部分
                        remainAmount = remainAmount.subtract(alloc);
                    } else {
                        // 最后一条row，拿全部剩余部分
                        alloc = remainAmount;
                    }
                    // 存入 rowAllocMap
                    rowAllocMap.computeIfAbsent(row, k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO})[0] = alloc;
                }
            }

            // 按税额差进行分摊
            if (!taxAllocRows.isEmpty() && totalTaxDiff.signum() != 0) {
                String taxBaseField = taxAllocBaseField;
                BigDecimal taxBaseSum = taxAllocRows.stream()
                        .map(row -> row.getBigDecimal(taxBaseField).abs())
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                // Same proportional split for the tax gap, stored in slot 1 of the row's pair. A
                // row that already received an amount share keeps it.
                BigDecimal remainTax = totalTaxDiff;
                for (int i = 0; i < taxAllocRows.size(); i++) {
                    DynamicObject row = taxAllocRows.get(i);
                    BigDecimal alloc;
                    boolean isLast = (i == taxAllocRows.size() - 1);
                    if (!isLast && taxBaseSum.signum() != 0) {
                        BigDecimal rowBase = row.getBigDecimal(taxBaseField).abs();
                        alloc = totalTaxDiff.multiply(rowBase)
                                .divide(taxBaseSum, currPrecision, RoundingMode.HALF_UP);
                        if (alloc.signum() == 0 && totalTaxDiff.signum() != 0) {
                            alloc = totalTaxDiff.signum() > 0 ? minUnit : minUnit.negate();
                        }
                        remainTax = remainTax.subtract(alloc);
                    } else {
                        alloc = remainTax;
                    }
                    // 存入 rowAllocMap 的税额分配
                    rowAllocMap.computeIfAbsent(row, k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO})[1] = alloc;
                }
            }

            // 遍历rowAllocMap，同时设置金额、税额、价税合计
            for (Map.Entry<DynamicObject, BigDecimal[]> allocEntry : rowAllocMap.entrySet()) {
                // Map order is the order in which rows first got a share: amount rows first, then
                // tax-only rows. A row that appears in only one allocation has zero in the other
                // slot.
                DynamicObject detailRow = allocEntry.getKey();
                BigDecimal eAmountAlloc = allocEntry.getValue()[0];
                BigDecimal eTaxAlloc = allocEntry.getValue()[1];
                // The price-tax difference is not allocated on its own. It is always amount share
                // plus tax share, which keeps amount + tax = price-tax intact on every row.
                BigDecimal ePriceTaxAlloc = eAmountAlloc.add(eTaxAlloc);

                InvoiceAdjustDiffVO.EntryAdjustItem item = new InvoiceAdjustDiffVO.EntryAdjustItem();
                item.setDetailRow(detailRow);
                item.setOldAmount(detailRow.getBigDecimal("e_amount"));
                item.setOldTax(detailRow.getBigDecimal("e_tax"));
                item.setOldPriceTax(detailRow.getBigDecimal("e_pricetaxtotal"));

                // The new values add the allocated shares to the current values. The bill rows
                // themselves are not touched until `calculateFinApBill` writes them.
                BigDecimal newEAmount = detailRow.getBigDecimal("e_amount").add(eAmountAlloc);
                BigDecimal newETax = detailRow.getBigDecimal("e_tax").add(eTaxAlloc);
                BigDecimal newEPriceTax = detailRow.getBigDecimal("e_pricetaxtotal").add(ePriceTaxAlloc);

                item.setNewAmount(newEAmount);
                item.setNewTax(newETax);
                item.setNewPriceTax(newEPriceTax);

                // The share adds to the difference the row already records, so a later rollback
                // returns the row to its amounts before any adjustment.
                item.setAmountDiffAmt(detailRow.getBigDecimal("e_amountdiffamt").add(eAmountAlloc));
                item.setTaxDiffAmt(detailRow.getBigDecimal("e_taxdiffamt").add(eTaxAlloc));
                item.setPriceTaxDiffAmt(detailRow.getBigDecimal("e_pricetaxdiffamt").add(ePriceTaxAlloc));

                // 计算本位币金额
                item.setOldLocalAmount(detailRow.getBigDecimal("e_amountbase"));
                item.setOldLocalTax(detailRow.getBigDecimal("e_taxlocalamt"));
                item.setOldLocalPriceTax(detailRow.getBigDecimal("e_pricetaxtotalbase"));

                // 金额折算本位币时四舍五入，精度取本位币币别金额精度值
                BigDecimal newLocalAmount;
                BigDecimal newLocalTax;
                BigDecimal newLocalPriceTax;
                // Local amounts are reconverted from the new original amounts, not adjusted by a
                // converted difference. Rounding therefore applies once to each whole value.
                if("0".equals(quotation)) {
                    newLocalAmount = newEAmount.multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
                    newLocalTax = newETax.multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
                    newLocalPriceTax = newEPriceTax.multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
                } else {
                    newLocalAmount = newEAmount.divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
                    newLocalTax = newETax.divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
                    newLocalPriceTax = newEPriceTax.divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
                }
                item.setNewLocalAmount(newLocalAmount);
                item.setNewLocalTax(newLocalTax);
                item.setNewLocalPriceTax(newLocalPriceTax);

                adjustDiffVO.addEntryItem(item);
            }
            sumEntryItemsToVOHead(adjustDiffVO);
            // Every adjusted VO is added. The `removeIf` below then drops any VO whose items all
            // keep their old amount, tax and price-tax, and also any VO with no items, since
            // `allMatch` on an empty stream is true.
            adjustDiffVOS.add(adjustDiffVO);
        }

        // 移除无变更的数据
        adjustDiffVOS.removeIf(diffVO -> diffVO.getEntryItems()
                .stream().allMatch(item ->
                        item.getOldPriceTax().compareTo(item.getNewPriceTax()) == 0 &&
                        item.getOldTax().compareTo(item.getNewTax()) == 0 &&
                        item.getOldAmount().compareTo(item.getNewAmount()) == 0));
        return adjustDiffVOS;
    }

    /**
     * Returns bill numbers grouped by reason: out of the allowed range, invoice used by other
     * bills, and other. A bill is checked in the listed order and lands in the first set whose
     * check it fails. With no stored parameter, the result is an empty map and nothing is
     * filtered.
     */
    private Map<InvoiceAdjustFilterEnum, Set<String>> getNotAdjustFinApBillMap(DynamicObject[] finApBills, boolean isSecond) {
        Map<InvoiceAdjustFilterEnum, Set<String>> notAdjustApBillMap = new HashMap<>(8);
        if (this.invoiceAdjustParam == null) {
            return notAdjustApBillMap;
        }
        // The sets are always new empty sets, because the map was just created. All three are put
        // back at the end, even when empty.
        Set<String> dataNotInRangeBillNos = notAdjustApBillMap
                .getOrDefault(InvoiceAdjustFilterEnum.DATANOTINRANGE, new HashSet<>(8));
        Set<String> otherApOccupyBillNos = notAdjustApBillMap
                .getOrDefault(InvoiceAdjustFilterEnum.OTHERBILLOCCUPY, new HashSet<>(8));
        Set<String> otherFilterBillNos = notAdjustApBillMap.getOrDefault(InvoiceAdjustFilterEnum.OTHERS, new HashSet<>(8));
        InvoiceAdjustEnum invoiceAdjustEnum = this.invoiceAdjustParam.getInvoiceAdjustEnum();
        DynamicObject[] invoices = this.invoiceAdjustParam.getInvoices();

        // Asked once for the whole batch. The returned keys are matched against bill numbers
        // further down.
        Set<String> invHasMoreFinBillNos = getInvoiceAssignOthers(finApBills);

        for (DynamicObject finApBill : finApBills) {
            String billNo = finApBill.getString("billno");
            long orgId = finApBill.getLong("org.id");

            String billStatus = finApBill.getString("billstatus");
            String sourceBillType = finApBill.getString("sourcebilltype");
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            // `isSecond` is true only for the re-check inside `processAdjustDiffAmount`. The
            // `ap_024` check therefore covers ADJUST always, and ROLLBACKTHENADJUST only on that
            // second pass, while a plain rollback skips it.
            Map<String, Object> parameterMap = this.appParameters.get(orgId);

            // 1.未忽略系统参数且未启用 ap_024 时不可调差
            if (!this.invoiceAdjustParam.isIgnoreSysParam()
                    && (InvoiceAdjustEnum.ADJUST == invoiceAdjustEnum || InvoiceAdjustEnum.ROLLBACKTHENADJUST == invoiceAdjustEnum && isSecond)
                    && (parameterMap == null || !(boolean) parameterMap.get("ap_024"))) {
                otherFilterBillNos.add(billNo);
                continue;
            }
            // 2.过滤状态为C的单据
            if ("C".equals(billStatus)) {
                otherFilterBillNos.add(billNo);
                continue;
            }
            // 3.单据明细分录没有行,则直接过滤
            if (finApBill.getDynamicObjectCollection("detailentry").isEmpty()) {
                otherFilterBillNos.add(billNo);
                continue;
            }
            // 4.未指定发票时，发票分录关联的发票全部作废则过滤
            if (InvoiceAdjustEnum.ADJUST == invoiceAdjustEnum && (invoices == null || invoices.length == 0)) {
                // Only ADJUST without named invoices checks the invoice rows. A row whose invoice
                // is missing from the cache still counts as usable.
                List<DynamicObject> canAdjustInvRows = new ArrayList<>(8);
                for(DynamicObject invRow : invEntry) {
                    DynamicObject invoice = this.handAdjustInvoiceMap.get(invRow.getLong("invid"));
                    if (invoice != null && "2".equals(invoice.getString("invoicestatus"))) {
                        continue;// 跳过已作废的发票
                    }
                    canAdjustInvRows.add(invRow);
                }

                // 没有可调差的发票
                if(canAdjustInvRows.isEmpty()) {
                    otherFilterBillNos.add(billNo);
                    continue;
                }
            }
            // 5.已结算的单据不能调差，反分配、删除发票行除外
            if (!"antiassign".equals(this.invoiceAdjustParam.getOperateKey())
                    && !"deleteinventry".equals(this.invoiceAdjustParam.getOperateKey())) {
                // Any non-zero settled amount, positive or negative, blocks the bill, unless the
                // operation key is `antiassign` or `deleteinventry`.
                if (finApBill.getBigDecimal("settleamount").signum() != 0) {
                    otherFilterBillNos.add(billNo);
                    continue;
                }
            }
            // 6.过滤 istanspay、iswrittenoff、ispremium、isvoucher 任一为是的单据
            if (finApBill.getBoolean("istanspay") || finApBill.getBoolean("iswrittenoff") || finApBill.getBoolean("ispremium")
                    || finApBill.getBoolean("isvoucher")) {
                otherFilterBillNos.add(billNo);
                continue;
            }
            // 7.过滤关联付款且来源于应收单的单据
            if (finApBill.getBoolean("relationpay") && ("ar_finarbill".equals(sourceBillType))) {
                otherFilterBillNos.add(billNo);
                continue;
            }
            // 8.过滤无需调差或回滚的单据
            if (isNormalFinApBill(finApBill)) {
                // In ROLLBACK mode this drops bills with no recorded difference. In ADJUST mode it
                // drops bills whose head already equals the invoice totals.
                otherFilterBillNos.add(billNo);
                continue;
            }

            // 9.调差时校验差额是否在允许范围内
            if (InvoiceAdjustEnum.ADJUST == invoiceAdjustEnum) {
                // Computes the adjustment only to test it. The VO is thrown away here, and
                // `preAdjustDiff` computes it again for the bills that pass.
                List<InvoiceAdjustDiffVO> invoiceAdjustDiffVOS = processAdjustDiffAmount(new DynamicObject[] { finApBill });
                if (invoiceAdjustDiffVOS.isEmpty()) {
                    otherFilterBillNos.add(billNo);
                    continue;
                }
                InvoiceAdjustDiffVO adjustDiffVO = invoiceAdjustDiffVOS.get(0);
                BigDecimal amount = finApBill.getBigDecimal("amount");
                BigDecimal tax = finApBill.getBigDecimal("tax");
                BigDecimal priceTaxTotal = finApBill.getBigDecimal("pricetaxtotal");
                // Compares the invoice totals with the current head totals. For example, with a
                // threshold of 1, invoice 1001.50 against head 1000.00 is out of range, and the
                // bill goes to `DATANOTINRANGE`.
                if (!isInAdjustDiffRange(orgId, adjustDiffVO, amount, tax, priceTaxTotal)) {
                    dataNotInRangeBillNos.add(billNo);
                    continue;
                }
            }

            // Reached only by bills that passed every earlier check. `filterFinApBills` unions all
            // the sets, so a bill in this set is still excluded.
            if (invHasMoreFinBillNos.contains(finApBill.getString("billno"))) {
                otherApOccupyBillNos.add(billNo);
            }
        }
        notAdjustApBillMap.put(InvoiceAdjustFilterEnum.DATANOTINRANGE, dataNotInRangeBillNos);
        notAdjustApBillMap.put(InvoiceAdjustFilterEnum.OTHERBILLOCCUPY, otherApOccupyBillNos);
        notAdjustApBillMap.put(InvoiceAdjustFilterEnum.OTHERS, otherFilterBillNos);
        return notAdjustApBillMap;
    }

    /**
     * Sums the invoice totals the bill must match. Named invoices are summed from their own head
     * fields. Otherwise the bill's invoice rows are summed, counting only rows with a valid source
     * type whose invoice is not voided.
     */
    private InvoiceAdjustDiffVO getInvoiceAmount(DynamicObject finApBill) {
        InvoiceAdjustDiffVO adjustDiffVO = new InvoiceAdjustDiffVO();

        BigDecimal totalInvAmount = BigDecimal.ZERO;
        BigDecimal totalInvTax = BigDecimal.ZERO;
        BigDecimal totalInvPriceTaxAmt = BigDecimal.ZERO;

        DynamicObject[] invoices = this.invoiceAdjustParam.getInvoices();
        // 指定了发票
        if (invoices != null) {
            // Any non-null array counts as named invoices. An empty array gives zero totals, and
            // the bill's own invoice rows are then ignored.
            for (DynamicObject invoice : invoices) {
                totalInvAmount = totalInvAmount.add(invoice.getBigDecimal("amount"));
                totalInvTax = totalInvTax.add(invoice.getBigDecimal("tax"));
                totalInvPriceTaxAmt = totalInvPriceTaxAmt.add(invoice.getBigDecimal("pricetaxtotal"));
            }
        } else {
            // 取发票分录中来源类型有效的发票行
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");

            if (!invEntry.isEmpty()) {
                // Rows whose `i_srctype` is not one of the `InvoiceSrcTypeEnum` values are not
                // counted.
                Set<String> srcTypeEnums = Arrays.stream(InvoiceSrcTypeEnum.values())
                        .map(InvoiceSrcTypeEnum::getValue)
                        .collect(Collectors.toSet());
                for (DynamicObject invRow : invEntry) {
                    DynamicObject invoice = this.handAdjustInvoiceMap.get(invRow.getLong("invid"));
                    if (!srcTypeEnums.contains(invRow.getString("i_srctype"))) {
                        continue;
                    }

                    // 过滤已作废的发票
                    if (invoice == null || !("2".equals(invoice.getString("invoicestatus")))) {
                        // Row amounts are used, not the loaded invoice amounts. An invoice missing
                        // from the cache is counted, like any non-voided one.
                        totalInvAmount = totalInvAmount.add(invRow.getBigDecimal("i_amount"));
                        totalInvTax = totalInvTax.add(invRow.getBigDecimal("i_tax"));
                        totalInvPriceTaxAmt = totalInvPriceTaxAmt.add(invRow.getBigDecimal("i_pricetaxtotal"));
                    }
                }
            }
        }

        adjustDiffVO.setInvAmount(totalInvAmount);
        adjustDiffVO.setInvTax(totalInvTax);
        adjustDiffVO.setInvPriceTax(totalInvPriceTaxAmt);

        return adjustDiffVO;
    }

    /**
     * Returns the detail rows holding any non-zero recorded difference, in entry order. These are
     * the rows that a rollback restores.
     */
    private List<DynamicObject> getHasAdjustDetailRows(DynamicObject finApBill) {
        List<DynamicObject> result = new ArrayList<>(64);
        DynamicObjectCollection detailEntry = finApBill.getDynamicObjectCollection("detailentry");
        for (DynamicObject detailRow : detailEntry) {
            // 当前进来分录中有任一已调差金额
            if (detailRow.getBigDecimal("e_taxdiffamt").signum() != 0 || detailRow.getBigDecimal("e_amountdiffamt").signum() != 0
                    || detailRow.getBigDecimal("e_pricetaxdiffamt").signum() != 0) {
                result.add(detailRow);
            }
        }
        return result;
    }

    /**
     * Sets each VO head total to the sum of that field over the items. The totals therefore
     * describe only the changed rows, and `calculateHeadAndPlanEntry` relies on new minus old to
     * give the net change.
     */
    private void sumEntryItemsToVOHead(InvoiceAdjustDiffVO adjustDiffVO) {
        List<InvoiceAdjustDiffVO.EntryAdjustItem> items = adjustDiffVO.getEntryItems();
        adjustDiffVO.setOldAmount(items.stream().map(InvoiceAdjustDiffVO.EntryAdjustItem::getOldAmount).reduce(BigDecimal.ZERO, BigDecimal::add));
        adjustDiffVO.setOldTax(items.stream().map(InvoiceAdjustDiffVO.EntryAdjustItem::getOldTax).reduce(BigDecimal.ZERO, BigDecimal::add));
        adjustDiffVO.setOldPriceTax(items.stream().map(InvoiceAdjustDiffVO.EntryAdjustItem::getOldPriceTax).reduce(BigDecimal.ZERO, BigDecimal::add));
        adjustDiffVO.setNewAmount(items.stream().map(InvoiceAdjustDiffVO.EntryAdjustItem::getNewAmount).reduce(BigDecimal.ZERO, BigDecimal::add));
        adjustDiffVO.setNewTax(items.stream().map(InvoiceAdjustDiffVO.EntryAdjustItem::getNewTax).reduce(BigDecimal.ZERO, BigDecimal::add));
        adjustDiffVO.setNewPriceTax(items.stream().map(InvoiceAdjustDiffVO.EntryAdjustItem::getNewPriceTax).reduce(BigDecimal.ZERO, BigDecimal::add));

        adjustDiffVO.setOldLocalAmount(items.stream().map(InvoiceAdjustDiffVO.EntryAdjustItem::getOldLocalAmount).reduce(BigDecimal.ZERO, BigDecimal::add));
        adjustDiffVO.setOldLocalTax(items.stream().map(InvoiceAdjustDiffVO.EntryAdjustItem::getOldLocalTax).reduce(BigDecimal.ZERO, BigDecimal::add));
        adjustDiffVO.setOldLocalPriceTax(
                items.stream().map(InvoiceAdjustDiffVO.EntryAdjustItem::getOldLocalPriceTax).reduce(BigDecimal.ZERO, BigDecimal::add));
        adjustDiffVO.setNewLocalAmount(items.stream().map(InvoiceAdjustDiffVO.EntryAdjustItem::getNewLocalAmount).reduce(BigDecimal.ZERO, BigDecimal::add));
        adjustDiffVO.setNewLocalTax(items.stream().map(InvoiceAdjustDiffVO.EntryAdjustItem::getNewLocalTax).reduce(BigDecimal.ZERO, BigDecimal::add));
        adjustDiffVO.setNewLocalPriceTax(
                items.stream().map(InvoiceAdjustDiffVO.EntryAdjustItem::getNewLocalPriceTax).reduce(BigDecimal.ZERO, BigDecimal::add));
    }

    /**
     * 计算表头调差金额并重新拆分付款计划
     *
     * @param finApBills    待调差单据
     */
    private void calculateHeadAndPlanEntry(List<DynamicObject> finApBills, Map<Long, InvoiceAdjustDiffVO> adjustDiffVOMap) {
        if (ObjectUtils.isEmpty(finApBills)) {
            return;
        }

        // The head totals of every bill are updated first. Then all bills are passed to the plan
        // split together, in one call.
        for (DynamicObject finApBill : finApBills) {
            InvoiceAdjustDiffVO adjustDiffVO = adjustDiffVOMap.get(finApBill.getLong("id"));
            if (adjustDiffVO == null) {
                continue;
            }
            // 表头，由明细合计
            BigDecimal amountDiff = adjustDiffVO.getNewAmount().subtract(adjustDiffVO.getOldAmount());
            BigDecimal amountLocalDiff = adjustDiffVO.getNewLocalAmount().subtract(adjustDiffVO.getOldLocalAmount());
            BigDecimal taxDiff = adjustDiffVO.getNewTax().subtract(adjustDiffVO.getOldTax());
            BigDecimal taxLocalDiff = adjustDiffVO.getNewLocalTax().subtract(adjustDiffVO.getOldLocalTax());
            BigDecimal priceTaxDiff = adjustDiffVO.getNewPriceTax().subtract(adjustDiffVO.getOldPriceTax());
            BigDecimal priceTaxLocalDiff = adjustDiffVO.getNewLocalPriceTax().subtract(adjustDiffVO.getOldLocalPriceTax());

            // Each head field moves by the same net change as its rows. For example, row changes
            // of +0.05 and +0.03 raise `amount` by 0.08. The open amounts in the lines below move
            // by the same net change.
            finApBill.set("amount", finApBill.getBigDecimal("amount").add(amountDiff));
            finApBill.set("amountbase", finApBill.getBigDecimal("amountbase").add(amountLocalDiff));
            finApBill.set("tax", finApBill.getBigDecimal("tax").add(taxDiff));
            finApBill.set("taxlocamt", finApBill.getBigDecimal("taxlocamt").add(taxLocalDiff));
            finApBill.set("pricetaxtotal", finApBill.getBigDecimal("pricetaxtotal").add(priceTaxDiff));
            finApBill.set("pricetaxtotalbase", finApBill.getBigDecimal("pricetaxtotalbase").add(priceTaxLocalDiff));
            finApBill.set("unsettleamount", finApBill.getBigDecimal("unsettleamount").add(priceTaxDiff));
            finApBill.set("unsettleamountbase", finApBill.getBigDecimal("unsettleamountbase").add(priceTaxLocalDiff));
            finApBill.set("unverifyamount", finApBill.getBigDecimal("unverifyamount").add(amountDiff));
            finApBill.set("uninvoicedamt", finApBill.getBigDecimal("uninvoicedamt").add(priceTaxDiff));
        }

        // 重新拆分付款计划
        PlanSplitAndBuilder.splitAndBuild(finApBills.toArray(new DynamicObject[0]));
    }

    // 调差后的后续处理
    private void afterAdjustDiff(List<DynamicObject> finApBills) {
        // Runs only on bills whose rows were changed, after their head totals were updated.
        if (ObjectUtils.isEmpty(finApBills)) {
            return;
        }

        for (DynamicObject finApBill : finApBills) {
            // 计算溢缴款金额    溢缴款金额 = 价税合计 * 溢缴款比例 / 100
            BigDecimal priceTaxTotal = finApBill.getBigDecimal("pricetaxtotal");
            BigDecimal amount = finApBill.getBigDecimal("amount");
            BigDecimal pricetaxTotalBase = finApBill.getBigDecimal("pricetaxtotalbase");
            BigDecimal amountBase = finApBill.getBigDecimal("amountbase");

            BigDecimal premiumRate = finApBill.getBigDecimal("premiumrate");
            int precision = finApBill.getInt("currency.amtprecision");
            precision = precision == 0 ? 2 : precision;
            // The premium is the price-tax times the rate over 100, rounded half-up. For example,
            // 1130.00 at rate 5 gives 56.50.
            finApBill.set("premiumamt", priceTaxTotal.multiply(premiumRate.divide(new BigDecimal(100))).setScale(precision, RoundingMode.HALF_UP));

            // 需要时按单据金额重新计算分摊数据
            boolean isInTax = finApBill.getBoolean("isintax");
            // A tax-inclusive bill uses price-tax as its allocation base; otherwise the amount
            // without tax is used. The same rule picks the local-currency base.
            BigDecimal billAmt = isInTax ? priceTaxTotal : amount;
            BigDecimal billLocAmt = isInTax ? pricetaxTotalBase : amountBase;

            // The allocation data is recalculated only when `AllocationUtils` reports a need, so
            // bills it judges consistent keep their existing allocation.
            boolean needRecalculate = AllocationUtils.isNeedRecalculate(billAmt, finApBill);
            if (needRecalculate) {
                AllocationUtils.executeCalculation(billAmt, billLocAmt, finApBill);
            }
        }
        // Called once for all changed bills, after the per-bill loop has finished.
        // `putUnallocatedAmt` then runs last.
        ApFarmTaxAmtHelper.setFinDecuAmt(finApBills.toArray(new DynamicObject[0]));

        // 设置未分摊金额
        putUnallocatedAmt(finApBills.toArray(new DynamicObject[0]));
    }

    /**
     * 过滤掉含有不能调差的单据，不影响其他可调差单据处理
     *
     * @param finApBills        所有数据
     * @param notAdjustApBillMap 不符合条件的单据编号及对应过滤原因
     * @return 可调差的单据
     */
    private DynamicObject[] filterFinApBills(DynamicObject[] finApBills, Map<InvoiceAdjustFilterEnum, Set<String>> notAdjustApBillMap) {
        // A null or empty map keeps every bill. That case also skips the extension filter.
        if (ObjectUtils.isEmpty(notAdjustApBillMap)) {
            return finApBills;
        }

        // All reasons are merged into one set, so a bill appearing in any set is excluded.
        // Matching is by bill number, so bills sharing a number are kept or dropped together.
        Set<String> notAdjustApBillNos = new HashSet<>(8);
        for (Map.Entry<InvoiceAdjustFilterEnum, Set<String>> entrySet : notAdjustApBillMap.entrySet()) {
            notAdjustApBillNos.addAll(entrySet.getValue());
        }
        List<DynamicObject> canAdjustDiffBills = new ArrayList<>(64);
        for (DynamicObject finApBill : finApBills) {
            // Input order is kept among the bills that remain.
            if (!notAdjustApBillNos.contains(finApBill.getString("billno"))) {
                canAdjustDiffBills.add(finApBill);
            }
        }
        // 扩展过滤
        BizExtendHelper.filterAdjustDiffFinAp(finApBills, canAdjustDiffBills);
        // The extension hook receives both the full array and the kept list. The list is read only
        // after the hook returns, so any change the hook makes to it takes effect.
        return canAdjustDiffBills.toArray(new DynamicObject[0]);
    }

    /**
     * Returns the bill numbers that `InvoiceHelper` reports as sharing invoices with other bills.
     * When invoices are named, only their ids are passed; otherwise an empty id set is passed.
     */
    private Set<String> getInvoiceAssignOthers(DynamicObject[] finApBills) {
        Set<Long> invoiceIds = new HashSet<>(64);
        DynamicObject[] invoices = this.invoiceAdjustParam.getInvoices();
        if (invoices != null) {
            invoiceIds = Arrays.stream(invoices).map(inv -> inv.getLong("id")).collect(Collectors.toSet());
        }

        // Only the keys are used, and they are compared with bill numbers. The map's values are
        // ignored.
        Map<String, Set<String>> moreOccupyFinMap = InvoiceHelper.getInvoiceOtherOccupyMap(finApBills, invoiceIds);
        return moreOccupyFinMap.keySet();
    }

    /**
     * 判断调差金额是否在可调差的金额范围内
     *
     * @param adjustDiffVO 发票金额
     * @param eAmount      单据的金额
     * @param eTax         单据的税额
     * @param ePriceTaxAmt 单据的价税合计
     * @return 是否在可调差范围内
     */
    private boolean isInAdjustDiffRange(long orgId, InvoiceAdjustDiffVO adjustDiffVO, BigDecimal eAmount, BigDecimal eTax,
                                        BigDecimal ePriceTaxAmt) {
        // A missing organisation falls back to an empty map.
        Map<String, Object> parameterMap = this.appParameters.getOrDefault(orgId, new HashMap<>(2));

        // This threshold bounds the absolute gap of each of the three totals separately.
        BigDecimal diffRang = ArApHelper.getBigDecimal(parameterMap.get("ap022_condition"));

        BigDecimal invAmount = adjustDiffVO.getInvAmount();
        BigDecimal invTax = adjustDiffVO.getInvTax();
        // Passes only when every gap is within the threshold. For example, with threshold 0.50,
        // gaps of 0.30, 0.05 and 0.35 pass, while a single gap of 0.60 fails. When `ap_022` is
        // off, any gap passes.
        BigDecimal invPriceTaxAmt = adjustDiffVO.getInvPriceTax();

        // 未启用 ap_022 时不限制差额范围
        return !(boolean) parameterMap.get("ap_022") || (invAmount.subtract(eAmount).abs().compareTo(diffRang) <= 0
                && invTax.subtract(eTax).abs().compareTo(diffRang) <= 0 && invPriceTaxAmt.subtract(ePriceTaxAmt).abs().compareTo(diffRang) <= 0);
    }

    /**
     * 找到需要调差的税额最大的明细行
     * @param finApBill 单据
     * @return 税额最大的同向明细行，没有时返回null
     */
    private DynamicObject findNeedAdjustDetail(DynamicObject finApBill) {
        BigDecimal priceTaxTotal = finApBill.getBigDecimal("pricetaxtotal");

        // 明细分录
        DynamicObjectCollection detailEntry = finApBill.getDynamicObjectCollection("detailentry");

        List<DynamicObject> sameDirectionDetailRows = detailEntry.stream()
                .filter(row -> row.getBigDecimal("e_pricetaxtotal").signum() == priceTaxTotal.signum())
                .collect(Collectors.toList());

        List<DynamicObject> maxTaxRows = new ArrayList<>(64);
        // 税额的绝对值最大条件
        for (DynamicObject sameDirectionDetailRow : sameDirectionDetailRows) {
            if (maxTaxRows.isEmpty()) {
                maxTaxRows.add(sameDirectionDetailRow);
                continue;
            }

            BigDecimal maxTax = maxTaxRows.get(0).getBigDecimal("e_tax").abs();
            BigDecimal eTax = sameDirectionDetailRow.getBigDecimal("e_tax").abs();
            if (eTax.compareTo(maxTax) > 0) {
                maxTaxRows.clear();
                maxTaxRows.add(sameDirectionDetailRow);
            } else if (eTax.compareTo(maxTax) == 0) {
                maxTaxRows.add(sameDirectionDetailRow);
            }
        }

        if (maxTaxRows.size() == 1) {
            return maxTaxRows.get(0);
        }

        // 存在多个最大税额的情况下，再按照价税合计的最大值
        List<DynamicObject> maxPriceTaxRows = new ArrayList<>(64);
        for (DynamicObject maxTaxRow : maxTaxRows) {
            if (maxPriceTaxRows.isEmpty()) {
                maxPriceTaxRows.add(maxTaxRow);
                continue;
            }

            BigDecimal maxPriceTax = maxPriceTaxRows.get(0).getBigDecimal("e_pricetaxtotal").abs();
            BigDecimal ePriceTax = maxTaxRow.getBigDecimal("e_pricetaxtotal").abs();
            if (ePriceTax.compareTo(maxPriceTax) > 0) {
                maxPriceTaxRows.clear();
                maxPriceTaxRows.add(maxTaxRow);
            } else if (ePriceTax.compareTo(maxPriceTax) == 0) {
                maxPriceTaxRows.add(maxTaxRow);
            }
        }

        if (!maxPriceTaxRows.isEmpty()) {
            return maxPriceTaxRows.get(0);
        }
        return null;
    }

    // true : 无需处理的单据（回滚时没有已调差金额，调差时发票金额与单据金额一致）
    private boolean isNormalFinApBill(DynamicObject finApBill) {
        // Only ROLLBACK and ADJUST can mark a bill as needing no work. ROLLBACKTHENADJUST always
        // returns false, so those bills are never dropped by this check.
        if (InvoiceAdjustEnum.ROLLBACK == this.invoiceAdjustParam.getInvoiceAdjustEnum()) {
            boolean isDiffAmtAllZero = true;
            DynamicObjectCollection detailEntry = finApBill.getDynamicObjectCollection("detailentry");
            for (DynamicObject detailRow : detailEntry) {
                // 当前进来分录中有任一已调差金额
                if (detailRow.getBigDecimal("e_taxdiffamt").signum() != 0 || detailRow.getBigDecimal("e_amountdiffamt").signum() != 0
                        || detailRow.getBigDecimal("e_pricetaxdiffamt").signum() != 0) {
                    isDiffAmtAllZero = false;
                    break;
                }
            }
            return isDiffAmtAllZero;
        } else if (InvoiceAdjustEnum.ADJUST == this.invoiceAdjustParam.getInvoiceAdjustEnum()) {
            // Equality uses `compareTo`, so 1000.0 and 1000.00 count as equal. All three totals
            // must match for the bill to be skipped.
            InvoiceAdjustDiffVO adjustDiffVO = getInvoiceAmount(finApBill);
            BigDecimal invAmount = adjustDiffVO.getInvAmount();
            BigDecimal invTax = adjustDiffVO.getInvTax();
            BigDecimal invPriceTaxAmt = adjustDiffVO.getInvPriceTax();
            return invAmount.compareTo(finApBill.getBigDecimal("amount")) == 0 && invTax.compareTo(finApBill.getBigDecimal("tax")) == 0
                    && invPriceTaxAmt.compareTo(finApBill.getBigDecimal("pricetaxtotal")) == 0;
        }
        return false;
    }

    /**
     * 设置未分摊金额：内部成本金额为0时取本位币金额
     **/
    private void putUnallocatedAmt(DynamicObject[] dataEntities) {
        // Sets each detail row's unallocated amount from its internal cost, falling back to the
        // local amount when the cost is zero. It runs after the row amounts are final.
        for(DynamicObject dataEntity : dataEntities){
            DynamicObjectCollection detailentries = dataEntity.getDynamicObjectCollection("detailentry");
            for(DynamicObject entry : detailentries){
                BigDecimal interCostAmt = entry.getBigDecimal("intercostamt");
                // `compareTo` treats any scale of zero, such as 0.00, as zero. Those rows take the
                // local amount, which this run may just have changed.
                if(BigDecimal.ZERO.compareTo(interCostAmt) == 0){
                    entry.set("e_unallocatedamt",entry.getBigDecimal("e_amountbase"));
                }else{
                    entry.set("e_unallocatedamt",interCostAmt);
                }
            }
        }
    }

    /**
     * Writes one operation log entry that holds the parameter and all VOs. An empty list writes
     * nothing.
     */
    private void addAdjustLog(String billNo, List<InvoiceAdjustDiffVO> adjustDiffVOS, InvoiceAdjustParam invoiceAdjustParam) {
        if (ObjectUtils.isEmpty(adjustDiffVOS)) {
            return;
        }
        List<String> logInfos = new ArrayList<>(2);
        // Both entries are the objects' `toString` output, serialised together as a two-element
        // JSON array.
        logInfos.add(invoiceAdjustParam.toString());
        logInfos.add(adjustDiffVOS.toString());
        // Logged against the `ap_finapbill` entity under the invoice-adjust operation value. The
        // final `true` argument is passed unchanged to `LogUtil`.
        LogUtil.addOpLog("ap_finapbill", billNo, ApInvoiceServiceEnum.INVOCIEADJUST.getValue(),
                SerializationUtils.toJsonString(logInfos), true);
    }
}
