/*
 * Wraps an Invoice entity in JavaFX observable properties so screens can bind to its fields, and
 * copies the values back into an entity. The two static factories fill the properties from the
 * entity. Flags decide whether line items, payment receipts and the created and updated users are
 * also converted. toEntity writes the scalar fields, client and users back, but not items,
 * receipts, payment status or orderId. The money totals and the validity flag are built lazily on
 * first access and stay bound to the items list, so they follow later edits.
 */
package uz.akfadealer.desktop.app.property;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.fxmisc.easybind.EasyBind;

import uz.akfadealer.desktop.app.entity.Invoice;
import uz.akfadealer.desktop.common.entity.EntityStatus;
import uz.akfadealer.desktop.common.util.BigDecimalUtils;
import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxObject;

public class InvoiceProperty extends BaseClientSideProperty implements MyComboBoxObject {

    /**
     * Returns null for a null entity. The client is always converted with the flags (true, false),
     * whatever the arguments are. This variant never sets invoicePaymentStatus or payment
     * receipts, so those stay at their defaults of null and an empty list.
     */
    public static InvoiceProperty newInstance(
            Invoice event,
            boolean nested,
            boolean createdAndUpdated) {
        if (event == null) {
            return null;
        }
        var p = new InvoiceProperty();
        p.populateBase(event);
        p.setType(event.getType());
        p.setClient(DealerClientProperty.newInstance(event.getClient(), true, false));
        p.setDate(event.getDate());
        p.setInfo(event.getInfo());
        p.setOrganizationType(event.getOrganizationType());
        p.setProcessStatus(event.getProcessStatus());
        p.setDiscountCard(event.getDiscountCard());
        if (nested) {
            List<InvoiceItemProperty> itemProperties = new ArrayList<>();
            // Each item is converted with its nested flag set to true. When nested is requested,
            // event.getItems() must not be null, or forEach throws.
            event.getItems().forEach(invoiceItem -> itemProperties.add(InvoiceItemProperty.newInstance(invoiceItem, true)));
            p.setItems(itemProperties);
        }
        if (createdAndUpdated) {
            p.setCreatedUser(DealerUserProperty.newInstance(event.getCreatedUser(), false, false));
            p.setUpdatedUser(DealerUserProperty.newInstance(event.getUpdatedUser(), false, false));
        }
        return p;
    }

    /**
     * Same as the factory above, plus a caller-supplied payment status and, when payment is true,
     * the entity's receipts.
     */
    public static InvoiceProperty newInstance(
            Invoice event,
            boolean nested,
            boolean createdAndUpdated,
            boolean payment,
            InvoicePaymentStatus invoicePaymentStatus) {
        if (event == null) {
            return null;
        }
        var p = new InvoiceProperty();
        p.populateBase(event);
        p.setType(event.getType());
        p.setClient(DealerClientProperty.newInstance(event.getClient(), true, false));
        p.setDate(event.getDate());
        p.setInfo(event.getInfo());
        p.setOrganizationType(event.getOrganizationType());
        p.setProcessStatus(event.getProcessStatus());
        p.setDiscountCard(event.getDiscountCard());
        p.setInvoicePaymentStatus(invoicePaymentStatus);
        if (nested) {
            List<InvoiceItemProperty> itemProperties = new ArrayList<>();
            event.getItems().forEach(invoiceItem -> itemProperties.add(InvoiceItemProperty.newInstance(invoiceItem, true)));
            p.setItems(itemProperties);
        }
        if (payment) {
            // Receipts are collected in a HashSet. Entries equal by equals() collapse into one,
            // and the list order afterwards follows hash iteration rather than the entity's order.
            Set<PaymentReceiptProperty> paymentProperty = new HashSet<>();
            event.getPaymentReceipts().forEach(p1 -> {
                // DELETED and PASSIVE receipts are dropped. A receipt whose status is null is
                // kept, because EnumSet.contains(null) returns false.
                var deletedSet = EnumSet.of(EntityStatus.DELETED, EntityStatus.PASSIVE);
                if (!deletedSet.contains(p1.getStatus()))
                    paymentProperty.add(PaymentReceiptProperty.newInstance(p1, true));
            });
            p.setPaymentReceipts(paymentProperty);
        }
        if (createdAndUpdated) {
            p.setCreatedUser(DealerUserProperty.newInstance(event.getCreatedUser(), false, false));
            p.setUpdatedUser(DealerUserProperty.newInstance(event.getUpdatedUser(), false, false));
        }
        return p;
    }

    /**
     * Builds a fresh Invoice and includes the created and updated users.
     */
    public Invoice toEntity() {
        return toEntity(new Invoice(), true);
    }

    /**
     * Writes into the given entity and returns that same instance. When client or a user is null,
     * the entity's existing value is left untouched rather than cleared. That matters when an
     * already loaded entity is reused.
     */
    public Invoice toEntity(Invoice event, boolean createdAndUpdated) {
        baseEntity(event);
        event.setDate(this.getDate());
        if (this.getClient() != null)
            event.setClient(this.getClient().toEntity());
        event.setType(this.getType());
        event.setDiscountCard(this.getDiscountCard());
        event.setInfo(this.getInfo());
        event.setOrganizationType(this.getOrganizationType());
        event.setProcessStatus(this.getProcessStatus());
        if (createdAndUpdated) {
            if (this.getCreatedUser() != null)
                event.setCreatedUser(this.getCreatedUser().toEntity(false, false));
            if (this.getUpdatedUser() != null)
                event.setUpdatedUser(this.getUpdatedUser().toEntity(false, false));
        }
        return event;
    }

    /**
     * Not derived from the receipts anywhere in this class. It holds whatever the second factory
     * or the setter put there.
     */
    public enum InvoicePaymentStatus {
        UNPAID,
        PARTIALLY_PAID,
        PAID,
        OVERPAID,
    }

    //Properties
    private ObjectProperty<Date> date = new SimpleObjectProperty<>();
    private ObjectProperty<Invoice.Type> type = new SimpleObjectProperty<>();
    private ObjectProperty<InvoicePaymentStatus> invoicePaymentStatus = new SimpleObjectProperty<>();
    private ObjectProperty<DealerClientProperty> client = new SimpleObjectProperty<>();
    private StringProperty discountCard = new SimpleStringProperty();
    private ObjectProperty<DealerUserProperty> createdUser = new SimpleObjectProperty<>();
    private ObjectProperty<DealerUserProperty> updatedUser = new SimpleObjectProperty<>();
    private StringProperty info = new SimpleStringProperty();
    private ObjectProperty<Invoice.OrganizationType> organizationType = new SimpleObjectProperty<>();
    private ObjectProperty<Invoice.ProcessStatus> processStatus = new SimpleObjectProperty<>();
    /**
     * Both lists start as empty observable lists, so getItems() and getPaymentReceipt() do not
     * return null unless a null list is set explicitly.
     */
    private ListProperty<InvoiceItemProperty> items = new SimpleListProperty<>(FXCollections.observableArrayList());
    private ListProperty<PaymentReceiptProperty> paymentReceipt = new SimpleListProperty<>(FXCollections.observableArrayList());
    /**
     * Neither factory fills orderId, and toEntity does not write it. It is only reachable through
     * its accessors.
     */
    private ObjectProperty<Long> orderId = new SimpleObjectProperty<>();
    /**
     * These four wrappers stay null until their accessor is first called. Each accessor then
     * creates its binding once and reuses it.
     */
    private ReadOnlyObjectWrapper<BigDecimal> productTotal;
    private ReadOnlyObjectWrapper<BigDecimal> discountTotal;
    private ReadOnlyObjectWrapper<BigDecimal> discountCardTotal;
    private ReadOnlyObjectWrapper<BigDecimal> productTotalWithDifference;

    public Date getDate() {
        return date.get();
    }

    public ObjectProperty<Date> dateProperty() {
        return date;
    }

    public void setDate(Date date) {
        this.date.set(date);
    }

    public Invoice.Type getType() {
        return type.get();
    }

    public ObjectProperty<Invoice.Type> typeProperty() {
        return type;
    }

    public void setType(Invoice.Type type) {
        this.type.set(type);
    }

    public InvoicePaymentStatus getInvoicePaymentStatus() {
        return invoicePaymentStatus.get();
    }

    public ObjectProperty<InvoicePaymentStatus> invoicePaymentStatusProperty() {
        return invoicePaymentStatus;
    }

    public void setInvoicePaymentStatus(InvoicePaymentStatus invoicePaymentStatus) {
        this.invoicePaymentStatus.set(invoicePaymentStatus);
    }

    public DealerClientProperty getClient() {
        return client.get();
    }

    public ObjectProperty<DealerClientProperty> clientProperty() {
        return client;
    }

    public void setClient(DealerClientProperty client) {
        this.client.set(client);
    }

    public String getDiscountCard() {
        return discountCard.get();
    }

    public StringProperty discountCardProperty() {
        return discountCard;
    }

    public void setDiscountCard(String discountCard) {
        this.discountCard.set(discountCard);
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

    public String getInfo() {
        return info.get();
    }

    public StringProperty infoProperty() {
        return info;
    }

    public void setInfo(String info) {
        this.info.set(info);
    }

    public Invoice.OrganizationType getOrganizationType() {
        return organizationType.get();
    }

    public ObjectProperty<Invoice.OrganizationType> organizationTypeProperty() {
        return organizationType;
    }

    public void setOrganizationType(Invoice.OrganizationType organizationType) {
        this.organizationType.set(organizationType);
    }

    public Invoice.ProcessStatus getProcessStatus() {
        return processStatus.get();
    }

    public ObjectProperty<Invoice.ProcessStatus> processStatusProperty() {
        return processStatus;
    }

    public void setProcessStatus(Invoice.ProcessStatus processStatus) {
        this.processStatus.set(processStatus);
    }

    public ObservableList<InvoiceItemProperty> getItems() {
        return items.get();
    }

    public ListProperty<InvoiceItemProperty> itemsProperty() {
        return items;
    }

    /**
     * Replaces the backing list with the caller's list, so later changes made through either
     * reference are shared.
     */
    public void setItems(ObservableList<InvoiceItemProperty> items) {
        this.items.set(items);
    }

    public void setItems(List<InvoiceItemProperty> items) {
        // Copies the elements into the current backing list instead of replacing the list.
        // Listeners and bindings on that list therefore see ordinary change events.
        this.items.clear();
        this.items.setAll(items);
    }

    public ObservableList<PaymentReceiptProperty> getPaymentReceipt() {
        return paymentReceipt.get();
    }

    public ListProperty<PaymentReceiptProperty> paymentReceiptProperty() {
        return paymentReceipt;
    }

    public void setPaymentReceipts(ObservableList<PaymentReceiptProperty> paymentReceipts) {
        this.paymentReceipt.set(paymentReceipts);
    }

    /**
     * Copies the set's elements into the existing list, so the order comes from the set's
     * iteration.
     */
    public void setPaymentReceipts(Set<PaymentReceiptProperty> paymentReceipts) {
        this.paymentReceipt.clear();
        this.paymentReceipt.setAll(paymentReceipts);
    }

    public Long getOrderId() {
        return orderId.get();
    }

    public ObjectProperty<Long> orderIdProperty() {
        return orderId;
    }

    public void setOrderId(Long orderId) {
        this.orderId.set(orderId);
    }

    //Read Only Properties
    public ReadOnlyObjectProperty<BigDecimal> productTotalProperty() {
        // Maps each item to its total observable, then sums all values whenever the list or any
        // item total changes. A negative sum is clamped to zero before BigDecimalUtils.asDollars
        // is applied. Example: item totals 10 and -15 give -5, which becomes 0.
        if (productTotal == null) {
            productTotal = new ReadOnlyObjectWrapper<>();
            this.productTotal.bind(
                    EasyBind.combine(EasyBind.map(itemsProperty(), InvoiceItemProperty::total),
                            bigDecimalStream -> BigDecimalUtils.asDollars(
                                    bigDecimalStream
                                            .reduce(BigDecimal.ZERO, BigDecimal::add)
                                            .max(BigDecimal.ZERO))
                    ));
        }
        return productTotal.getReadOnlyProperty();
    }

    public ReadOnlyObjectProperty<BigDecimal> discountTotalProperty() {
        if (discountTotal == null) {
            discountTotal = new ReadOnlyObjectWrapper<>();
            // Null per-item price discounts are skipped before summing, and the sum is clamped at
            // zero. Example: 3, null and 2 give 5.
            this.discountTotal.bind(
                    EasyBind.combine(EasyBind.map(itemsProperty(), InvoiceItemProperty::priceDiscountAmountProperty),
                            bigDecimalStream -> BigDecimalUtils.asDollars(
                                    bigDecimalStream
                                            .filter(Objects::nonNull)
                                            .reduce(BigDecimal.ZERO, BigDecimal::add)
                                            .max(BigDecimal.ZERO))
                    ));
        }
        return discountTotal.getReadOnlyProperty();
    }

    public ReadOnlyObjectProperty<BigDecimal> discountCardTotalProperty() {
        if (discountCardTotal == null) {
            discountCardTotal = new ReadOnlyObjectWrapper<>();
            // Nulls are skipped, but unlike the two totals above there is no clamp, so a negative
            // sum passes through. Example: 4 and -6 give -2.
            this.discountCardTotal.bind(
                    EasyBind.combine(EasyBind.map(itemsProperty(), InvoiceItemProperty::discountAmountProperty),
                            bigDecimalStream -> BigDecimalUtils.asDollars(
                                    bigDecimalStream
                                            .filter(Objects::nonNull)
                                            .reduce(BigDecimal.ZERO, BigDecimal::add))
                    ));
        }
        return discountCardTotal.getReadOnlyProperty();
    }

    public ReadOnlyObjectProperty<BigDecimal> productTotalWithDifference() {
        if (productTotalWithDifference == null) {
            productTotalWithDifference = new ReadOnlyObjectWrapper<>();
            // A plain sum of each item's totalDifference. There is no null filter, no zero clamp
            // and no asDollars step.
            this.productTotalWithDifference.bind(
                    EasyBind.combine(EasyBind.map(itemsProperty(), InvoiceItemProperty::totalDifference),
                            bigDecimalStream -> bigDecimalStream.reduce(BigDecimal.ZERO, BigDecimal::add))
            );
        }
        return productTotalWithDifference.getReadOnlyProperty();
    }

    //Elements
    private ReadOnlyStringWrapper dateText = new ReadOnlyStringWrapper();
    private ReadOnlyBooleanWrapper valid;

    public ReadOnlyStringProperty getDateText() {
        // Formats the current date through CurrencyUtils.toDate on every call, before handing out
        // the read-only view.
        dateText.setValue(CurrencyUtils.toDate(getDate()));
        return dateText.getReadOnlyProperty();
    }

    public ReadOnlyBooleanProperty valid() {
        if (valid == null) {
            valid = new ReadOnlyBooleanWrapper();
            // The initializer block registers items and client as dependencies. Any change to
            // either invalidates the binding, and the value is recomputed on the next read.
            valid.bind(new BooleanBinding() {
                {
                    bind(items, client);
                }

                @Override
                protected boolean computeValue() {
                    // True only with at least one item and a non-null client. For example, an
                    // invoice with a client but no items is invalid.
                    return !getItems().isEmpty() && getClient() != null;
                }
            });
        }
        return valid.getReadOnlyProperty();
    }

    @Override
    public String nameWithLocale() {
        // The combo box shows the invoice by its id, converted with String.valueOf.
        return String.valueOf(getId());
    }
}
