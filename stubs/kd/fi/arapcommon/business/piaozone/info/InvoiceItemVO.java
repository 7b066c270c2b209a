// Stand-in for the shared library's invoice line from the invoice cloud (read from the cloud's JSON).
package kd.fi.arapcommon.business.piaozone.info;

import java.math.BigDecimal;

public class InvoiceItemVO {

    private Integer seq;
    private String goodsCode;
    private String goodsName;
    private String specModel;
    private String unit;
    private BigDecimal num;
    private BigDecimal unitPrice;
    private BigDecimal netPrice;
    private BigDecimal detailAmount;
    private BigDecimal taxRate;
    private BigDecimal taxAmount;
    private String discountType;
    private BigDecimal discountAmt;

    public Integer getSeq() {
        return seq;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public String getSpecModel() {
        return specModel;
    }

    public String getUnit() {
        return unit;
    }

    public BigDecimal getNum() {
        return num;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public BigDecimal getNetPrice() {
        return netPrice;
    }

    public void setNetPrice(BigDecimal netPrice) {
        this.netPrice = netPrice;
    }

    public BigDecimal getDetailAmount() {
        return detailAmount;
    }

    public void setDetailAmount(BigDecimal detailAmount) {
        this.detailAmount = detailAmount;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public String getDiscountType() {
        return discountType;
    }

    public BigDecimal getDiscountAmt() {
        return discountAmt;
    }

    public void setDiscountAmt(BigDecimal discountAmt) {
        this.discountAmt = discountAmt;
    }
}
