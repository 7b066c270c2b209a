/*
 * Carries the settings of one run that turns cloud invoices into received-invoice documents, each
 * field behind a plain getter and setter with no checks. Only userId has a default: it is read
 * from RequestContext when the object is built, so the current user must be set before
 * construction, and setUserId can still replace it. toString prints all eleven fields.
 */
package kd.fi.ap.business.pojo;

import java.util.Map;

import kd.bos.context.RequestContext;

/**
 * Parameters of one run that turns cloud invoices into received-invoice documents.
 */
public class InvoiceResolveParam {

    private long orgId;
    // the import path never sets the user, so it starts as the request's current user
    private long userId = RequestContext.get().getCurrUserId();
    private String bizType;
    private String asstactType;
    private long asstactId;
    private boolean needSave;
    private String appId;
    private Map<String, Long> serialNoMap;
    /**
     * A boxed Long, so unlike orgId and asstactId it can stay null.
     */
    private Long invoiceId;
    private boolean srcCollect;
    private String invoiceOrigin;

    public long getOrgId() {
        return orgId;
    }

    /**
     * Takes a primitive, so a caller that passes a null Long, such as an unboxed primary key, gets
     * NullPointerException before this runs.
     */
    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public String getAsstactType() {
        return asstactType;
    }

    public void setAsstactType(String asstactType) {
        this.asstactType = asstactType;
    }

    public long getAsstactId() {
        return asstactId;
    }

    public void setAsstactId(long asstactId) {
        this.asstactId = asstactId;
    }

    /**
     * False until set; HostExample sets it so genInvoice stores the invoices it builds.
     */
    public boolean isNeedSave() {
        return needSave;
    }

    public void setNeedSave(boolean needSave) {
        this.needSave = needSave;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Null until set, and the getter hands back the stored map itself, so changes a caller makes
     * to it show here too.
     */
    public Map<String, Long> getSerialNoMap() {
        return serialNoMap;
    }

    public void setSerialNoMap(Map<String, Long> serialNoMap) {
        this.serialNoMap = serialNoMap;
    }

    public Long getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(Long invoiceId) {
        this.invoiceId = invoiceId;
    }

    public boolean isSrcCollect() {
        return srcCollect;
    }

    public void setSrcCollect(boolean srcCollect) {
        this.srcCollect = srcCollect;
    }

    public String getInvoiceOrigin() {
        return invoiceOrigin;
    }

    public void setInvoiceOrigin(String invoiceOrigin) {
        this.invoiceOrigin = invoiceOrigin;
    }

    @Override
    public String toString() {
        return "InvoiceResolveParam{orgId=" + orgId + ", userId=" + userId + ", bizType=" + bizType
                + ", asstactType=" + asstactType + ", asstactId=" + asstactId + ", needSave=" + needSave
                + ", appId=" + appId + ", serialNoMap=" + serialNoMap + ", invoiceId=" + invoiceId
                + ", srcCollect=" + srcCollect + ", invoiceOrigin=" + invoiceOrigin + "}";
    }
}
