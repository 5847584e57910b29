/*
 * Wraps a payment receipt entity in JavaFX properties so screens can bind to it, and converts it
 * back into an entity. newInstance copies every entity field into observable properties, turning
 * nested clients, currencies, invoice and the bound receipt into their own property objects, and
 * toEntity reverses this into a new or given entity. The two formatted text properties are not
 * bound to the fields they show; they are recomputed each time their accessor is called.
 */
package uz.akfadealer.desktop.app.property;

import java.math.BigDecimal;
import java.util.Date;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import uz.akfadealer.desktop.app.entity.PaymentReceipt;
import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.util.Time;

public class PaymentReceiptProperty extends BaseClientSideProperty {

    /**
     * Returns null for a null entity, so callers can pass optional references straight through.
     * The bound receipt is converted by calling this method again with the flag off, so the chain
     * of binds is followed until a null bind and none of the bound receipts carry created or
     * updated users.
     */
    public static PaymentReceiptProperty newInstance(PaymentReceipt paymentReceipt, boolean withCreatedAndUpdated) {
        if (paymentReceipt == null) return null;
        PaymentReceiptProperty property = new PaymentReceiptProperty();
        property.populateBase(paymentReceipt);
        property.setDate(paymentReceipt.getDate());
        property.setFromClient(DealerClientProperty.newInstance(paymentReceipt.getFromClient(), true, false));
        property.setToClient(DealerClientProperty.newInstance(paymentReceipt.getToClient(), true, false));
        property.setType(paymentReceipt.getType());
        property.setAmount(paymentReceipt.getAmount());
        property.setActionType(paymentReceipt.getActionType());
        property.setInfo(paymentReceipt.getInfo());
        property.setBind(PaymentReceiptProperty.newInstance(paymentReceipt.getBind(), false));
        property.setLastBind(paymentReceipt.isLastBind());
        property.setCurrency(CurrencyProperty.newInstance(paymentReceipt.getCurrency()));
        property.setAltCurrency(CurrencyProperty.newInstance(paymentReceipt.getAltCurrency()));
        property.setCurrencyVal(paymentReceipt.getCurrencyVal());
        property.setAltCurrencyVal(paymentReceipt.getAltCurrencyVal());
        property.setInvoice(InvoiceProperty.newInstance(paymentReceipt.getInvoice(), false, false));
        // Created and updated users are left null unless asked for. toEntity then skips them,
        // because it only copies non-null users.
        if (withCreatedAndUpdated) {
            property.setCreatedUser(DealerUserProperty.newInstance(paymentReceipt.getCreatedUser(), false, false));
            property.setUpdatedUser(DealerUserProperty.newInstance(paymentReceipt.getUpdatedUser(), false, false));
        }
        return property;
    }

    /**
     * Writes into a fresh entity and includes the created and updated users.
     */
    public PaymentReceipt toEntity() {
        return toEntity(new PaymentReceipt(), true);
    }

    /**
     * Scalar fields are always overwritten, even with null. Nested objects are set only when
     * non-null, so a reused entity keeps its old client, invoice, bind or currency where the
     * property holds null.
     */
    public PaymentReceipt toEntity(PaymentReceipt paymentReceipt, boolean updateCreateAndUpdate) {
        baseEntity(paymentReceipt);
        paymentReceipt.setDate(getDate());
        if (getFromClient() != null) paymentReceipt.setFromClient(getFromClient().toEntity());
        if (getToClient() != null) paymentReceipt.setToClient(getToClient().toEntity());
        paymentReceipt.setType(getType());
        paymentReceipt.setAmount(getAmount());
        paymentReceipt.setActionType(getActionType());
        paymentReceipt.setInfo(getInfo());
        // The alternate currency and both rates are written only inside this check. When a
        // currency is present, altCurrency must also be set, because getAltCurrency() is
        // dereferenced here without a null check.
        if (getCurrency() != null) {
            // The sid is stored next to the converted currency entity, so the entity carries both
            // the key and the object.
            paymentReceipt.setCurrencySid(getCurrency().getSid());
            paymentReceipt.setCurrency(getCurrency().toEntity());
            paymentReceipt.setCurrencyVal(getCurrencyVal());

            paymentReceipt.setAltCurrencySid(getAltCurrency().getSid());
            paymentReceipt.setAltCurrency(getAltCurrency().toEntity());
            paymentReceipt.setAltCurrencyVal(getAltCurrencyVal());
        }
        if (getInvoice() != null) paymentReceipt.setInvoice(getInvoice().toEntity());
        if (getBind() != null) paymentReceipt.setBind(getBind().toEntity());
        // A primitive boolean, so false is written when the flag was never set.
        paymentReceipt.setLastBind(isLastBind());
        if (updateCreateAndUpdate) {
            // Users are converted with both flags false, giving shallow user entities.
            if (getCreatedUser() != null) paymentReceipt.setCreatedUser(getCreatedUser().toEntity(false, false));
            if (getUpdatedUser() != null) paymentReceipt.setUpdatedUser(getUpdatedUser().toEntity(false, false));
        }
        return paymentReceipt;
    }

    /**
     * Each field is an observable JavaFX property, so table cells and form controls can bind to it
     * and see changes.
     */
    private ObjectProperty<Date> date = new SimpleObjectProperty<>();
    private ObjectProperty<DealerClientProperty> fromClient = new SimpleObjectProperty<>();
    private ObjectProperty<DealerClientProperty> toClient = new SimpleObjectProperty<>();
    private ObjectProperty<InvoiceProperty> invoice = new SimpleObjectProperty<>();
    private ObjectProperty<PaymentReceipt.Type> type = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> amount = new SimpleObjectProperty<>();
    private ObjectProperty<Byte> actionType = new SimpleObjectProperty<>();
    private ObjectProperty<CurrencyProperty> currency = new SimpleObjectProperty<>();
    private ObjectProperty<CurrencyProperty> altCurrency = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> currencyVal = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> altCurrencyVal = new SimpleObjectProperty<>();
    /**
     * Holds another receipt of the same kind, built recursively by newInstance.
     */
    private ObjectProperty<PaymentReceiptProperty> bind = new SimpleObjectProperty<>();
    private StringProperty info = new SimpleStringProperty();
    private BooleanProperty lastBind = new SimpleBooleanProperty();
    private ObjectProperty<DealerUserProperty> createdUser = new SimpleObjectProperty<>();
    private ObjectProperty<DealerUserProperty> updatedUser = new SimpleObjectProperty<>();

    public Date getDate() {
        return date.get();
    }

    public ObjectProperty<Date> dateProperty() {
        return date;
    }

    public void setDate(Date date) {
        this.date.set(date);
    }

    public DealerClientProperty getFromClient() {
        return fromClient.get();
    }

    public InvoiceProperty getInvoice() {
        return invoice.get();
    }

    public ObjectProperty<InvoiceProperty> invoiceProperty() {
        return invoice;
    }

    public void setInvoice(InvoiceProperty invoice) {
        this.invoice.set(invoice);
    }

    public ObjectProperty<DealerClientProperty> fromClientProperty() {
        return fromClient;
    }

    public void setFromClient(DealerClientProperty fromClient) {
        this.fromClient.set(fromClient);
    }

    public DealerClientProperty getToClient() {
        return toClient.get();
    }

    public ObjectProperty<DealerClientProperty> toClientProperty() {
        return toClient;
    }

    public void setToClient(DealerClientProperty toClient) {
        this.toClient.set(toClient);
    }

    public PaymentReceipt.Type getType() {
        return type.get();
    }

    public ObjectProperty<PaymentReceipt.Type> typeProperty() {
        return type;
    }

    public void setType(PaymentReceipt.Type type) {
        this.type.set(type);
    }

    public BigDecimal getAmount() {
        return amount.get();
    }

    public ObjectProperty<BigDecimal> amountProperty() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount.set(amount);
    }

    public Byte getActionType() {
        return actionType.get();
    }

    public ObjectProperty<Byte> actionTypeProperty() {
        return actionType;
    }

    public void setActionType(Byte actionType) {
        this.actionType.set(actionType);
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

    public PaymentReceiptProperty getBind() {
        return bind.get();
    }

    public ObjectProperty<PaymentReceiptProperty> bindProperty() {
        return bind;
    }

    public void setBind(PaymentReceiptProperty bind) {
        this.bind.set(bind);
    }

    public String getInfo() {
        return info.get();
    }

    public StringProperty infoProperty() {
        return info;
    }

    public void setInfo(String info) {
        this.info.set(info);
    }

    public boolean isLastBind() {
        return lastBind.get();
    }

    public BooleanProperty lastBindProperty() {
        return lastBind;
    }

    public void setLastBind(boolean lastBind) {
        this.lastBind.set(lastBind);
    }

    public DealerUserProperty getCreatedUser() {
        return createdUser.get();
    }

    public ObjectProperty<DealerUserProperty> createdUserProperty() {
        return createdUser;
    }

    public void setCreatedUser(DealerUserProperty createdUser) {
        this.createdUser.set(createdUser);
    }

    public DealerUserProperty getUpdatedUser() {
        return updatedUser.get();
    }

    public ObjectProperty<DealerUserProperty> updatedUserProperty() {
        return updatedUser;
    }

    public void setUpdatedUser(DealerUserProperty updatedUser) {
        this.updatedUser.set(updatedUser);
    }

    public CurrencyProperty getAltCurrency() {
        return altCurrency.get();
    }

    public ObjectProperty<CurrencyProperty> altCurrencyProperty() {
        return altCurrency;
    }

    public void setAltCurrency(CurrencyProperty altCurrency) {
        this.altCurrency.set(altCurrency);
    }

    public BigDecimal getCurrencyVal() {
        return currencyVal.get();
    }

    public ObjectProperty<BigDecimal> currencyValProperty() {
        return currencyVal;
    }

    public void setCurrencyVal(BigDecimal currencyVal) {
        this.currencyVal.set(currencyVal);
    }

    public BigDecimal getAltCurrencyVal() {
        return altCurrencyVal.get();
    }

    public ObjectProperty<BigDecimal> altCurrencyValProperty() {
        return altCurrencyVal;
    }

    public void setAltCurrencyVal(BigDecimal altCurrencyVal) {
        this.altCurrencyVal.set(altCurrencyVal);
    }

    /**
     * Holds the formatted amount. It has no binding to amount or currency, so it goes stale until
     * amountTextProperty() is called again.
     */
    private ReadOnlyStringWrapper amountText = new ReadOnlyStringWrapper();

    public ReadOnlyStringWrapper amountTextProperty() {
        // The value is recomputed on every call from the current amount and currency via
        // CurrencyUtils.toCurrency.
        amountText.setValue(CurrencyUtils.toCurrency(getAmount(), getCurrency()));
        return amountText;
    }

    private ReadOnlyStringWrapper dateText = new ReadOnlyStringWrapper();

    public ReadOnlyStringWrapper dateTextProperty() {
        // Formats the current date as day-month-year, for example 5 March 2024 becomes 05-03-2024.
        // Like amountText, it refreshes only when this accessor is called.
        dateText.setValue(Time.toString(getDate(), "dd-MM-yyyy"));
        return dateText;
    }
}
