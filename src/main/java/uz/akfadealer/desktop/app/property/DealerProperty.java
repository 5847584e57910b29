/*
 * Mirrors a dealer record as JavaFX observable properties so the UI can bind to it, and converts
 * in both directions between that form and the Tdealer entity. newInstance reads an entity into a
 * fresh property object and toEntity writes the properties back, handing nested currency, syncing
 * terminal, terminal and segment-percent values to the matching property classes. Two flags choose
 * whether the terminal and segment-percent collections are carried across. Without those flags,
 * the lists stay empty on read and the entity's collections are left untouched on write.
 * checkTerminal compares the assigned syncing terminal with the local machine's hardware code.
 */
package uz.akfadealer.desktop.app.property;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import uz.akfadealer.desktop.app.entity.Tdealer;
import uz.akfadealer.desktop.app.entity.TdealerSegmentPercent;
import uz.akfadealer.desktop.app.entity.Tterminal;
import uz.akfadealer.desktop.common.util.OSUtils;

public class DealerProperty extends BaseServerProperty {

    /**
     * Returns null for a null entity. Otherwise it copies base fields through populateBase, then
     * each scalar and nested value. Nested values are passed to their converters as they are, so a
     * null currency or syncing terminal still goes through CurrencyProperty.newInstance or
     * TerminalProperty.newInstance rather than being skipped here.
     */
    public static DealerProperty newInstance(Tdealer entity, boolean withTerminals, boolean withDealerSegmentPercents) {
        if (entity == null)
            return  null;
        DealerProperty property = new DealerProperty();
        property.populateBase(entity);
        property.setName(entity.getName());
        property.setDealerCode(entity.getDealerCode());
        property.setCurrency(CurrencyProperty.newInstance(entity.getCurrency()));
        property.setBlocked(entity.isBlocked());
        property.setBlockedIsSend(entity.isBlockedIsSend());
        property.setSyncing(entity.isSyncing());
        property.setLimitUnsynced(entity.getLimitUnsynced());
        // The syncing terminal is converted with false as its second argument, the same value used
        // for every terminal in the list below.
        property.setSyncingTerminal(TerminalProperty.newInstance(entity.getSyncingTerminal(),false));
        property.setSyncingDate(entity.getSyncingDate());
        property.setAccessToReturnProduct(entity.getAccessToReturnProduct());
        property.setAppVersion(entity.getAppVersion());
        // Terminals are copied only when requested and when PropertyUtils.hasSet accepts the
        // entity's set; otherwise the observable list keeps its empty initial contents. The list
        // follows the set's iteration order.
        if (withTerminals && PropertyUtils.hasSet(entity.getTerminals())) {
            List<TerminalProperty> list = new ArrayList<>();
            entity.getTerminals().forEach(item->{
                TerminalProperty propertyItem = TerminalProperty.newInstance(item,false);
                list.add(propertyItem);
            });
            property.setTerminals(list);
        }
        // Each nested DealerSegmentPercentProperty builds its own dealer with both flags false, so
        // the chain dealer, percent, dealer stops after one level instead of recursing. As with
        // terminals, percents are copied only when the flag is set and PropertyUtils.hasList
        // accepts the entity's list.
        if (withDealerSegmentPercents && PropertyUtils.hasList(entity.getDealerSegmentPercents())) {
            List<DealerSegmentPercentProperty> list = new ArrayList<>();
            entity.getDealerSegmentPercents().forEach(item->{
                DealerSegmentPercentProperty propertyItem = DealerSegmentPercentProperty.newInstance(item);
                list.add(propertyItem);
            });
            property.setDealerSegmentPercents(list);
        }
        property.setLastSyncedDate(entity.getLastSyncedDate());
        return property;
    }

    /**
     * Writes this object's values onto the given entity and returns that same instance, so callers
     * can update an entity that is already loaded. Base fields go through baseEntity first.
     * Currency and syncing terminal are converted into the entity's existing nested objects, while
     * terminals and segment percents are rebuilt as new collections.
     */
    public Tdealer toEntity(Tdealer entity, boolean withTerminals, boolean withDealerSegmentPercents) {
        baseEntity(entity);
        entity.setName(getName());
        entity.setDealerCode(getDealerCode());
        // A null currency leaves the entity's current currency as it was instead of clearing it,
        // and the same holds for the syncing terminal below. For an entity created by
        // toEntity(boolean, boolean), that means whatever a new Tdealer starts with.
        if(getCurrency() != null)
            entity.setCurrency(getCurrency().toEntity(entity.getCurrency()));
        entity.setBlocked(isBlocked());
        entity.setBlockedIsSend(isBlockedIsSend());
        entity.setSyncing(isSyncing());
        entity.setLimitUnsynced(getLimitUnsynced());
        if(getSyncingTerminal() != null)
            entity.setSyncingTerminal(getSyncingTerminal().toEntity(entity.getSyncingTerminal()));
        entity.setSyncingDate(getSyncingDate());
        entity.setAccessToReturnProduct(getAccessToReturnProduct());
        entity.setAppVersion(getAppVersion());
        // Terminals are replaced only when requested and PropertyUtils.hasList accepts the list,
        // so an empty list does not clear the entity's existing set. Because they are collected
        // into a HashSet, entries equal under Tterminal's equals and hashCode end up as one, and
        // list order is lost.
        if (withTerminals && PropertyUtils.hasList(getTerminals())) {
            Set<Tterminal> set = new HashSet<>();
            getTerminals().forEach(property-> {
                Tterminal entityItem = property.toEntity();
                set.add(entityItem);
            });
            entity.setTerminals(set);
        }
        // Each percent becomes a new TdealerSegmentPercent through its own toEntity(), whose
        // dealer is a separate flag-free Tdealer rather than this entity.
        if (withDealerSegmentPercents && PropertyUtils.hasList(getDealerSegmentPercents())) {
            List<TdealerSegmentPercent> list = new ArrayList<>();
            getDealerSegmentPercents().forEach(property-> {
                TdealerSegmentPercent entityItem = property.toEntity();
                list.add(entityItem);
            });
            entity.setDealerSegmentPercents(list);
        }
        entity.setLastSyncedDate(getLastSyncedDate());
        return entity;
    }
    /**
     * Convenience form that writes into a new Tdealer, so any field skipped because of a null
     * nested value keeps the new entity's default.
     */
    public Tdealer toEntity(boolean withTerminals, boolean withDealerSegmentPercents) {
        return toEntity(new Tdealer(), withTerminals, withDealerSegmentPercents);
    }

    private StringProperty name = new SimpleStringProperty();
    private StringProperty dealerCode = new SimpleStringProperty();
    private StringProperty accessToReturnProduct = new SimpleStringProperty();
    private StringProperty appVersion = new SimpleStringProperty();
    private ObjectProperty<CurrencyProperty> currency = new SimpleObjectProperty<>();
    private BooleanProperty blocked = new SimpleBooleanProperty();
    private BooleanProperty blockedIsSend = new SimpleBooleanProperty();
    private BooleanProperty syncing = new SimpleBooleanProperty();
    private IntegerProperty limitUnsynced = new SimpleIntegerProperty();
    private ObjectProperty<TerminalProperty> syncingTerminal = new SimpleObjectProperty<>();
    private ObjectProperty<Date> syncingDate = new SimpleObjectProperty<>();
    /**
     * Both list properties start out wrapping an empty observable list, so getTerminals and
     * getDealerSegmentPercents return a list rather than null even when newInstance skipped them.
     */
    private ListProperty<TerminalProperty> terminals = new SimpleListProperty<>(FXCollections.observableArrayList());
    private ListProperty<DealerSegmentPercentProperty> dealerSegmentPercents = new SimpleListProperty<>(FXCollections.observableArrayList());
    private ObjectProperty<Date> lastSyncedDate = new SimpleObjectProperty<>();

    public DealerProperty() {
        super();
    }

    public String getName() {
        return this.name.get();
    }

    public StringProperty nameProperty() {
        return this.name;
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public String getDealerCode() {
        return this.dealerCode.get();
    }

    public StringProperty dealerCodeProperty() {
        return this.dealerCode;
    }

    public void setDealerCode(String dealerCode) {
        this.dealerCode.set(dealerCode);
    }

    public String getAccessToReturnProduct() {
        return this.accessToReturnProduct.get();
    }

    public StringProperty accessToReturnProductProperty() {
        return this.accessToReturnProduct;
    }

    public void setAccessToReturnProduct(String accessToReturnProduct) {
        this.accessToReturnProduct.set(accessToReturnProduct);
    }

    public String getAppVersion() {
        return this.appVersion.get();
    }

    public StringProperty appVersionProperty() {
        return this.appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion.set(appVersion);
    }

    public CurrencyProperty getCurrency() {
        return this.currency.get();
    }

    public ObjectProperty<CurrencyProperty> currencyProperty() {
        return this.currency;
    }

    public void setCurrency(CurrencyProperty currency) {
        this.currency.set(currency);
    }

    public boolean isBlocked() {
        return this.blocked.get();
    }

    public BooleanProperty blockedProperty() {
        return this.blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked.set(blocked);
    }

    public boolean isBlockedIsSend() {
        return this.blockedIsSend.get();
    }

    public BooleanProperty blockedIsSendProperty() {
        return this.blockedIsSend;
    }

    public void setBlockedIsSend(boolean blockedIsSend) {
        this.blockedIsSend.set(blockedIsSend);
    }

    public boolean isSyncing() {
        return this.syncing.get();
    }

    public BooleanProperty syncingProperty() {
        return this.syncing;
    }

    public void setSyncing(boolean syncing) {
        this.syncing.set(syncing);
    }

    public int getLimitUnsynced() {
        return this.limitUnsynced.get();
    }

    public IntegerProperty limitUnsyncedProperty() {
        return this.limitUnsynced;
    }

    public void setLimitUnsynced(int limitUnsynced) {
        this.limitUnsynced.set(limitUnsynced);
    }

    public TerminalProperty getSyncingTerminal() {
        return this.syncingTerminal.get();
    }

    public ObjectProperty<TerminalProperty> syncingTerminalProperty() {
        return this.syncingTerminal;
    }

    public void setSyncingTerminal(TerminalProperty syncingTerminal) {
        this.syncingTerminal.set(syncingTerminal);
    }

    public Date getSyncingDate() {
        return this.syncingDate.get();
    }

    public ObjectProperty<Date> syncingDateProperty() {
        return this.syncingDate;
    }

    public void setSyncingDate(Date syncingDate) {
        this.syncingDate.set(syncingDate);
    }

    public ObservableList<TerminalProperty> getTerminals() {
        return this.terminals.get();
    }

    public ListProperty<TerminalProperty> terminalsProperty() {
        return this.terminals;
    }

    /**
     * setAll replaces the contents of the list the property already holds instead of swapping in a
     * new list, so controls bound to that list object see an ordinary list change.
     */
    public void setTerminals(List<TerminalProperty> terminals) {
        this.terminals.setAll(terminals);
    }

    public ObservableList<DealerSegmentPercentProperty> getDealerSegmentPercents() {
        return this.dealerSegmentPercents.get();
    }

    public ListProperty<DealerSegmentPercentProperty> dealerSegmentPercentsProperty() {
        return this.dealerSegmentPercents;
    }

    public void setDealerSegmentPercents(List<DealerSegmentPercentProperty> dealerSegmentPercents) {
        this.dealerSegmentPercents.setAll(dealerSegmentPercents);
    }

    public Date getLastSyncedDate() {
        return this.lastSyncedDate.get();
    }

    public ObjectProperty<Date> lastSyncedDateProperty() {
        return this.lastSyncedDate;
    }

    public void setLastSyncedDate(Date lastSyncedDate) {
        this.lastSyncedDate.set(lastSyncedDate);
    }

    /**
     * False when no syncing terminal is assigned. Otherwise it is true only if that terminal's
     * code equals OSUtils.getHardwareCode(), meaning this machine is the one recorded as the
     * syncing terminal.
     */
    public boolean checkTerminal() {
        return getSyncingTerminal() != null && getSyncingTerminal().getCode().equals(OSUtils.getHardwareCode());
    }
}
