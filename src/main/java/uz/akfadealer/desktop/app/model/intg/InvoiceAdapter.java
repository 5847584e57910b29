/*
 * Extends InvoiceDto with a Jackson-mapped tr_id; when the key is absent, the primitive stays 0.
 */
package uz.akfadealer.desktop.app.model.intg;

import com.fasterxml.jackson.annotation.JsonProperty;

public class InvoiceAdapter extends InvoiceDto {

    @JsonProperty("tr_id")
    private long trId;

    public long getTrId() {
        return trId;
    }

    @JsonProperty("tr_id")
    public void setTrId(long trId) {
        this.trId = trId;
    }
}
