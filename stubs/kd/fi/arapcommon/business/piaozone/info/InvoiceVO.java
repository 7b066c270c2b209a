// Stand-in for the shared library's invoice from the invoice cloud (read from the cloud's JSON).
package kd.fi.arapcommon.business.piaozone.info;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class InvoiceVO {

    private String serialNo;
    private String invoiceType;
    private String invoiceCode;
    private String invoiceNo;
    private Date invoiceDate;
    private String invoiceStatus;
    private String checkStatus;
    private String remark;
    private String buyerName;
    private String buyerTaxNo;
    private String buyerAddressPhone;
    private String buyerAccount;
    private String salerName;
    private String salerTaxNo;
    private String salerAddressPhone;
    private String salerAccount;
    private String deptName;
    private String getOffice;
    private String subject;
    private String payerpartyname;
    private String taxPaidProofNo;
    private Long currencyId;
    private BigDecimal invoiceAmount;
    private BigDecimal invoiceMoney;
    private BigDecimal amount;
    private BigDecimal taxAmount;
    private BigDecimal totalTaxAmount;
    private BigDecimal totalAmount;
    private BigDecimal taxRate;
    private Date dueDate;
    private String payee;
    private String reviewer;
    private String drawer;
    private String originalGraphUrl;
    private String canBeDeduction;
    private String deductionFlag;
    private List<InvoiceItemVO> items;
    private Map<String, Object> extFields;

    public String getSerialNo() {
        return serialNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public String getCheckStatus() {
        return checkStatus;
    }

    public String getRemark() {
        return remark;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public String getBuyerAddressPhone() {
        return buyerAddressPhone;
    }

    public String getBuyerAccount() {
        return buyerAccount;
    }

    public String getSalerName() {
        return salerName;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public String getSalerAddressPhone() {
        return salerAddressPhone;
    }

    public String getSalerAccount() {
        return salerAccount;
    }

    public String getDeptName() {
        return deptName;
    }

    public String getGetOffice() {
        return getOffice;
    }

    public String getSubject() {
        return subject;
    }

    public String getPayerpartyname() {
        return payerpartyname;
    }

    public String getTaxPaidProofNo() {
        return taxPaidProofNo;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public BigDecimal getInvoiceMoney() {
        return invoiceMoney;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public String getPayee() {
        return payee;
    }

    public String getReviewer() {
        return reviewer;
    }

    public String getDrawer() {
        return drawer;
    }

    public String getOriginalGraphUrl() {
        return originalGraphUrl;
    }

    public String getCanBeDeduction() {
        return canBeDeduction;
    }

    public String getDeductionFlag() {
        return deductionFlag;
    }

    public List<InvoiceItemVO> getItems() {
        return items;
    }

    public Map<String, Object> getExtFields() {
        return extFields;
    }

    public void setExtFields(Map<String, Object> extFields) {
        this.extFields = extFields;
    }
}
