/*
 * Holds one invoice row for a report as JavaFX properties (id, document date, creation timestamp,
 * total and currency) and exposes formatted text for each display column. The text wrappers are
 * fields reused across calls: each accessor recomputes its value from the current properties and
 * returns the same wrapper, so anything bound to it updates only when the accessor runs again.
 */
package uz.akfadealer.desktop.app.property;

import java.math.BigDecimal;
import java.util.Date;

import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;

import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.util.Time;

public class ReportInvoiceProperty {
    
    private LongProperty id = new SimpleLongProperty();
    /**
     * date supplies the day that is shown and created supplies the time of day, so the combined
     * text can mix two different Date values.
     */
    private ObjectProperty<Date> date = new SimpleObjectProperty();
    private ObjectProperty<Date> created = new SimpleObjectProperty();
    private ObjectProperty<BigDecimal> total = new SimpleObjectProperty();
    private ObjectProperty<CurrencyProperty> currency = new SimpleObjectProperty<>();

    public long getId() {
        return id.get();
    }
    
    public CurrencyProperty getCurrency() {
        return currency.get();
    }

    public ObjectProperty<CurrencyProperty> currencyProperty() {
        return currency;
    }

    public void setCurrency(CurrencyProperty currency) {
        this.currency.set(currency);
    }

    public LongProperty idProperty() {
        return id;
    }
    
    public void setId(long id) {
        this.id.set(id);
    }
    
    public Date getDate() {
        return date.get();
    }

    public ObjectProperty<Date> dateProperty() {
        return date;
    }

    public void setDate(Date date) {
        this.date.set(date);
    }

    public BigDecimal getTotal() {
        return total.get();
    }

    public ObjectProperty<BigDecimal> totalProperty() {
        return total;
    }
    
    public void setTotal(BigDecimal total) {
        this.total.set(total);
    }

    public Date getCreated() {
        return created.get();
    }

    public ObjectProperty<Date> createdProperty() {
        return created;
    }

    public void setCreated(Date created) {
        this.created.set(created);
    }
    
    /**
     * Day text in day-month-year order taken from date, rewritten on every call to
     * dateTextProperty.
     */
    private ReadOnlyStringWrapper dateText = new ReadOnlyStringWrapper();
    public ReadOnlyStringWrapper dateTextProperty() {
        dateText.setValue(Time.toString(getDate(), "dd-MM-yyyy"));
        return dateText;
    }
    
    /**
     * Joins the day and time texts with two spaces; calling it also refreshes dateText and
     * timeText as a side effect.
     */
    private ReadOnlyStringWrapper dateTimeText = new ReadOnlyStringWrapper();
    public ReadOnlyStringWrapper dateTimeTextProperty() {
        dateTimeText.setValue(dateTextProperty().getValue() + "  " + timeTextProperty().getValue());
        return dateTimeText;
    }
    
    /**
     * Hours and minutes taken from created rather than from date.
     */
    private ReadOnlyStringWrapper timeText = new ReadOnlyStringWrapper();
    public ReadOnlyStringWrapper timeTextProperty() {
        timeText.setValue(Time.toString(getCreated(), "HH:mm"));
        return timeText;
    }
    
    /**
     * Total formatted with the row's currency, the same formatting the group report uses for its
     * total.
     */
    private ReadOnlyStringWrapper totalText = new ReadOnlyStringWrapper();
    public ReadOnlyStringWrapper totalTextProperty() {
        totalText.setValue(CurrencyUtils.toCurrency(getTotal(), getCurrency()));
        return totalText;
    }
}
