/*
 * Turns a flat list of invoice items into table rows in which items of the same product group sit
 * under a header row, and exposes each row's values as JavaFX properties for binding. convert and
 * convertMainCurrencyForTicket walk the items once. An item with no group becomes a standalone
 * row; any other item is appended to the header row for its group, which is created the first time
 * that group is seen. Item rows bind to their item's own properties, while header rows bind their
 * totals and alternative quantity to sums over their child rows, so edits to an item flow up to
 * its header. The result is flattened so that each header is followed by its children, in order of
 * first appearance, and the ticket variant also rewrites items outside the main currency into the
 * other currency of their rate.
 */
package uz.akfadealer.desktop.app.property;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.fxmisc.easybind.EasyBind;

import uz.akfadealer.desktop.app.model.CurrencyModel;
import uz.akfadealer.desktop.common.util.BigDecimalUtils;
import uz.akfadealer.desktop.common.util.CurrencyUtils;

/**
 * One table row, either a group header (group true) or an item row. Fields that don't apply to a
 * row's kind stay at their defaults, so a header has no quantity or rate and an item row has no
 * children.
 */
public class InvoiceItemGroupedProperty {
    /**
     * Fixed at construction. Header rows come from group, and item rows come from item or
     * itemMainCurrencyTicket.
     */
    private BooleanProperty group = new SimpleBooleanProperty();
    /**
     * Set only on header rows, and find matches on it.
     */
    private ObjectProperty<ProductGroupProperty> groupProperty = new SimpleObjectProperty<>();
    /**
     * Set only on item rows, to the item whose properties this row is bound to.
     */
    private ObjectProperty<InvoiceItemProperty> invoiceItemProperty = new SimpleObjectProperty<>();
    /**
     * Child item rows of a header; this list stays empty on item rows. The header's sums are
     * recomputed when this list changes or when the summed property of any child changes.
     */
    private ListProperty<InvoiceItemGroupedProperty> invoiceItems = new SimpleListProperty<>(FXCollections.observableArrayList());
    private StringProperty name = new SimpleStringProperty();
    private ObjectProperty<BigDecimal> quantity = new SimpleObjectProperty<>();
    private ObjectProperty<UnitProperty> quantityUnit = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> alternativeQuantity = new SimpleObjectProperty<>();
    private ObjectProperty<UnitProperty> alternativeQuantityUnit = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> rate = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> rateWithDiscount = new SimpleObjectProperty<>();
    /**
     * The totals are maps from currency code to amount, so a header can hold sums in several
     * currencies at once. An item row's map has a single entry.
     */
    private ObjectProperty<Map<String, BigDecimal>> total = new SimpleObjectProperty<>();
    private ObjectProperty<Map<String, BigDecimal>> totalWithDiscount = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> discount = new SimpleObjectProperty<>();
    private ObjectProperty<Map<String, BigDecimal>> totalDifference = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> difference = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> actualQuantity = new SimpleObjectProperty<>();

    /**
     * On an item row, this is the currency its values are shown in. On a header row, it is the
     * first child's currency, set by add.
     */
    private ObjectProperty<CurrencyProperty> currencyProperty = new SimpleObjectProperty<>();

    /**
     * This is the 1-based position of an item row within its header, set by add. Rows never added
     * to a header keep 0.
     */
    private IntegerProperty number = new SimpleIntegerProperty();
    private ObjectProperty<BigDecimal> availableQty = new SimpleObjectProperty<BigDecimal>(BigDecimal.ZERO);


    /**
     * Display strings, each created and bound on its first request and reused afterwards.
     */
    private ReadOnlyStringWrapper rateText;
    private ReadOnlyStringWrapper totalText;
    private ReadOnlyStringWrapper quantityText;
    private ReadOnlyStringWrapper alternativeQuantityText;

    /**
     * Only the kind flag is set here; the factory methods fill in and bind everything else.
     */
    public InvoiceItemGroupedProperty(boolean group) {
        this.group.setValue(group);
    }

    /**
     * Builds a header row whose total, totalWithDiscount and totalDifference are per-currency sums
     * of its children. Each binding maps the child list to the children's matching property, so
     * the sum is redone when a child is added or a child's value changes. The lambda ignores the
     * stream it receives and walks invoiceItems directly.
     */
    public static InvoiceItemGroupedProperty group(ProductGroupProperty groupProperty) {
        InvoiceItemGroupedProperty property = new InvoiceItemGroupedProperty(true);
        property.groupProperty.setValue(groupProperty);
        property.name.setValue(groupProperty.getName());

        property.total.bind(
                EasyBind.combine(
                        EasyBind.map(property.invoiceItems, InvoiceItemGroupedProperty::totalProperty),
                        bigDecimalStream -> {
                            Map<String, BigDecimal> map = new HashMap<>();
                            // This check passes for every row built here, because the constructor
                            // was given true.
                            if (property.isGroup()) {
                                for (InvoiceItemGroupedProperty invoiceItem : property.invoiceItems) {
                                    // A child's currency gets a zero entry before its amount is
                                    // checked, so a currency whose children all lack an amount
                                    // still shows as 0. For children with totals USD 10, USD 5 and
                                    // UZS 1000, the map becomes {USD=15, UZS=1000}.
                                    if (!map.containsKey(invoiceItem.getCurrencyProperty().getCode())) {
                                        map.put(invoiceItem.getCurrencyProperty().getCode(), BigDecimal.ZERO);
                                    }
                                    // Like the blocks below, getTotal() itself is null-checked
                                    // here. An item's total is null while its amount is unset.
                                    if (invoiceItem.getTotal() != null && invoiceItem.getTotal().get(invoiceItem.getCurrencyProperty().getCode()) != null)
                                        map.put(
                                                invoiceItem.getCurrencyProperty().getCode(),
                                                map.get(invoiceItem.getCurrencyProperty().getCode()).add(
                                                        invoiceItem.getTotal().get(invoiceItem.getCurrencyProperty().getCode())
                                                )
                                        );
                                }

                            }
                            return map;
                        }
                )
        );
        // This is the same per-currency sum as total, but over the children's discounted totals.
        property.totalWithDiscount.bind(
                EasyBind.combine(
                        EasyBind.map(property.invoiceItems, InvoiceItemGroupedProperty::totalWithDiscountProperty),
                        bigDecimalStream -> {
                            Map<String, BigDecimal> map = new HashMap<>();
                            if (property.isGroup()) {
                                for (InvoiceItemGroupedProperty invoiceItem : property.invoiceItems) {
                                    if (!map.containsKey(invoiceItem.getCurrencyProperty().getCode())) {
                                        map.put(invoiceItem.getCurrencyProperty().getCode(), BigDecimal.ZERO);
                                    }
                                    if (invoiceItem.getTotalWithDiscount() != null && invoiceItem.getTotalWithDiscount().get(invoiceItem.getCurrencyProperty().getCode()) != null)
                                        map.put(
                                                invoiceItem.getCurrencyProperty().getCode(),
                                                map.get(invoiceItem.getCurrencyProperty().getCode()).add(
                                                        invoiceItem.getTotalWithDiscount().get(invoiceItem.getCurrencyProperty().getCode())
                                                )
                                        );
                                }
                            }
                            return map;
                        }
                )
        );
        // Adds the children's alternative quantities, skipping nulls, and clamps a negative sum to
        // zero before passing it to BigDecimalUtils.asDollars. Children with 2.5, null and 1.5
        // give 4 before that call, and children with -3 and 1 give 0.
        property.alternativeQuantity.bind(
                EasyBind.combine(
                        EasyBind.map(property.invoiceItems, InvoiceItemGroupedProperty::alternativeQuantityProperty),
                        bigDecimalStream -> BigDecimalUtils.asDollars(bigDecimalStream.filter(bigDecimal -> bigDecimal != null)
                                .reduce(BigDecimal.ZERO, BigDecimal::add).max(BigDecimal.ZERO))
                )
        );

        // This is the same per-currency sum as total, over the children's total differences.
        property.totalDifference.bind(
                EasyBind.combine(
                        EasyBind.map(property.invoiceItems, InvoiceItemGroupedProperty::totalDifferenceProperty),
                        bigDecimalStream -> {
                            Map<String, BigDecimal> map = new HashMap<>();
                            if (property.isGroup()) {
                                for (InvoiceItemGroupedProperty invoiceItem : property.invoiceItems) {
                                    if (!map.containsKey(invoiceItem.getCurrencyProperty().getCode())) {
                                        map.put(invoiceItem.getCurrencyProperty().getCode(), BigDecimal.ZERO);
                                    }
                                    if (invoiceItem.getTotalDifference() != null && invoiceItem.getTotalDifference().get(invoiceItem.getCurrencyProperty().getCode()) != null)
                                        map.put(
                                                invoiceItem.getCurrencyProperty().getCode(),
                                                map.get(invoiceItem.getCurrencyProperty().getCode()).add(
                                                        invoiceItem.getTotalDifference().get(invoiceItem.getCurrencyProperty().getCode())
                                                )
                                        );
                                }
                            }
                            return map;
                        }
                )
        );
        return property;
    }

    /**
     * Builds an item row like item. If the item's currency differs from the given main currency
     * and the item has a currency rate, it also moves the item's rate, discount and amount into
     * the other currency of that rate. Those writes go into the item's own properties rather than
     * only into this row, so every binding on the item sees the converted values, and running this
     * again on the same item applies the rate again.
     */
    private static InvoiceItemGroupedProperty itemMainCurrencyTicket(InvoiceItemProperty invoiceItemProperty, CurrencyModel mainCurrencyTicket) {
        InvoiceItemGroupedProperty property = new InvoiceItemGroupedProperty(false);
        property.invoiceItemProperty.setValue(invoiceItemProperty);
        property.name.setValue(invoiceItemProperty.getProduct().getName());
        property.quantity.bind(invoiceItemProperty.qtyProperty());
        property.quantityUnit.setValue(invoiceItemProperty.getProduct().getBaseUnit());
        property.actualQuantity.bind(invoiceItemProperty.actualQtyProperty());
        property.alternativeQuantity.bind(invoiceItemProperty.altQtyProperty());
        property.alternativeQuantityUnit.setValue(invoiceItemProperty.getProduct().getAlternateUnit());
        property.rate.bind(invoiceItemProperty.rateProperty());
        property.rateWithDiscount.bind(invoiceItemProperty.rateWithDiscount());
        property.currencyProperty.setValue(invoiceItemProperty.getCurrency());
        property.difference.bind(invoiceItemProperty.difference());
        property.totalDifference.bind(EasyBind.map(invoiceItemProperty.totalDifference(), total -> {
            Map<String, BigDecimal> totalDifference = new HashMap<>();
            // The key is read from this row's currency when the map is computed, not when it is
            // bound. Maps computed after the currency changes below therefore use the new code,
            // unlike item, which keys by the item's own currency.
            totalDifference.put(property.getCurrencyProperty().getCode(), invoiceItemProperty.totalDifference().get());
            return totalDifference;
        }));
        // As in item, the map is rebuilt from the amount each time amountProperty changes, so the
        // row's total follows the converted amount written below.
        property.total.bind(EasyBind.map(invoiceItemProperty.amountProperty(), total -> {
            Map<String, BigDecimal> totalMap = new HashMap<>();
            totalMap.put(property.getCurrencyProperty().getCode(), invoiceItemProperty.getAmount());
            return totalMap;
        }));
        property.discount.bind(invoiceItemProperty.priceDiscountAmountProperty());
        property.totalWithDiscount.bind(EasyBind.map(invoiceItemProperty.totalWithDiscount(), total -> {
            Map<String, BigDecimal> totalWithDiscount = new HashMap<>();
            totalWithDiscount.put(property.getCurrencyProperty().getCode(), invoiceItemProperty.totalWithDiscount().get());
            return totalWithDiscount;
        }));

        // Convert the item's values into the other side of its currency rate when it isn't in the main currency
        if (mainCurrencyTicket.getSid().longValue() != invoiceItemProperty.getCurrency().getSid() && invoiceItemProperty.getCurrencyRate() != null) {
            CurrencyRateProperty currencyRate = invoiceItemProperty.getCurrencyRate();
            // If the item's currency is the rate's target, the row switches to the rate's source
            // currency and the values are divided by the rate. Otherwise the row switches to the
            // target and the values are multiplied. With a rate of 12000 from A to B, an item in B
            // priced 24000 becomes 2 in A, and an item in A priced 3 becomes 36000 in B.
            if (currencyRate.getToCurrency().getSid() == invoiceItemProperty.getCurrency().getSid()) {
                // The row's currency is changed before any amount is touched, so map keys computed
                // from here on use the new currency.
                property.currencyProperty.setValue(currencyRate.getFromCurrency());
                // These checks read this row's bound copies, which mirror the item's properties,
                // so a null item value is never divided. Division keeps 34 significant digits
                // with HALF_EVEN rounding, so small results keep their fractions.
                if (property.rate.get() != null)
                    invoiceItemProperty.rateProperty().setValue(invoiceItemProperty.rateProperty().get().divide(currencyRate.getRate(), MathContext.DECIMAL128));
                // The discount amount is converted like the rate and the amount. The null check is
                // on the bound amount.
                if (property.discount.get() != null)
                    invoiceItemProperty.priceDiscountAmountProperty().setValue(invoiceItemProperty.priceDiscountAmountProperty().get().divide(currencyRate.getRate(), MathContext.DECIMAL128));
                if (property.total.get() != null)
                    invoiceItemProperty.amountProperty().setValue(invoiceItemProperty.amountProperty().get().divide(currencyRate.getRate(), MathContext.DECIMAL128));

            } else {
                property.currencyProperty.setValue(currencyRate.getToCurrency());
                // Multiplying BigDecimals is exact, so this branch needs no MathContext, unlike
                // the division branch.
                if (property.rate.get() != null)
                    invoiceItemProperty.rateProperty().setValue(invoiceItemProperty.rateProperty().get().multiply(currencyRate.getRate()));
                if (property.discount.get() != null)
                    invoiceItemProperty.priceDiscountAmountProperty().setValue(invoiceItemProperty.priceDiscountAmountProperty().get().multiply(currencyRate.getRate()));
                if (property.total.get() != null)
                    invoiceItemProperty.amountProperty().setValue(invoiceItemProperty.amountProperty().get().multiply(currencyRate.getRate()));
            }
        }
        return property;
    }

    /**
     * Builds an item row whose value fields mirror the item's properties through bindings, so
     * later edits to the item show in the row and in its header's sums. Name, units and currency
     * are copied once, not bound, so later changes to them on the item do not reach the row.
     */
    private static InvoiceItemGroupedProperty item(InvoiceItemProperty invoiceItemProperty) {
        InvoiceItemGroupedProperty property = new InvoiceItemGroupedProperty(false);
        property.invoiceItemProperty.setValue(invoiceItemProperty);
        property.name.setValue(invoiceItemProperty.getProduct().getName());
        property.quantity.bind(invoiceItemProperty.qtyProperty());
        property.quantityUnit.setValue(invoiceItemProperty.getProduct().getBaseUnit());
        property.actualQuantity.bind(invoiceItemProperty.actualQtyProperty());
        property.alternativeQuantity.bind(invoiceItemProperty.altQtyProperty());
        property.alternativeQuantityUnit.setValue(invoiceItemProperty.getProduct().getAlternateUnit());
        property.rate.bind(invoiceItemProperty.rateProperty());
        property.rateWithDiscount.bind(invoiceItemProperty.rateWithDiscount());
        property.currencyProperty.setValue(invoiceItemProperty.getCurrency());
        property.difference.bind(invoiceItemProperty.difference());
        property.totalDifference.bind(EasyBind.map(invoiceItemProperty.totalDifference(), total -> {
            Map<String, BigDecimal> totalDifference = new HashMap<>();
            totalDifference.put(invoiceItemProperty.getCurrency().getCode(), invoiceItemProperty.totalDifference().get());
            return totalDifference;
        }));
        property.total.bind(EasyBind.map(invoiceItemProperty.amountProperty(), total -> {
            Map<String, BigDecimal> totalMap = new HashMap<>();
            totalMap.put(invoiceItemProperty.getCurrency().getCode(), invoiceItemProperty.getAmount());
            return totalMap;
        }));
        property.totalWithDiscount.bind(EasyBind.map(invoiceItemProperty.totalWithDiscount(), total -> {
            Map<String, BigDecimal> totalWithDiscount = new HashMap<>();
            totalWithDiscount.put(invoiceItemProperty.getCurrency().getCode(), invoiceItemProperty.totalWithDiscount().get());
            return totalWithDiscount;
        }));
        property.discount.bind(invoiceItemProperty.priceDiscountAmountProperty());
        return property;
    }

    /**
     * Returns true only for a header row whose group has the same sid. Item rows have no
     * groupProperty, so they never match.
     */
    public boolean find(ProductGroupProperty groupProperty) {
        return this.groupProperty.get() != null && this.groupProperty.get().getSid() == groupProperty.getSid();
    }

    /**
     * Appends a child row and gives it its 1-based position, so the third child added gets number
     * 3. The header takes the first child's currency and keeps it for later children, so totalText
     * on the header shows only that currency's sum.
     */
    public void add(InvoiceItemGroupedProperty productProperty) {
        invoiceItems.add(productProperty);
        if (currencyProperty.get() == null) {
            currencyProperty.setValue(productProperty.currencyProperty.get());
        }
        productProperty.number.setValue(invoiceItems.size());
    }

    public boolean isGroup() {
        return group.get();
    }

    public ProductGroupProperty getGroupProperty() {
        return groupProperty.get();
    }

    public InvoiceItemProperty getInvoiceItemProperty() {
        return invoiceItemProperty.get();
    }

    /**
     * Returns a new list containing the row itself, followed by its children in insertion order
     * when it is a header. An item row, or a header with no children, yields a one-element list.
     */
    public ObservableList<InvoiceItemGroupedProperty> list() {
        ObservableList<InvoiceItemGroupedProperty> list = FXCollections.observableArrayList();
        if (groupProperty.get() == null) {
            list.add(this);
        } else {
            list.add(this);
            invoiceItems.forEach(k -> {
                list.add(k);
            });
        }
        return list;
    }

    /**
     * Groups items by product group, keeping headers and standalone rows in order of first
     * appearance, then flattens them. For items P1 in group G, P2 with no group and P3 in group G,
     * the result is the G header, P1, P3, P2.
     */
    public static ObservableList<InvoiceItemGroupedProperty> convert(List<InvoiceItemProperty> invoiceItems) {
        List<InvoiceItemGroupedProperty> invoiceItemGroupedProperties = new ArrayList<>();

        invoiceItems.forEach(ii -> {
            ProductGroupProperty groupProperty = ii.getProduct() != null ? ii.getProduct().getGroup() : null;
            if (groupProperty == null) {
                invoiceItemGroupedProperties.add(item(ii));
            } else {
                // Looks up an existing header for this group by sid among the rows built so far,
                // and falls back to a new header.
                InvoiceItemGroupedProperty gi = invoiceItemGroupedProperties.stream()
                        .filter(invoiceItemGroupedProperty -> invoiceItemGroupedProperty.find(groupProperty))
                        .findFirst()
                        .orElse(group(groupProperty));

                // A header is added to the top-level list only the first time; a header that was
                // found is already in it.
                if (!invoiceItemGroupedProperties.contains(gi)) {
                    invoiceItemGroupedProperties.add(gi);
                }
                gi.add(item(ii));
            }
        });
        ObservableList<InvoiceItemGroupedProperty> list = FXCollections.observableArrayList();
        // Each top-level row contributes itself and, if it is a header, its children.
        invoiceItemGroupedProperties.forEach(k -> list.addAll(k.list()));
        return list;
    }

    /**
     * Uses the same grouping as convert, but builds item rows with itemMainCurrencyTicket against
     * the given main currency. That call also rewrites the items' values as it goes, so the input
     * items are changed by this call.
     */
    public static ObservableList<InvoiceItemGroupedProperty> convertMainCurrencyForTicket(List<InvoiceItemProperty> invoiceItems, CurrencyModel currency) {
        List<InvoiceItemGroupedProperty> invoiceItemGroupedProperties = new ArrayList<>();

        invoiceItems.forEach(ii -> {
            ProductGroupProperty groupProperty = ii.getProduct() != null ? ii.getProduct().getGroup() : null;
            if (groupProperty == null) {
                invoiceItemGroupedProperties.add(itemMainCurrencyTicket(ii, currency));
            } else {
                InvoiceItemGroupedProperty gi = invoiceItemGroupedProperties.stream()
                        .filter(invoiceItemGroupedProperty -> invoiceItemGroupedProperty.find(groupProperty))
                        .findFirst()
                        .orElse(group(groupProperty));

                if (!invoiceItemGroupedProperties.contains(gi)) {
                    invoiceItemGroupedProperties.add(gi);
                }
                gi.add(itemMainCurrencyTicket(ii, currency));
            }
        });
        ObservableList<InvoiceItemGroupedProperty> list = FXCollections.observableArrayList();
        invoiceItemGroupedProperties.forEach(k -> list.addAll(k.list()));
        return list;
    }

    public Map<String, BigDecimal> getTotalDifference() {
        return totalDifference.get();
    }

    public ObjectProperty<Map<String, BigDecimal>> totalDifferenceProperty() {
        return totalDifference;
    }

    public BigDecimal getDifference() {
        return difference.get();
    }

    public ObjectProperty<BigDecimal> differenceProperty() {
        return difference;
    }

    public BigDecimal getActualQuantity() {
        return actualQuantity.get();
    }

    public ObjectProperty<BigDecimal> actualQuantityProperty() {
        return actualQuantity;
    }

    public String getName() {
        return name.get();
    }

    public BigDecimal getQuantity() {
        return quantity.get();
    }

    public BigDecimal getAlternativeQuantity() {
        return alternativeQuantity.get();
    }

    public StringProperty nameProperty() {
        return name;
    }

    public ObjectProperty<BigDecimal> quantityProperty() {
        return quantity;
    }

    public UnitProperty getQuantityUnit() {
        return quantityUnit.get();
    }

    public ObjectProperty<UnitProperty> quantityUnitProperty() {
        return quantityUnit;
    }

    public ObjectProperty<BigDecimal> alternativeQuantityProperty() {
        return alternativeQuantity;
    }

    public UnitProperty getAlternativeQuantityUnit() {
        return alternativeQuantityUnit.get();
    }

    public ObjectProperty<UnitProperty> alternativeQuantityUnitProperty() {
        return alternativeQuantityUnit;
    }

    public BigDecimal getRate() {
        return rate.get();
    }

    public ObjectProperty<BigDecimal> rateProperty() {
        return rate;
    }

    public BigDecimal getRateWithDiscount() {
        return rateWithDiscount.get();
    }

    public ObjectProperty<BigDecimal> rateWithDiscountProperty() {
        return rateWithDiscount;
    }

    /**
     * Item rows bind this property, and JavaFX refuses a set on a bound property, so this only
     * takes effect on header rows.
     */
    public void setRateWithDiscount(BigDecimal rateWithDiscount) {
        this.rateWithDiscount.set(rateWithDiscount);
    }

    public Map<String, BigDecimal> getTotal() {
        return total.get();
    }

    public ObjectProperty<Map<String, BigDecimal>> totalProperty() {
        return total;
    }

    public Map<String, BigDecimal> getTotalWithDiscount() {
        return totalWithDiscount.get();
    }

    public ObjectProperty<Map<String, BigDecimal>> totalWithDiscountProperty() {
        return totalWithDiscount;
    }

    public void setTotalWithDiscount(Map<String, BigDecimal> totalWithDiscount) {
        this.totalWithDiscount.set(totalWithDiscount);
    }

    public ObjectProperty<CurrencyProperty> currencyPropertyProperty() {
        return currencyProperty;
    }

    public IntegerProperty numberProperty() {
        return number;
    }

    public int getNumber() {
        return number.get();
    }

    /**
     * Created on the first call and cached, so every call returns a view of the same binding. It
     * formats the rate with the row's currency through CurrencyUtils.toCurrency and updates when
     * either one changes.
     */
    public ReadOnlyStringProperty rateText() {
        if (rateText == null) {
            rateText = new ReadOnlyStringWrapper();
            rateText.bind(
                    EasyBind.combine(
                            rate,
                            currencyProperty,
                            CurrencyUtils::toCurrency
                    )
            );
        }
        return rateText.getReadOnlyProperty();
    }

    /**
     * Built lazily like rateText. It combines the quantity with its base unit through
     * CurrencyUtils.toUnit.
     */
    public ReadOnlyStringProperty getQuantityText() {
        if (quantityText == null) {
            quantityText = new ReadOnlyStringWrapper();
            quantityText.bind(
                    EasyBind.combine(
                            quantity,
                            quantityUnit,
                            CurrencyUtils::toUnit
                    )
            );
        }
        return quantityText.getReadOnlyProperty();
    }

    /**
     * Built lazily like rateText. On a header row the quantity it formats is the clamped sum over
     * the children.
     */
    public ReadOnlyStringProperty getAlternativeQuantityText() {
        if (alternativeQuantityText == null) {
            alternativeQuantityText = new ReadOnlyStringWrapper();
            alternativeQuantityText.bind(
                    EasyBind.combine(
                            alternativeQuantity,
                            alternativeQuantityUnit,
                            CurrencyUtils::toUnit
                    )
            );
        }
        return alternativeQuantityText.getReadOnlyProperty();
    }

    public CurrencyProperty getCurrencyProperty() {
        return currencyProperty.get();
    }

    public BigDecimal getDiscount() {
        return discount.get();
    }

    public ObjectProperty<BigDecimal> discountProperty() {
        return discount;
    }

    /**
     * Item rows bind discount to the item's discount amount, so a set here only takes effect on
     * header rows, where it stays unbound.
     */
    public void setDiscount(BigDecimal discount) {
        this.discount.set(discount);
    }

    /**
     * Built lazily like rateText. It shows only the total map's entry for the row's own currency,
     * and is empty when the map or currency is null or the map has no entry for that code. A
     * header holding {USD=15, UZS=1000} whose first child is in USD shows only the 15.
     */
    public ReadOnlyStringProperty totalText() {
        if (totalText == null) {
            totalText = new ReadOnlyStringWrapper();
            totalText.bind(
                    EasyBind.combine(
                            total,
                            currencyProperty,
                            (totalMap, currency) -> {
                                if (totalMap != null && currency != null && totalMap.containsKey(currency.getCode())) {
                                    return CurrencyUtils.toCurrency(totalMap.get(currency.getCode()), currency);
                                }
                                return "";
                            }
                    )
            );
        }
        return totalText.getReadOnlyProperty();
    }
}
