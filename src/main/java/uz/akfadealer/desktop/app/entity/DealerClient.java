/*
 * Persists a dealer's client as a JPA entity in dealer_client and lets it appear in combo boxes,
 * where all three ComboBoxField methods return fullName(), which joins last name, first name and
 * patronymic. Region and both currencies are each mapped twice: once as a writable id column and
 * once as a lazy read-only association on the same column, so the id field is what gets saved.
 * Enum fields are stored by ordinal. Balance and discountBalance are transient values that callers
 * fill in after loading.
 */
package uz.akfadealer.desktop.app.entity;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import uz.akfadealer.desktop.common.entity.BaseClientSideEntity;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.widgets.ComboBoxField;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxObject;

@Entity
@Table(name = "dealer_client")
public class DealerClient extends BaseClientSideEntity implements ComboBoxField {
    @Column(name = "printable_name")
    private String printableName;
    @Column(name = "first_name")
    private String firstName;
    @Column(name = "last_name")
    private String lastName;
    private String patronymic;
    @Column(name = "passport_series")
    private String passportSeries;
    @Column(name = "passport_number")
    private String passportNumber;
    private Date birthday;
    private String phone;
    private String info;

    /**
     * This is the writable side of the region link; the region association below reads the same
     * column but is marked insertable=false and updatable=false, so changing only the association
     * saves nothing.
     */
    @Column(name = "region_sid")
    private Long regionSid;

    /**
     * Loaded lazily from region_sid; the field is separate from regionSid, so a later setRegionSid
     * call does not change the object held here.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "region_sid", insertable = false, updatable = false)
    private Tregion region;

    @Column(name = "series_sids", columnDefinition = "TEXT")
    private String seriesSids;

    /**
     * Precision 19 with scale 4 allows up to 15 digits before the decimal point and 4 after it.
     */
    @Column(name = "opening_balance", precision = 19, scale = 4)
    private BigDecimal openingBalance;

    /**
     * Stored as the constant's ordinal, so BANK is 0 and DISCOUNT is 5; inserting or reordering
     * constants in AccountType would change how existing rows read.
     */
    @Enumerated(EnumType.ORDINAL)
    @Column(name = "account_type")
    private AccountType accountType;

    /**
     * Also stored by ordinal: PLAIN is 0 and VIP is 1.
     */
    @Enumerated(EnumType.ORDINAL)
    private Type type;

    @Column(name = "discount_card")
    private String discountCard;

    /**
     * Declared non-nullable, as are currencyVal, altCurrencySid and altCurrencyVal, so a new
     * client needs all four set before it is saved; the currency association reads this column but
     * never writes it.
     */
    @Column(name = "currency_sid", nullable = false)
    private Long currencySid;

    /**
     * A lazy read-only view of currencySid; altCurrency below works the same way over
     * alt_currency_sid.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "currency_sid", insertable = false, updatable = false)
    private Tcurrency currency;

    @Column(name = "currency_val", nullable = false)
    private BigDecimal currencyVal;

    @Column(name = "alt_currency_sid", nullable = false)
    private Long altCurrencySid;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "alt_currency_sid", insertable = false, updatable = false)
    private Tcurrency altCurrency;

    @Column(name = "alt_currency_val", nullable = false)
    private BigDecimal altCurrencyVal;

    /**
     * Lazy links to the users who created and last updated the client, each written through its
     * own join column.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "created_user_id")
    private DealerUser createdUser;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "updated_user_id")
    private DealerUser updatedUser;

    @Enumerated(EnumType.ORDINAL)
    @Column(name = "checked_type")
    private CheckedType checkedType;

    @Column(name = "company_name")
    private String companyName;

    /**
     * A primitive boolean, so it is false both from the column default and on a new object.
     */
    @Column(columnDefinition = "boolean default false")
    private boolean branch;

    /**
     * Mapped through a Hibernate type named json onto a jsonb column; it is typed as Object, so
     * readers must cast it to whatever structure they expect.
     */
    @org.hibernate.annotations.Type(type = "json")
    @Column(columnDefinition = "jsonb", name = "debt_limit")
    private Object debtLimit;

    /**
     * Not stored in the table; it stays null after loading until some caller sets it.
     */
    @Transient
    private BigDecimal balance;
    @Transient
    private BigDecimal discountBalance;

    /**
     * Stored by ordinal: IN_PROCESS is 0, CORRECTED is 1 and NOT_CORRECTED is 2.
     */
    public enum CheckedType {
        /**
         * Jarayonda
         */
        IN_PROCESS,
        /**
         * Tekshirilgan va to`g`ri kiritilgan
         */
        CORRECTED,
        /**
         * Tekshirilgan va xato kiritilgan
         */
        NOT_CORRECTED,
    }

    /**
     * Exposed to combo boxes through MyComboBoxObject, with a localized label for each constant.
     */
    public enum AccountType implements MyComboBoxObject {
        BANK,
        /**
         * Kassa
         */
        CASH,
        /**
         * Kreditorlar
         */
        CREDITOR,
        /**
         * Debitorlar
         */
        DEBITOR,
        EXPENSE,
        /**
         * Skidka hozilanayatgan mijozlar uchun Skidka balansi
         */
        DISCOUNT;

        /**
         * Each constant maps to its own StringConfig key, so a new constant needs a case here;
         * without one it would fall through and show an empty label.
         */
        @Override
        public String nameWithLocale() {
            switch (this) {
                case BANK:
                    return StringConfig.getValue("dealerClient.accountType.bank");
                case CASH:
                    return StringConfig.getValue("dealerClient.accountType.cash");
                case CREDITOR:
                    return StringConfig.getValue("dealerClient.accountType.creditor");
                case DEBITOR:
                    return StringConfig.getValue("dealerClient.accountType.debtor");
                case EXPENSE:
                    return StringConfig.getValue("dealerClient.accountType.expense");
                case DISCOUNT:
                    return StringConfig.getValue("dealerClient.accountType.discount");
            }
            return "";
        }
    }

    public enum Type {
        PLAIN,
        VIP
    }

    /**
     * JPA uses this no-argument constructor; every field starts null except branch, which starts
     * false.
     */
    public DealerClient() {
    }

    /**
     * Appends each part that is neither null nor empty, with a space after last and first name but
     * not after the patronymic. Last "X", first "Y" and patronymic "Z" give "X Y Z", while a null
     * patronymic leaves "X Y " with a trailing space. If all three are missing, the result is an
     * empty string.
     */
    public String fullName() {
        StringBuilder sb = new StringBuilder();
        if (getLastName() != null && !getLastName().isEmpty()) {
            sb.append(getLastName()).append(" ");
        }
        if (getFirstName() != null && !getFirstName().isEmpty()) {
            sb.append(getFirstName()).append(" ");
        }
        if (getPatronymic() != null && !getPatronymic().isEmpty()) {
            sb.append(getPatronymic());
        }
        return sb.toString();
    }

    /**
     * The button cell, cell editor and cell factory all show the same fullName() text, not
     * printableName.
     */
    @Override
    public String getStringAsButtonCell() {
        return fullName();
    }

    @Override
    public String getStringAsCellEditor() {
        return fullName();
    }

    @Override
    public String getStringAsCellFactory() {
        return fullName();
    }

    public String getPrintableName() {
        return printableName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPatronymic() {
        return patronymic;
    }

    public String getPassportSeries() {
        return passportSeries;
    }

    public String getPassportNumber() {
        return passportNumber;
    }

    public Date getBirthday() {
        return birthday;
    }

    public String getPhone() {
        return phone;
    }

    public String getInfo() {
        return info;
    }

    public Long getRegionSid() {
        return regionSid;
    }

    public Tregion getRegion() {
        return region;
    }

    public String getSeriesSids() {
        return seriesSids;
    }

    public BigDecimal getOpeningBalance() {
        return openingBalance;
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public Type getType() {
        return type;
    }

    public String getDiscountCard() {
        return discountCard;
    }

    public Long getCurrencySid() {
        return currencySid;
    }

    public Tcurrency getCurrency() {
        return currency;
    }

    public BigDecimal getCurrencyVal() {
        return currencyVal;
    }

    public Long getAltCurrencySid() {
        return altCurrencySid;
    }

    public Tcurrency getAltCurrency() {
        return altCurrency;
    }

    public BigDecimal getAltCurrencyVal() {
        return altCurrencyVal;
    }

    public DealerUser getCreatedUser() {
        return createdUser;
    }

    public DealerUser getUpdatedUser() {
        return updatedUser;
    }

    public CheckedType getCheckedType() {
        return checkedType;
    }

    public String getCompanyName() {
        return companyName;
    }

    public boolean isBranch() {
        return branch;
    }

    public Object getDebtLimit() {
        return debtLimit;
    }

    /**
     * Returns the transient balance, which is null unless a caller set it after loading.
     */
    public BigDecimal getBalance() {
        return balance;
    }

    public BigDecimal getDiscountBalance() {
        return discountBalance;
    }

    public void setPrintableName(String printableName) {
        this.printableName = printableName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPatronymic(String patronymic) {
        this.patronymic = patronymic;
    }

    public void setPassportSeries(String passportSeries) {
        this.passportSeries = passportSeries;
    }

    public void setPassportNumber(String passportNumber) {
        this.passportNumber = passportNumber;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setRegionSid(Long regionSid) {
        this.regionSid = regionSid;
    }

    /**
     * Changes only the in-memory association; region_sid is saved from regionSid.
     */
    public void setRegion(Tregion region) {
        this.region = region;
    }

    public void setSeriesSids(String seriesSids) {
        this.seriesSids = seriesSids;
    }

    public void setOpeningBalance(BigDecimal openingBalance) {
        this.openingBalance = openingBalance;
    }

    public void setAccountType(AccountType accountType) {
        this.accountType = accountType;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setDiscountCard(String discountCard) {
        this.discountCard = discountCard;
    }

    public void setCurrencySid(Long currencySid) {
        this.currencySid = currencySid;
    }

    public void setCurrency(Tcurrency currency) {
        this.currency = currency;
    }

    public void setCurrencyVal(BigDecimal currencyVal) {
        this.currencyVal = currencyVal;
    }

    public void setAltCurrencySid(Long altCurrencySid) {
        this.altCurrencySid = altCurrencySid;
    }

    public void setAltCurrency(Tcurrency altCurrency) {
        this.altCurrency = altCurrency;
    }

    public void setAltCurrencyVal(BigDecimal altCurrencyVal) {
        this.altCurrencyVal = altCurrencyVal;
    }

    public void setCreatedUser(DealerUser createdUser) {
        this.createdUser = createdUser;
    }

    public void setUpdatedUser(DealerUser updatedUser) {
        this.updatedUser = updatedUser;
    }

    public void setCheckedType(CheckedType checkedType) {
        this.checkedType = checkedType;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setBranch(boolean branch) {
        this.branch = branch;
    }

    public void setDebtLimit(Object debtLimit) {
        this.debtLimit = debtLimit;
    }

    /**
     * Changes only the in-memory value, because the field is transient and never written to
     * dealer_client.
     */
    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public void setDiscountBalance(BigDecimal discountBalance) {
        this.discountBalance = discountBalance;
    }
}
