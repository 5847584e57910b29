/*
 * Holds two quantity values and an existence flag for a product setting, and chooses which
 * quantity applies.
 */
package uz.akfadealer.desktop.app.property;

import java.math.BigDecimal;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

public class ProductSettingProperty extends BaseServerProperty {

    private ObjectProperty<BigDecimal> qty = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> cqty = new SimpleObjectProperty<>();
    private BooleanProperty exist = new SimpleBooleanProperty();

    public ProductSettingProperty() {
    }

    /**
     * exist keeps false, the default value of SimpleBooleanProperty.
     */
    public ProductSettingProperty(long sid, BigDecimal qty, BigDecimal cqty) {
        setSid(sid);
        setQty(qty);
        setCqty(cqty);
    }

    public BigDecimal getQty() {
        return qty.get();
    }

    public ObjectProperty<BigDecimal> qtyProperty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty.set(qty);
    }

    public BigDecimal getCqty() {
        return cqty.get();
    }

    public ObjectProperty<BigDecimal> cqtyProperty() {
        return cqty;
    }

    public void setCqty(BigDecimal cqty) {
        this.cqty.set(cqty);
    }

    public boolean isExist() {
        return exist.get();
    }

    public BooleanProperty existProperty() {
        return exist;
    }

    public void setExist(boolean exist) {
        this.exist.set(exist);
    }

    /**
     * Prefers qty only when it is above zero, then cqty, then zero. Example: qty 0 with cqty 5
     * gives 5; qty 3 gives 3 whatever cqty is; both null give 0.
     */
    public BigDecimal getQtyValue() {
        if (getQty() != null && getQty().compareTo(BigDecimal.ZERO) > 0) return getQty();
        if (getCqty() != null) return getCqty();
        return BigDecimal.ZERO;
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }
}
