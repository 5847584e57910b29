/*
 * Wraps a Tcurrency in observable properties for the desktop UI and rebuilds entities from it.
 * newInstance fills the base server fields, then code, front, current and description. toEntity
 * writes the base fields and then the same four back. The class also acts as a MyComboBoxObject,
 * supplying its code as its name.
 */
package uz.akfadealer.desktop.app.property;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import uz.akfadealer.desktop.app.entity.Tcurrency;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxObject;

public class CurrencyProperty extends BaseServerProperty implements MyComboBoxObject {

    /**
     * Returns null for a null entity, so callers such as the rate mapping can pass optional
     * currency references without checking them first.
     */
    public static CurrencyProperty newInstance(Tcurrency currency) {
        if (currency == null) {
            return null;
        }
        CurrencyProperty property = new CurrencyProperty();
        property.populateBase(currency);
        property.setCode(currency.getCode());
        property.setFront(currency.isFront());
        property.setCurrent(currency.isCurrent());
        property.setDescription(currency.getDescription());
        return property;
    }

    /**
     * Builds a new Tcurrency on every call, so the result is a separate instance from any entity
     * this property was built from.
     */
    public Tcurrency toEntity() {
        return toEntity(new Tcurrency());
    }

    public Tcurrency toEntity(Tcurrency currency) {
        if (currency == null) {
            return null;
        }
        // Base fields are written first; the currency fields that follow are separate setters and
        // do not overlap with them.
        baseEntity(currency);
        currency.setCode(getCode());
        currency.setFront(isFront());
        currency.setCurrent(isCurrent());
        currency.setDescription(getDescription());
        return currency;
    }

    private StringProperty code = new SimpleStringProperty();
    private StringProperty description = new SimpleStringProperty();
    private BooleanProperty current = new SimpleBooleanProperty();
    private BooleanProperty front = new SimpleBooleanProperty();

    public String getCode() {
        return code.get();
    }

    public StringProperty codeProperty() {
        return code;
    }

    public void setCode(String code) {
        this.code.set(code);
    }

    public String getDescription() {
        return description.get();
    }

    public StringProperty descriptionProperty() {
        return description;
    }

    public void setDescription(String description) {
        this.description.set(description);
    }

    public boolean isCurrent() {
        return current.get();
    }

    public BooleanProperty currentProperty() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current.set(current);
    }

    public boolean isFront() {
        return front.get();
    }

    public BooleanProperty frontProperty() {
        return front;
    }

    public void setFront(Boolean front) {
        // Null is stored as false because the underlying boolean property holds only a primitive.
        this.front.set(front != null && front);
    }

    public boolean equalsCurrency(CurrencyProperty currency) {
        // Compares by sid only, so two unsaved currencies, both with sid 0, count as the same
        // currency.
        return currency != null && currency.getSid() == getSid();
    }

    @Override
    public String nameWithLocale() {
        return getCode();
    }

}
