/*
 * Holds a limit for an id and currency pair. equals and hashCode use only id and currencySid, so
 * two models that differ only in limit are equal and collapse into one entry in a HashSet or map
 * key.
 */
package uz.akfadealer.desktop.app.model;

import java.math.BigDecimal;
import java.util.Objects;

public class DebtModel {
    private Long id;
    private Long currencySid;
    private BigDecimal limit;

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null, so equals(null) returns false without throwing.
        if (!(obj instanceof DebtModel)) return false;
        DebtModel debtObj = (DebtModel) obj;
        return Objects.equals(debtObj.getId(), getId())
                && Objects.equals(debtObj.getCurrencySid(), getCurrencySid());
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, currencySid);
    }

    @Override
    public String toString() {
        // Produces single-quoted text such as {'currencySid' : 2, 'id' : 5, 'limit' :100}; a null
        // field prints as null.
        return "{'currencySid' : " + currencySid +
                ", 'id' : " + id +
                ", 'limit' :" + limit +'}';

    }

    public Long getId() {
        return id;
    }

    public Long getCurrencySid() {
        return currencySid;
    }

    public BigDecimal getLimit() {
        return limit;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setCurrencySid(Long currencySid) {
        this.currencySid = currencySid;
    }

    public void setLimit(BigDecimal limit) {
        this.limit = limit;
    }

    public DebtModel(Long id, Long currencySid, BigDecimal limit) {
        this.id = id;
        this.currencySid = currencySid;
        this.limit = limit;
    }

    public DebtModel() {
    }
}
