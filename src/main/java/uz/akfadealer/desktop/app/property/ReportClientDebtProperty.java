/*
 * Holds one row of a client debt report as observable JavaFX properties for table binding. Each
 * numeric column has a plain getter, setter and property accessor. A matching get…TextProperty
 * method turns its current value into display text through CurrencyUtils. The share columns get a
 * trailing "%", and the sale count is turned into text directly. The class has no conversion to or
 * from entities. Callers fill it through the setters and then read the text properties.
 */
package uz.akfadealer.desktop.app.property;

import java.math.BigDecimal;

import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import uz.akfadealer.desktop.common.util.CurrencyUtils;

/**
 * Only a row holder: no value here is computed from another. The totals and shares arrive already
 * computed through the setters.
 */
public class ReportClientDebtProperty {

    /**
     * A primitive long property, so an unset id reads as 0, not null.
     */
    private LongProperty id = new SimpleLongProperty();
    private StringProperty printableName = new SimpleStringProperty();
    /**
     * The f-prefixed debt and share pair mirrors the t-prefixed pair further down. Both are
     * rendered the same way, the share with a "%" suffix.
     */
    private ObjectProperty<BigDecimal> fDebt = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> fShareOfDebt = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> saleAmount = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> returnAmount = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> saleWithReturn = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> shareOfSaleWithReturn = new SimpleObjectProperty<>();
    /**
     * Kept as an object property rather than IntegerProperty, so the count can stay null until it
     * is set.
     */
    private ObjectProperty<Integer> saleWithReturnCount = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> paymentWithReturn = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> tDebt = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> tShareOfDebt = new SimpleObjectProperty<>();

    public long getId() {
        return id.get();
    }

    public LongProperty idProperty() {
        return id;
    }

    public void setId(long id) {
        this.id.set(id);
    }

    public String getPrintableName() {
        return printableName.get();
    }

    public StringProperty printableNameProperty() {
        return printableName;
    }

    public void setPrintableName(String printableName) {
        this.printableName.set(printableName);
    }

    /**
     * The lowercase f after get and set keeps these accessors matching the field names fDebt and
     * fShareOfDebt as written.
     */
    public BigDecimal getfDebt() {
        return fDebt.get();
    }

    public ObjectProperty<BigDecimal> fDebtProperty() {
        return fDebt;
    }

    public void setfDebt(BigDecimal fDebt) {
        this.fDebt.set(fDebt);
    }

    public BigDecimal getfShareOfDebt() {
        return fShareOfDebt.get();
    }

    public ObjectProperty<BigDecimal> fShareOfDebtProperty() {
        return fShareOfDebt;
    }

    public void setfShareOfDebt(BigDecimal fShareOfDebt) {
        this.fShareOfDebt.set(fShareOfDebt);
    }

    public BigDecimal getSaleAmount() {
        return saleAmount.get();
    }

    public ObjectProperty<BigDecimal> saleAmountProperty() {
        return saleAmount;
    }

    public void setSaleAmount(BigDecimal saleAmount) {
        this.saleAmount.set(saleAmount);
    }

    public BigDecimal getReturnAmount() {
        return returnAmount.get();
    }

    public ObjectProperty<BigDecimal> returnAmountProperty() {
        return returnAmount;
    }

    public void setReturnAmount(BigDecimal returnAmount) {
        this.returnAmount.set(returnAmount);
    }

    public BigDecimal getSaleWithReturn() {
        return saleWithReturn.get();
    }

    public ObjectProperty<BigDecimal> saleWithReturnProperty() {
        return saleWithReturn;
    }

    public void setSaleWithReturn(BigDecimal saleWithReturn) {
        this.saleWithReturn.set(saleWithReturn);
    }

    public BigDecimal getShareOfSaleWithReturn() {
        return shareOfSaleWithReturn.get();
    }

    public ObjectProperty<BigDecimal> shareOfSaleWithReturnProperty() {
        return shareOfSaleWithReturn;
    }

    public void setShareOfSaleWithReturn(BigDecimal shareOfSaleWithReturn) {
        this.shareOfSaleWithReturn.set(shareOfSaleWithReturn);
    }

    public Integer getSaleWithReturnCount() {
        return saleWithReturnCount.get();
    }

    public ObjectProperty<Integer> saleWithReturnCountProperty() {
        return saleWithReturnCount;
    }

    public void setSaleWithReturnCount(Integer saleWithReturnCount) {
        this.saleWithReturnCount.set(saleWithReturnCount);
    }

    public BigDecimal getPaymentWithReturn() {
        return paymentWithReturn.get();
    }

    public ObjectProperty<BigDecimal> paymentWithReturnProperty() {
        return paymentWithReturn;
    }

    public void setPaymentWithReturn(BigDecimal paymentWithReturn) {
        this.paymentWithReturn.set(paymentWithReturn);
    }

    public BigDecimal gettDebt() {
        return tDebt.get();
    }

    public ObjectProperty<BigDecimal> tDebtProperty() {
        return tDebt;
    }

    public void settDebt(BigDecimal tDebt) {
        this.tDebt.set(tDebt);
    }

    public BigDecimal gettShareOfDebt() {
        return tShareOfDebt.get();
    }

    public ObjectProperty<BigDecimal> tShareOfDebtProperty() {
        return tShareOfDebt;
    }

    public void settShareOfDebt(BigDecimal tShareOfDebt) {
        this.tShareOfDebt.set(tShareOfDebt);
    }

    /**
     * Builds a new wrapper on each call, holding the text of fDebt at that moment. The returned
     * value is a snapshot: it does not follow later changes to fDebt, so a cell must call it again
     * to refresh.
     */
    public ReadOnlyStringWrapper getFDebtTextProperty() {
        ReadOnlyStringWrapper readOnlyStringWrapper = new ReadOnlyStringWrapper();
        readOnlyStringWrapper.setValue(CurrencyUtils.toAmount(getfDebt()));
        return readOnlyStringWrapper;
    }

    /**
     * Appends "%" to the amount text. For example, a share of 12.5 shows as
     * CurrencyUtils.toAmount(12.5) followed by "%". The value itself is not scaled by 100 here, so
     * it must already be a percentage.
     */
    public ReadOnlyStringWrapper getFShareOfDebtTextProperty() {
        ReadOnlyStringWrapper readOnlyStringWrapper = new ReadOnlyStringWrapper();
        readOnlyStringWrapper.setValue(CurrencyUtils.toAmount(getfShareOfDebt()) + "%");
        return readOnlyStringWrapper;
    }

    public ReadOnlyStringWrapper getSaleAmountTextProperty() {
        ReadOnlyStringWrapper readOnlyStringWrapper = new ReadOnlyStringWrapper();
        readOnlyStringWrapper.setValue(CurrencyUtils.toAmount(getSaleAmount()));
        return readOnlyStringWrapper;
    }

    public ReadOnlyStringWrapper getReturnAmountTextProperty() {
        ReadOnlyStringWrapper readOnlyStringWrapper = new ReadOnlyStringWrapper();
        readOnlyStringWrapper.setValue(CurrencyUtils.toAmount(getReturnAmount()));
        return readOnlyStringWrapper;
    }

    public ReadOnlyStringWrapper getSaleWithReturnTextProperty() {
        ReadOnlyStringWrapper readOnlyStringWrapper = new ReadOnlyStringWrapper();
        readOnlyStringWrapper.setValue(CurrencyUtils.toAmount(getSaleWithReturn()));
        return readOnlyStringWrapper;
    }

    /**
     * Same percent rendering as the f share: the amount text of the stored share plus "%".
     */
    public ReadOnlyStringWrapper getShareOfSaleWithReturnTextProperty() {
        ReadOnlyStringWrapper readOnlyStringWrapper = new ReadOnlyStringWrapper();
        readOnlyStringWrapper.setValue(CurrencyUtils.toAmount(getShareOfSaleWithReturn()) + "%");
        return readOnlyStringWrapper;
    }

    /**
     * Uses String.valueOf rather than CurrencyUtils because the value is a count, not money. A
     * null count shows as the text "null".
     */
    public ReadOnlyStringWrapper getSaleWithReturnCountTextProperty() {
        ReadOnlyStringWrapper readOnlyStringWrapper = new ReadOnlyStringWrapper();
        readOnlyStringWrapper.setValue(String.valueOf(getSaleWithReturnCount()));
        return readOnlyStringWrapper;
    }

    public ReadOnlyStringWrapper getPaymentWithReturnTextProperty() {
        ReadOnlyStringWrapper readOnlyStringWrapper = new ReadOnlyStringWrapper();
        readOnlyStringWrapper.setValue(CurrencyUtils.toAmount(getPaymentWithReturn()));
        return readOnlyStringWrapper;
    }

    /**
     * The t-prefixed debt column, formatted like fDebt and like the other amount snapshots.
     */
    public ReadOnlyStringWrapper getTDebtTextProperty() {
        ReadOnlyStringWrapper readOnlyStringWrapper = new ReadOnlyStringWrapper();
        readOnlyStringWrapper.setValue(CurrencyUtils.toAmount(gettDebt()));
        return readOnlyStringWrapper;
    }

    /**
     * The t-prefixed share column, with "%" appended like the other share texts.
     */
    public ReadOnlyStringWrapper getTShareOfDebtTextProperty() {
        ReadOnlyStringWrapper readOnlyStringWrapper = new ReadOnlyStringWrapper();
        readOnlyStringWrapper.setValue(CurrencyUtils.toAmount(gettShareOfDebt()) + "%");
        return readOnlyStringWrapper;
    }

}
