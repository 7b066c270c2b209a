/*
 * Builds new payable bills of type "ap_finapbill" from a transfer-payment request and locks the
 * transferred amounts on the source payables. Each public transfer call first runs
 * initTransferArgs, which decides plan-settle mode, chooses the conversion rule and, in that mode,
 * caches source detail rows, settle versions and dimension field mappings in instance fields. It
 * then calls transfer, which pushes the source bills through the rule and fills the header through
 * createFinBill. transfer then rebuilds the detail rows, totals them in calculate, and either
 * copies or generates payment plan rows before setting the header due date. In plan-settle mode
 * the caller then renumbers split dimension ids and rebalances local plan amounts. The caches and
 * convertResults are never cleared, so one instance carries state from call to call.
 */
package kd.fi.ap.business.fin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.enums.DiscountModeEnum;
import kd.fi.arapcommon.dev.beanfactory.Scope;
import kd.fi.arapcommon.dev.beanfactory.Service;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.ArApTransferHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.PayDimensionHelper;
import kd.fi.arapcommon.helper.PushResult;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.service.plan.split.PlanSplitAndBuilder;
import kd.fi.arapcommon.service.settle.SettleVersionServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * Exposed to scripts through KSObject and the KSMethod entry points, and registered with prototype
 * scope so each bean lookup gets fresh instance state.
 */
@KSObject
@Service(scope = Scope.Prototype)
public class PayTransfer {


    private static final Log logger = LogFactory.getLog(PayTransfer.class);

    /**
     * Conversion rule id passed to BOTPHelper.pushWithResult for every push; initTransferArgs
     * replaces it only when plan settlement is on, so a value set through setRuleId survives only
     * in the other mode.
     */
    private String ruleId = "707702118542230528";

    /**
     * Set by initTransferArgs from the organisation's system parameter; it chooses between
     * matching pushed detail rows and creating new ones, and between copying transfer plan rows
     * and generating plan rows.
     */
    private boolean isPlanSettle;
    /**
     * 源单分录id：源单分录
     */
    private final Map<Long, DynamicObject> finApEntryMap = new HashMap<>(32);
    /**
     * Source bill id to whether SettleVersionServiceHelper reports it as an old-version bill;
     * filled only in plan-settle mode and read by reSetSplitDimensionId to choose its grouping
     * key.
     */
    private final Map<Long, Boolean> srcBillIdToSettleVersion = new HashMap<>(8);

    /**
     * 按单据维度缓存维度映射关系
     */
    private final Map<Long, LinkedHashMap<String, String>> billIdToDimMappings = new HashMap<>(8);
    /**
     * Detail-entry field names taken from the material-entry side of the dimension mappings;
     * initTransferArgs adds them to the selectors of the second source load so the cached rows
     * carry these values.
     */
    private final Set<String> allDimDetailFields = new HashSet<>(0);

    /**
     * One ConvertOperationResult is appended per push, so a dispersed transfer adds one per source
     * bill; the list is handed out live by getConvertResults.
     */
    private final List<ConvertOperationResult> convertResults = new ArrayList<>(2);


    /**
     * 汇总转付
     */
    @KSMethod
    public DynamicObject transferSummly(DynamicObject transferInfo) {

        // Must run before transfer, because transfer and its helpers read isPlanSettle, ruleId and
        // the caches that this call fills.
        this.initTransferArgs(transferInfo);

        final DynamicObjectCollection transferDetailEntry = transferInfo.getDynamicObjectCollection("entry");
        final DynamicObjectCollection transferPlanEntry = transferInfo.getDynamicObjectCollection("planentry");

        // Summary mode passes every detail row and every plan row, so all source bills end up in a
        // single target bill.
        final DynamicObject transferBill = this.transfer(transferInfo, transferDetailEntry, transferPlanEntry, Boolean.TRUE);

        //计划结算-根据分录维度ID重新排序计划行，取并集
        if (this.isPlanSettle) {
            // Renumbering has to come before the local-amount rebalance, because
            // reSetPlanEntryLocalAmt pairs detail and plan rows by the renumbered
            // e_splitdimensionid.
            this.reSetSplitDimensionId(transferBill);
            this.reSetPlanEntryLocalAmt(transferBill);
        }

        return transferBill;
    }

    /**
     * 分散转付
     */
    @KSMethod
    public List<DynamicObject> transferDispersedly(DynamicObject transferInfo) {
        this.initTransferArgs(transferInfo);

        final DynamicObjectCollection entry = transferInfo.getDynamicObjectCollection("entry");
        final DynamicObjectCollection planEntry = transferInfo.getDynamicObjectCollection("planentry");

        // Detail rows are grouped by the source bill id parsed from the string "finbillid" and
        // plan rows by "p_billid"; one target bill is built for each detail group.
        final Map<Long, List<DynamicObject>> groupByDetailEntry = entry.stream().collect(Collectors.groupingBy(e -> Long.parseLong(e.getString("finbillid"))));
        final Map<Long, List<DynamicObject>> groupByPlanEntry = planEntry.stream().collect(Collectors.groupingBy(e -> e.getLong("p_billid")));

        final List<DynamicObject> finBills = new ArrayList<>(32);
        for (Map.Entry<Long, List<DynamicObject>> entrySet : groupByDetailEntry.entrySet()) {
            final Long srcBillId = entrySet.getKey();
            // Each group gets only the plan rows whose "p_billid" equals its source bill id.
            final DynamicObject transferBill = this.transfer(transferInfo, entrySet.getValue(), groupByPlanEntry.get(srcBillId), Boolean.FALSE);
            //计划结算-根据分录维度ID重新排序计划行，取并集
            if (this.isPlanSettle) {
                this.reSetSplitDimensionId(transferBill);
                this.reSetPlanEntryLocalAmt(transferBill);
            }
            finBills.add(transferBill);
        }

        return finBills;
    }

    private DynamicObject transfer(DynamicObject transferInfo, List<DynamicObject> transferDetailEntry, List<DynamicObject> transferPlanEntry, Boolean isSummly) {
        final Set<Long> srcIds = new HashSet<>();
        // Summary mode collects every distinct source bill id in the whole "entry" collection;
        // dispersed mode pushes one bill, taken from the first plan row in plan-settle mode and
        // from the first detail row otherwise.
        if (Boolean.TRUE.equals(isSummly)) {
            DynamicObjectCollection allTransferInfoEntry = transferInfo.getDynamicObjectCollection("entry");
            if (!ObjectUtils.isEmpty(allTransferInfoEntry)) {
                for (DynamicObject transferRow : allTransferInfoEntry) {
                    long srcbillId = transferRow.getLong("finbillid");
                    srcIds.add(srcbillId);
                }
            }
        } else {
            if (this.isPlanSettle) {
                srcIds.add(transferPlanEntry.get(0).getLong("p_billid"));
            } else {
                srcIds.add(transferDetailEntry.get(0).getLong("finbillid"));
            }
        }
        // The push runs the conversion rule from the source payables into new payables, with the
        // given message used when it fails; only the first target bill is kept, filled and
        // returned.
        PushResult pushResult = BOTPHelper.pushWithResult("ap_finapbill", "ap_finapbill", this.ruleId, new ArrayList<>(srcIds), ResManager.loadKDString("财务应付“按行转付”失败。", "PayTransfer_1", "fi-ap-business", new Object[0]));
        List<DynamicObject> tarBills = pushResult.getTargetBills();
        DynamicObject finBill = tarBills.get(0);
        // The convert result is kept so the caller can read it later through getConvertResults.
        this.convertResults.add(pushResult.getConvertResult());

        // 确定需要根据扩展设置同步的单据字段与分录字段
        Map<String, Set<String>> extendFieldMap = ArApTransferHelper.getTransferExtendFields("transferpaybill");

        //创建单据：给表头赋值
        this.createFinBill(transferInfo, finBill, transferDetailEntry, extendFieldMap);
        //创建分录：按行创建分录行，并给分录行赋值
        DynamicObjectCollection detailCollection = new DynamicObjectCollection();
        // Each transfer row either claims a pushed detail row or creates one; the chosen rows are
        // collected into detailCollection in transfer-row order.
        for (DynamicObject transferDetailRow : transferDetailEntry) {
            //读取转付单分录，判断转付单分录对应的单据行是否存在于新单，有则更新，无则添加
            this.addDetailNewEntryRow(finBill, transferDetailRow, detailCollection, extendFieldMap);
        }
        // Replacing the collection drops every pushed detail row that no transfer row claimed, as
        // well as blank rows left behind in plan-settle mode.
        finBill.set("detailentry", detailCollection);

        // Header totals are computed from the final detail rows before any plan rows are built or
        // copied.
        this.calculate(finBill);

        // In plan-settle mode only pushed plan rows whose source plan entry id matches a transfer
        // plan row are kept, each filled with the transferred amounts.
        if (this.isPlanSettle) {
            DynamicObjectCollection planCollection = new DynamicObjectCollection();
            for (DynamicObject transferPlan : transferPlanEntry) {
                this.addPlanNewEntryRow(finBill, transferPlan, planCollection, extendFieldMap);
            }
            finBill.set("planentity", planCollection);
        } else {
            //设置付款计划行不带具体行
            addPlanEntry(finBill);
        }
        //表头到期日赋值
        setHeadDueDate(finBill);

        return finBill;
    }

    /**
     * 按转付单计划行更新新单的付款计划行
     */
    private void addPlanNewEntryRow(DynamicObject finApBill, DynamicObject transferPlan, DynamicObjectCollection planCollection, Map<String, Set<String>> extendFieldMap) {
        // The pushed plan rows are searched, not the ones being collected, so each transfer plan
        // row can match any row the push produced.
        DynamicObjectCollection newPlanEntity = finApBill.getDynamicObjectCollection("planentity");
        DynamicObject transferInfo = (DynamicObject) transferPlan.getParent();

        // 账簿币精度
        int precision = 2;
        // Local-currency precision defaults to 2 places when the bill has no base currency.
        final DynamicObject currency = finApBill.getDynamicObject("basecurrency");
        if (currency != null) {
            precision = currency.getInt("amtprecision");
        }
        final BigDecimal exchangeRate = transferInfo.getBigDecimal("head_exchangerate");
        String quotation = transferInfo.getString("quotation");
        Date dueDate = transferInfo.getDate("duedate");
        // A zero rate forces quotation "0", so the division branch below is never taken with a
        // zero divisor and the local amount comes out as zero (100 × 0 = 0.00).
        if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }

        // 确定付款计划行中需要同步的扩展字段
        final Set<String> planExtendFields = extendFieldMap.get("planentity");

        for (DynamicObject transPlanNewRow : newPlanEntity) {
            long pSrcBillPlanId = transPlanNewRow.getLong("p_sourcebillentryid");
            // A pushed row is matched when its p_sourcebillentryid equals the transfer row's
            // p_entryid; if several pushed rows match, each of them is filled and collected.
            if (transferPlan.getLong("p_entryid") != pSrcBillPlanId) {
                continue;
            }

            BigDecimal pPriceTaxTotal = transferPlan.getBigDecimal("p_transpricetaxtotal");
            BigDecimal pPriceTaxTotalBase = BigDecimal.ZERO;
            // Quotation "1" divides by the rate and anything else multiplies, both rounded half-up
            // to the currency precision; for example, 100 at rate 7.1 gives 14.08 when divided and
            // 710.00 when multiplied.
            if ("1".equals(quotation)) {
                //间接标价法，除以汇率
                pPriceTaxTotalBase = pPriceTaxTotal.divide(exchangeRate, precision, RoundingMode.HALF_UP);
            } else {
                pPriceTaxTotalBase = pPriceTaxTotal.multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP);
            }

            transPlanNewRow.set("planpricetax", pPriceTaxTotal);
            transPlanNewRow.set("planpricetaxloc", pPriceTaxTotalBase);
            // The whole transferred amount starts as unlocked and unsettled, in transaction
            // currency and in local currency alike.
            transPlanNewRow.set("unplanlockamt", pPriceTaxTotal);
            transPlanNewRow.set("unplansettleamt", pPriceTaxTotal);
            transPlanNewRow.set("unplansettlelocamt", pPriceTaxTotalBase);
            // The copied split dimension id is provisional; reSetSplitDimensionId renumbers it
            // once the whole bill is built.
            transPlanNewRow.set("p_splitdimensionid", transferPlan.getInt("p_splitdimensionid"));
            transPlanNewRow.set("p_payrate", transferPlan.get("p_payrate"));

            // 付款维度字段多列支持：从源单详情行复制维度字段到付款计划行
            long srcBillIdForDim = transferPlan.getLong("p_billid");
            // Mapping keys are detail-entry field names and values are plan-entry field names;
            // bills without a configured payment dimension have no entry here and skip the copy.
            LinkedHashMap<String, String> currentDimMappings = this.billIdToDimMappings.get(srcBillIdForDim);
            if (currentDimMappings != null && !currentDimMappings.isEmpty()) {
                int splitDimId = transferPlan.getInt("p_splitdimensionid");
                // 查找匹配的源单详情行
                DynamicObject matchedSrcDetail = this.findSrcDetailBySplitDimId(srcBillIdForDim, splitDimId);
                if (matchedSrcDetail != null) {
                    for (Map.Entry<String, String> dimMapping : currentDimMappings.entrySet()) {
                        transPlanNewRow.set(dimMapping.getValue(), matchedSrcDetail.get(dimMapping.getKey()));
                    }
                }
            }

            //赋值自定义字段 - 使用扩展字段配置，排除已处理的基准字段
            for (String planExtendField : planExtendFields) {
                // planpricetax 和 unplanlockamt 已在上方处理，跳过
                if ("planpricetax".equals(planExtendField) || "unplanlockamt".equals(planExtendField)) {
                    // These two fields were already written from the transferred amount and must
                    // not be overwritten by raw extend values.
                    continue;
                }
                Object planExtendValue = transferPlan.get(planExtendField);
                // planduedate 优先使用表头到期日
                if ("planduedate".equals(planExtendField)) {
                    // A header due date on the transfer wins over the plan row's own date; without
                    // one, the plan value is written even when it is empty.
                    transPlanNewRow.set("planduedate", dueDate == null ? planExtendValue : dueDate);
                } else if (!ObjectUtils.isEmpty(planExtendValue)) {
                    transPlanNewRow.set(planExtendField, planExtendValue);
                }
            }

            // Only matched pushed rows reach planCollection, so a transfer plan row with no
            // matching pushed row contributes nothing.
            planCollection.add(transPlanNewRow);
        }

    }

    /**
     * 根据单据id和维度id查找源单详情行
     */
    private DynamicObject findSrcDetailBySplitDimId(long srcBillId, int splitDimId) {
        // Linear scan over all cached detail rows; the parent is the source bill loaded in
        // initTransferArgs, and the first hit in HashMap iteration order is returned.
        for (DynamicObject srcDetail : this.finApEntryMap.values()) {
            DynamicObject parent = (DynamicObject) srcDetail.getParent();
            if (parent != null && parent.getLong("id") == srcBillId
                    && srcDetail.getInt("e_splitdimensionid") == splitDimId) {
                return srcDetail;
            }
        }
        return null;
    }

    /**
     * 计划结算-根据分录维度重新排序维度id
     */
    private void reSetSplitDimensionId(DynamicObject transferBill) {
        final DynamicObjectCollection detailEntries = transferBill.getDynamicObjectCollection("detailentry");
        final DynamicObjectCollection planEntries = transferBill.getDynamicObjectCollection("planentity");

        // Ids are handed out densely from 0 in the order keys first appear among plan rows; for
        // example, plan rows keyed A_3, A_5, B_3, A_3 become 0, 1, 2, 0.
        int splitDimensionIdIndex = 0;
        final Map<String, Integer> planSrcIdToSplitDimensionId = new HashMap<>(8);
        //根据付款计划行维度id修改维度id排序
        for (DynamicObject planEntry : planEntries) {
            final long srcBillId = planEntry.getLong("p_sourcebillid");
            final Boolean isOldVersion = this.srcBillIdToSettleVersion.get(srcBillId);
            final String key;
            // Old-version source bills are keyed by bill id alone, so all their rows share one id;
            // newer bills are keyed by bill id plus the old dimension id.
            if (isOldVersion) {
                key = String.valueOf(srcBillId);
            } else {
                final int planSplitDimensionId = planEntry.getInt("p_splitdimensionid");
                key = srcBillId + "_" + planSplitDimensionId;
            }
            final Integer newSplitDimensionId = planSrcIdToSplitDimensionId.get(key);
            if (newSplitDimensionId == null) {
                planSrcIdToSplitDimensionId.put(key, splitDimensionIdIndex);
                planEntry.set("p_splitdimensionid", splitDimensionIdIndex);
                ++splitDimensionIdIndex;
            } else {
                planEntry.set("p_splitdimensionid", newSplitDimensionId);
            }
        }
        //根据分录维度id修改维度id排序
        for (DynamicObject detailEntry : detailEntries) {
            final long srcBillId = detailEntry.getLong("e_sourcebillid");
            final Boolean isOldVersion = this.srcBillIdToSettleVersion.get(srcBillId);
            final String key;
            if (isOldVersion) {
                key = String.valueOf(srcBillId);
            } else {
                final int detailOldSplitDimensionId = detailEntry.getInt("e_splitdimensionid");
                key = srcBillId + "_" + detailOldSplitDimensionId;
            }
            // Detail rows are built with the same key as plan rows so both sides share the new id;
            // a detail key no plan row produced gets null.
            detailEntry.set("e_splitdimensionid", planSrcIdToSplitDimensionId.get(key));
        }
    }

    /**
     * 计划结算-根据分录重新计算付款计划行本位币
     */
    private void reSetPlanEntryLocalAmt(DynamicObject transferBill) {
        final DynamicObjectCollection detailEntries = transferBill.getDynamicObjectCollection("detailentry");
        final Map<Integer, BigDecimal> detailEntrySplitDimensionIdToLocalAmt = new HashMap<>(8);
        // Sums detail local price-tax totals per renumbered dimension id; this is the local amount
        // each group of plan rows must add up to.
        for (DynamicObject detailEntry : detailEntries) {
            final int splitdimensionId = detailEntry.getInt("e_splitdimensionid");
            final BigDecimal localAmt = detailEntry.getBigDecimal("e_pricetaxtotalbase");
            detailEntrySplitDimensionIdToLocalAmt.merge(splitdimensionId, localAmt, BigDecimal::add);
        }


        final DynamicObjectCollection planEntries = transferBill.getDynamicObjectCollection("planentity");
        final Map<Integer, List<DynamicObject>> planEntrySplitDimensionIdToEntries = new HashMap<>(8);
        for (DynamicObject planEntry : planEntries) {
            final int planSplitDimensionId = planEntry.getInt("p_splitdimensionid");
            List<DynamicObject> remainPlanEntries = planEntrySplitDimensionIdToEntries.get(planSplitDimensionId);
            if (remainPlanEntries == null) {
                remainPlanEntries = new ArrayList<>(1);
                remainPlanEntries.add(planEntry);
                planEntrySplitDimensionIdToEntries.put(planSplitDimensionId, remainPlanEntries);
            } else {
                remainPlanEntries.add(planEntry);
            }
        }

        // In each group every plan row but the last keeps its own local amount, and the last row
        // takes the remainder; for example, a detail total of 100.00 with plan rows 33.33 and
        // 33.33 leaves 33.34 for the third.
        for (Map.Entry<Integer, BigDecimal> entrySet : detailEntrySplitDimensionIdToLocalAmt.entrySet()) {
            final Integer key = entrySet.getKey();
            final BigDecimal value = entrySet.getValue();

            final List<DynamicObject> remainPlanEntries = planEntrySplitDimensionIdToEntries.get(key);
            BigDecimal remainPlanEntryLocalAmtTotal = BigDecimal.ZERO;
            int count = 0;
            // 最后一行计划行取分录本位币合计减去前面各行之和
            for (DynamicObject remainPlanEntry : remainPlanEntries) {
                ++count;
                if (count == remainPlanEntries.size()) {
                    final BigDecimal localAmt = value.subtract(remainPlanEntryLocalAmtTotal);
                    // The unsettled local amount is set to the same remainder, so it stays equal
                    // to the plan local amount on the last row.
                    remainPlanEntry.set("planpricetaxloc", localAmt);
                    remainPlanEntry.set("unplansettlelocamt", localAmt);
                } else {
                    remainPlanEntryLocalAmtTotal = remainPlanEntryLocalAmtTotal.add(remainPlanEntry.getBigDecimal("planpricetaxloc"));
                }
            }
        }
    }

    /**
     * 表头到期日取付款计划行中的最大的付款日期。
     */
    private void setHeadDueDate(DynamicObject finApBill) {
        // The starting value is the header due date, which createFinBill copied from the transfer,
        // so the result is never earlier than that date.
        Date planMaxDuedate = finApBill.getDate("duedate");
        DynamicObjectCollection planEntries = finApBill.getDynamicObjectCollection("planentity");
        for (DynamicObject planEntry : planEntries) {
            Date planEntryDueDate = planEntry.getDate("planduedate");
            if (planMaxDuedate == null) {
                planMaxDuedate = planEntryDueDate;
            } else {
                if (planEntryDueDate != null) {
                    // Plan rows without a date are skipped, and the later of the running date and
                    // the row date is kept.
                    planMaxDuedate = planEntryDueDate.after(planMaxDuedate) ? planEntryDueDate : planMaxDuedate;
                }
            }

        }
        finApBill.set("duedate", planMaxDuedate);
    }

    /**
     * 读取转付单分录，有则更新，无则新增
     *
     */
    private void addDetailNewEntryRow(DynamicObject finapbill, DynamicObject transferEntryRow,
            DynamicObjectCollection dynamicObjectCollection, Map<String, Set<String>> extendFieldMap) {
        DynamicObject transferBillNewEntryRow = null;
        DynamicObjectCollection newFinBillEntry = finapbill.getDynamicObjectCollection("detailentry");
        // Outside plan settlement, the pushed row is found by comparing the first link row's
        // source entry id with the transfer row's "finentryid" as strings; with no match the
        // method returns early and the transfer row adds nothing.
        if (!this.isPlanSettle) {
            for (DynamicObject detailRow : newFinBillEntry) {
                DynamicObjectCollection entryLk = detailRow.getDynamicObjectCollection("detailentry_lk");
                if (!entryLk.isEmpty()) {
                    String sBillEntryId = entryLk.get(0).getString("detailentry_lk_sid");
                    if (sBillEntryId.equals(transferEntryRow.getString("finentryid"))) {
                        transferBillNewEntryRow = detailRow;
                        break;
                    }
                }
            }
        } else {
            // 计划结算,分录行直接创建
            transferBillNewEntryRow = newFinBillEntry.addNew();
            Long srcEntryId = Long.valueOf(transferEntryRow.getString("finentryid"));
            DynamicObject srcDetail = this.finApEntryMap.get(srcEntryId);
            if (srcDetail == null) {
                return;
            }
            // 从源单分录中赋值字段
            Set<String> carryFieldByPlan = this.getCarryFieldByPlan();
            for (String fieldName : carryFieldByPlan) {
                // Copies the fixed carry field set from the cached source row, which was loaded
                // with exactly these fields as selectors.
                transferBillNewEntryRow.set(fieldName, srcDetail.get(fieldName));
            }

            // Provisional base quantity taken from the source row; it is recomputed further down
            // from the transferred quantity and conversion rate.
            transferBillNewEntryRow.set("e_baseunitqty", srcDetail.getBigDecimal("quantity").multiply(srcDetail.getBigDecimal("e_unitconvertrate")));
            transferBillNewEntryRow.set("e_sourcebillid", transferEntryRow.getLong("finbillid"));
            transferBillNewEntryRow.set("e_sourcebillentryid", srcEntryId);
            transferBillNewEntryRow.set("e_splitdimensionid", transferEntryRow.getInt("e_splitdimensionid"));

            // 付款维度字段多列支持：从源单详情行复制维度字段到新分录行
            long srcBillIdForDim = transferEntryRow.getLong("finbillid");
            LinkedHashMap<String, String> currentDimMappings = this.billIdToDimMappings.get(srcBillIdForDim);
            if (currentDimMappings != null) {
                // Copies the detail-side dimension fields so the new row keeps the same payment
                // dimension values as its source.
                for (String dimDetailField : currentDimMappings.keySet()) {
                    transferBillNewEntryRow.set(dimDetailField, srcDetail.get(dimDetailField));
                }
            }
        }

        if (transferBillNewEntryRow == null) {
            return;
        }

        // The transfer row's parent is the transfer header, which supplies the exchange rate and
        // quotation.
        DynamicObject transferInfo = (DynamicObject) transferEntryRow.getParent();

        // 账簿币精度
        int precision = 2;
        final DynamicObject currency = finapbill.getDynamicObject("basecurrency");
        if (currency != null) {
            precision = currency.getInt("amtprecision");
        }

        // 确定分录行中需要同步的扩展字段
        final Set<String> materialExtendFields = extendFieldMap.get("detailentry");

        BigDecimal priceTaxTotal = transferEntryRow.getBigDecimal("transpricetaxtotal");
        BigDecimal quantity = transferEntryRow.getBigDecimal("transqty");
        BigDecimal apAmount = transferEntryRow.getBigDecimal("transamount");
        // Tax-inclusive unit price is the transferred total divided by the transferred quantity at
        // 10 decimal places; for example, 113 / 10 gives 11.3000000000. A zero or empty quantity
        // gives a zero price.
        BigDecimal taxUnitPrice = EmptyUtils.isEmpty(quantity) ? BigDecimal.ZERO : priceTaxTotal.divide(quantity, 10, RoundingMode.HALF_UP);

        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_tax", transferEntryRow.get("transtax"));

        ArApHelper.setFieldValue(transferBillNewEntryRow, "discountmode", DiscountModeEnum.NULL.getValue());
        ArApHelper.setFieldValue(transferBillNewEntryRow, "discountrate", BigDecimal.ZERO);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_sourcebillentryid", transferEntryRow.get("finentryid"));
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_sourcebillid", transferEntryRow.get("finbillid"));
        ArApHelper.setFieldValue(transferBillNewEntryRow, "quantity", quantity);

        DynamicObject taxrate = transferEntryRow.getDynamicObject("taxrateid");
        if (!ObjectUtils.isEmpty(taxrate)) {
            // The tax rate is reloaded from cache by its own type name so its "taxrate" value can
            // be read and written to the row together with the object.
            taxrate = BusinessDataServiceHelper.loadSingleFromCache(taxrate.getPkValue(), taxrate.getDynamicObjectType().getName(),
                    "taxrate");
            ArApHelper.setFieldValue(transferBillNewEntryRow, "taxrate", taxrate.get("taxrate"));

            transferBillNewEntryRow.set("taxrateid", taxrate);
        }

        if (quantity == null) {
            quantity = BigDecimal.ZERO;
        }

        BigDecimal covertRate = transferBillNewEntryRow.getBigDecimal("e_unitconvertrate");
        DynamicObject material = transferBillNewEntryRow.getDynamicObject("material");
        DynamicObject measureUnit = transferBillNewEntryRow.getDynamicObject("measureunit");
        DynamicObject baseUnit = null;

        if (!ObjectUtils.isEmpty(material)) {
            baseUnit = material.getDynamicObject("baseunit");
            ArApHelper.setFieldValue(transferBillNewEntryRow, "e_baseunit", baseUnit);
            if (measureUnit == null) {
                measureUnit = baseUnit;
            }
            // An existing non-zero conversion rate is kept; otherwise the material's rate from
            // measure unit to base unit is looked up, falling back to 1. The measure unit itself
            // falls back to the base unit.
            if (covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0) {
                covertRate = UnitConvertHelper.getUnitRateConv(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
                covertRate = covertRate == null ? BigDecimal.ONE : covertRate;
            }
        } else {
            // Rows without a material use a conversion rate of 1 unless they already carry a
            // non-zero rate.
            if (covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0) {
                covertRate = BigDecimal.ONE;
            }
        }

        // The computed rate is written back only when the row's own rate is empty; a non-empty
        // rate was already used above.
        if (EmptyUtils.isEmpty(transferBillNewEntryRow.getBigDecimal("e_unitconvertrate"))) {
            ArApHelper.setFieldValue(transferBillNewEntryRow, "e_unitconvertrate", covertRate);
        }

        //基本计量基数 = 基本计量 转换率 * 业务数量
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_baseunitqty", UnitConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit));

        // Unlocked and unsettled amounts start at the full transferred total; dispose later moves
        // the same amount from unlocked to locked on the source row.
        ArApHelper.setFieldValue(transferBillNewEntryRow, "unlockamt", priceTaxTotal);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "unsettleamt", priceTaxTotal);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "pricetax", taxUnitPrice);

        //赋值  price  actprice  actpricetax
        BigDecimal price = EmptyUtils.isEmpty(quantity) ? BigDecimal.ZERO : apAmount.divide(quantity, 10, RoundingMode.HALF_UP);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "price", price);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "actprice", price);

        ArApHelper.setFieldValue(transferBillNewEntryRow, "actpricetax", taxUnitPrice);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_pricetaxtotal", priceTaxTotal);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_uninvoicedamt", priceTaxTotal);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "discountamount", BigDecimal.ZERO);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_amount", apAmount);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "discountlocalamt", BigDecimal.ZERO);

        BigDecimal exchangeRate = transferInfo.getBigDecimal("head_exchangerate");
        String quotation = transferInfo.getString("quotation");
        // Zero-rate guard: with quotation forced to "0", all local amounts below come out as zero
        // and nothing is divided by zero.
        if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }
        BigDecimal e_pricetaxtotalbase = BigDecimal.ZERO;
        BigDecimal e_amountbase = BigDecimal.ZERO;
        BigDecimal unsettleamtbase = BigDecimal.ZERO;
        BigDecimal e_taxlocalamt = BigDecimal.ZERO;
        // Local amounts are converted separately and rounded, and local tax is the difference of
        // the rounded totals; for example, at rate 7 multiplied, amount 100 gives 700.00, total
        // 113 gives 791.00, and local tax is 91.00.
        if ("1".equals(quotation)) {
            e_amountbase = apAmount.divide(exchangeRate, precision, RoundingMode.HALF_UP);
            e_pricetaxtotalbase = transferBillNewEntryRow.getBigDecimal("e_pricetaxtotal").divide(exchangeRate, precision, RoundingMode.HALF_UP);
            unsettleamtbase = transferBillNewEntryRow.getBigDecimal("unsettleamt").divide(exchangeRate, precision, RoundingMode.HALF_UP);
        } else {
            e_amountbase = apAmount.multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP);
            e_pricetaxtotalbase = transferBillNewEntryRow.getBigDecimal("e_pricetaxtotal").multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP);
            unsettleamtbase = transferBillNewEntryRow.getBigDecimal("unsettleamt").multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP);
        }
        e_taxlocalamt = e_pricetaxtotalbase.subtract(e_amountbase);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_amountbase", e_amountbase);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_pricetaxtotalbase", e_pricetaxtotalbase);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "unsettleamtbase", unsettleamtbase);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_taxlocalamt", e_taxlocalamt);

        // 将控制参数中设置的扩展字段从转付单同步至应付单
        for (String materialExtendField : materialExtendFields) {
            // Extend fields are applied after the computed values, so a configured field with the
            // same name overwrites them; empty transfer values are skipped.
            Object materialExtendValue = transferEntryRow.get(materialExtendField);
            if (!ObjectUtils.isEmpty(materialExtendValue)) {
                transferBillNewEntryRow.set(materialExtendField, materialExtendValue);
            }
        }

        // Only rows that reach this point are added to the collection that transfer installs as
        // the new detail entry.
        dynamicObjectCollection.add(transferBillNewEntryRow);
    }

    /**
     * 创建新的应付单后，给表头赋值
     */
    private void createFinBill(DynamicObject transpayInfo, DynamicObject finapbill, List<DynamicObject> transferEntry, Map<String, Set<String>> extendFieldMap) {
        // Marks the bill as a transfer-payment bill built from another payable and copies dates,
        // rate table, quotation and rate from the transfer header.
        finapbill.set("sourcebilltype", "ap_finapbill");
        ArApHelper.setFieldValue(finapbill, "istanspay", Boolean.TRUE);
        ArApHelper.setFieldValue(finapbill, "bizdate", transpayInfo.getDate("transdate"));
        ArApHelper.setFieldValue(finapbill, "duedate", transpayInfo.getDate("duedate"));
        /**币别-汇率设置**/
        finapbill.set("exratetable", transpayInfo.getDynamicObject("exratetable")); //汇率表
        ArApHelper.setFieldValue(finapbill, "exratedate", transpayInfo.get("exratedate")); //汇率日期
        ArApHelper.setFieldValue(finapbill, "quotation", transpayInfo.getString("quotation")); //报价方式
        ArApHelper.setFieldValue(finapbill, "exchangerate", transpayInfo.getBigDecimal("head_exchangerate")); //汇率
        //结算状态、核销状态
        ArApHelper.setFieldValue(finapbill, "settlestatus", "unsettle");
        // Every new bill starts as unsettled, with verify status "10", whatever status the pushed
        // bill carried.
        ArApHelper.setFieldValue(finapbill, "verifystatus", "10");
        ArApHelper.setFieldValue(finapbill, "asstacttype", transpayInfo.get("asstacttype"));
        finapbill.set("asstact", transpayInfo.getDynamicObject("asstact"));
        finapbill.set("currency", transpayInfo.getDynamicObject("fincurrency"));
        // Reads the name from the transfer's asstact object, so the transfer header must carry a
        // counterparty.
        ArApHelper.setFieldValue(finapbill, "asstactname", transpayInfo.getDynamicObject("asstact").get("name"));
        ArApHelper.setFieldValue(finapbill, "sourcebilltype", "ap_finapbill");

        ArApHelper.setFieldValue(finapbill, "payeebanknum", transpayInfo.get("payeebanknum")); //收款人银行帐号
        finapbill.set("bebank", transpayInfo.getDynamicObject("bebank")); //收款银行

        /**付款条件和结算方式**/
        if (!ObjectUtils.isEmpty(transpayInfo.get("paycond"))) {
            finapbill.set("paycond", transpayInfo.get("paycond"));
        }
        if (!ObjectUtils.isEmpty(transpayInfo.get("settlementtype"))) {
            finapbill.set("settlementtype", transpayInfo.get("settlementtype"));
        }

        // Modifier and modify time are the current request user and the current time.
        Long userId = RequestContext.get().getCurrUserId();
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        finapbill.set("modifier", user);
        finapbill.set("modifytime", new Date());
        if (transferEntry.size() > 0) {
            // The source bill id comes from the first transfer row only, so a summary bill built
            // from several sources records just one of them.
            finapbill.set("sourcebillid", transferEntry.get(0).get("finbillid"));
        }
        String sourcebillno = finapbill.getString("sourcebillno");
        // Source bill numbers longer than 255 characters are cut to 252 characters plus "...",
        // giving exactly 255.
        if (sourcebillno.length() > 255) {
            sourcebillno = sourcebillno.substring(0, 252) + "...";
            finapbill.set("sourcebillno", sourcebillno);
        }
        //往来户为供应商时，带出付款币别、收款供应商及分录的开票、发货供应商
        if ("bd_supplier".equals(transpayInfo.get("asstacttype"))) {
            DynamicObject asstact = (DynamicObject) transpayInfo.get("asstact");
            Object asstactPk = asstact.getPkValue();
            final Map<Object, DynamicObject> asstactFieldMap = BusinessDataServiceHelper.loadFromCache(
                    "bd_supplier",
                    "paymentcurrency,invoicesupplierid,deliversupplierid,receivingsupplierid,bizfunction",
                    new QFilter[]{new QFilter("id", "=", asstactPk)});
            DynamicObject asstactFieldValue = asstactFieldMap.get(asstactPk);
            DynamicObject paymentCurrency = asstactFieldValue.getDynamicObject("paymentcurrency");
            if (paymentCurrency != null) {
                ArApHelper.setFieldValue(finapbill, "paymentcurrency", paymentCurrency);
            }
            finapbill.set("receivingsupplierid", asstactFieldValue.get("receivingsupplierid"));
            DynamicObjectCollection entryColls = finapbill.getDynamicObjectCollection("detailentry");
            // These values go onto the detail rows present at this point, which are the pushed
            // rows; transfer replaces the detail collection afterwards.
            if (entryColls != null && entryColls.size() > 0) {
                String bizFunction = asstactFieldValue.getString("bizfunction");
                for (DynamicObject entry : entryColls) {
                    // The invoice supplier is set only when the supplier's business-function
                    // string contains "1"; the delivery supplier is always set.
                    if (bizFunction.contains("1")) {
                        entry.set("e_invoicesupplierid", asstactFieldValue.get("invoicesupplierid"));
                    }
                    entry.set("e_deliversupplierid", asstactFieldValue.get("deliversupplierid"));
                }
            }
        }

        // Header extend fields configured for "head" are copied from the transfer header when
        // their value is not null.
        Set<String> headExtendFields = extendFieldMap.get("head");
        for (String headExtendField : headExtendFields) {
            final Object headExtendValue = transpayInfo.get(headExtendField);
            if (headExtendValue != null) {
                ArApHelper.setFieldValue(finapbill, headExtendField, headExtendValue);
            }
        }
    }

    private void addPlanEntry(DynamicObject transferBill) {
        // Generates plan rows from the bill as it stands, so it runs after calculate has set the
        // header totals.
        PlanSplitAndBuilder.splitAndBuild(transferBill);
    }

    /**
     * Header totals are summed from the final detail rows, and the local price-tax total is the
     * sum of row local totals so it matches the rows exactly.
     */
    private void calculate(DynamicObject finBill) {
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxlocamt = BigDecimal.ZERO;
        BigDecimal pricetaxtotal = BigDecimal.ZERO;
        BigDecimal pricetaxtotalbase = BigDecimal.ZERO;
        DynamicObjectCollection entry = finBill.getDynamicObjectCollection("detailentry");
        for (DynamicObject row : entry) {
            amount = amount.add(row.getBigDecimal("e_amount"));
            tax = tax.add(row.getBigDecimal("e_tax"));
            taxlocamt = taxlocamt.add(row.getBigDecimal("e_taxlocalamt"));
            BigDecimal e_pricetaxtotal = row.getBigDecimal("e_pricetaxtotal");
            pricetaxtotal = pricetaxtotal.add(e_pricetaxtotal);

            BigDecimal e_pricetaxtotalbase = row.getBigDecimal("e_pricetaxtotalbase");
            logger.info("PayTransfer calculate---e_pricetaxtotalbase:" + e_pricetaxtotalbase);
            // 使用分录价税合计（本位币）字段算合计
            pricetaxtotalbase = pricetaxtotalbase.add(e_pricetaxtotalbase);
        }
        finBill.set("amount", amount);
        finBill.set("tax", tax);
        finBill.set("taxlocamt", taxlocamt);
        finBill.set("pricetaxtotal", pricetaxtotal);
        finBill.set("uninvoicedamt", pricetaxtotal);
        finBill.set("unsettleamount", pricetaxtotal);

        //根据汇率和报价方式计算本位币

        BigDecimal rate = finBill.getBigDecimal("exchangerate");
        String quotation = finBill.getString("quotation");
        int precision = 2;
        final DynamicObject currency = finBill.getDynamicObject("basecurrency");
        if (currency != null) {
            precision = currency.getInt("amtprecision");
        }

        BigDecimal locpricetaxtotal = pricetaxtotalbase;
        logger.info("PayTransfer calculate---locpricetaxtotal:" + locpricetaxtotal);

        // The header amountbase is converted from the header amount rather than summed from rows;
        // for example, at rate 1.5 two rows of 1.01 each give 1.52 per row (3.04 together), while
        // the header gives 2.02 × 1.5 = 3.03. A zero rate multiplies, as on the rows.
        if ("1".equals(quotation) && rate.compareTo(BigDecimal.ZERO) != 0) {
            finBill.set("amountbase", amount.divide(rate, precision, RoundingMode.HALF_UP));
        } else {
            finBill.set("amountbase", amount.multiply(rate).setScale(precision, RoundingMode.HALF_UP));
        }

        finBill.set("pricetaxtotalbase", locpricetaxtotal);
        finBill.set("unsettleamountbase", locpricetaxtotal);
    }


    @KSMethod
    // 将金额锁定在源单上
    public void dispose(DynamicObject transferInfo, DynamicObject[] sourceFinBills) {
        final DynamicObjectCollection entry = transferInfo.getDynamicObjectCollection("entry");

        final Map<Long, List<DynamicObject>> billGroupedEntry = entry.stream().collect(Collectors.groupingBy(e -> e.getLong("finbillid")));

        final PlanEntryDisposer planEntryDisposer = new PlanEntryDisposer();

        for (Map.Entry<Long, List<DynamicObject>> groupedTransferEntry : billGroupedEntry.entrySet()) {
            final Long billId = groupedTransferEntry.getKey();
            final DynamicObject sourceFinBill = this.matchSourceFinBill(billId, sourceFinBills);
            // Transfer rows whose source bill is not among sourceFinBills are skipped entirely,
            // and nothing is disposed for that bill.
            if (sourceFinBill == null) {
                continue;
            }
            BigDecimal totalDisposeAmount = BigDecimal.ZERO;
            final DynamicObjectCollection sourceEntry = sourceFinBill.getDynamicObjectCollection("detailentry");
            final List<DynamicObject> transferEntry = groupedTransferEntry.getValue();
            for (DynamicObject transferRow : transferEntry) {
                final long sourceEntryId = transferRow.getLong("finentryid");
                final DynamicObject sourceEntryRow = this.matchSourceEntryRow(sourceEntryId, sourceEntry);
                if (sourceEntryRow != null) {
                    // 源单锁定
                    final BigDecimal rowDisposeAmount = transferRow.getBigDecimal("transpricetaxtotal");
                    this.increaseAmount(sourceEntryRow, "lockedamt", rowDisposeAmount);
                    this.reduceAmount(sourceEntryRow, "unlockamt", rowDisposeAmount);
                    // Only matched source rows count toward the bill's dispose total, so unmatched
                    // transfer rows neither lock nor reduce anything.
                    totalDisposeAmount = totalDisposeAmount.add(rowDisposeAmount);
                }
            }

            // 源单处置计划
            planEntryDisposer.saveDispose(sourceFinBill, totalDisposeAmount);
        }
    }

    /**
     * Returns the first source bill whose id equals billId, or null when none does.
     */
    private DynamicObject matchSourceFinBill(Long billId, DynamicObject[] sourceFinBills) {
        List<DynamicObject> matchedBills = Arrays.stream(sourceFinBills).filter(finBill -> finBill.getLong("id") == billId).collect(Collectors.toList());
        if (matchedBills.isEmpty()) {
            return null;
        }
        return matchedBills.get(0);
    }

    /**
     * Linear search of a source detail collection by row id, returning null when no row has that
     * id.
     */
    private DynamicObject matchSourceEntryRow(Long entryId, DynamicObjectCollection sourceEntry) {
        for (DynamicObject row : sourceEntry) {
            if (row.getLong("id") == entryId) {
                return row;
            }
        }
        return null;
    }

    /**
     * Adds to the stored amount and writes it back; reduceAmount does the same with subtraction.
     */
    private void increaseAmount(DynamicObject row, String amountKey, BigDecimal amount) {
        BigDecimal originalAmount = row.getBigDecimal(amountKey);
        BigDecimal result = originalAmount.add(amount);
        row.set(amountKey, result);
    }

    private void reduceAmount(DynamicObject row, String amountKey, BigDecimal amount) {
        BigDecimal originalAmount = row.getBigDecimal(amountKey);
        BigDecimal result = originalAmount.subtract(amount);
        row.set(amountKey, result);
    }


    /**
     * @param asstacts 往来对象列表
     * @return key：asstactId，value：对应往来对象的收款账号、收款银行、付款条件和结算方式
     */
    protected Map< Long, Map< String, Object>> getAsstactInfo(
            List<DynamicObject> asstacts) {

        // An empty list throws KDBizException, since the counterparty type is read from the first
        // element.
        if (asstacts.size() == 0) {
            throw new KDBizException("asstacts size is 0");
        }

        final Map<Long, Map<String, Object>> asstactInfo = new HashMap<>(
                asstacts.size());
        // The first element's entity type decides the branch for the whole list; types other than
        // customer, supplier or user produce an empty map.
        final String asstactType = asstacts.get(0).getDataEntityType().getName();
        final Set<Long> asstactIds = asstacts.stream()
                .map(e -> e.getLong("id"))
                .collect(Collectors.toSet());
        if ("bd_customer".equals(asstactType) || "bd_supplier".equals(asstactType)) {
            final Map<Object, DynamicObject> asstactDOs = BusinessDataServiceHelper.loadFromCache(
                    asstactIds.toArray(), asstactType);
            asstactDOs.forEach((key, asstact) -> {
                Map<String, Object> infoMap = new HashMap<>(4);

                final DynamicObjectCollection bankColls = asstact.getDynamicObjectCollection("entry_bank");
                String accountOb = null;
                DynamicObject bebankOb = null;

                // 优先取默认银行，否则取第一行
                for (int i = 0; i < bankColls.size(); i++) {
                    final DynamicObject bankInfo = bankColls.get(i);
                    if (bankInfo.getBoolean("isdefault_bank")) {
                        accountOb = bankInfo.getString("bankaccount");
                        bebankOb = bankInfo.getDynamicObject("bank");
                        break;
                    }
                    if (i == 0) {
                        accountOb = bankInfo.getString("bankaccount");
                        bebankOb = bankInfo.getDynamicObject("bank");
                    }
                }
                infoMap.put("accountOb", accountOb);
                infoMap.put("bebankOb", bebankOb);
                // Only suppliers supply a pay condition; customers get null, and both carry their
                // settlement type.
                if ("bd_supplier".equals(asstactType)) {
                    infoMap.put("paycond", asstact.getDynamicObject("paycond")); //付款条件
                } else {
                    //客户
                    infoMap.put("paycond", null);
                }
                infoMap.put("settlementtypeid", asstact.getDynamicObject("settlementtypeid")); //结算方式
                asstactInfo.put((Long) key, infoMap);
            });
        } else if ("bos_user".equals(asstactType)) {
            // Payee records for users are read from "er_payeer", sorted with default records
            // first.
            final Map<Object, DynamicObject> asstactDOs = BusinessDataServiceHelper.loadFromCache(
                    "er_payeer", "id,payer,payerbank,payeraccount",
                    new QFilter[]{new QFilter("payer", "in", asstactIds)},
                    "isdefault desc");

            final Map<Long, DynamicObject> asstactMap = new HashMap<>(
                    asstactDOs.size());
            asstactDOs.forEach((key, value) -> {
                // Keyed by payer id; the first record of a user, its default one, is kept.
                asstactMap.putIfAbsent(value.getLong("payer.id"), value);
            });
            asstactMap.forEach((key, value) -> {
                Map<String, Object> infoMap = new HashMap<>(4);
                String accountOb = value.getString("payeraccount");
                DynamicObject bebankOb = value.getDynamicObject("payerbank");
                infoMap.put("accountOb", accountOb);
                infoMap.put("bebankOb", bebankOb);
                infoMap.put("paycond", null);
                infoMap.put("settlementtypeid", null);
                asstactInfo.put(key,infoMap);
            });
        }
        return asstactInfo;
    }

    private void initTransferArgs(DynamicObject transferInfo) {
        // Plan-settle mode is read from the system parameter of the transfer's organisation;
        // outside it, nothing else here runs and the caches stay as they were.
        this.isPlanSettle = SystemParameterHelper.isPlanSettle(transferInfo.getLong("org.id"), false);

        if (this.isPlanSettle) {
            // Switches to the conversion rule used for plan settlement.
            this.ruleId = "1626919231126078464";

            final DynamicObjectCollection entry = transferInfo.getDynamicObjectCollection("entry");

            final Set<Long> billIds = new HashSet<>(32);
            final Set<Long> billEntryIds = new HashSet<>(32);
            for (DynamicObject row : entry) {
                billIds.add(Long.valueOf(row.getString("finbillid")));
                billEntryIds.add(Long.valueOf(row.getString("finentryid")));
            }

            // Restricts both loads to the referenced source bills and their referenced detail
            // entries.
            QFilter filter = new QFilter("id", "in", billIds);
            filter.and(new QFilter("detailentry.id", "in", billEntryIds));

            // Step 1: 加载源单，获取组织和维度信息
            DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill", "org,settleversion,paydimension", new QFilter[]{filter});

            // 收集每张单据的维度ID
            Map<Long, Long> billIdToDimensionId = new HashMap<>(finApBills.length);
            Set<Long> payDimensionIds = new HashSet<>(4);
            for (DynamicObject finApBill : finApBills) {
                Long payDimensionId = PayDimensionHelper.getPayDimensionId(finApBill);
                // Bills with no payment dimension, or a dimension id of zero, get no mappings and
                // skip all dimension field copying.
                if (payDimensionId != null && payDimensionId != 0L) {
                    billIdToDimensionId.put(finApBill.getLong("id"), payDimensionId);
                    payDimensionIds.add(payDimensionId);
                }
            }

            // 批量获取所有维度的映射关系
            if (!payDimensionIds.isEmpty()) {
                // Mappings for all distinct dimensions are fetched in one batch, and dimensions
                // whose built mapping is empty are dropped.
                Map<Long, PayDimensionHelper.DimFieldMappingResult> batchMappings = PayDimensionHelper.batchGetDimFieldMappings("ap_finapbill", payDimensionIds);
                Map<Long, LinkedHashMap<String, String>> dimIdToMappings = new HashMap<>(batchMappings.size());

                for (Map.Entry<Long, PayDimensionHelper.DimFieldMappingResult> mappingEntry : batchMappings.entrySet()) {
                    PayDimensionHelper.DimFieldMappingResult mappingResult = mappingEntry.getValue();
                    LinkedHashMap<String, String> dimMappings = PayDimensionHelper.buildDimensionMappings(mappingResult);
                    if (!dimMappings.isEmpty()) {
                        dimIdToMappings.put(mappingEntry.getKey(), dimMappings);
                    }
                    if (mappingResult != null && mappingResult.getMatEntryMapping() != null) {
                        // Material-entry mapping values are collected so the second load selects
                        // these detail fields too.
                        this.allDimDetailFields.addAll(mappingResult.getMatEntryMapping().values());
                    }
                }

                // 建立单据ID到维度映射的映射
                for (Map.Entry<Long, Long> billDimEntry : billIdToDimensionId.entrySet()) {
                    LinkedHashMap<String, String> mappings = dimIdToMappings.get(billDimEntry.getValue());
                    if (mappings != null && !mappings.isEmpty()) {
                        this.billIdToDimMappings.put(billDimEntry.getKey(), mappings);
                    }
                }
            }

            // Step 2: 用完整字段选择器重新加载（含维度明细字段）
            Set<String> selectors = new HashSet<>(32);
            for (String fieldName : this.getCarryFieldByPlan()) {
                selectors.add("detailentry." + fieldName);
            }
            for (String dimField : this.allDimDetailFields) {
                selectors.add(dimField);
            }
            selectors.add("detailentry.e_splitdimensionid");
            selectors.add("org");
            selectors.add("settleversion");
            selectors.add("paydimension");

            finApBills = BusinessDataServiceHelper.load("ap_finapbill", String.join(",", selectors), new QFilter[]{filter});

            for (DynamicObject finApBill : finApBills) {
                final DynamicObjectCollection detailEntry = finApBill.getDynamicObjectCollection("detailentry");
                for (DynamicObject detail : detailEntry) {
                    // Caches detail rows by entry id for addDetailNewEntryRow and
                    // findSrcDetailBySplitDimId; the parent of each row is its loaded source bill.
                    this.finApEntryMap.put(detail.getLong("id"), detail);
                }

                this.srcBillIdToSettleVersion.put(finApBill.getLong("id"), SettleVersionServiceHelper.isOldVersion(finApBill));
            }
        }
    }

    /**
     * Detail field names copied as-is from a source row into a newly created row in plan-settle
     * mode; the same set drives the selectors of the second load.
     */
    private Set<String> getCarryFieldByPlan() {
        Set<String> materialFields = new HashSet<>(32);

        //费用项目、税率、核心单据信息
        materialFields.add("expenseitem");
        materialFields.add("taxrate");
        materialFields.add("corebillno");
        materialFields.add("corebillid");
        materialFields.add("corebillentryid");
        materialFields.add("corebillentryseq");
        materialFields.add("corebilltype");

        //计量单位、数量、物料
        materialFields.add("measureunit");
        materialFields.add("quantity");
        materialFields.add("material");
        //单价、是否赠品
        materialFields.add("price");
        materialFields.add("ispresent");
        //实际单价
        materialFields.add("actprice");
        //实际含税单价
        materialFields.add("actpricetax");
        //规格型号
        materialFields.add("spectype");
        //行备注、含税单价
        materialFields.add("e_remark");
        materialFields.add("pricetax");
        //基本计量、转换率、税率ID
        materialFields.add("e_baseunit");
        materialFields.add("e_unitconvertrate");
        materialFields.add("taxrateid");
        materialFields.add("e_premiumrate");
        materialFields.add("e_assistantattr"); //辅助属性
        materialFields.add("e_materialversion"); //物料版本
        //行类型、物料名称
        materialFields.add("linetype");
        materialFields.add("materialname");
        materialFields.add("configuredcode");
        materialFields.add("tracknumber");
        //合同实体、合同编号、合同分录行号、合同id、合同分录id、成本中心、产品线、利润中心
        materialFields.add("e_conbillentity");
        materialFields.add("e_conbillnumber");
        materialFields.add("e_conbillrownum");
        materialFields.add("e_conbillid");
        materialFields.add("e_conbillentryid");
        materialFields.add("e_costcenter");
        materialFields.add("e_productline");
        materialFields.add("profitcenter");
        materialFields.add("cprofitcenter"); //利润中心（共同费用）
        return materialFields;
    }

    /**
     * Returns the rule id in effect, which changes after a plan-settle transfer call.
     */
    public String getRuleId() {
        return this.ruleId;
    }

    /**
     * Takes effect on the next push; in plan-settle mode initTransferArgs replaces it.
     */
    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    /**
     * Returns the live list of every convert result produced by this instance so far.
     */
    public List<ConvertOperationResult> getConvertResults() {
        return this.convertResults;
    }

}
