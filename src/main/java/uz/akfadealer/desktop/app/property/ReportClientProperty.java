/*
 * Models one row of a client report as JavaFX properties, covering buy, pay and debt amounts,
 * debit and credit entries, opening and closing balances, dates, and voucher and invoice type
 * data. It also nests a plain ReportClient holder used for raw query rows. Each column has the
 * usual getter, setter and property accessor. The text getters near the end keep one
 * ReadOnlyStringWrapper per column. They rewrite its value on every call, so a binding sees the
 * text as of the last call. Debit and credit text switches between currency-aware and plain amount
 * formatting, using the row's currency property. The class also serves as a combo box item through
 * nameWithLocale.
 */
package uz.akfadealer.desktop.app.property;

import java.math.BigDecimal;
import java.util.Date;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import uz.akfadealer.desktop.app.entity.Invoice;
import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxObject;

/**
 * Implements MyComboBoxObject so the same row can be listed in a combo box, labelled by its name.
 */
public class ReportClientProperty implements MyComboBoxObject {

    /**
     * A plain mutable holder with no observable properties. Which fields are filled depends on the
     * constructor used, and the rest stay null.
     */
    public static class ReportClient {
        Integer id;
        String name;
        /**
         * Amounts are typed as Object, so whatever numeric type the source row gives is kept as
         * is, and readers must cast or convert it themselves.
         */
        Object buyAmount;
        Object payAmount;
        Object debt;

        String groupName;
        Object qty;
        Object total;

        /**
         * Client-balance form: fills id, name and the three amounts, and leaves groupName, qty and
         * total null.
         */
        public ReportClient(Integer id, String name, Object buyAmount, Object payAmount, Object debt) {
            this.id = id;
            this.name = name;
            this.buyAmount = buyAmount;
            this.payAmount = payAmount;
            this.debt = debt;
        }

        /**
         * Grouped-total form: fills id, groupName, qty and total, and leaves name and the three
         * amounts null.
         */
        public ReportClient(Integer id, String groupName, Object qty, Object total) {
            this.id = id;
            this.groupName = groupName;
            this.qty = qty;
            this.total = total;
        }

        public String getGroupName() {
            return groupName;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public Object getQty() {
            return qty;
        }

        public void setQty(Object qty) {
            this.qty = qty;
        }

        public Object getTotal() {
            return total;
        }

        public void setTotal(Object total) {
            this.total = total;
        }

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Object getBuyAmount() {
            return buyAmount;
        }

        public void setBuyAmount(Object buyAmount) {
            this.buyAmount = buyAmount;
        }

        public Object getPayAmount() {
            return payAmount;
        }

        public void setPayAmount(Object payAmount) {
            this.payAmount = payAmount;
        }

        public Object getDebt() {
            return debt;
        }

        public void setDebt(Object debt) {
            this.debt = debt;
        }
    }

    /**
     * id and vchId are primitive long properties, so an unset value reads as 0, not null.
     */
    private LongProperty id = new SimpleLongProperty();
    private LongProperty vchId = new SimpleLongProperty();
    private StringProperty name = new SimpleStringProperty();
    /**
     * Voucher time is kept as a preformatted string, unlike date and createdate, which hold Date
     * values.
     */
    private StringProperty vchTime = new SimpleStringProperty();
    private StringProperty info = new SimpleStringProperty();
    private ObjectProperty<BigDecimal> openingBalance = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> buyAmount = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> payAmount = new SimpleObjectProperty<>();
    /**
     * The *Total properties sit beside the per-row amounts. No code here computes one from the
     * other, so callers must set both.
     */
    private ObjectProperty<BigDecimal> openingBalanceTotal = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> buyAmountTotal = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> payAmountTotal = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> debt = new SimpleObjectProperty<>();
    /**
     * Debit and credit are the two values whose text depends on the currency property below.
     */
    private ObjectProperty<BigDecimal> debit = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> credit = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> closingBalance = new SimpleObjectProperty<>();
    private StringProperty particule = new SimpleStringProperty();
    private ObjectProperty<Date> date = new SimpleObjectProperty<>();
    private ObjectProperty<Date> createdate = new SimpleObjectProperty<>();
    private ObjectProperty<Invoice.Type> invoiceType = new SimpleObjectProperty<>();
    /**
     * Three type fields coexist: an int voucher type, a free string type and an Invoice.Type. They
     * are independent, and no code here keeps them consistent.
     */
    private IntegerProperty vchType = new SimpleIntegerProperty();
    private StringProperty type = new SimpleStringProperty();
    /**
     * Read only by getDebitText and getCreditText. It may be null when those values are zero,
     * because the zero branch never uses it.
     */
    private ObjectProperty<CurrencyProperty> currency = new SimpleObjectProperty<>();

    public long getId() {
        return id.get();
    }

    public LongProperty idProperty() {
        return id;
    }

    public void setId(long id) {
        this.id.set(id);
    }

    public long getVchId() {
        return vchId.get();
    }

    public LongProperty vchIdProperty() {
        return vchId;
    }

    public void setVchId(long vchId) {
        this.vchId.set(vchId);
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

    public String getVchTime() {
        return vchTime.get();
    }

    public StringProperty vchTimeProperty() {
        return vchTime;
    }

    public void setVchTime(String vchTime) {
        this.vchTime.set(vchTime);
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

    public BigDecimal getOpeningBalance() {
        return openingBalance.get();
    }

    public ObjectProperty<BigDecimal> openingBalanceProperty() {
        return openingBalance;
    }

    public void setOpeningBalance(BigDecimal openingBalance) {
        this.openingBalance.set(openingBalance);
    }

    public BigDecimal getBuyAmount() {
        return buyAmount.get();
    }

    public ObjectProperty<BigDecimal> buyAmountProperty() {
        return buyAmount;
    }

    public void setBuyAmount(BigDecimal buyAmount) {
        this.buyAmount.set(buyAmount);
    }

    public BigDecimal getPayAmount() {
        return payAmount.get();
    }

    public ObjectProperty<BigDecimal> payAmountProperty() {
        return payAmount;
    }

    public void setPayAmount(BigDecimal payAmount) {
        this.payAmount.set(payAmount);
    }

    public BigDecimal getOpeningBalanceTotal() {
        return openingBalanceTotal.get();
    }

    public ObjectProperty<BigDecimal> openingBalanceTotalProperty() {
        return openingBalanceTotal;
    }

    public void setOpeningBalanceTotal(BigDecimal openingBalanceTotal) {
        this.openingBalanceTotal.set(openingBalanceTotal);
    }

    public String getParticule() {
        return particule.get();
    }

    public StringProperty particuleProperty() {
        return particule;
    }

    public void setParticule(String particule) {
        this.particule.set(particule);
    }

    public String getType() {
        return type.get();
    }

    public StringProperty typeProperty() {
        return type;
    }

    public void setType(String type) {
        this.type.set(type);
    }

    public BigDecimal getBuyAmountTotal() {
        return buyAmountTotal.get();
    }

    public ObjectProperty<BigDecimal> buyAmountTotalProperty() {
        return buyAmountTotal;
    }

    public void setBuyAmountTotal(BigDecimal buyAmountTotal) {
        this.buyAmountTotal.set(buyAmountTotal);
    }

    public BigDecimal getPayAmountTotal() {
        return payAmountTotal.get();
    }

    public ObjectProperty<BigDecimal> payAmountTotalProperty() {
        return payAmountTotal;
    }

    public void setPayAmountTotal(BigDecimal payAmountTotal) {
        this.payAmountTotal.set(payAmountTotal);
    }

    public BigDecimal getDebt() {
        return debt.get();
    }

    public ObjectProperty<BigDecimal> debtProperty() {
        return debt;
    }

    public void setDebt(BigDecimal debt) {
        this.debt.set(debt);
    }

    public BigDecimal getDebit() {
        return debit.get();
    }

    public ObjectProperty<BigDecimal> debitProperty() {
        return debit;
    }

    public void setDebit(BigDecimal debit) {
        this.debit.set(debit);
    }

    public BigDecimal getCredit() {
        return credit.get();
    }

    public ObjectProperty<BigDecimal> creditProperty() {
        return credit;
    }

    public void setCredit(BigDecimal credit) {
        this.credit.set(credit);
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

    public Date getCreatedate() {
        return createdate.get();
    }

    public ObjectProperty<Date> createdateProperty() {
        return createdate;
    }

    public void setCreatedate(Date createdate) {
        this.createdate.set(createdate);
    }

    public Invoice.Type getInvoiceType() {
        return invoiceType.get();
    }

    public ObjectProperty<Invoice.Type> invoiceTypeProperty() {
        return invoiceType;
    }

    public void setInvoiceType(Invoice.Type invoiceType) {
        this.invoiceType.set(invoiceType);
    }

    public int getVchType() {
        return vchType.get();
    }

    public IntegerProperty vchTypeProperty() {
        return vchType;
    }

    public void setVchType(int vchType) {
        this.vchType.set(vchType);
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
     * One wrapper per column, created once with the row, so every call to the getter below updates
     * and returns the same property.
     */
    private ReadOnlyStringWrapper payAmountText = new ReadOnlyStringWrapper();

    /**
     * Recomputes the text from payAmount on each call and returns the read-only view, so callers
     * cannot overwrite the text.
     */
    public ReadOnlyStringProperty getPayAmountText() {
        payAmountText.setValue(CurrencyUtils.toAmount(getPayAmount()));
        return payAmountText.getReadOnlyProperty();
    }

    private ReadOnlyStringWrapper buyAmountText = new ReadOnlyStringWrapper();

    /**
     * Same pattern as the pay amount: refresh from buyAmount, then expose it read-only.
     */
    public ReadOnlyStringProperty getBuyAmountText() {
        buyAmountText.setValue(CurrencyUtils.toAmount(getBuyAmount()));
        return buyAmountText.getReadOnlyProperty();
    }

    private ReadOnlyStringWrapper debtText = new ReadOnlyStringWrapper();

    /**
     * Same pattern for debt: the text is refreshed from debt on each call and exposed read-only.
     */
    public ReadOnlyStringProperty getDebtText() {
        debtText.setValue(CurrencyUtils.toAmount(getDebt()));
        return debtText.getReadOnlyProperty();
    }

    /**
     * Unlike the wrappers above, these two are returned as the writable wrapper itself, not
     * through getReadOnlyProperty.
     */
    private ReadOnlyStringWrapper debitText = new ReadOnlyStringWrapper();
    private ReadOnlyStringWrapper creditText = new ReadOnlyStringWrapper();

    /**
     * compareTo is used rather than equals, so 0, 0.00 and 0.0000 all count as zero, whatever
     * their scale. A nonzero debit such as 1500 goes through toCurrency with the row's currency. A
     * zero or null debit falls back to toAmount of the debit as it stands, null included.
     */
    public ReadOnlyStringWrapper getDebitText() {
        if (getDebit() != null && getDebit().compareTo(BigDecimal.ZERO) != 0) {
            debitText.setValue(CurrencyUtils.toCurrency(getDebit(), getCurrency()));
        } else {
            debitText.setValue(CurrencyUtils.toAmount(getDebit()));
        }
        return debitText;
    }

    /**
     * The same nonzero test as debit. The fallback here formats a literal zero rather than the
     * stored value, so a null credit shows the same text as a zero credit.
     */
    public ReadOnlyStringWrapper getCreditText() {
        if (getCredit() != null && getCredit().compareTo(BigDecimal.ZERO) != 0) {
            creditText.setValue(CurrencyUtils.toCurrency(getCredit(), getCurrency()));
        } else {
            creditText.setValue(CurrencyUtils.toAmount(BigDecimal.ZERO));
        }
        return creditText;
    }

    private ReadOnlyStringWrapper balanceText = new ReadOnlyStringWrapper();

    /**
     * Sets the wrapper to the amount text of zero on each call. It does not read openingBalance or
     * closingBalance.
     */
    public ReadOnlyStringWrapper getBalanceText() {
        balanceText.setValue(CurrencyUtils.toAmount(BigDecimal.ZERO));
        return balanceText;
    }

    /**
     * Supplies the combo box label as the plain name, with no locale-specific lookup.
     */
    @Override
    public String nameWithLocale() {
        return getName();
    }
}
