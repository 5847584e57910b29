/*
 * Jackson payload for one invoice line. It carries its own cid, invoice_cid and product_id as
 * primitive longs, so missing keys read as 0. Quantities and rate are BigDecimal, which keeps
 * decimal values exact instead of rounding them through double. action_type and status are boxed
 * Integer codes that stay null when absent.
 */
package uz.akfadealer.desktop.app.model.intg;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.math.BigDecimal;

public class InvoiceItemDto implements Serializable {

    @JsonProperty("cid")
    private long cid;

    @JsonProperty("invoice_cid")
    private long invoiceCid;

    @JsonProperty("product_id")
    private long productId;

    /**
     * qty, altQty and actualQty are independent fields; nothing here relates one to another.
     */
    @JsonProperty("qty")
    private BigDecimal qty;

    @JsonProperty("alt_qty")
    private BigDecimal altQty;

    @JsonProperty("actual_qty")
    private BigDecimal actualQty;

    @JsonProperty("rate")
    private BigDecimal rate;

    /**
     * Kept as raw Integer codes rather than enums, so any number is accepted without validation.
     */
    @JsonProperty("action_type")
    private Integer actionType;

    @JsonProperty("status")
    private Integer status;

    public long getCid() {
        return cid;
    }

    public long getInvoiceCid() {
        return invoiceCid;
    }

    public long getProductId() {
        return productId;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public BigDecimal getAltQty() {
        return altQty;
    }

    public BigDecimal getActualQty() {
        return actualQty;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public Integer getActionType() {
        return actionType;
    }

    public Integer getStatus() {
        return status;
    }

    @JsonProperty("cid")
    public void setCid(long cid) {
        this.cid = cid;
    }

    @JsonProperty("invoice_cid")
    public void setInvoiceCid(long invoiceCid) {
        this.invoiceCid = invoiceCid;
    }

    @JsonProperty("product_id")
    public void setProductId(long productId) {
        this.productId = productId;
    }

    @JsonProperty("qty")
    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    @JsonProperty("alt_qty")
    public void setAltQty(BigDecimal altQty) {
        this.altQty = altQty;
    }

    @JsonProperty("actual_qty")
    public void setActualQty(BigDecimal actualQty) {
        this.actualQty = actualQty;
    }

    @JsonProperty("rate")
    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    @JsonProperty("action_type")
    public void setActionType(Integer actionType) {
        this.actionType = actionType;
    }

    @JsonProperty("status")
    public void setStatus(Integer status) {
        this.status = status;
    }
}
