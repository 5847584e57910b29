/*
 * Jackson payload for an invoice with snake_case JSON names and a nested list of InvoiceItemDto
 * lines. Primitive long ids read as 0 when their key is missing, while boxed fields stay null.
 * Serializable lets whole instances, items included, be written with Java serialization as long as
 * every field type is serializable.
 */
package uz.akfadealer.desktop.app.model.intg;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import uz.akfadealer.desktop.app.entity.Invoice;

public class InvoiceDto implements Serializable {

    /**
     * dealerId and cid are primitives, so a missing key gives 0, whereas clientCid is a Long and
     * can stay null.
     */
    @JsonProperty("dealer_id")
    private long dealerId;

    @JsonProperty("cid")
    private long cid;

    @JsonProperty("client_cid")
    private Long clientCid;

    /**
     * The pattern has no milliseconds or zone offset, so milliseconds are dropped on write and the
     * zone depends on the mapper settings.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
    @JsonProperty("date")
    private Date date;

    @JsonProperty("info")
    private String info;

    @JsonProperty("organization_type")
    private Integer organizationType;

    @JsonProperty("type")
    private Integer type;

    /**
     * Jackson matches this enum by constant name by default, and an unknown name fails
     * deserialization unless the mapper is configured otherwise.
     */
    @JsonProperty("process_status")
    private Invoice.ProcessStatus processStatus;

    @JsonProperty("status")
    private Integer status;

    /**
     * The list is null, not empty, when the items key is absent.
     */
    @JsonProperty("items")
    private List<InvoiceItemDto> items;

    public long getDealerId() {
        return dealerId;
    }

    public long getCid() {
        return cid;
    }

    public Long getClientCid() {
        return clientCid;
    }

    public Date getDate() {
        return date;
    }

    public String getInfo() {
        return info;
    }

    public Integer getOrganizationType() {
        return organizationType;
    }

    public Integer getType() {
        return type;
    }

    public Invoice.ProcessStatus getProcessStatus() {
        return processStatus;
    }

    public Integer getStatus() {
        return status;
    }

    public List<InvoiceItemDto> getItems() {
        return items;
    }

    @JsonProperty("dealer_id")
    public void setDealerId(long dealerId) {
        this.dealerId = dealerId;
    }

    @JsonProperty("cid")
    public void setCid(long cid) {
        this.cid = cid;
    }

    @JsonProperty("client_cid")
    public void setClientCid(Long clientCid) {
        this.clientCid = clientCid;
    }

    /**
     * The setter repeats the field's format, so parsing uses the same pattern as writing.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
    @JsonProperty("date")
    public void setDate(Date date) {
        this.date = date;
    }

    @JsonProperty("info")
    public void setInfo(String info) {
        this.info = info;
    }

    @JsonProperty("organization_type")
    public void setOrganizationType(Integer organizationType) {
        this.organizationType = organizationType;
    }

    @JsonProperty("type")
    public void setType(Integer type) {
        this.type = type;
    }

    @JsonProperty("process_status")
    public void setProcessStatus(Invoice.ProcessStatus processStatus) {
        this.processStatus = processStatus;
    }

    @JsonProperty("status")
    public void setStatus(Integer status) {
        this.status = status;
    }

    @JsonProperty("items")
    public void setItems(List<InvoiceItemDto> items) {
        this.items = items;
    }
}
