/*
 * Holds one payment row of a report in JavaFX properties and derives two display strings from it:
 * the date as two-digit day, month and four-digit year, and the amount formatted with its
 * currency. Each text wrapper is one object whose value is set only inside its accessor. A later
 * setDate, setAmount or setCurrency therefore shows up in the wrapper only when the accessor is
 * called again. A cell that keeps an old wrapper keeps the old text.
 */
package uz.akfadealer.desktop.app.property;

import java.math.BigDecimal;
import java.util.Date;

import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.util.Time;

/**
 * JavaFX row model for one payment in the client and supplier reports. As in ReportInvoiceProperty,
 * the text wrappers are refreshed on each call.
 */
public class ReportPaymentProperty {

    private LongProperty id = new SimpleLongProperty();
    private ObjectProperty<Date> date = new SimpleObjectProperty<>();
    private StringProperty type = new SimpleStringProperty();
    private StringProperty accountName = new SimpleStringProperty();
    private ObjectProperty<BigDecimal> amount = new SimpleObjectProperty<>();
    private ObjectProperty<CurrencyProperty> currency = new SimpleObjectProperty<>();

    public long getId() {
        return id.get();
    }

    public void setId(long id) {
        this.id.set(id);
    }

    public Date getDate() {
        return date.get();
    }

    public void setDate(Date date) {
        this.date.set(date);
    }

    /**
     * type and accountName are handed out as properties so a column can bind to them directly. The
     * other fields are reached only through plain getters.
     */
    public StringProperty typeProperty() {
        return type;
    }

    public void setType(String type) {
        this.type.set(type);
    }

    public StringProperty accountNameProperty() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName.set(accountName);
    }

    public BigDecimal getAmount() {
        return amount.get();
    }

    public void setAmount(BigDecimal amount) {
        this.amount.set(amount);
    }

    public CurrencyProperty getCurrency() {
        return currency.get();
    }

    public void setCurrency(CurrencyProperty currency) {
        this.currency.set(currency);
    }

    /**
     * The text is recomputed from getDate() on each call to dateTextProperty, so the same wrapper
     * comes back with a fresh value each time.
     */
    private ReadOnlyStringWrapper dateText = new ReadOnlyStringWrapper();
    public ReadOnlyStringWrapper dateTextProperty() {
        dateText.setValue(Time.toString(getDate(), "dd-MM-yyyy"));
        return dateText;
    }

    private ReadOnlyStringWrapper amountText = new ReadOnlyStringWrapper();
    public ReadOnlyStringWrapper amountTextProperty() {
        // Amount and currency are read together at call time, so setting one without the other
        // gives text built from the old partner value.
        amountText.setValue(CurrencyUtils.toCurrency(getAmount(), getCurrency()));
        return amountText;
    }
}
