/*
 * Holds one product row of a report as JavaFX properties, so table columns can bind to its
 * identifiers, name, rates, quantities, movement figures, balances and three currency references.
 * Each value lives in one property object created with the instance. The plain getter and setter
 * read and write that same object, so a binding made through an xxxProperty accessor sees later
 * setter calls. The xxxTextProperty methods read current values through the getters and format one
 * figure through CurrencyUtils, either with a currency or as a bare amount. Values must therefore
 * be set before a text method is asked for its string.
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

public class ReportProductProperty {

	/**
	 * Row identifier. As a SimpleLongProperty it starts at 0, not null, until setSid is called.
	 */
	private LongProperty sid = new SimpleLongProperty();

	public long getSid() {
		return sid.get();
	}

	public LongProperty sidProperty() {
		return sid;
	}

	public void setSid(long sid) {
		this.sid.set(sid);
	}

	/**
	 * Has the same zero default as sid, and no text method reads it.
	 */
	private LongProperty groupSid = new SimpleLongProperty();

	public long getGroupSid() {
		return groupSid.get();
	}

	public LongProperty groupSidProperty() {
		return groupSid;
	}

	public void setGroupSid(long groupSid) {
		this.groupSid.set(groupSid);
	}

	private StringProperty name = new SimpleStringProperty();

	public String getName() {
		return name.get();
	}

	public StringProperty nameProperty() {
		return name;
	}

	public void setName(String name) {
		this.name.set(name);
	}
	
	
	/**
	 * Formatted with the currency property by rateOrgTextProperty, whereas rate below is paired
	 * with currencyConvert.
	 */
	private ObjectProperty<BigDecimal> rateOrg = new SimpleObjectProperty<>();

	public BigDecimal getRateOrg() {
		return rateOrg.get();
	}

	public ObjectProperty<BigDecimal> rateOrgProperty() {
		return rateOrg;
	}

	public void setRateOrg(BigDecimal rateOrg) {
		this.rateOrg.set(rateOrg);
	}

	/**
	 * Its text uses oldCurrency rather than currency, so the old and current original rates can be
	 * shown in different currencies.
	 */
	private ObjectProperty<BigDecimal> oldrateOrg = new SimpleObjectProperty<>();

	public BigDecimal getOldrateOrg() {
		return oldrateOrg.get();
	}

	public ObjectProperty<BigDecimal> oldrateOrgProperty() {
		return oldrateOrg;
	}

	public void setOldrateOrg(BigDecimal oldrateOrg) {
		this.oldrateOrg.set(oldrateOrg);
	}

	/**
	 * Read by rateTextProperty together with currencyConvert.
	 */
	private ObjectProperty<BigDecimal> rate = new SimpleObjectProperty<>();

	public BigDecimal getRate() {
		return rate.get();
	}

	public ObjectProperty<BigDecimal> rateProperty() {
		return rate;
	}

	public void setRate(BigDecimal rate) {
		this.rate.set(rate);
	}

	/**
	 * Also formatted with currencyConvert. There is no separate old convert currency, so oldrate
	 * and rate always share one.
	 */
	private ObjectProperty<BigDecimal> oldrate = new SimpleObjectProperty<>();

	public BigDecimal getOldrate() {
		return oldrate.get();
	}

	public ObjectProperty<BigDecimal> oldrateProperty() {
		return oldrate;
	}

	public void setOldrate(BigDecimal oldrate) {
		this.oldrate.set(oldrate);
	}

	/**
	 * Currency applied to rate, oldrate and a nonzero closingAmount. Like every ObjectProperty
	 * here, it starts null.
	 */
	private ObjectProperty<CurrencyProperty> currencyConvert = new SimpleObjectProperty<>();

	public CurrencyProperty getCurrencyConvert() {
		return currencyConvert.get();
	}

	public ObjectProperty<CurrencyProperty> currencyConvertProperty() {
		return currencyConvert;
	}

	public void setCurrencyConvert(CurrencyProperty currencyConvert) {
		this.currencyConvert.set(currencyConvert);
	}

	/**
	 * Stored only; no method in this class reads it.
	 */
	private ObjectProperty<Date> ratedate = new SimpleObjectProperty<>();

	public Date getRatedate() {
		return ratedate.get();
	}

	public ObjectProperty<Date> ratedateProperty() {
		return ratedate;
	}

	public void setRatedate(Date ratedate) {
		this.ratedate.set(ratedate);
	}
	

	/**
	 * qty and altQty have no text method in this class.
	 */
	private ObjectProperty<BigDecimal> qty = new SimpleObjectProperty<>();

	public BigDecimal getQty() {
		return qty.get();
	}

	public ObjectProperty<BigDecimal> qtyProperty() {
		return qty;
	}

	public void setQty(BigDecimal qty) {
		this.qty.set(qty);
	}

	private ObjectProperty<BigDecimal> altQty = new SimpleObjectProperty<>();

	public BigDecimal getAltQty() {
		return altQty.get();
	}

	public ObjectProperty<BigDecimal> altQtyProperty() {
		return altQty;
	}

	public void setAltQty(BigDecimal altQty) {
		this.altQty.set(altQty);
	}

	/**
	 * Total is formatted with currency, not currencyConvert.
	 */
	private ObjectProperty<BigDecimal> total = new SimpleObjectProperty<>();

	public BigDecimal getTotal() {
		return total.get();
	}

	public ObjectProperty<BigDecimal> totalProperty() {
		return total;
	}

	public void setTotal(BigDecimal total) {
		this.total.set(total);
	}

	/**
	 * income is turned into text through toAmount alone, so no currency takes part.
	 */
	private ObjectProperty<BigDecimal> income = new SimpleObjectProperty<>();

	public BigDecimal getIncome() {
		return income.get();
	}

	public ObjectProperty<BigDecimal> incomeProperty() {
		return income;
	}

	public void setIncome(BigDecimal income) {
		this.income.set(income);
	}

	/**
	 * Opening, rasxod, prixod and phStock each come as a trio: a base value, an Alt value and an
	 * Amount value. Only the Amount of each trio has a text method, and that method uses toAmount
	 * with no currency.
	 */
	private ObjectProperty<BigDecimal> openingBalance = new SimpleObjectProperty<>();

	public BigDecimal getOpeningBalance() {
		return openingBalance.get();
	}

	public ObjectProperty<BigDecimal> openingBalanceProperty() {
		return openingBalance;
	}

	public void setOpeningBalance(BigDecimal openingBalance) {
		this.openingBalance.set(openingBalance);
	}

	private ObjectProperty<BigDecimal> openingAltBalance = new SimpleObjectProperty<>();

	public BigDecimal getOpeningAltBalance() {
		return openingAltBalance.get();
	}

	public ObjectProperty<BigDecimal> openingAltBalanceProperty() {
		return openingAltBalance;
	}

	public void setOpeningAltBalance(BigDecimal openingAltBalance) {
		this.openingAltBalance.set(openingAltBalance);
	}

	private ObjectProperty<BigDecimal> openingAmount = new SimpleObjectProperty<>();

	public BigDecimal getOpeningAmount() {
		return openingAmount.get();
	}

	public ObjectProperty<BigDecimal> openingAmountProperty() {
		return openingAmount;
	}

	public void setOpeningAmount(BigDecimal openingAmount) {
		this.openingAmount.set(openingAmount);
	}

	/**
	 * Same trio layout as opening; only rasxodAmount is read by a text method.
	 */
	private ObjectProperty<BigDecimal> rasxod = new SimpleObjectProperty<>();

	public BigDecimal getRasxod() {
		return rasxod.get();
	}

	public ObjectProperty<BigDecimal> rasxodProperty() {
		return rasxod;
	}

	public void setRasxod(BigDecimal rasxod) {
		this.rasxod.set(rasxod);
	}

	private ObjectProperty<BigDecimal> rasxodAlt = new SimpleObjectProperty<>();

	public BigDecimal getRasxodAlt() {
		return rasxodAlt.get();
	}

	public ObjectProperty<BigDecimal> rasxodAltProperty() {
		return rasxodAlt;
	}

	public void setRasxodAlt(BigDecimal rasxodAlt) {
		this.rasxodAlt.set(rasxodAlt);
	}

	private ObjectProperty<BigDecimal> rasxodAmount = new SimpleObjectProperty<>();

	public BigDecimal getRasxodAmount() {
		return rasxodAmount.get();
	}

	public ObjectProperty<BigDecimal> rasxodAmountProperty() {
		return rasxodAmount;
	}

	public void setRasxodAmount(BigDecimal rasxodAmount) {
		this.rasxodAmount.set(rasxodAmount);
	}

	/**
	 * Same trio layout; prixodAmountTextProperty reads only prixodAmount.
	 */
	private ObjectProperty<BigDecimal> prixod = new SimpleObjectProperty<>();

	public BigDecimal getPrixod() {
		return prixod.get();
	}

	public ObjectProperty<BigDecimal> prixodProperty() {
		return prixod;
	}

	public void setPrixod(BigDecimal prixod) {
		this.prixod.set(prixod);
	}

	private ObjectProperty<BigDecimal> prixodAlt = new SimpleObjectProperty<>();

	public BigDecimal getPrixodAlt() {
		return prixodAlt.get();
	}

	public ObjectProperty<BigDecimal> prixodAltProperty() {
		return prixodAlt;
	}

	public void setPrixodAlt(BigDecimal prixodAlt) {
		this.prixodAlt.set(prixodAlt);
	}

	private ObjectProperty<BigDecimal> prixodAmount = new SimpleObjectProperty<>();

	public BigDecimal getPrixodAmount() {
		return prixodAmount.get();
	}

	public ObjectProperty<BigDecimal> prixodAmountProperty() {
		return prixodAmount;
	}

	public void setPrixodAmount(BigDecimal prixodAmount) {
		this.prixodAmount.set(prixodAmount);
	}
	

	/**
	 * Same trio layout; phStockAmountTextProperty reads only phStockAmount.
	 */
	private ObjectProperty<BigDecimal> phStock = new SimpleObjectProperty<>();

	public BigDecimal getPhStock() {
		return phStock.get();
	}

	public ObjectProperty<BigDecimal> phStockProperty() {
		return phStock;
	}

	public void setPhStock(BigDecimal phStock) {
		this.phStock.set(phStock);
	}

	private ObjectProperty<BigDecimal> phStockAlt = new SimpleObjectProperty<>();

	public BigDecimal getPhStockAlt() {
		return phStockAlt.get();
	}

	public ObjectProperty<BigDecimal> phStockAltProperty() {
		return phStockAlt;
	}

	public void setPhStockAlt(BigDecimal phStockAlt) {
		this.phStockAlt.set(phStockAlt);
	}

	private ObjectProperty<BigDecimal> phStockAmount = new SimpleObjectProperty<>();

	public BigDecimal getPhStockAmount() {
		return phStockAmount.get();
	}

	public ObjectProperty<BigDecimal> phStockAmountProperty() {
		return phStockAmount;
	}

	public void setPhStockAmount(BigDecimal phStockAmount) {
		this.phStockAmount.set(phStockAmount);
	}
	
	/**
	 * closingBalance and closingAltBalance have no text method. closingAmount does, with a zero
	 * check described at its text method.
	 */
	private ObjectProperty<BigDecimal> closingBalance = new SimpleObjectProperty<>();

	public BigDecimal getClosingBalance() {
		return closingBalance.get();
	}

	public ObjectProperty<BigDecimal> closingBalanceProperty() {
		return closingBalance;
	}

	public void setClosingBalance(BigDecimal closingBalance) {
		this.closingBalance.set(closingBalance);
	}

	private ObjectProperty<BigDecimal> closingAltBalance = new SimpleObjectProperty<>();

	public BigDecimal getClosingAltBalance() {
		return closingAltBalance.get();
	}

	public ObjectProperty<BigDecimal> closingAltBalanceProperty() {
		return closingAltBalance;
	}

	public void setClosingAltBalance(BigDecimal closingAltBalance) {
		this.closingAltBalance.set(closingAltBalance);
	}

	private ObjectProperty<BigDecimal> closingAmount = new SimpleObjectProperty<>();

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
	 * closingAmountSale and closingAmountPurchase are both formatted with currency, unlike
	 * closingAmount, which uses currencyConvert.
	 */
	private ObjectProperty<BigDecimal> closingAmountSale = new SimpleObjectProperty<>();

	public BigDecimal getClosingAmountSale() {
		return closingAmountSale.get();
	}

	public ObjectProperty<BigDecimal> closingAmountSaleProperty() {
		return closingAmountSale;
	}

	public void setClosingAmountSale(BigDecimal closingAmountSale) {
		this.closingAmountSale.set(closingAmountSale);
	}

	private ObjectProperty<BigDecimal> closingAmountPurchase = new SimpleObjectProperty<>();

	public BigDecimal getClosingAmountPurchase() {
		return closingAmountPurchase.get();
	}

	public ObjectProperty<BigDecimal> closingAmountPurchaseProperty() {
		return closingAmountPurchase;
	}

	public void setClosingAmountPurchase(BigDecimal closingAmountPurchase) {
		this.closingAmountPurchase.set(closingAmountPurchase);
	}


	/**
	 * minBalanceQty and missingBalanceQty are stored only. Nothing here derives missingBalanceQty
	 * from minBalanceQty or the closing values; it holds whatever was set.
	 */
	private ObjectProperty<BigDecimal> minBalanceQty = new SimpleObjectProperty<>();

	public BigDecimal getMinBalanceQty() {
		return minBalanceQty.get();
	}

	public ObjectProperty<BigDecimal> minBalanceQtyProperty() {
		return minBalanceQty;
	}

	public void setMinBalanceQty(BigDecimal minBalanceQty) {
		this.minBalanceQty.set(minBalanceQty);
	}

	private ObjectProperty<BigDecimal> missingBalanceQty = new SimpleObjectProperty<>();

	public BigDecimal getMissingBalanceQty() {
		return missingBalanceQty.get();
	}

	public ObjectProperty<BigDecimal> missingBalanceQtyProperty() {
		return missingBalanceQty;
	}

	public void setMissingBalanceQty(BigDecimal missingBalanceQty) {
		this.missingBalanceQty.set(missingBalanceQty);
	}
	

	/**
	 * Currency used by the rateOrg, total, closingAmountSale and closingAmountPurchase text
	 * methods.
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
	
	/**
	 * Read only by oldRateOrgTextProperty.
	 */
	private ObjectProperty<CurrencyProperty> oldCurrency = new SimpleObjectProperty<>();

	public CurrencyProperty getOldCurrency() {
		return oldCurrency.get();
	}

	public ObjectProperty<CurrencyProperty> oldCurrencyProperty() {
		return oldCurrency;
	}

	public void setOldCurrency(CurrencyProperty oldCurrency) {
		this.oldCurrency.set(oldCurrency);
	}
	

	/**
	 * Each call builds a new wrapper holding a one-time snapshot of the formatted text. The
	 * wrapper is not bound to rateOrg or currency, so a later setRateOrg or setCurrency call does
	 * not change a wrapper already returned. The same holds for every text method below.
	 */
	public ReadOnlyStringWrapper rateOrgTextProperty() {
		ReadOnlyStringWrapper res = new ReadOnlyStringWrapper();
		res.setValue(CurrencyUtils.toCurrency(getRateOrg(), getCurrency()));
		return res;
	}
	public ReadOnlyStringWrapper oldRateOrgTextProperty() {
		ReadOnlyStringWrapper res = new ReadOnlyStringWrapper();
		res.setValue(CurrencyUtils.toCurrency(getOldrateOrg(), getOldCurrency()));
		return res;
	}

	/**
	 * Uses currencyConvert, not currency.
	 */
	public ReadOnlyStringWrapper rateTextProperty() {
		ReadOnlyStringWrapper res = new ReadOnlyStringWrapper();
		res.setValue(CurrencyUtils.toCurrency(getRate(), getCurrencyConvert()));
		return res;
	}
	/**
	 * Pairs oldrate with the same currencyConvert as rate, not with oldCurrency.
	 */
	public ReadOnlyStringWrapper oldRateTextProperty() {
		ReadOnlyStringWrapper res = new ReadOnlyStringWrapper();
		res.setValue(CurrencyUtils.toCurrency(getOldrate(), getCurrencyConvert()));
		return res;
	}

	public ReadOnlyStringWrapper totalTextProperty() {
		ReadOnlyStringWrapper res = new ReadOnlyStringWrapper();
		res.setValue(CurrencyUtils.toCurrency(getTotal(), getCurrency()));
		return res;
	}

	/**
	 * toAmount takes no currency argument, so the income text carries none.
	 */
	public ReadOnlyStringWrapper incomeTextProperty() {
		ReadOnlyStringWrapper res = new ReadOnlyStringWrapper();
		res.setValue(CurrencyUtils.toAmount(getIncome()));
		return res;
	}

	/**
	 * The amount text methods from here down to phStockAmountTextProperty follow the same toAmount
	 * pattern as income.
	 */
	public ReadOnlyStringWrapper openingAmountTextProperty() {
		ReadOnlyStringWrapper res = new ReadOnlyStringWrapper();
		res.setValue(CurrencyUtils.toAmount(getOpeningAmount()));
		return res;
	}

	public ReadOnlyStringWrapper rasxodAmountTextProperty() {
		ReadOnlyStringWrapper res = new ReadOnlyStringWrapper();
		res.setValue(CurrencyUtils.toAmount(getRasxodAmount()));
		return res;
	}

	public ReadOnlyStringWrapper prixodAmountTextProperty() {
		ReadOnlyStringWrapper res = new ReadOnlyStringWrapper();
		res.setValue(CurrencyUtils.toAmount(getPrixodAmount()));
		return res;
	}

	/**
	 * Reads phStockAmount only; phStock and phStockAlt do not affect this text.
	 */
	public ReadOnlyStringWrapper phStockAmountTextProperty() {
		ReadOnlyStringWrapper res = new ReadOnlyStringWrapper();
		res.setValue(CurrencyUtils.toAmount(getPhStockAmount()));
		return res;
	}

	/**
	 * Chooses the formatter by value. A non-null, nonzero amount goes through toCurrency with
	 * currencyConvert, while null or zero goes through toAmount. compareTo ignores scale, so 0.00
	 * counts as zero and takes the toAmount path, while 150.50 takes the toCurrency path. The null
	 * check must come first, because compareTo on null would throw.
	 */
	public ReadOnlyStringWrapper closingAmountTextProperty() {
		ReadOnlyStringWrapper res = new ReadOnlyStringWrapper();
		res.setValue(getClosingAmount() != null && getClosingAmount().compareTo(BigDecimal.ZERO) != 0 ? CurrencyUtils.toCurrency(getClosingAmount(), getCurrencyConvert()) : CurrencyUtils.toAmount(getClosingAmount()));
		return res;
	}

	/**
	 * Uses currency with no zero check, unlike closingAmountTextProperty.
	 */
	public ReadOnlyStringWrapper closingAmountSaleTextProperty() {
		ReadOnlyStringWrapper res = new ReadOnlyStringWrapper();
		res.setValue(CurrencyUtils.toCurrency(getClosingAmountSale(), getCurrency()));
		return res;
	}

	/**
	 * Same formatting as the sale figure: currency with no zero check.
	 */
	public ReadOnlyStringWrapper closingAmountPurchaseTextProperty() {
		ReadOnlyStringWrapper res = new ReadOnlyStringWrapper();
		res.setValue(CurrencyUtils.toCurrency(getClosingAmountPurchase(), getCurrency()));
		return res;
	}
	
	
}
