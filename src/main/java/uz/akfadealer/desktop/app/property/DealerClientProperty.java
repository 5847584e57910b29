/*
 * Holds a dealer client's data as JavaFX observable properties so form controls and lists can bind
 * to it, and converts between it and the DealerClient entity. newInstance copies an entity into a
 * new property object and splits the balance into debit or credit. toEntity writes the values back
 * onto an entity. Per-currency balances live in balanceMap, and getDebitMap and getCreditMap
 * rebuild filtered views of it on every call. The full-name, populate and populateForAccount
 * values are built on first request and then recompute whenever the properties they depend on
 * change.
 */
package uz.akfadealer.desktop.app.property;

import com.sun.javafx.collections.ObservableMapWrapper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.MapProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleMapProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableMap;

import org.fxmisc.easybind.EasyBind;

import uz.akfadealer.common.util.StringUtil;
import uz.akfadealer.desktop.app.entity.DealerClient;
import uz.akfadealer.desktop.common.util.CurrencyUtils;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxObject;

/**
 * Implementing MyComboBoxObject lets a client appear in combo boxes; both toString and
 * nameWithLocale return the printable name as the displayed text.
 */
public class DealerClientProperty extends BaseClientSideProperty implements MyComboBoxObject {
    private StringProperty firstName = new SimpleStringProperty();
    private StringProperty printableName = new SimpleStringProperty();
    private StringProperty lastName = new SimpleStringProperty();
    private StringProperty patronymic = new SimpleStringProperty();
    private StringProperty passportSeries = new SimpleStringProperty();
    private StringProperty passportNumber = new SimpleStringProperty();
    private ObjectProperty<Date> birthday = new SimpleObjectProperty<>();
    private StringProperty phone = new SimpleStringProperty();
    private StringProperty info = new SimpleStringProperty();
    private ObjectProperty<RegionProperty> region = new SimpleObjectProperty<>();
    private StringProperty seriesSids = new SimpleStringProperty();
    private ObjectProperty<BigDecimal> openingBalance = new SimpleObjectProperty<>();
    private ObjectProperty<DealerClient.AccountType> accountType = new SimpleObjectProperty<>();
    private ObjectProperty<DealerClient.Type> type = new SimpleObjectProperty<>();
    /**
     * Typed as Object rather than BigDecimal, so whatever value the entity reports is stored
     * unchanged; it is copied only when non-null, in both directions.
     */
    private ObjectProperty<Object> debtLimit = new SimpleObjectProperty<>();
    private StringProperty discountCard = new SimpleStringProperty();
    private ObjectProperty<CurrencyProperty> currency = new SimpleObjectProperty<>();
    private ObjectProperty<CurrencyProperty> altCurrency = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> currencyVal = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> altCurrencyVal = new SimpleObjectProperty<>();
    private ObjectProperty<DealerUserProperty> createdUser = new SimpleObjectProperty<>();
    private ObjectProperty<DealerUserProperty> updatedUser = new SimpleObjectProperty<>();
    private ObjectProperty<DealerClient.CheckedType> checkedType = new SimpleObjectProperty<>();
    private StringProperty companyName = new SimpleStringProperty();
    private BooleanProperty branch = new SimpleBooleanProperty();
    /**
     * Only one of debit and credit is filled by newInstance, chosen by the sign of the entity
     * balance. The other stays at its initial null unless a caller sets it.
     */
    private ObjectProperty<BigDecimal> debit = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> credit = new SimpleObjectProperty<>();
    private ObjectProperty<BigDecimal> balance = new SimpleObjectProperty<>();
    /**
     * Each of the three maps starts out wrapping its own empty HashMap. The contents of debitMap
     * and creditMap are replaced from balanceMap on every getter call, so entries put into them
     * directly do not survive the next read.
     */
    private MapProperty<String, BigDecimal> balanceMap = new SimpleMapProperty<>(new ObservableMapWrapper<>(new HashMap<>()));
    private MapProperty<String, BigDecimal> debitMap = new SimpleMapProperty<>(new ObservableMapWrapper<>(new HashMap<>()));
    private MapProperty<String, BigDecimal> creditMap = new SimpleMapProperty<>(new ObservableMapWrapper<>(new HashMap<>()));
    private ObjectProperty<BigDecimal> discountBalance = new SimpleObjectProperty<>();
    /**
     * Every getDebitText call reuses this one wrapper, so the returned properties are all the same
     * object and show the amount for whichever code was requested last. creditText works the same
     * way for getCreditText.
     */
    private ReadOnlyStringWrapper debitText = new ReadOnlyStringWrapper();
    /**
     * Stays null until getFullName first runs. populate and populateForAccount are likewise
     * created and bound on their first call.
     */
    private ReadOnlyStringWrapper fullName;
    private ReadOnlyStringWrapper creditText = new ReadOnlyStringWrapper();
    private ReadOnlyBooleanWrapper populate;
    private ReadOnlyBooleanWrapper populateForAccount;


    /**
     * Returns null for a null client. Otherwise it builds a new property object, copies the base
     * fields through populateBase, and copies the scalar fields one by one. withRegion and
     * withCreatedAndUpdated choose whether the nested region and user objects are converted; when
     * a flag is false, that property stays null.
     */
    public static DealerClientProperty newInstance(DealerClient client, boolean withRegion, boolean withCreatedAndUpdated) {
        if (client == null)
            return null;
        DealerClientProperty property = new DealerClientProperty();
        property.populateBase(client);
        property.setFirstName(client.getFirstName());
        property.setPrintableName(client.getPrintableName());
        property.setLastName(client.getLastName());
        property.setPatronymic(client.getPatronymic());
        property.setPassportSeries(client.getPassportSeries());
        property.setPassportNumber(client.getPassportNumber());
        property.setBirthday(client.getBirthday());
        property.setPhone(client.getPhone());
        property.setType(client.getType());
        property.setDiscountCard(client.getDiscountCard());
        property.setInfo(client.getInfo());
        // The nested conversion is given false flags so it does not pull in further nested objects
        // of its own.
        if (withRegion)
            property.setRegion(RegionProperty.newInstance(client.getRegion(), false, false));
        property.setSeriesSids(client.getSeriesSids());
        property.setOpeningBalance(client.getOpeningBalance());
        property.setAccountType(client.getAccountType());
        // The currency and alt currency are converted whatever the flags are. Whether a null
        // entity currency yields null depends on CurrencyProperty.newInstance.
        property.setCurrency(CurrencyProperty.newInstance(client.getCurrency()));
        property.setAltCurrency(CurrencyProperty.newInstance(client.getAltCurrency()));
        property.setCurrencyVal(client.getCurrencyVal());
        property.setAltCurrencyVal(client.getAltCurrencyVal());
        // A strictly positive balance goes to debit; zero, negative or null goes to credit. For
        // example, balance 150 sets debit to 150 and leaves credit null, while balance -20 or 0
        // sets credit to that value and leaves debit null. The null check must come first, because
        // compareTo on a null balance would throw.
        if (client.getBalance() != null && client.getBalance().compareTo(BigDecimal.ZERO) > 0) {
            property.setDebit(client.getBalance());
        } else {
            property.setCredit(client.getBalance());
        }

        // The full signed balance is always copied as well, whichever of debit or credit was set
        // above.
        property.setBalance(client.getBalance());
        property.setDiscountBalance(client.getDiscountBalance());
        if (withCreatedAndUpdated) {
            property.setCreatedUser(DealerUserProperty.newInstance(client.getCreatedUser(), false, false));
            property.setUpdatedUser(DealerUserProperty.newInstance(client.getUpdatedUser(), false, false));
        }
        property.setCheckedType(client.getCheckedType());
        property.setCompanyName(client.getCompanyName());
        property.setBranch(client.isBranch());
        if (client.getDebtLimit() != null)
            property.setDebtLimit(client.getDebtLimit());
        return property;
    }

    /**
     * Converts into a new entity with the region and the created and updated users included.
     */
    public DealerClient toEntity() {
        return toEntity(new DealerClient(), true, true);
    }

    /**
     * Fills the given client in place and returns that same object. Base fields go through
     * baseEntity first. Balance, debit, credit, discount balance and the three maps are not
     * written here. Any guarded field whose source is null leaves the entity's existing value as
     * it was.
     */
    public DealerClient toEntity(DealerClient client, boolean withRegion, boolean updateCreateAndUpdate) {
        baseEntity(client);
        client.setFirstName(getFirstName());
        client.setLastName(getLastName());
        client.setPatronymic(getPatronymic());
        client.setPassportSeries(getPassportSeries());
        client.setPassportNumber(getPassportNumber());
        client.setBirthday(getBirthday());
        client.setPhone(getPhone());
        client.setPrintableName(getPrintableName());
        client.setInfo(getInfo());
        client.setType(getType());
        client.setDiscountCard(getDiscountCard());
        // The region sid and the region entity are written together, and only when region
        // conversion is requested and a region is present.
        if (withRegion && getRegion() != null) {
            client.setRegionSid(getRegion().getSid());
            client.setRegion(getRegion().toEntity(false, false));
        }
        client.setSeriesSids(getSeriesSids());
        client.setOpeningBalance(getOpeningBalance());
        client.setAccountType(getAccountType());
        // When no currency is set, the currency sid, entity and value and all the alt-currency
        // fields on the client keep their previous values.
        if (getCurrency() != null) {
            client.setCurrencySid(getCurrency().getSid());
            client.setCurrency(getCurrency().toEntity());
            client.setCurrencyVal(getCurrencyVal());

            // Alt currency is read only inside the currency check, and its sid and entity are
            // written only when an alt currency is set.
            if (getAltCurrency() != null) {
                client.setAltCurrencySid(getAltCurrency().getSid());
                client.setAltCurrency(getAltCurrency().toEntity());
            }
            // The alt currency value is written whenever a currency is set, even when no alt
            // currency is.
            client.setAltCurrencyVal(getAltCurrencyVal());
        }
        // The user objects are converted with false flags so they carry no nested objects. A null
        // user leaves the entity's existing user unchanged.
        if (updateCreateAndUpdate) {
            if (getCreatedUser() != null) {
                client.setCreatedUser(getCreatedUser().toEntity(false, false));
            }
            if (getUpdatedUser() != null) {
                client.setUpdatedUser(getUpdatedUser().toEntity(false, false));
            }
        }
        client.setCheckedType(getCheckedType());
        client.setCompanyName(getCompanyName());
        client.setBranch(isBranch());

        // A null limit is skipped, so an existing limit on a reused entity is not cleared.
        if (getDebtLimit() != null) {
            client.setDebtLimit(getDebtLimit());
        }

        return client;
    }

    public Object getDebtLimit() {
        return debtLimit.get();
    }

    public ObjectProperty<Object> debtLimitProperty() {
        return debtLimit;
    }

    public void setDebtLimit(Object debtLimit) {
        this.debtLimit.set(debtLimit);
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

    public String getFirstName() {
        return firstName.get();
    }

    public StringProperty firstNameProperty() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName.set(firstName);
    }

    public String getLastName() {
        return lastName.get();
    }

    public StringProperty lastNameProperty() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName.set(lastName);
    }

    public String getPatronymic() {
        return patronymic.get();
    }

    public StringProperty patronymicProperty() {
        return patronymic;
    }

    public void setPatronymic(String patronymic) {
        this.patronymic.set(patronymic);
    }

    public String getPassportSeries() {
        return passportSeries.get();
    }

    public StringProperty passportSeriesProperty() {
        return passportSeries;
    }

    public void setPassportSeries(String passportSeries) {
        this.passportSeries.set(passportSeries);
    }

    public String getPassportNumber() {
        return passportNumber.get();
    }

    public StringProperty passportNumberProperty() {
        return passportNumber;
    }

    public void setPassportNumber(String passportNumber) {
        this.passportNumber.set(passportNumber);
    }

    public Date getBirthday() {
        return birthday.get();
    }

    public ObjectProperty<Date> birthdayProperty() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday.set(birthday);
    }

    public String getPhone() {
        return phone.get();
    }

    public StringProperty phoneProperty() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone.set(phone);
    }

    public String getInfo() {
        return info.get();
    }

    public StringProperty infoProperty() {
        return info;
    }

    public RegionProperty getRegion() {
        return region.get();
    }

    public ObjectProperty<RegionProperty> regionProperty() {
        return region;
    }

    public void setRegion(RegionProperty region) {
        this.region.set(region);
    }

    public String getSeriesSids() {
        return seriesSids.get();
    }

    public StringProperty seriesSidsProperty() {
        return seriesSids;
    }

    public void setSeriesSids(String seriesSids) {
        this.seriesSids.set(seriesSids);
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

    public DealerClient.AccountType getAccountType() {
        return accountType.get();
    }

    public ObjectProperty<DealerClient.AccountType> accountTypeProperty() {
        return accountType;
    }

    public void setAccountType(DealerClient.AccountType accountType) {
        this.accountType.set(accountType);
    }

    public DealerClient.Type getType() {
        return type.get();
    }

    public ObjectProperty<DealerClient.Type> typeProperty() {
        return type;
    }

    public void setType(DealerClient.Type type) {
        this.type.set(type);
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

    public CurrencyProperty getCurrency() {
        return currency.get();
    }

    public ObjectProperty<CurrencyProperty> currencyProperty() {
        return currency;
    }

    public void setCurrency(CurrencyProperty currency) {
        this.currency.set(currency);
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

    public DealerClient.CheckedType getCheckedType() {
        return checkedType.get();
    }

    public ObjectProperty<DealerClient.CheckedType> checkedTypeProperty() {
        return checkedType;
    }

    public void setCheckedType(DealerClient.CheckedType checkedType) {
        this.checkedType.set(checkedType);
    }

    public String getCompanyName() {
        return companyName.get();
    }

    public StringProperty companyNameProperty() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName.set(companyName);
    }

    public boolean isBranch() {
        return branch.get();
    }

    public BooleanProperty branchProperty() {
        return branch;
    }

    public void setBranch(boolean branch) {
        this.branch.set(branch);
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

    public BigDecimal getBalance() {
        return balance.get();
    }

    public ObjectProperty<BigDecimal> balanceProperty() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance.set(balance);
    }

    public ObservableMap<String, BigDecimal> getBalanceMap() {
        return balanceMap.get();
    }

    public MapProperty<String, BigDecimal> balanceMapProperty() {
        return balanceMap;
    }

    public void setBalanceMap(ObservableMap<String, BigDecimal> balanceMap) {
        this.balanceMap.set(balanceMap);
    }

    /**
     * Clears the map held by debitMap and refills it with the balanceMap entries whose value is
     * strictly positive. For example, balanceMap {USD: 100, UZS: -50, EUR: 0} gives {USD: 100}.
     * Entries with null values are skipped. Clearing and refilling fire change events to any
     * listeners on the map.
     */
    public ObservableMap<String, BigDecimal> getDebitMap() {
        debitMap.get().clear();
        if (getBalanceMap() != null) {
            for (String code : getBalanceMap().keySet())
                if (getBalanceMap().get(code) != null && getBalanceMap().get(code).compareTo(BigDecimal.ZERO) > 0)
                    debitMap.put(code, getBalanceMap().get(code));
        }
        return debitMap;
    }

    public MapProperty<String, BigDecimal> debitMapProperty() {
        return debitMap;
    }

    /**
     * Replaces the underlying map. The next getDebitMap call clears that new map and refills it
     * from balanceMap.
     */
    public void setDebitMap(ObservableMap<String, BigDecimal> debitMap) {
        this.debitMap.set(debitMap);
    }

    /**
     * The counterpart of getDebitMap: it keeps values less than or equal to zero, so zero balances
     * count as credit. For example, {USD: 100, UZS: -50, EUR: 0} gives {UZS: -50, EUR: 0}. Null
     * values are excluded from both maps.
     */
    public ObservableMap<String, BigDecimal> getCreditMap() {
        creditMap.get().clear();
        if (getBalanceMap() != null) {
            for (String code : getBalanceMap().keySet())
                if (getBalanceMap().get(code) != null && getBalanceMap().get(code).compareTo(BigDecimal.ZERO) <= 0)
                    creditMap.put(code, getBalanceMap().get(code));
        }
        return creditMap;
    }

    public MapProperty<String, BigDecimal> creditMapProperty() {
        return creditMap;
    }

    public void setCreditMap(ObservableMap<String, BigDecimal> creditMap) {
        this.creditMap.set(creditMap);
    }

    public BigDecimal getDiscountBalance() {
        return discountBalance.get();
    }

    public ObjectProperty<BigDecimal> discountBalanceProperty() {
        return discountBalance;
    }

    public void setDiscountBalance(BigDecimal discountBalance) {
        this.discountBalance.set(discountBalance);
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
     * Combo boxes and other default cell renderers use this text, so a client without a printable
     * name shows as null.
     */
    @Override
    public String
    toString() {
        return getPrintableName();
    }

    /**
     * Rebuilds the debit map first, so the text reflects balanceMap as it is now. A code that is
     * missing or has a non-positive balance passes null to CurrencyUtils.toAmount.
     */
    public ReadOnlyStringProperty getDebitText(String code) {
        debitText.setValue(CurrencyUtils.toAmount(getDebitMap().get(code)));
        return debitText.getReadOnlyProperty();
    }

    /**
     * Joins the names in the order last, first, patronymic, skipping any that are null or empty.
     * Each of the first two is followed by a space, so last "L" and first "F" with no patronymic
     * give "L F " with a trailing space.
     */
    public ReadOnlyStringProperty getFullName() {
        if (fullName == null) {
            fullName = new ReadOnlyStringWrapper();
            // Binding through EasyBind.combine keeps the value current whenever any of the three
            // name properties changes. Callers receive the read-only view, so they cannot
            // overwrite it.
            fullName.bind(EasyBind.combine(firstNameProperty(), lastNameProperty(), patronymicProperty(),
                    (firstName, lastName, patronymic) -> {
                        StringBuilder sb = new StringBuilder();
                        if (lastName != null && !lastName.isEmpty()) {
                            sb.append(lastName).append(" ");
                        }
                        if (firstName != null && !firstName.isEmpty()) {
                            sb.append(firstName).append(" ");
                        }
                        if (patronymic != null && !patronymic.isEmpty()) {
                            sb.append(patronymic);
                        }
                        return sb.toString();
                    }));
        }
        return fullName.getReadOnlyProperty();
    }

    /**
     * Mirrors getDebitText against the freshly rebuilt credit map. A code with a positive or
     * missing balance passes null to CurrencyUtils.toAmount.
     */
    public ReadOnlyStringProperty getCreditText(String code) {
        creditText.setValue(CurrencyUtils.toAmount(getCreditMap().get(code)));
        return creditText.getReadOnlyProperty();
    }

    /**
     * Tells whether the full client form is complete enough to be saved. Its value is true only
     * when the text-field checks pass and the region, account type and currency are all set.
     */
    public ReadOnlyBooleanProperty populate() {
        if (populate == null) {
            populate = new ReadOnlyBooleanWrapper();
            populate.bind(new BooleanBinding() {
                {
                    // Registering these properties as dependencies marks the binding invalid when
                    // any of them changes, so the value is computed again on the next read.
                    bind(firstNameProperty(), lastNameProperty(), patronymicProperty(), passportSeriesProperty(),
                            passportNumberProperty(), phoneProperty(), printableNameProperty(), regionProperty(),accountTypeProperty(),currencyProperty(),openingBalanceProperty());
                }

                @Override
                protected boolean computeValue() {
                    // The hasNullEmptySpace test comes first, and && stops evaluation when it
                    // fails, so length() and contains() are never called on a null string. For the
                    // rest to pass, the passport series must be exactly 2 characters, the passport
                    // number 7 and the phone 16, none of them may contain an underscore, and the
                    // region and account type must be non-null. For example, series "AB", number
                    // "1234567" and a 16-character phone pass, but "A_" fails.
                    boolean checkFields = !StringUtil.hasNullEmptySpace(getFirstName(), getLastName(), getPatronymic(), getPassportSeries(),
                            getPassportNumber(), getPhone(), getPrintableName()) &&
                            getPassportSeries().length() == 2 && !getPassportSeries().contains("_") &&
                            getPassportNumber().length() == 7 && !getPassportNumber().contains("_") &&
                            getPhone().length() == 16 && !getPhone().contains("_") && getRegion() != null && getAccountType() != null;
                    // A null currency makes hasNull return true, so the form is invalid until a
                    // currency is chosen.
                    boolean checkOpeningBalance = !StringUtil.hasNull(currency.get());
                    return checkFields && checkOpeningBalance;
                }
            });
        }

        return populate.getReadOnlyProperty();
    }

    /**
     * A lighter check for an account-only form. It needs a non-empty printable name and an account
     * type, and the currency and opening balance must be either both set or both null. For
     * example, a currency with a null opening balance gives false, while both null gives true.
     */
    public ReadOnlyBooleanProperty populateForAccount() {
        if (populateForAccount == null) {
            populateForAccount = new ReadOnlyBooleanWrapper();
            populateForAccount.bind(new BooleanBinding() {
                {
                    // The currency and openingBalance fields are bound directly; they are the same
                    // objects that the accessor methods return.
                    bind(printableNameProperty(), accountTypeProperty(), currency,
                            openingBalance);
                }

                @Override
                protected boolean computeValue() {
                    return !StringUtil.isNullEmpty(getPrintableName()) && getAccountType() != null &&
                            (!StringUtil.hasNull(currency.get(), openingBalance.get()) || (currency.get() == null && openingBalance.get() == null));
                }
            });
        }
        return populateForAccount.getReadOnlyProperty();
    }


    /**
     * Gives the same text as toString: the printable name, with no per-locale variation.
     */
    @Override
    public String nameWithLocale() {
        return getPrintableName();
    }
}
