/*
 * Converts invoices returned by the cloud invoice-checking service into received-invoice documents
 * of type ap_invoice. importInvoice4Cloud reads serial numbers from a form callback and derives
 * run parameters from the host form. It then queries the cloud, copies the form's ext fields onto
 * the fetched VOs and hands them to genInvoice. genInvoice drops invoices that are already stored;
 * jsonConvertInvoice then builds one document per VO through buildInvoice, buildHeader and
 * buildEntry or buildEntry4Quota, assigns numbers and optionally saves. The resolveParam field is
 * read by nearly every builder, so it must be set first, and three per-instance maps cache tax
 * rates, currencies and cloud configs across calls.
 */
package kd.fi.ap.business.invoice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.business.pojo.InvoiceResolveParam;
import kd.fi.ap.enums.PZInvTypeEnum;
import kd.fi.ap.util.DynamicObjectInvoker;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.info.InvoiceItemVO;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.kingdee.APIHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.enums.BillOperationEnum;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.enums.DiscountModeEnum;
import kd.fi.arapcommon.enums.InvoiceType;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.InvoiceTypeHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.invcloud.CallCloudHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.MathUtils;
import kd.fi.arapcommon.util.OperationUtils;

/**
 * 对接云平台发票查验解析服务
 */
public class Invoice4CloudResolveService {

    private final static Log logger = LogFactory.getLog(Invoice4CloudResolveService.class);

    /**
     * Parameters of the current run: org, user, business type, preset counterparty, save flag, app
     * id and a serial-number-to-id map. genInvoice overwrites it on every call, and buildInvoice,
     * buildHeader, getMapperMap, setInvoiceMapFields and getAsstact all read it, so it must be set
     * before any of them runs.
     */
    private InvoiceResolveParam resolveParam;

    /**
     * Tax-rate base data keyed by percentage value, filled lazily by buildEntry4Quota and
     * getTaxRateObject and kept for the life of this instance. BigDecimal keys compare scale as
     * well as value, so 13 and 13.00 are separate entries.
     */
    private final Map<BigDecimal, DynamicObject> taxRateMap = new HashMap<>(8);

    /**
     * Currency base data keyed by currency id, filled in buildInvoice so that a currency repeated
     * across many invoices is served from the map instead of being loaded again.
     */
    private final Map<Long, DynamicObject> currencyMap = new HashMap<>(8);

    /**
     * Cloud configuration per org id, consulted in buildInvoice only when a VO carries no currency
     * id of its own.
     */
    private final Map<Long, InvoiceCloudCfg> invoiceCloudCfgMap = new HashMap<>(8);

    public void setResolveParam(InvoiceResolveParam resolveParam){
        // Lets callers that invoke the protected builders directly supply the parameters that
        // genInvoice would otherwise store.
        this.resolveParam = resolveParam;
    }

    /**
     * 生成收票
     *
     * @param vos
     * @return
     */
    public List<DynamicObject> genInvoice(InvoiceResolveParam resolveParam, List<InvoiceVO> vos){
        // An empty VO list or a null parameter object returns a fresh empty list and leaves the
        // resolveParam field unchanged.
        if(ObjectUtils.isEmpty(vos) || ObjectUtils.isEmpty(resolveParam)){
            return new ArrayList<>(2);
        }
        // Stored before filtering because jsonConvertInvoice and every builder it calls read the
        // field rather than taking it as an argument.
        this.resolveParam = resolveParam;
        logger.info("Invoice4CloudResolveService genInvoice vos size " + vos.size() + " : resolveParam is : " + resolveParam);
        // filterErrorInvoices removes entries from the list it receives and returns that same
        // list, so vos and invoiceVOS refer to one object afterwards and both hold only the
        // invoices not yet stored.
        List<InvoiceVO> invoiceVOS = filterErrorInvoices(vos);
        logger.info("Invoice4CloudResolveService filterErrorInvoices genInvoice vos size "+vos.size());
        if(invoiceVOS.isEmpty()){
            return new ArrayList<>(2);
        }
        return jsonConvertInvoice(invoiceVOS);
    }

    /**
     * 导入云发票
     *
     * @param view 前端对象
     * @param returnData 采集后端返回数据
     * @param actionId 操作标识，下划线后为收票单主键
     * @return
     */
    public List<DynamicObject> importInvoice4Cloud(IFormView view, Object returnData, String actionId){
        logger.info("Invoice4CloudResolveService importInvoice4Cloud returnData" + returnData);
        if(ObjectUtils.isEmpty(returnData)){
            return new ArrayList<>(2);
        }
        // The callback data is read as a map; the declared String values do not constrain runtime
        // types, which is why invoiceData is later re-serialised through JSON instead of being
        // cast.
        Map<String, String> cloudJsonMap = (Map)returnData;
        String serialNosStr = getInvoiceSerialNos(cloudJsonMap);
        logger.info("Invoice4CloudResolveService---前段返回的发票流水号是" + serialNosStr);
        // With no serial numbers, an ap_finapbill form returns silently while every other form
        // also shows a notification asking the user to add an invoice.
        if(ObjectUtils.isEmpty(serialNosStr)){
            if(!"ap_finapbill".equals(view.getModel().getDataEntityType().getName())){
                view.showErrorNotification(ResManager.loadKDString("请先添加发票",
                        "Invoice4CloudResolveService_0", "fi-ap-business", new Object[0]));
            }
            return new ArrayList<>(2);
        }
        // Splits the comma list and removes duplicates while keeping order; for "A,B,A," the
        // result is [A, B], because String.split discards trailing empty strings.
        List<String> serialNos = Arrays.stream(serialNosStr.split(",")).distinct().collect(Collectors.toList());
        // Reached when the string holds only separators: "," splits into an empty array, since
        // every element is a trailing empty string.
        if(serialNos.isEmpty()){
            view.showErrorNotification(ResManager.loadKDString("未选中发票",
                    "Invoice4CloudResolveService_1", "fi-ap-business", new Object[0]));
            return new ArrayList<>(2);
        }
        // Derives org, business type, counterparty, save behaviour and the serial-number-to-id map
        // from whichever form started the import.
        InvoiceResolveParam invoiceResolveParam = initInvoiceResolveParam(view, serialNos, actionId);
        Map<Long, String> orgForSerialMap = new HashMap<Long, String>(2);
        // The cloud query is keyed by org and receives the raw comma string, including any
        // trailing comma from getInvoiceSerialNos, not the deduplicated list.
        orgForSerialMap.put(invoiceResolveParam.getOrgId(), serialNosStr);
        List<InvoiceVO> invoiceVOS = CallCloudHelper.queryCloudInvoice(orgForSerialMap);
        // Must run before genInvoice so that buildHeader can copy the form's ext fields onto each
        // document.
        invoiceVOPostProcess(invoiceVOS, view.getModel());
        List<DynamicObject> downloadInvoices = genInvoice(invoiceResolveParam, invoiceVOS);
        //第三方对接
        BizExtendHelper.afterImportInvoice(invoiceVOS, downloadInvoices);
        logger.info("Invoice4CloudResolveService importInvoice4Cloud downloadInvoices size " + downloadInvoices.size());
        return downloadInvoices;
    }

    /**
     * Removes VOs already stored as ap_invoice, matching either on serial number or on a key made
     * of invoice code and invoice number, and returns the same list it was given.
     */
    private List<InvoiceVO> filterErrorInvoices(List<InvoiceVO> invoiceVOS) {
        Set<String> invoiceCodes = new HashSet<>(8);
        Set<String> invoiceNos = new HashSet<>(8);
        Set<String> serialNos = new HashSet<>(8);
        for(InvoiceVO invoiceVO : invoiceVOS){
            if(!ObjectUtils.isEmpty(invoiceVO.getInvoiceCode())){
                invoiceCodes.add(invoiceVO.getInvoiceCode());
            }
            if(!ObjectUtils.isEmpty(invoiceVO.getInvoiceNo())){
                invoiceNos.add(invoiceVO.getInvoiceNo());
            }
            serialNos.add(invoiceVO.getSerialNo());
        }
        Set<String> hasExistInvCodeAndNos = new HashSet<>(8);
        // Existing invoices are fetched in two queries, one matching any known code and one
        // matching any known number; each query is skipped when its set is empty, leaving a null
        // DataSet.
        DataSet codeDataSet = invoiceCodes.isEmpty() ? null : QueryServiceHelper.queryDataSet(
                "query_exist_inv", "ap_invoice", "invoicecode, invoiceno",
                new QFilter[]{new QFilter("invoicecode", "in", invoiceCodes)}, "");
        DataSet noDataSet = invoiceNos.isEmpty() ? null : QueryServiceHelper.queryDataSet(
                "query_exist_inv", "ap_invoice", "invoicecode, invoiceno",
                new QFilter[]{new QFilter("invoiceno", "in", invoiceNos)}, "");
        DataSet mergedDataSet;
        // Both queries are unioned and deduplicated when both ran; otherwise whichever one ran is
        // used, and mergedDataSet stays null when no VO had a code or a number.
        if(codeDataSet != null && noDataSet != null){
            mergedDataSet = codeDataSet.union(noDataSet).distinct();
        }else if(codeDataSet != null) {
            mergedDataSet = codeDataSet;
        }else{
            mergedDataSet = noDataSet;
        }
        if(mergedDataSet != null){
            // Try-with-resources closes the DataSet that is actually iterated, whether it is a
            // union or a single query.
            try (DataSet hasExistInvoiceDataSet = mergedDataSet) {
                for(Row invoice : hasExistInvoiceDataSet){
                    String invoiceCode = invoice.getString("invoicecode");
                    String invoiceNo = invoice.getString("invoiceno");
                    // Builds keys by the same rule used for the VOs below so both sides compare
                    // equal: code "1234" with number "5678" gives "12345678", while a row with
                    // only one of the two uses that value alone.
                    if(!ObjectUtils.isEmpty(invoiceCode) && !ObjectUtils.isEmpty(invoiceNo)){
                        hasExistInvCodeAndNos.add(invoiceCode + invoiceNo);
                    }else{
                        if(!ObjectUtils.isEmpty(invoiceCode)){
                            hasExistInvCodeAndNos.add(invoiceCode);
                        }else{
                            hasExistInvCodeAndNos.add(invoiceNo);
                        }
                    }
                }
            }
        }
        Set<String> hasExistSerialNos = new HashSet<>(8);
        // The serial-number query runs unconditionally, so every VO is checked by serial number
        // even when it has no code or number.
        try (DataSet hasExistInvoiceDataSet = QueryServiceHelper.queryDataSet("query_exist_inv", "ap_invoice",
                "serialno", new QFilter[]{new QFilter("serialno", "in", serialNos)}, "");) {
            for(Row invoice : hasExistInvoiceDataSet){
                hasExistSerialNos.add(invoice.getString("serialno"));
            }
        }
        Iterator<InvoiceVO> iterator = invoiceVOS.iterator();
        while(iterator.hasNext()){
            InvoiceVO invoiceVO = iterator.next();
            String codeAndNoNum;
            if(!ObjectUtils.isEmpty(invoiceVO.getInvoiceCode()) && !ObjectUtils.isEmpty(invoiceVO.getInvoiceNo())){
                codeAndNoNum = invoiceVO.getInvoiceCode() + invoiceVO.getInvoiceNo();
            }else{
                if(!ObjectUtils.isEmpty(invoiceVO.getInvoiceCode())){
                    codeAndNoNum = invoiceVO.getInvoiceCode();
                }else{
                    codeAndNoNum = invoiceVO.getInvoiceNo();
                }
            }
            // A VO is removed when either its serial number or its code-and-number key is already
            // present in ap_invoice.
            if(hasExistSerialNos.contains(invoiceVO.getSerialNo()) || hasExistInvCodeAndNos.contains(codeAndNoNum)){
                iterator.remove();
            }
        }
        return invoiceVOS;
    }

    /**
     * 发票属性赋值
     *
     * @param invoiceVOS
     * @return
     */
    private List<DynamicObject> jsonConvertInvoice(List<InvoiceVO> invoiceVOS) {
        List<DynamicObject> invoices = new ArrayList<>(invoiceVOS.size());
        // The org of the run is loaded once and shared by every document built in this call.
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(resolveParam.getOrgId(), "bos_org", "id, number, name");
        //查询收票单编码规则
        DynamicObject newBill = BusinessDataServiceHelper.newDynamicObject("ap_invoice");
        // Checked against a blank ap_invoice object before anything is built, so a missing code
        // rule throws before any work is done and nothing is saved.
        if(!CodeRuleServiceHelper.isExist("ap_invoice", newBill, org.getPkValue().toString())){
            throw new KDBizException(ResManager.loadKDString("请先启用收票单编码规则再进行采集发票。",
                    "InvoiceCloudHelper_0", "fi-ap-common", new Object[0]));
        }
        for (InvoiceVO vo : invoiceVOS){
            invoices.add(buildInvoice(org, vo));
        }
        // Numbers are assigned in one batch after all documents exist, which is why buildInvoice
        // never sets the number itself.
        CodeRuleServiceHelper.injectNumbers("ap_invoice", invoices);
        // A preset invoice id is applied only to the first document, so it targets runs that
        // produce a single invoice.
        if(resolveParam.getInvoiceId() != null){
            invoices.get(0).set("id",resolveParam.getInvoiceId());
        }
        //按流水号回填收票单ID
        if(resolveParam.getSerialNoMap() != null){
            // Documents whose serial number appears in the map take the mapped primary key; in the
            // import path the map holds only the first serial number, tied to the id taken from
            // actionId.
            for(DynamicObject invoice : invoices){
                String serialno = invoice.getString("serialno");
                Long pk = resolveParam.getSerialNoMap().get(serialno);
                if(pk != null){
                    invoice.set("id", pk);
                }
            }
        }
        logger.info("Invoice4CloudResolveService jsonConvertInvoice invoices size " + invoices.size());
        // Saving happens only when the parameters ask for it and at least one document was built,
        // and the caller's save permission in the given app is checked first, throwing before the
        // save operation runs.
        if(resolveParam.isNeedSave() && !invoices.isEmpty()){
            boolean operationPermission = OperationUtils.hasOperationPermission(resolveParam.getAppId(),
                    "ap_invoice", BillOperationEnum.SAVE);
            if(!operationPermission){
                throw new KDBizException(ResManager.loadKDString("无收票单的保存权限，请联系管理员。",
                        "InvoiceCloudHelper_1", "fi-ap-common", new Object[0]));
            }
            OperateOption option = OperateOption.create();
            OperationResult result = OperationServiceHelper.executeOperate(
                    "save", "ap_invoice",invoices.toArray(new DynamicObject[0]), option);
            logger.info("---result.success---"+result.isSuccess());
            // The operation result is passed to OperationHelper.assertResult after its success
            // flag is logged.
            OperationHelper.assertResult(result);
         }
        logger.info("Invoice4CloudResolveService jsonConvertInvoice invoices size " + invoices.size());
        return invoices;
    }

    /**
     * 构造收票单
     * @param vo
     * @return
     */
    protected DynamicObject buildInvoice(DynamicObject org, InvoiceVO vo) {
        // Builds one unsaved ap_invoice from a VO. The currency must be set before buildHeader,
        // which reads it back from the object; entries are added after the header, and
        // calculatorEntryAmt runs last because it needs the header's base currency and rate.
        MainEntityType invoiceEntityType = EntityMetadataCache.getDataEntityType("ap_invoice");
        DynamicObject inv = DynamicObjectInvoker.getDynamicObject(invoiceEntityType);
        inv.set("creator", resolveParam.getUserId());
        inv.set("createtime", new Date());
        inv.set("modifier", resolveParam.getUserId());
        inv.set("modifytime", new Date());
        inv.set("org", org);
        long currencyId = 0L;
        // Currency comes from the VO when its id is present and non-zero; otherwise from the org's
        // cloud config, and when that config also returns 0 the id becomes 1.
        if (ObjectUtils.isEmpty(vo.getCurrencyId()) || vo.getCurrencyId() == 0) {
            InvoiceCloudCfg invoiceCloudCfg = invoiceCloudCfgMap.get(org.getLong("id"));
            if (invoiceCloudCfg == null) {
                invoiceCloudCfg = KingdeeInvoiceCloudConfig.getConfig(org.getLong("id"));
                invoiceCloudCfgMap.put(org.getLong("id"), invoiceCloudCfg);
            }
            //未配置发票币别时，币别ID默认取1
            if (invoiceCloudCfg.getInvoiceCurrencyId() == 0L) {
                currencyId = 1L;
            } else {
                currencyId = invoiceCloudCfg.getInvoiceCurrencyId();
            }
        } else {
            currencyId = vo.getCurrencyId();
        }
        // Currency lookups go through currencyMap so that a currency shared by many invoices in
        // one run is looked up in the map first.
        DynamicObject currency = currencyMap.get(currencyId);
        if (currency == null){
            currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
            currencyMap.put(currencyId, currency);
        }
        inv.set("currency", currency);
        Date invoiceDate = vo.getInvoiceDate();
        // InitHelper supplies the org's standard (base) currency and exchange-rate table from the
        // ap_init settings.
        InitHelper init = new InitHelper(resolveParam.getOrgId(), "ap_init");
        DynamicObject basecurrency = init.getStandardCurrency();
        long srcCurrencyId = currency.getLong("id");
        long destCurrencyId = basecurrency.getLong("id");
        // An indirect quotation is coded "1" and means divide by the rate when converting to base
        // currency; a direct one is "0" and means multiply.
        boolean isIndirect = BaseDataServiceHelper.getRateConversionConfig(srcCurrencyId, destCurrencyId, invoiceDate);
        String quotation = isIndirect ? "1" : "0";
        int amtprecision = basecurrency.getInt("amtprecision");
        // buildHeader reads the currency just set on inv and writes the header exchange rate, base
        // currency and rate table that later steps depend on.
        buildHeader(vo, inv, org, init);
        BigDecimal exchangerate = BigDecimal.ONE;
        // The rate stays 1 when invoice and base currency are the same; otherwise it is looked up
        // for the invoice date, and when none exists the lookup is repeated for the current date.
        if(!currency.getPkValue().equals(basecurrency.getPkValue())) {
            exchangerate = BaseDataHelper.getExchangeRate(Long.valueOf(init.getExrateTable().getPkValue().toString()),
                    srcCurrencyId, destCurrencyId, quotation, invoiceDate);
            if (ObjectUtils.isEmpty(exchangerate)){
                isIndirect = BaseDataServiceHelper.getRateConversionConfig(srcCurrencyId, destCurrencyId, new Date());
                quotation = isIndirect ? "1" : "0";
                exchangerate = BaseDataHelper.getExchangeRate(Long.valueOf(init.getExrateTable().getPkValue().toString()),
                        srcCurrencyId, destCurrencyId, quotation, new Date());
            }
        }
        //构造映射关系
        Map<String, DynamicObject> entryMap = getMapperMap(vo.getSalerTaxNo());
        //构造收票单明细
        DynamicObjectCollection entries = inv.getDynamicObjectCollection("entry");
        // The entry row type is taken from the metadata so that each new entry is created with the
        // columns of the entry collection.
        EntryProp prop = (EntryProp)invoiceEntityType.findProperty("entry");
        DynamicObjectType entryDT = prop.getDynamicCollectionItemPropertyType();
        // getMergeItems folds discount rows into the rows they discount; a null or empty result
        // means the invoice has no item lines and gets one summary entry instead.
        List<InvoiceItemVO> mergeItems = getMergeItems(vo);
        if(mergeItems != null && !mergeItems.isEmpty()){
            for(int i = 0; i < mergeItems.size(); i++){
                InvoiceItemVO item = mergeItems.get(i);
                //构造收票单明细
                DynamicObject entry = buildEntry(vo, entryDT, item, entryMap, exchangerate, amtprecision, quotation, i + 1);
                // Each entry gets seq i + 1, so sequence numbers follow the merged list, not the
                // original invoice line numbers.
                entries.add(entry);
            }
        }else{
            // Invoices without item lines get a single entry built from the header totals.
            entries.add(buildEntry4Quota(entryDT, exchangerate, amtprecision, vo, quotation));
        }
        // Runs after all entries exist and after buildHeader has set basecurrency and
        // exchangerate, both of which it reads from inv.
        calculatorEntryAmt(inv, entries);
        BizExtendHelper.fillReceiptNote(inv, vo);
        return inv;
    }

    /**
     * Fills actual unit prices with and without tax on every entry, working back from each entry's
     * tax-inclusive total, quantity, tax rate and discount, using the header currency's precision
     * and the header rate for base-currency values.
     */
    protected void calculatorEntryAmt(DynamicObject inv, DynamicObjectCollection entries){
        DynamicObject currency = inv.getDynamicObject("currency");
        int precision = currency.getInt("amtprecision");
        DynamicObject basecurrency = inv.getDynamicObject("basecurrency");
        int localprecision = basecurrency.getInt("amtprecision");
        BigDecimal rate = inv.getBigDecimal("exchangerate");
        PriceLocalCalculator localCalculator = null;
        IPriceCalculate calculator = null;
        for (DynamicObject entry : entries) {
            BigDecimal qty = entry.getBigDecimal("quantity");
            BigDecimal taxRate = entry.getBigDecimal("taxrate");
            String discountMode = entry.getString("discountmode");
            BigDecimal discountRate = entry.getBigDecimal("discountrate");
            BigDecimal pricetaxtotal = entry.getBigDecimal("e_pricetaxtotal");//价税合计（折后额）
            // The calculator starts from the discounted tax-inclusive total rather than from the
            // unit price, so the actual prices agree with the invoice total.
            calculator = new PriceTaxTotalCalculator(qty, pricetaxtotal,
                    taxRate, discountMode, discountRate, precision);
            localCalculator = new PriceLocalCalculator(calculator, rate, localprecision);
            localCalculator.calculate();
            entry.set("actprice", localCalculator.getActunitprice());
            entry.set("actpricetax", localCalculator.getActtaxunitprice());
        }
    }

    /**
     * Builds the single entry used when an invoice has no item lines: one unit whose amounts come
     * from the invoice header, named after the invoice type.
     */
    protected DynamicObject  buildEntry4Quota(DynamicObjectType entryDT, BigDecimal exchangerate, int amtprecision, InvoiceVO vo,String quotation){
        DynamicObject entry = new DynamicObject(entryDT);
        entry.set("seq", 1);
        entry.set("e_invname", PZInvTypeEnum.getName(vo.getInvoiceType()));
        //不含税金额
        BigDecimal  amount = null;
        // The pre-tax amount is taken from the first non-null of invoice amount, invoice money and
        // amount.
        if(vo.getInvoiceAmount() != null){
            amount = vo.getInvoiceAmount();
        }else if(vo.getInvoiceMoney() != null){
            amount = vo.getInvoiceMoney();
        }else {
            amount = vo.getAmount();
        }
        BigDecimal totalAmount = vo.getTotalAmount();
        BigDecimal taxAmount =  vo.getTaxAmount() != null ? vo.getTaxAmount() : vo.getTotalTaxAmount();
        String invoiceType = StringUtils.defaultIfEmpty(InvoiceType.getValue(vo.getInvoiceType()), vo.getInvoiceType());
        //PLANE、PAYLETTER类型发票以价税合计减税额作为不含税金额
        if("PLANE".equals(invoiceType) || "PAYLETTER".equals(invoiceType)){
            // For these two types the pre-tax amount is total minus tax, whatever the VO reported.
            amount = totalAmount.subtract(taxAmount);
        }
        // When amount and tax are both absent, the whole total counts as pre-tax and tax is zero.
        // When only tax is known, amount = total - tax, for example 113 - 13 = 100. When amount is
        // known, tax is recomputed as total - amount, replacing any reported tax.
        if(amount == null && taxAmount == null){
            amount = totalAmount;
            taxAmount = BigDecimal.ZERO;
        }else{
            if(amount == null && taxAmount != null){
                amount = totalAmount.subtract(taxAmount);
            }else{
                taxAmount = totalAmount.subtract(amount);
            }
        }
        // Price is kept positive and the sign moves into quantity: an amount of -100 gives price
        // 100 and quantity -1, while zero gives quantity 1.
        if(amount.compareTo(BigDecimal.ZERO) > 0){
            entry.set("price", amount);
        }else{
            entry.set("price", amount.negate());
        }
        entry.set("e_amount", amount);
        entry.set("quantity", amount.compareTo(BigDecimal.ZERO) >= 0 ? BigDecimal.ONE:BigDecimal.ONE.negate());

        // The VO's rate is a fraction converted to a percentage: 0.13 becomes 13.00.
        BigDecimal taxRate = EmptyUtils.isNotEmpty(vo.getTaxRate()) ? vo.getTaxRate().multiply(new BigDecimal(100)) : BigDecimal.ZERO;
        if(EmptyUtils.isNotEmpty(amount) && amount.compareTo(BigDecimal.ZERO) > 0 && taxRate.compareTo(BigDecimal.ZERO) == 0){
            // With no reported rate and a positive amount, the rate is derived as tax / amount
            // rounded to the amount precision, then times 100: 13 / 100 at precision 2 gives 0.13,
            // so 13.00.
            taxRate = taxAmount.divide(amount, amtprecision, RoundingMode.HALF_UP).multiply(new BigDecimal(100));
        }
        // A zero rate skips the base-data lookup, so zero-rated entries have no taxrateid.
        if(taxRate.compareTo(BigDecimal.ZERO) != 0){
            DynamicObject taxrateObj = taxRateMap.get(taxRate);
            if (taxrateObj == null) {
                taxrateObj = BusinessDataServiceHelper.loadSingle("bd_taxrate", "id, name, number",
                        new QFilter[]{new QFilter("taxrate", "=", taxRate)});
                taxRateMap.put(taxRate, taxrateObj);
            }
            if (!ObjectUtils.isEmpty(taxrateObj)){
                entry.set("taxrateid", taxrateObj);
            }
        }
        entry.set("taxrate", taxRate);
        entry.set("e_tax", taxAmount);
        entry.set("e_pricetaxtotal", totalAmount);
        // The amount not yet linked to other documents starts at the full tax-inclusive total.
        entry.set("e_unrelatedamt", totalAmount);
        entry.set("discountmode", DiscountModeEnum.NULL.getValue());
        // 设置本位币
        if (exchangerate != null) {
            // Quotation "0" multiplies and "1" divides: a total of 100 at rate 7.1 gives 710.00
            // when direct, or 14.08 when indirect at precision 2.
            if ("0".equals(quotation)) {
                entry.set("e_pricetaxtotalbase", totalAmount.multiply(exchangerate).setScale(amtprecision, RoundingMode.HALF_UP));
                entry.set("e_amountbase", amount.multiply(exchangerate).setScale(amtprecision, RoundingMode.HALF_UP));
            } else {
                entry.set("e_pricetaxtotalbase", totalAmount.divide(exchangerate, amtprecision, RoundingMode.HALF_UP));
                entry.set("e_amountbase", amount.divide(exchangerate, amtprecision, RoundingMode.HALF_UP));
            }
        }
        return entry;
    }

    /**
     * 获取发票基础数据映射关系
     *
     * @param taxNo
     * @return
     */
    private Map<String, DynamicObject> getMapperMap(String taxNo){
        // Loads the org's invoice mapper whose number equals the seller's tax number and indexes
        // its rows by name, spec and unit concatenated with spaces removed; no mapper gives an
        // empty map.
        Map<String, DynamicObject> entryMap = new HashMap<>();
        String select = "entry.e_invname, entry.e_invspectype, entry.e_invunit, entry.e_material, entry.e_spectype, entry.e_measureunit, entry.e_expenseitem";
        QFilter qFilter = new QFilter("org", "=", resolveParam.getOrgId());
        qFilter.and(new QFilter("number", "=", taxNo));
        DynamicObject mapper = BusinessDataServiceHelper.loadSingleFromCache("ap_invoicemapper", select,
                new QFilter[]{qFilter});
        if(!ObjectUtils.isEmpty(mapper)){
            DynamicObjectCollection entries = mapper.getDynamicObjectCollection("entry");
            for(DynamicObject entry : entries){
                // For name "Paper", spec "A4" and unit "box" the key is "PaperA4box"; a null part
                // becomes the text "null" here and in setInvoiceMapFields alike, so such keys
                // still match.
                String key = entry.getString("e_invname") + entry.getString("e_invspectype") + entry.getString("e_invunit");
                entryMap.put(key.replaceAll(" ",""), entry);
            }
        }
        return entryMap;
    }

    /**
     * 构造收票单明细
     *
     * @param vo
     * @param entryDT
     * @param item
     * @param entryMap
     * @param exchangerate
     * @param amtprecision
     * @return
     */
    protected DynamicObject buildEntry(InvoiceVO vo, DynamicObjectType entryDT, InvoiceItemVO item,
                                    Map<String, DynamicObject> entryMap, BigDecimal exchangerate, int amtprecision,
                                    String quotation, int seq){
        // Builds one entry from an item line: invoice texts, mapped material or expense item,
        // quantity and price, amounts, tax rate, discount, base-currency amounts and tax class.
        DynamicObject entry = DynamicObjectInvoker.getDynamicObject(entryDT);
        entry.set("seq", seq);
        // seq is the position in the merged list, while e_inventryseq keeps the line number
        // printed on the invoice.
        entry.set("e_inventryseq", item.getSeq());
        entry.set("e_invname", item.getGoodsName());
        entry.set("e_invspectype", item.getSpecModel());
        entry.set("e_invunit", item.getUnit());
        //设置映射关系中的物料、规格型号、费用项目、计量单位
        setInvoiceMapFields(item, entryMap, entry);

        // For ordinary invoices the detail amount is pre-tax and the tax-inclusive amount is
        // detail plus tax, for example 100 + 13 = 113.
        String invoiceType = vo.getInvoiceType();
        BigDecimal nonTaxAmount;
        BigDecimal includeTaxAmount;
        BigDecimal taxAmount;
        // Overseas customs payment documents are first completed by
        // reCalculateOverSeasInvoiceEntry; their net price is the pre-tax amount and their detail
        // amount already includes tax.
        if (APIHelper.isOverSeasInvoice(invoiceType)) {
            FixedOverSeasInvoiceItemVO fixedInvoiceItemVO = reCalculateOverSeasInvoiceEntry(item);
            nonTaxAmount = fixedInvoiceItemVO.getNetPrice();
            includeTaxAmount = fixedInvoiceItemVO.getDetailAmount();
            taxAmount = fixedInvoiceItemVO.getTaxAmount();
        } else {
            //设置不含税金额,用于计算物料单价,价格等字段
            nonTaxAmount = item.getDetailAmount();
            taxAmount = item.getTaxAmount();
            //含税金额为不含税金额加税额
            includeTaxAmount = nonTaxAmount.add(taxAmount);
        }
        // Quantity must be set before the discount branch below, which divides the discount by it.
        setQuantityAndPriceOfEntry(item, entry, nonTaxAmount);

        entry.set("e_amount", nonTaxAmount);
        // The item rate is a fraction turned into a percentage, 0.13 giving 13.00; a null rate
        // gives zero.
        BigDecimal taxRate = item.getTaxRate() == null ? BigDecimal.ZERO : item.getTaxRate().multiply(new BigDecimal(100));
        DynamicObject taxrateObj = getTaxRateObject(taxRate);

        if(!ObjectUtils.isEmpty(taxrateObj)){
            entry.set("taxrateid", taxrateObj);
        }
        entry.set("taxrate", taxRate);
        entry.set("e_tax", taxAmount);
        BigDecimal discountAmt = item.getDiscountAmt();
        // A non-zero discount is stored per unit, converted to base currency using the same
        // quotation rule as the amounts, and the entry is switched to per-unit discount mode.
        if(!ObjectUtils.isEmpty(discountAmt) && discountAmt.compareTo(BigDecimal.ZERO) != 0){
            entry.set("discountamt", discountAmt);
            if(exchangerate != null){
                if ("0".equals(quotation)) {
                    entry.set("discountlocalamt", discountAmt.multiply(exchangerate).setScale(amtprecision, RoundingMode.HALF_UP));
                } else {
                    entry.set("discountlocalamt", discountAmt.divide(exchangerate, amtprecision, RoundingMode.HALF_UP));
                }
            }
            entry.set("discountmode", DiscountModeEnum.PERUNIT.getValue());
            // The per-unit discount keeps ten decimals: 10 over quantity 4 gives 2.5000000000.
            BigDecimal discountRate = discountAmt.divide(entry.getBigDecimal("quantity"), 10, RoundingMode.HALF_UP);
            entry.set("discountrate", discountRate);
            BigDecimal price = entry.getBigDecimal("price");
            // When no usable price exists or the invoice gave no unit price, the price is
            // recomputed from the tax-inclusive total, rate and per-unit discount through the
            // price calculators.
            if(price == null || price.compareTo(BigDecimal.ZERO) == 0 || EmptyUtils.isEmpty(item.getUnitPrice())){
                IPriceCalculate calculator = new PriceTaxTotalCalculator(false,
                        price, BigDecimal.ZERO, entry.getBigDecimal("quantity"), includeTaxAmount, taxRate,
                                     DiscountModeEnum.PERUNIT.getValue(), discountRate, amtprecision, BigDecimal.ZERO, discountAmt);
                PriceLocalCalculator localCalculator =
                        new PriceLocalCalculator(calculator, exchangerate, amtprecision, quotation);
                localCalculator.calculate();
                entry.set("price", localCalculator.getUnitprice());
            }
        }else{
            entry.set("discountmode", DiscountModeEnum.NULL.getValue());
        }
        // The tax-inclusive total, and the amount not yet linked, are set after any discount
        // handling and are not changed by it.
        entry.set("e_pricetaxtotal", includeTaxAmount);
        entry.set("e_unrelatedamt", includeTaxAmount);
        // 设置本位币
        if(exchangerate != null){
            if ("0".equals(quotation)) {
                entry.set("e_pricetaxtotalbase", includeTaxAmount.multiply(exchangerate).setScale(amtprecision, RoundingMode.HALF_UP));
                entry.set("e_amountbase", nonTaxAmount.multiply(exchangerate).setScale(amtprecision, RoundingMode.HALF_UP));
            } else {
                entry.set("e_pricetaxtotalbase", includeTaxAmount.divide(exchangerate, amtprecision, RoundingMode.HALF_UP));
                entry.set("e_amountbase", nonTaxAmount.divide(exchangerate, amtprecision, RoundingMode.HALF_UP));
            }
        }

        //设置分类码
        setTaxClassOfEntry(item, entry);
        // The tax class is looked up by the item's goods code; when none matches, the field is
        // left unset.
        return entry;
    }

    /**
     * 境外海关缴款书明细金额的修正结果
     */
    private static class FixedOverSeasInvoiceItemVO {
        /**
         * Tax-inclusive amount, tax and pre-tax net price of one customs line after
         * reCalculateOverSeasInvoiceEntry has filled any missing value.
         */
        BigDecimal detailAmount;
        BigDecimal taxAmount;
        BigDecimal netPrice;

        public BigDecimal getDetailAmount() {
            return detailAmount;
        }

        public BigDecimal getTaxAmount() {
            return taxAmount;
        }

        public BigDecimal getNetPrice() {
            return netPrice;
        }

        public void setDetailAmount(BigDecimal detailAmount) {
            this.detailAmount = detailAmount;
        }

        public void setTaxAmount(BigDecimal taxAmount) {
            this.taxAmount = taxAmount;
        }

        public void setNetPrice(BigDecimal netPrice) {
            this.netPrice = netPrice;
        }
    }

    /**
     * 重新计算海关国外的电子缴款书
     * @param itemVo
     * @return
     */
    protected static FixedOverSeasInvoiceItemVO reCalculateOverSeasInvoiceEntry(InvoiceItemVO itemVo) {
        // Completes a customs line from whatever values are present, using detail = net + tax. Net
        // 100 and tax 13 give detail 113; detail 113 and net 100 give tax 13. With all three
        // present, or all absent, the values pass through unchanged.
        FixedOverSeasInvoiceItemVO item = new FixedOverSeasInvoiceItemVO();
        BigDecimal detailAmount = itemVo.getDetailAmount();
        BigDecimal taxAmount = itemVo.getTaxAmount();
        BigDecimal netPrice = itemVo.getNetPrice();

        item.setDetailAmount(detailAmount);
        item.setTaxAmount(taxAmount);
        item.setNetPrice(netPrice);

        if (EmptyUtils.isNotEmpty(detailAmount)
            && EmptyUtils.isNotEmpty(taxAmount)
            && EmptyUtils.isNotEmpty(netPrice)) {
            // 三个字段都有值时直接返回
            return item;
        }

        // With only one value present, that value becomes the detail amount. Net alone or detail
        // alone means tax 0 and net equal to detail; tax alone means net 0 and detail equal to
        // tax.
        if (EmptyUtils.isNotEmpty(netPrice)
            && EmptyUtils.isEmpty(detailAmount)
            && EmptyUtils.isEmpty(taxAmount)) {
            // 仅netPrice有值时，税额取零，detailAmount取netPrice
            item.setDetailAmount(netPrice);
            item.setTaxAmount(BigDecimal.ZERO);
        } else if (EmptyUtils.isNotEmpty(detailAmount)
                   && EmptyUtils.isEmpty(netPrice)
                   && EmptyUtils.isEmpty(taxAmount)) {
            // 仅detailAmount有值时，税额取零，netPrice取detailAmount
            item.setNetPrice(detailAmount);
            item.setTaxAmount(BigDecimal.ZERO);
        } else if (EmptyUtils.isNotEmpty(taxAmount)
                   && EmptyUtils.isEmpty(netPrice)
                   && EmptyUtils.isEmpty(detailAmount)) {
            // 仅taxAmount有值时，detailAmount取taxAmount，netPrice取零
            item.setDetailAmount(taxAmount);
            item.setNetPrice(BigDecimal.ZERO);
        } else if (EmptyUtils.isNotEmpty(netPrice)
                   && EmptyUtils.isNotEmpty(taxAmount)
                   && EmptyUtils.isEmpty(detailAmount)) {
            // 两者有值的情况下 detailAmount为netPrice与taxAmount的和
            item.setDetailAmount(netPrice.add(taxAmount));
        } else if (EmptyUtils.isNotEmpty(netPrice)
                   && EmptyUtils.isNotEmpty(detailAmount)
                   && EmptyUtils.isEmpty(taxAmount)) {
            // 两者有值的情况下 taxAmount为detailAmount减去netPrice
            item.setTaxAmount(detailAmount.subtract(netPrice));
        } else if (EmptyUtils.isEmpty(netPrice)
                   && EmptyUtils.isNotEmpty(taxAmount)
                   && EmptyUtils.isNotEmpty(detailAmount)) {
            // 两者有值的情况下 netPrice为detailAmount减去taxAmount
            item.setNetPrice(detailAmount.subtract(taxAmount));
        }
        return item;
    }

    /**
     * 设置映射关系中字段的值
     * @param item
     * @param entryMap
     * @param entry
     */
    private void setInvoiceMapFields(InvoiceItemVO item, Map<String, DynamicObject> entryMap, DynamicObject entry) {
        // Builds the lookup key by the rule used in getMapperMap, dropping spaces; without a
        // matching mapper row the entry keeps no material, expense item or unit.
        String key = item.getGoodsName() + item.getSpecModel() + item.getUnit();
        if(entryMap.containsKey(key.replaceAll(" ",""))){
            DynamicObject mapperEntry = entryMap.get(key.replaceAll(" ",""));
            // Purchase runs map material and spec type, all other business types map an expense
            // item; the measure unit is copied in both cases.
            if("PUR".equals(resolveParam.getBizType())){
                entry.set("material", mapperEntry.getDynamicObject("e_material"));
                entry.set("spectype", mapperEntry.get("e_spectype"));
            }else{
                entry.set("expenseitem", mapperEntry.getDynamicObject("e_expenseitem"));
            }
            entry.set("measureunit", mapperEntry.getDynamicObject("e_measureunit"));
        }
    }

    private static void setQuantityAndPriceOfEntry(InvoiceItemVO item, DynamicObject entry, BigDecimal detailAmount) {
        // Sets quantity and price from the item. Without quantity and unit price, the entry is one
        // unit priced at the absolute amount, with quantity sign following the amount's sign: -50
        // gives quantity -1 and price 50.
        BigDecimal num = item.getNum();
        if(EmptyUtils.isEmpty(num) && EmptyUtils.isEmpty(item.getUnitPrice())){
            if(detailAmount.compareTo(BigDecimal.ZERO) >= 0){
                entry.set("quantity", BigDecimal.ONE);
                entry.set("price", detailAmount);
            }else{
                entry.set("quantity", BigDecimal.ONE.negate());
                entry.set("price", detailAmount.negate());
            }
        }else{
            // When either value is present, a missing quantity becomes 1 or -1 by the amount's
            // sign and a missing unit price becomes the whole amount; quantity 4 with no price and
            // amount 100 gives price 100.
            entry.set("quantity", EmptyUtils.isEmpty(num) ? (detailAmount.compareTo(BigDecimal.ZERO)>=0 ? BigDecimal.ONE : BigDecimal.ONE.negate()):num);
            entry.set("price", EmptyUtils.isEmpty(item.getUnitPrice()) ? detailAmount : item.getUnitPrice());
        }
    }

    private DynamicObject getTaxRateObject(BigDecimal taxRate) {
        // Returns the tax-rate base data for a percentage, checking taxRateMap before the cached
        // query.
        DynamicObject taxrateObj = taxRateMap.get(taxRate);
        if (taxrateObj == null) {
            taxrateObj = BusinessDataServiceHelper.loadSingleFromCache("bd_taxrate", "id, name, number",
                    new QFilter[]{new QFilter("taxrate", "=", taxRate)});
            taxRateMap.put(taxRate, taxrateObj);
        }
        return taxrateObj;
    }

    private static void setTaxClassOfEntry(InvoiceItemVO item, DynamicObject entry) {
        // Matches the item's goods code against the mergecode of tax class codes.
        DynamicObject taxclass = BusinessDataServiceHelper.loadSingleFromCache("er_taxclasscode","id, number, name",
                new QFilter[]{new QFilter("mergecode", "=", item.getGoodsCode())});
        if(!ObjectUtils.isEmpty(taxclass)){
            entry.set("e_taxclass", taxclass);
        }
    }

    /**
     * 发票合并行处理：将被折扣行与其后的折扣行合并为一条明细
     * @param invoiceVO
     * @return
     */
    protected List<InvoiceItemVO> getMergeItems(InvoiceVO invoiceVO) {
        // Merges each discounted row (type "2") with the discount row (type "1") after it. Rows
        // with no type or type "0" are kept as they are. A type "2" row whose neighbour cannot be
        // merged, or that comes last, is kept alone, and rows of other types are not added on
        // their own. Lists of zero or one item are returned untouched.
        List<InvoiceItemVO> items = invoiceVO.getItems();
        List<InvoiceItemVO> mergeItems = new ArrayList<>();
        //只返回一条收票单明细的，不处理
        if (items != null && items.size() > 1) {
            int count = items.size();
            for (int i = 0; i < count; i++) {
                InvoiceItemVO current = items.get(i);
                String discountType = current.getDiscountType();
                // 与下一行尝试合并
                if ("2".equals(discountType)) {
                    int j = i + 1;
                    if (j < count) {
                        InvoiceItemVO next = items.get(j);
                        InvoiceItemVO merge = buildMergeItem(invoiceVO, current, next);
                        if (merge != null) {
                            mergeItems.add(merge);
                            // The partner row is now part of the merged row, so the loop skips it.
                            i++;//跳过已合并的下一行
                        } else {
                            mergeItems.add(current);
                        }
                    } else {
                        mergeItems.add(current);
                    }
                } else if (discountType == null || "0".equals(discountType)) {
                    // 正常行直接加入
                    mergeItems.add(current);
                }
            }
        } else {
            // Returns the VO's own list, which may be null; buildInvoice then creates the single
            // summary entry.
            mergeItems = items;
        }
        return mergeItems;
    }

    private InvoiceItemVO buildMergeItem(InvoiceVO invoiceVO,
                                         InvoiceItemVO current,
                                         InvoiceItemVO next) {
        // Merges only when the next row is a discount row with the same goods code, and changes
        // the current row in place. For ordinary invoices, detail 100 and tax 13 with a discount
        // row of -10 and -1.3 give detail 90, tax 11.7 and a discount of 11.3.
        InvoiceItemVO mergedResult = null;
        //下一行为折扣行且商品编码相同时合并
        if ("1".equals(next.getDiscountType())
            && current.getGoodsCode().equals(next.getGoodsCode())) {
            //折扣行的金额、税额合并至当前行，折扣额单独记录
            mergedResult = current;
            // 海关缴款书先重新计算金额
            if(APIHelper.isOverSeasInvoice(invoiceVO.getInvoiceType()) ){
                // Customs lines are first completed, then amounts, taxes and net prices are
                // summed; the discount is the absolute detail amount of the discount row.
                FixedOverSeasInvoiceItemVO currentVo = reCalculateOverSeasInvoiceEntry(current);
                FixedOverSeasInvoiceItemVO nextVo = reCalculateOverSeasInvoiceEntry(next);
                mergedResult.setDetailAmount(
                        MathUtils.sumBigDecimal(currentVo.getDetailAmount(), nextVo.getDetailAmount())
                );
                mergedResult.setTaxAmount(
                        MathUtils.sumBigDecimal(currentVo.getTaxAmount(), nextVo.getTaxAmount())
                );
                mergedResult.setNetPrice(
                        MathUtils.sumBigDecimal(currentVo.getNetPrice(), nextVo.getNetPrice()));
                mergedResult.setDiscountAmt(nextVo.getDetailAmount().abs());
            }else{
                mergedResult.setDetailAmount(mergedResult.getDetailAmount().add(next.getDetailAmount()));
                mergedResult.setTaxAmount(mergedResult.getTaxAmount().add(next.getTaxAmount()));
                mergedResult.setDiscountAmt(next.getDetailAmount().add(next.getTaxAmount()).abs());
            }
        }
        return mergedResult;
    }

    /**
     * 构造收票单单据头
     *
     * @param vo
     * @param inv
     * @param org
     */
    protected void buildHeader(InvoiceVO vo, DynamicObject inv, DynamicObject org, InitHelper init){
        // Fills the header from the VO: identifiers, type, buyer and seller data, counterparty,
        // currency conversion, totals, payment defaults, deduction flag and ext fields. It expects
        // inv to already hold its currency.
        inv.set("serialno", vo.getSerialNo());
        inv.set("invoicestatus", vo.getInvoiceStatus());
        inv.set("checkstatus", vo.getCheckStatus());
        inv.set("invoicecode", vo.getInvoiceCode());
        inv.set("invoiceno", vo.getInvoiceNo());
        Date invoiceDate = vo.getInvoiceDate();
        inv.set("issuedate", invoiceDate);
        inv.set("receivedate", new Date());
        inv.set("biztype", resolveParam.getBizType());
        // 1.先将查验接口返回的发票类型转为云平台/发票类型.
        // 当转换之后发为空时,则用采集查验接口返回的发票类型.
        String invoiceType = StringUtils.defaultIfEmpty(InvoiceType.getValue(vo.getInvoiceType()), vo.getInvoiceType());
        // The type is mapped to the platform's invoice type value when possible, else the VO's raw
        // type is kept; the F7 invoice type is resolved from the raw type.
        inv.set("invoicetype", invoiceType);
        inv.set("invoicetypef7", InvoiceTypeHelper.getInvoiceTypePK(vo.getInvoiceType()));
        inv.set("billstatus", BillStatusEnum.SAVE.getValue());
        inv.set("remark", StringUtils.trim(vo.getRemark()));
        inv.set("matchstatus", "0");
        //设置特殊类型发票相关字段
        setByInvoiceType(vo, inv, invoiceType);
        // setByInvoiceType above must follow the invoiceno assignment, because it fills the number
        // only when that field is still empty.
        String buyerName = vo.getBuyerName();
        String salerName = vo.getSalerName();
        // 2.根据特殊发票类型取购销方名称
        if(InvoiceType.PAYLETTER.getValue().equals(invoiceType)){
            // For these payment letters the paying department is the buyer and the collecting
            // office is the seller, and the subject type is also recorded.
            buyerName = vo.getDeptName();
            salerName = vo.getGetOffice();
            inv.set("subject_type", vo.getSubject());
        }else if(InvoiceType.FINE.getValue().equals(invoiceType)){
            buyerName = vo.getPayerpartyname();
        }
        // 3.按名称查询购方组织
        QFilter qfilter = new QFilter("name", "=", buyerName);
        // The buyer org is looked up by exact name; when several orgs share the name, the first
        // value of the returned map is used, and with no match only the buyer name text is stored.
        Map<Object, DynamicObject> buyerMap = BusinessDataServiceHelper.loadFromCache(
                "bos_org", "id, number, name",   new QFilter[]{qfilter});
        if(!ObjectUtils.isEmpty(buyerMap)){
            inv.set("buyer", buyerMap.values().toArray(new DynamicObject[0])[0]);
        }
        inv.set("buyername", buyerName);
        inv.set("buyertin", vo.getBuyerTaxNo());
        String buyerAddressPhone = vo.getBuyerAddressPhone();
        // Splits "address phone" at the last character that is neither digit nor dash: "Main St 5
        // 010-1234" gives address "Main St 5 " and phone "010-1234"; with no such character
        // everything goes to phone.
        int max = getNumberMaxPosition(buyerAddressPhone,"-");
        if(max == -1) {
            inv.set("buyertel", buyerAddressPhone);
        } else {
            inv.set("buyeraddr", StringUtils.substring(buyerAddressPhone, 0, max + 1));
            inv.set("buyertel", StringUtils.substring(buyerAddressPhone, max + 1));
        }
        String buyerAccount = vo.getBuyerAccount();
        // Splits "bank account" at the last non-digit character: "Bank A 6222" gives bank "Bank A
        // " and account "6222"; a string of digits only goes wholly to account.
        int max2 = getNumberMaxPosition(buyerAccount, null);
        if(max2 == -1) {
            inv.set("buyeracct", buyerAccount);
        } else {
            inv.set("buyerbank", StringUtils.substring(buyerAccount, 0, max2 + 1));
            inv.set("buyeracct", StringUtils.substring(buyerAccount, max2 + 1));
        }
        //根据销售方税号查询往来单位
        String salerTaxNo = vo.getSalerTaxNo();
        // A null result means no counterparty was resolved, and the document then defaults to
        // supplier type with no counterparty set.
        Map<String, Object> asstMap = getAsstact(salerTaxNo, salerName, invoiceType);
        if(asstMap != null){
            inv.set("asstacttype", asstMap.get("asstActType"));
            inv.set("asstact", asstMap.get("asstAct"));
            inv.set("receivablessupp", asstMap.get("asstAct"));
            inv.set("receivablesacct", asstMap.get("acctBank"));
        }else{
            inv.set("asstacttype", "bd_supplier");
        }
        inv.set("asstactname", salerName);
        inv.set("sellertin", salerTaxNo);
        String salerAddressPhone = vo.getSalerAddressPhone();
        int s_max = getNumberMaxPosition(salerAddressPhone,"-");
        if(s_max == -1) {
            inv.set("sellertel", salerAddressPhone);
        } else {
            inv.set("selleraddr", StringUtils.substring(salerAddressPhone, 0, s_max+1));
            inv.set("sellertel", StringUtils.substring(salerAddressPhone, s_max+1));
        }
        String salerAccount = vo.getSalerAccount();
        int s_max2 = getNumberMaxPosition(salerAccount, null);
        if(s_max2 == -1) {
            inv.set("selleracct", salerAccount);
        } else {
            inv.set("sellerbank", StringUtils.substring(salerAccount, 0, s_max2 + 1));
            inv.set("selleracct", StringUtils.substring(salerAccount, s_max2 + 1));
        }

        //初始化参数
        DynamicObject basecurrency = init.getStandardCurrency();
        // Base currency and rate table come from the org's payable settings, and the rate date is
        // the invoice date.
        inv.set("basecurrency", basecurrency);
        DynamicObject exratetable = init.getExrateTable();
        inv.set("exratetable", exratetable);
        inv.set("exratedate", invoiceDate);

        DynamicObject currency = inv.getDynamicObject("currency");
        // Primary keys are cast to Long, so currency ids are expected to be numeric.
        long srcCurrencyId = (Long) currency.getPkValue();
        long destCurrencyId = (Long) basecurrency.getPkValue();
        BigDecimal exchangeRate = BigDecimal.ONE;
        boolean isIndirect = BaseDataServiceHelper.getRateConversionConfig(srcCurrencyId, destCurrencyId, invoiceDate);
        String quotation = isIndirect ? "1" : "0";
        // Different currencies use the invoice-date rate and, when none exists, re-read the
        // quotation direction and rate for the current date; equal currencies keep rate 1 with the
        // quotation read above.
        if (!currency.getPkValue().equals(basecurrency.getPkValue())) {
            exchangeRate = BaseDataHelper.getExchangeRate(Long.valueOf(init.getExrateTable().getPkValue().toString()),
                    srcCurrencyId, destCurrencyId, quotation, invoiceDate);
            if (ObjectUtils.isEmpty(exchangeRate)){
                isIndirect = BaseDataServiceHelper.getRateConversionConfig(srcCurrencyId, destCurrencyId, new Date());
                quotation = isIndirect ? "1" : "0";
                exchangeRate = BaseDataHelper.getExchangeRate(Long.valueOf(init.getExrateTable().getPkValue().toString()),
                        srcCurrencyId, destCurrencyId, quotation, new Date());
            }
        }
        inv.set("exchangerate", exchangeRate);
        inv.set("quotation", quotation);
        BigDecimal amount;
        // The pre-tax header amount is the first non-null of invoice amount, invoice money, amount
        // and, finally, the tax-inclusive total.
        if(vo.getInvoiceAmount() != null){
            amount = vo.getInvoiceAmount();
        }else if(vo.getInvoiceMoney() != null){
            amount = vo.getInvoiceMoney();
        }else if(vo.getAmount() != null){
            amount = vo.getAmount();
        }else {
            amount = vo.getTotalAmount();
        }
        int amtPrecision = basecurrency.getInt("amtprecision");
        inv.set("amount", amount);
        inv.set("tax", vo.getTaxAmount() != null ? vo.getTaxAmount() : vo.getTotalTaxAmount());
        inv.set("pricetaxtotal", vo.getTotalAmount());
        inv.set("unrelatedamt", vo.getTotalAmount());
        //PLANE、PAYLETTER类型发票以价税合计减税额作为金额
        if("PLANE".equals(invoiceType) || "PAYLETTER".equals(invoiceType)){
            amount = inv.getBigDecimal("pricetaxtotal").subtract(inv.getBigDecimal("tax"));
            inv.set("amount", amount);
        }
        // 设置本位币
        if (exchangeRate != null) {
            // Quotation "0" multiplies and "1" divides, rounding to the base currency precision:
            // 100 at rate 7.1 gives 710.00 when direct.
            if ("0".equals(quotation)) {
                inv.set("amountbase", amount.multiply(exchangeRate).setScale(amtPrecision, RoundingMode.HALF_UP));
                inv.set("pricetaxtotalbase", vo.getTotalAmount().multiply(exchangeRate).setScale(amtPrecision, RoundingMode.HALF_UP));
            } else {
                inv.set("amountbase", amount.divide(exchangeRate, amtPrecision, RoundingMode.HALF_UP));
                inv.set("pricetaxtotalbase", vo.getTotalAmount().divide(exchangeRate, amtPrecision, RoundingMode.HALF_UP));
            }
        }
        inv.set("payorg", org);
        //支付方式取收票单上的默认值
        MainEntityType invoiceEntityType = EntityMetadataCache.getDataEntityType("ap_invoice");
        // The payment type is taken from the ap_invoice metadata default instead of from the VO.
        ComboProp paymentTypeProp = (ComboProp) invoiceEntityType.getAllFields().get("paymenttype");
        inv.set("paymenttype", paymentTypeProp.getDefValue());
        inv.set("purorg", org);
        inv.set("lastpaydate", vo.getDueDate());
        inv.set("payee", vo.getPayee());
        inv.set("checker", vo.getReviewer());
        inv.set("drawer", vo.getDrawer());
        inv.set("originalgraphurl", vo.getOriginalGraphUrl());
        // The invoice is deductible when the can-be-deduction flag is "1", or failing that when
        // the deduction flag is "1".
        inv.set("istaxdeduction", "1".equals(vo.getCanBeDeduction()) ? Boolean.TRUE : Boolean.FALSE);
        // 发票抵扣标志为1时可抵扣
        if(!inv.getBoolean("istaxdeduction")) {
            inv.set("istaxdeduction", "1".equals(vo.getDeductionFlag()) ? Boolean.TRUE : Boolean.FALSE);
        }
        //设置默认同步发票状态为未同步
        inv.set("synstatus", "notsynchro");
        // Marks documents collected from a source bill, whose origin is then recorded in
        // businesssource.
        inv.set("isreffin", resolveParam.isSrcCollect());
        if(resolveParam.isSrcCollect()){
            inv.set("businesssource", resolveParam.getInvoiceOrigin());
        }
        // Ext fields are copied only under names that exist as properties of the document type;
        // other keys are ignored.
        Map<String, Object> extFields = vo.getExtFields();
        List<String> fields = inv.getDynamicObjectType().getProperties()
                .stream().map(IMetadata::getName).collect(Collectors.toList());
        if(EmptyUtils.isNotEmpty(extFields)){
            for(Map.Entry<String, Object> entry : extFields.entrySet()){
                if(!fields.contains(entry.getKey())){
                    continue;
                }
                inv.set(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * 设置特殊类型发票相关字段
     */
    private static void setByInvoiceType(InvoiceVO vo, DynamicObject invoice, String invoiceType) {
        // 境外海关缴款书相关处理
        if (InvoiceType.OVERSEAS.getValue().equals(invoiceType)) {
            // 是否含税
            invoice.set("isincludetax", Boolean.FALSE);
        }
        // 完税证明的发票号码为空时取返回的完税凭证号码
        if (InvoiceType.PAID.getValue().equals(invoiceType)
            && StringUtils.isEmpty(invoice.getString("invoiceno"))) {
            // The tax-paid proof number is used only when the number copied from the VO is empty.
            invoice.set("invoiceno", vo.getTaxPaidProofNo());
        }
    }

    /**
     *   核销类型：供应商，获取银行账号
     *
     * @param taxNo 销售方纳税人识别号
     * @return
     */
    private Map<String, Object> getAsstact(String taxNo, String salerName, String invoiceType) {
        // Resolves the counterparty and its bank account. A preset type with a non-zero id wins.
        // Otherwise non-overseas invoices search by tax number, and overseas customs documents
        // search suppliers by seller name. Returns null when no type or id was found.
        Map<String, Object> asstactMap = null;
        long orgPk  = resolveParam.getOrgId();
        String asstActType = null;
        Long asstAct = null;
        String acctBank = null;
        if(resolveParam.getAsstactType() != null && resolveParam.getAsstactId() != 0){
            asstActType = resolveParam.getAsstactType();
            asstAct = resolveParam.getAsstactId();
        }else if (!InvoiceType.OVERSEAS.getValue().equals(invoiceType)){
            //如果不是境外海关缴税发票,根据纳税人识别号找供应商,如果没找到就根据统一社会信用代码找,费用类再找客户
            if (EmptyUtils.isEmpty(taxNo)) {
                // Without a tax number no search is made, and buildHeader then defaults the
                // counterparty type to supplier.
                return asstactMap; //这里不去查询默认往来单位
            }

            // The first filter matches the tax registration number; the second matches the social
            // credit code, restricted to records whose registration number is empty, and is tried
            // only when the first finds nothing.
            QFilter filter_1 = new QFilter("enable", "=", Boolean.TRUE);
            filter_1.and("status", "=", "C");
            filter_1.and(new QFilter("tx_register_no", "=", taxNo));
            QFilter filter_2 = new QFilter("enable", "=", Boolean.TRUE);
            filter_2.and("status", "=", "C");
            filter_2.and(new QFilter("societycreditcode", "=", taxNo));
            filter_2.and(new QFilter("tx_register_no", "=", ""));
            // Purchase runs search suppliers only, while other business types try suppliers first
            // and then customers, each with both filters.
            if("PUR".equals(resolveParam.getBizType())){
                DynamicObjectCollection suppliers = BaseDataServiceHelper.queryBaseData("bd_supplier",
                        orgPk, filter_1, "id, number, name, entry_bank.bankaccount");
                if(ObjectUtils.isEmpty(suppliers)){
                    suppliers = BaseDataServiceHelper.queryBaseData("bd_supplier",
                            orgPk, filter_2, "id, number, name, entry_bank.bankaccount");
                }
                if(!ObjectUtils.isEmpty(suppliers)){
                    asstActType = "bd_supplier";
                    // With several matches, the first record returned is used.
                    asstAct = suppliers.toArray(new DynamicObject[0])[0].getLong("id");
                }
            }else{
                //费用类  供应商或客户
                DynamicObjectCollection suppliers = BaseDataServiceHelper.queryBaseData("bd_supplier", orgPk, filter_1, "id, number, name, entry_bank.bankaccount");
                if(ObjectUtils.isEmpty(suppliers)){
                    suppliers = BaseDataServiceHelper.queryBaseData("bd_supplier", orgPk, filter_2, "id, number, name, entry_bank.bankaccount");
                }
                if(!ObjectUtils.isEmpty(suppliers)){
                    asstActType = "bd_supplier";
                    asstAct = suppliers.toArray(new DynamicObject[0])[0].getLong("id");
                }else{
                    DynamicObjectCollection customers = BaseDataServiceHelper.queryBaseData("bd_customer", orgPk, filter_1, "id, number, name, entry_bank.bankaccount");
                    if(ObjectUtils.isEmpty(customers)){
                        customers = BaseDataServiceHelper.queryBaseData("bd_customer", orgPk, filter_2, "id, number, name, entry_bank.bankaccount");
                    }
                    if(!ObjectUtils.isEmpty(customers)){
                        asstActType = "bd_customer";
                        asstAct = customers.toArray(new DynamicObject[0])[0].getLong("id");
                    }
                }
            }
            // 2.按销方税号从销方档案获取
            if (asstAct == null) {
                // As a last step, the seller archive whose number equals the tax number supplies
                // the type and id, provided its counterparty is enabled and in status C.
                QFilter filter5 = new QFilter("number", "=", taxNo);
                filter5.and("asstact.status", "=", "C");
                filter5.and("asstact.enable", "=", Boolean.TRUE);
                Map<Object, DynamicObject> sellerMap = BusinessDataServiceHelper.loadFromCache("ap_seller", "id, asstacttype, asstact", new QFilter[]{filter5});
                //3.销方档案找不到时不报错,往来单位留空
                if (!ObjectUtils.isEmpty(sellerMap)) {
                    DynamicObject seller = sellerMap.values().toArray(new DynamicObject[0])[0];
                    asstActType = seller.getString("asstacttype");
                    asstAct = seller.getLong("asstact.id");
                }
            }
        }else if(salerName != null && !"".equals(salerName)){
            //4.境外海关缴款书，用海外销方名称找对应的供应商
            QFilter filter = new QFilter("enable", "=", Boolean.TRUE);
            filter.and("status", "=", "C");
            filter.and("name", "=", salerName);
            DynamicObjectCollection suppliers = BaseDataServiceHelper.queryBaseData(
                    "bd_supplier", orgPk, filter, "id, number, name, entry_bank.bankaccount");
            // An exact name match is tried first, then a full-text "ftlike" match on the same
            // name.
            if(ObjectUtils.isEmpty(suppliers)){
                QFilter filter2 = new QFilter("enable", "=", Boolean.TRUE);
                filter2.and("status", "=", "C");
                filter2.and(new QFilter("name", "ftlike", salerName));
                suppliers = BaseDataServiceHelper.queryBaseData(
                        "bd_supplier", orgPk, filter2, "id, number, name, entry_bank.bankaccount");
            }
            if(!ObjectUtils.isEmpty(suppliers)){
                asstActType = "bd_supplier";
                asstAct = suppliers.toArray(new DynamicObject[0])[0].getLong("id");
            }
        }
        if (asstActType != null || asstAct != null) {
            asstactMap = new HashMap<>();
            // User counterparties get no bank lookup and the map has no acctBank key, so
            // buildHeader sets the receiving account to null.
            if (!"bos_user".equals(asstActType)) {
                // 从往来单位获取银行账号
                if(asstAct != null){
                    DynamicObject asst = BusinessDataServiceHelper.loadSingleFromCache(asstAct, asstActType);
                    DynamicObjectCollection bankColls = asst.getDynamicObjectCollection("entry_bank");
                    if (bankColls != null && bankColls.size() > 0) {
                        //只有一条，直接取；有多条，默认账户优先选择；都没有，取第一条
                        if(bankColls.size() == 1){
                            DynamicObject bankInfo = bankColls.get(0);
                            acctBank = bankInfo.getString("bankaccount");
                        }else{
                            // Among several bank rows the first flagged as default wins, otherwise
                            // the first row: with rows [X, Y(default)] the result is Y, and with
                            // [X, Y] it is X.
                            for(int i = 0; i < bankColls.size(); i++){
                                DynamicObject bankInfo = bankColls.get(i);
                                if(bankInfo.getBoolean("isdefault_bank")){
                                    acctBank = bankInfo.getString("bankaccount");
                                    break;
                                }else{
                                    if(i == 0){
                                        acctBank = bankInfo.getString("bankaccount");
                                    }
                                }
                            }
                        }
                    }
                }
                asstactMap.put("acctBank", acctBank);
            }
            asstactMap.put("asstActType", asstActType);
            asstactMap.put("asstAct", asstAct);
        }
        return asstactMap;
    }


    /**
     * 获取字符串中最后一个既非数字也非指定分隔符的字符位置（不含首字符），没有时返回-1
     *
     * @param txt
     * @param containStr
     * @return
     */
    private int getNumberMaxPosition(String txt, String containStr){
        // Scans from the end down to index 1, skipping digits and, when given, the separator; the
        // first character found is the last one, so max is its index. Index 0 is never checked:
        // "A123" gives -1, and "AB12" gives 1.
        int max = -1;
        if(EmptyUtils.isNotEmpty(txt)){
            for(int i = txt.length()-1;i>0;i--){
                String s = String.valueOf(txt.charAt(i));
                boolean flag = StringUtils.isEmpty(containStr) ? isNumber(s) : (isNumber(s) || StringUtils.equals(containStr , s));
                if(!flag) {
                    if(i>max){
                        max = i;
                    }
                }
            }
        }
        return max;
    }

    /**
     * 利用正则表达式判断字符串是否是数字
     * @param str
     * @return
     */
    private boolean isNumber(String str){
        // Tests a single character against \d, which without flags matches only the ASCII digits 0
        // to 9.
        Pattern pattern = Pattern.compile("\\d+");
        Matcher matcher = pattern.matcher(str);
        if(matcher.matches()){
            return true;
        }
        return false;

    }

    /**
     * 将收集单据上以ext结尾的字段值写入发票扩展字段
     *
     * @param invoiceVOs
     * @param model
     */
    private void invoiceVOPostProcess(List<InvoiceVO> invoiceVOs, IDataModel model){
        //获取单据自定义属性，用于二次开发界面配置
        if(!"ap_invcollect".equals(model.getDataEntityType().getName())){
            return;
        }
        // Only ap_invcollect forms contribute ext fields; every property whose name ends with
        // "ext" is copied with its current value.
        DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
        Map<String, Object> extMap = new HashMap<>(8);
        for(IDataEntityProperty property : properties){
            String name = property.getName();
            if(!name.endsWith("ext")){
                continue;
            }
            extMap.put(name, model.getValue(name));
        }
        // All VOs receive the same map instance, so a change to one VO's ext fields shows on all
        // of them.
        invoiceVOs.forEach( v -> v.setExtFields(extMap));
    }

    /**
     * 初始化发票解析需要的必须参数
     *
     * @param view
     * @param serialNos
     * @return
     */
    private InvoiceResolveParam initInvoiceResolveParam(IFormView view, List<String> serialNos, String actionId){
        // Builds run parameters from the host form. Source bills (payables, payment applies,
        // replacement invoice applies) preset the counterparty, mark the run as collected from a
        // bill and disable saving; other forms supply only org and business type.
        InvoiceResolveParam resolveParam = new InvoiceResolveParam();
        IDataModel model = view.getModel();
        String entityName = model.getDataEntityType().getName();
        if("ap_finapbill".equals(entityName)){
            DynamicObject asstact = (DynamicObject)model.getValue("asstact");
            DynamicObject org = (DynamicObject)model.getValue("org");
            resolveParam.setAsstactType((String)model.getValue("asstacttype"));
            resolveParam.setAsstactId(asstact.getLong("id"));
            resolveParam.setOrgId(org.getLong("id"));
            // The business type follows the counterparty type: supplier means "PUR", anything else
            // "FEE".
            resolveParam.setBizType(("bd_supplier".equals(model.getValue("asstacttype")) ? "PUR" : "FEE"));
            //单据发票归集
            resolveParam.setSrcCollect(true);
            resolveParam.setNeedSave(false);
        }else if("ap_payapply".equals(entityName)){
            DynamicObject org = (DynamicObject)model.getValue("settleorg");
            // Payment applies take counterparty and type from the first row of their entry, and
            // org from the settlement org.
            DynamicObject asstact = (DynamicObject)model.getValue("e_asstact", 0);
            resolveParam.setAsstactType((String)model.getValue("e_asstacttype", 0));
            resolveParam.setAsstactId(asstact.getLong("id"));
            resolveParam.setOrgId(org.getLong("id"));
            resolveParam.setBizType(("bd_supplier".equals(model.getValue("e_asstacttype", 0)) ? "PUR" : "FEE"));
            //单据发票归集
            resolveParam.setSrcCollect(true);
            resolveParam.setNeedSave(false);
        }else if("ap_replaceinvapply".equals(entityName)){
            DynamicObject org = (DynamicObject)model.getValue("org");
            DynamicObject asstact = (DynamicObject)model.getValue("asstact");
            resolveParam.setAsstactType((String)model.getValue("asstacttype"));
            resolveParam.setAsstactId(asstact.getLong("id"));
            resolveParam.setOrgId(org.getLong("id"));
            resolveParam.setBizType(("bd_supplier".equals(model.getValue("asstacttype")) ? "PUR" : "FEE"));
            //单据发票归集
            resolveParam.setSrcCollect(true);
            resolveParam.setNeedSave(false);
        } else{
            DynamicObject org = (DynamicObject)model.getValue("org");
            resolveParam.setOrgId(org.getLong("id"));
            resolveParam.setBizType((String)model.getValue("biztype"));
        }
        Map<String, Long> serialNoMap = new HashMap<>(8);
        // actionId must contain an underscore followed by a numeric id: "import_1001" maps the
        // first serial number to 1001.
        String[] str = actionId.split("_");
        Long pk = Long.valueOf(str[1]);
        serialNoMap.put(serialNos.get(0), pk);
        resolveParam.setSerialNoMap(serialNoMap);
        // The app id is kept for the save permission check in jsonConvertInvoice.
        resolveParam.setAppId(view.getFormShowParameter().getAppId());
        return resolveParam;
    }

    private String getInvoiceSerialNos(Map<String, String> cloudJsonMap){
        // Serial numbers are taken from "msg" when present; otherwise they are joined from the
        // serialNo of each invoiceData element.
        String serialNosStr = cloudJsonMap.get("msg");
        //未直接返回流水号时，从invoiceData中拼接
        if(ObjectUtils.isEmpty(serialNosStr)){
            StringBuilder buf = new StringBuilder();
            logger.info("Invoice4CloudResolveService---传递过来的invoiceData是" + JSON.toJSONString(cloudJsonMap.get("invoiceData")));
            // invoiceData is serialised and parsed again so that any runtime shape, such as maps
            // or lists, becomes a JSONArray of JSONObjects.
            JSONArray invoiceData = JSON.parseArray(JSON.toJSONString(cloudJsonMap.get("invoiceData")));
            if(invoiceData != null && invoiceData.size() > 0){
                for(Object invoiceDatum : invoiceData){
                    JSONObject invoice = (JSONObject) invoiceDatum;
                    if(invoice != null){
                        // Each serial number is followed by a comma, so [A, B] yields "A,B,"; the
                        // trailing comma is dropped later by String.split.
                        String serialNo = invoice.get("serialNo").toString();
                        buf.append(serialNo);
                        buf.append(',');
                    }
                }
                //处理后的发票流水号
                serialNosStr = buf.toString();
            }
        }
        return serialNosStr;
    }
}
