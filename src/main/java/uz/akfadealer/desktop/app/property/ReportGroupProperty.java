/*
 * Holds one grouped row of a stock or sales report as JavaFX observable properties, so table cells
 * and bindings can read and watch each figure. Most figures come in sets of three (a quantity, an
 * alternate-unit quantity and a money amount) for the opening balance, rasxod, prixod, phStock and
 * closing balance, alongside a standalone qty, altQty, total and income. The closing amount can
 * also be kept per currency code in two maps, one for sale and one for purchase. The text methods
 * turn the current value into display text through CurrencyUtils and build a new wrapper on each
 * call, so the returned text does not follow later changes to the value.
 */
package uz.akfadealer.desktop.app.property;

import com.sun.javafx.collections.ObservableMapWrapper;

import java.math.BigDecimal;
import java.util.HashMap;

import javafx.beans.property.LongProperty;
import javafx.beans.property.MapProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleMapProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableMap;

import uz.akfadealer.desktop.common.util.CurrencyUtils;

/**
 * Every BigDecimal and currency property starts out holding null and sid starts at 0, so code that
 * formats or adds these values must set them first or handle null itself.
 */
public class ReportGroupProperty {

    /**
     * Numeric key of the group; a primitive long property, so it reads 0 rather than null when
     * never set.
     */
    private LongProperty sid = new SimpleLongProperty();
    private StringProperty name = new SimpleStringProperty();

    /**
     * Standalone quantity in the main unit, followed by its alternate-unit counterpart; total is
     * formatted with the row's currency and income as a bare amount by the text methods below.
     */
    private ObjectProperty<BigDecimal> qty = new SimpleObjectProperty();
    private ObjectProperty<BigDecimal> altQty = new SimpleObjectProperty();
    private ObjectProperty<BigDecimal> total = new SimpleObjectProperty();
    private ObjectProperty<BigDecimal> income = new SimpleObjectProperty();

    /**
     * The five blocks from here to the closing figures all follow one pattern: the value in the
     * main unit, the same value in the alternate unit, then its money amount; only the Amount
     * member of each block has a text method.
     */
    private ObjectProperty<BigDecimal> openingBalance = new SimpleObjectProperty();
    private ObjectProperty<BigDecimal> openingAltBalance = new SimpleObjectProperty();
    private ObjectProperty<BigDecimal> openingAmount = new SimpleObjectProperty();

    private ObjectProperty<BigDecimal> rasxod = new SimpleObjectProperty();
    private ObjectProperty<BigDecimal> rasxodAlt = new SimpleObjectProperty();
    private ObjectProperty<BigDecimal> rasxodAmount = new SimpleObjectProperty();

    private ObjectProperty<BigDecimal> prixod = new SimpleObjectProperty();
    private ObjectProperty<BigDecimal> prixodAlt = new SimpleObjectProperty();
    private ObjectProperty<BigDecimal> prixodAmount = new SimpleObjectProperty();

    private ObjectProperty<BigDecimal> phStock = new SimpleObjectProperty();
    private ObjectProperty<BigDecimal> phStockAlt = new SimpleObjectProperty();
    private ObjectProperty<BigDecimal> phStockAmount = new SimpleObjectProperty();

    /**
     * Closing figures as single values; the two maps below split the closing amount by currency
     * code instead.
     */
    private ObjectProperty<BigDecimal> closingBalance = new SimpleObjectProperty();
    private ObjectProperty<BigDecimal> closingAltBalance = new SimpleObjectProperty();
    private ObjectProperty<BigDecimal> closingAmount = new SimpleObjectProperty();

    /**
     * Each instance gets its own HashMap wrapped as an ObservableMap, so the map is empty rather
     * than null until entries are put or a new map is set; its keys are the codes looked up by
     * closingAmountSaleTextProperty.
     */
    private MapProperty<String, BigDecimal> closingAmountSale = new SimpleMapProperty<>(new ObservableMapWrapper<>(new HashMap<>()));
    /**
     * Same shape as closingAmountSale, read by closingAmountPurchaseTextProperty.
     */
    private MapProperty<String, BigDecimal> closingAmountPurchase = new SimpleMapProperty<>(new ObservableMapWrapper<>(new HashMap<>()));
    
    /**
     * Read only by totalTextProperty to format total; every other amount text is formatted without
     * it.
     */
    private ObjectProperty<CurrencyProperty> currency = new SimpleObjectProperty<>();

    public CurrencyProperty getCurrency() {
        return currency.get();
    }

    public ObjectProperty<CurrencyProperty> currencyProperty() {
        return currency;
    }

    public void setCurrency(CurrencyProperty currency) {
        this.currency.set(currency);
    }

    public long getSid() {
        return sid.get();
    }

    public LongProperty sidProperty() {
        return sid;
    }

    public void setSid(long sid) {
        this.sid.set(sid);
    }

    public String getName() {
        return name.get();
    }

    public StringProperty nameProperty() {
        return name;
    }

    public void setName(String name) {
        this.name.set(name);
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

    public BigDecimal getAltQty() {
        return altQty.get();
    }

    public ObjectProperty<BigDecimal> altQtyProperty() {
        return altQty;
    }

    public void setAltQty(BigDecimal altQty) {
        this.altQty.set(altQty);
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

    public BigDecimal getIncome() {
        return income.get();
    }

    public ObjectProperty<BigDecimal> incomeProperty() {
        return income;
    }

    public void setIncome(BigDecimal income) {
        this.income.set(income);
    }

    public BigDecimal getOpeningBalance() {
        return openingBalance.get();
    }

    public ObjectProperty<BigDecimal> openingBalanceProperty() {
        return openingBalance;
    }

    public void setOpeningBalance(BigDecimal openingBalance) {
        this.openingBalance.set(openingBalance);
    }

    public BigDecimal getOpeningAltBalance() {
        return openingAltBalance.get();
    }

    public ObjectProperty<BigDecimal> openingAltBalanceProperty() {
        return openingAltBalance;
    }

    public void setOpeningAltBalance(BigDecimal openingAltBalance) {
        this.openingAltBalance.set(openingAltBalance);
    }

    public BigDecimal getOpeningAmount() {
        return openingAmount.get();
    }

    public ObjectProperty<BigDecimal> openingAmountProperty() {
        return openingAmount;
    }

    public void setOpeningAmount(BigDecimal openingAmount) {
        this.openingAmount.set(openingAmount);
    }

    public BigDecimal getRasxod() {
        return rasxod.get();
    }

    public ObjectProperty<BigDecimal> rasxodProperty() {
        return rasxod;
    }

    public void setRasxod(BigDecimal rasxod) {
        this.rasxod.set(rasxod);
    }

    public BigDecimal getRasxodAlt() {
        return rasxodAlt.get();
    }

    public ObjectProperty<BigDecimal> rasxodAltProperty() {
        return rasxodAlt;
    }

    public void setRasxodAlt(BigDecimal rasxodAlt) {
        this.rasxodAlt.set(rasxodAlt);
    }

    public BigDecimal getRasxodAmount() {
        return rasxodAmount.get();
    }

    public ObjectProperty<BigDecimal> rasxodAmountProperty() {
        return rasxodAmount;
    }

    public void setRasxodAmount(BigDecimal rasxodAmount) {
        this.rasxodAmount.set(rasxodAmount);
    }

    public BigDecimal getPrixod() {
        return prixod.get();
    }

    public ObjectProperty<BigDecimal> prixodProperty() {
        return prixod;
    }

    public void setPrixod(BigDecimal prixod) {
        this.prixod.set(prixod);
    }

    public BigDecimal getPrixodAlt() {
        return prixodAlt.get();
    }

    public ObjectProperty<BigDecimal> prixodAltProperty() {
        return prixodAlt;
    }

    public void setPrixodAlt(BigDecimal prixodAlt) {
        this.prixodAlt.set(prixodAlt);
    }

    public BigDecimal getPrixodAmount() {
        return prixodAmount.get();
    }

    public ObjectProperty<BigDecimal> prixodAmountProperty() {
        return prixodAmount;
    }

    public void setPrixodAmount(BigDecimal prixodAmount) {
        this.prixodAmount.set(prixodAmount);
    }

    public BigDecimal getPhStock() {
        return phStock.get();
    }

    public ObjectProperty<BigDecimal> phStockProperty() {
        return phStock;
    }

    public void setPhStock(BigDecimal phStock) {
        this.phStock.set(phStock);
    }

    public BigDecimal getPhStockAlt() {
        return phStockAlt.get();
    }

    public ObjectProperty<BigDecimal> phStockAltProperty() {
        return phStockAlt;
    }

    public void setPhStockAlt(BigDecimal phStockAlt) {
        this.phStockAlt.set(phStockAlt);
    }

    public BigDecimal getPhStockAmount() {
        return phStockAmount.get();
    }

    public ObjectProperty<BigDecimal> phStockAmountProperty() {
        return phStockAmount;
    }

    public void setPhStockAmount(BigDecimal phStockAmount) {
        this.phStockAmount.set(phStockAmount);
    }

    public BigDecimal getClosingBalance() {
        return closingBalance.get();
    }

    public ObjectProperty<BigDecimal> closingBalanceProperty() {
        return closingBalance;
    }

    public void setClosingBalance(BigDecimal closingBalance) {
        this.closingBalance.set(closingBalance);
    }

    public BigDecimal getClosingAltBalance() {
        return closingAltBalance.get();
    }

    public ObjectProperty<BigDecimal> closingAltBalanceProperty() {
        return closingAltBalance;
    }

    public void setClosingAltBalance(BigDecimal closingAltBalance) {
        this.closingAltBalance.set(closingAltBalance);
    }

    public BigDecimal getClosingAmount() {
        return closingAmount.get();
    }

    public ObjectProperty<BigDecimal> closingAmountProperty() {
        return closingAmount;
    }

    public void setClosingAmount(BigDecimal closingAmount) {
        this.closingAmount.set(closingAmount);
    }

    /**
     * Returns the map currently held by the property, so entries put into it are what the sale
     * text method reads on its next call.
     */
    public ObservableMap<String, BigDecimal> getClosingAmountSale() {
        return closingAmountSale.get();
    }

    public MapProperty<String, BigDecimal> closingAmountSaleProperty() {
        return closingAmountSale;
    }

    /**
     * Replaces the whole map; listeners attached directly to the old map no longer see changes
     * made through this property, while listeners on the property itself are told of the swap.
     */
    public void setClosingAmountSale(ObservableMap<String, BigDecimal> closingAmountSale) {
        this.closingAmountSale.set(closingAmountSale);
    }

    public ObservableMap<String, BigDecimal> getClosingAmountPurchase() {
        return closingAmountPurchase.get();
    }

    public MapProperty<String, BigDecimal> closingAmountPurchaseProperty() {
        return closingAmountPurchase;
    }

    /**
     * Replaces the whole purchase map, with the same effect on listeners as setClosingAmountSale.
     */
    public void setClosingAmountPurchase(ObservableMap<String, BigDecimal> closingAmountPurchase) {
        this.closingAmountPurchase.set(closingAmountPurchase);
    }
    
    /**
     * Builds a fresh, unbound wrapper holding total formatted with the row's currency at the
     * moment of the call; a later setTotal or setCurrency leaves the returned text unchanged, so
     * callers must call again to refresh it.
     */
    public ReadOnlyStringWrapper totalTextProperty() {
        ReadOnlyStringWrapper rosw = new ReadOnlyStringWrapper();
        rosw.setValue(CurrencyUtils.toCurrency(getTotal(), getCurrency()));
        return rosw;
    }
    
    /**
     * Same snapshot pattern as totalTextProperty, but income goes through toAmount with no
     * currency attached.
     */
    public ReadOnlyStringWrapper incomeTextProperty() {
        ReadOnlyStringWrapper rosw = new ReadOnlyStringWrapper();
        rosw.setValue(CurrencyUtils.toAmount(getIncome()));
        return rosw;
    }
    
    /**
     * Snapshot text of openingAmount, formatted without currency.
     */
    public ReadOnlyStringWrapper openingAmountTextProperty() {
        ReadOnlyStringWrapper rosw = new ReadOnlyStringWrapper();
        rosw.setValue(CurrencyUtils.toAmount(getOpeningAmount()));
        return rosw;
    }
    
    /**
     * Snapshot text of rasxodAmount, formatted without currency.
     */
    public ReadOnlyStringWrapper rasxodAmountTextProperty() {
        ReadOnlyStringWrapper rosw = new ReadOnlyStringWrapper();
        rosw.setValue(CurrencyUtils.toAmount(getRasxodAmount()));
        return rosw;
    }
    
    /**
     * Snapshot text of prixodAmount, formatted without currency.
     */
    public ReadOnlyStringWrapper prixodAmountTextProperty() {
        ReadOnlyStringWrapper rosw = new ReadOnlyStringWrapper();
        rosw.setValue(CurrencyUtils.toAmount(getPrixodAmount()));
        return rosw;
    }
    
    /**
     * Snapshot text of phStockAmount, formatted without currency.
     */
    public ReadOnlyStringWrapper phStockAmountTextProperty() {
        ReadOnlyStringWrapper rosw = new ReadOnlyStringWrapper();
        rosw.setValue(CurrencyUtils.toAmount(getPhStockAmount()));
        return rosw;
    }
    
    /**
     * Snapshot text of closingAmount; the per-currency closing maps are formatted by the two
     * methods that follow.
     */
    public ReadOnlyStringWrapper closingAmountTextProperty() {
        ReadOnlyStringWrapper rosw = new ReadOnlyStringWrapper();
        rosw.setValue(CurrencyUtils.toAmount(getClosingAmount()));
        return rosw;
    }
    
    /**
     * Looks up the sale closing amount for the given code and formats that single entry; a code
     * with no entry makes the map return null, and that null is what toAmount receives.
     */
    public ReadOnlyStringWrapper closingAmountSaleTextProperty(String currencyCode) {
        ReadOnlyStringWrapper rosw = new ReadOnlyStringWrapper();
        rosw.setValue(CurrencyUtils.toAmount(getClosingAmountSale().get(currencyCode)));
        return rosw;
    }
    
    /**
     * Mirror of closingAmountSaleTextProperty over the purchase map, with the same null lookup for
     * a code that has no entry.
     */
    public ReadOnlyStringWrapper closingAmountPurchaseTextProperty(String currencyCode) {
        ReadOnlyStringWrapper rosw = new ReadOnlyStringWrapper();
        rosw.setValue(CurrencyUtils.toAmount(getClosingAmountPurchase().get(currencyCode)));
        return rosw;
    }
}
