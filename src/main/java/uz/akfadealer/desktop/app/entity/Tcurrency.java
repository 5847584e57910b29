package uz.akfadealer.desktop.app.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

import uz.akfadealer.desktop.app.entity.base.BaseServerEntity;

/**
 * Currency fed by the server; front tells whether the symbol is printed before the amount.
 */
@Entity
@Table(name = "t_currency")
public class Tcurrency extends BaseServerEntity {

    private String code;

    private String description;

    private Boolean current;

    private Boolean front;

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    // A null column counts as false.
    public boolean isCurrent() {
        return Boolean.TRUE.equals(current);
    }

    /**
     * Unlike isCurrent, this returns the raw column value, so a null reaches the caller.
     */
    public Boolean isFront() {
        return front;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCurrent(Boolean current) {
        this.current = current;
    }

    public void setFront(Boolean front) {
        this.front = front;
    }
}
