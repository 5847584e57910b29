/*
 * Maps a dealer row in t_dealer with its name, code, default currency, blocking and sync state,
 * and the terminals and segment percents that point back at it. Both collections are inverse
 * sides: Tterminal and TdealerSegmentPercent each hold the dealer link, so only changes made on
 * their side are written. Block and sync state are plain flags and references that callers set
 * through the setters, and nothing in this class checks that they agree with each other.
 */
package uz.akfadealer.desktop.app.entity;

import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import uz.akfadealer.desktop.app.entity.base.BaseServerEntity;

@Entity
@Table(name = "t_dealer")
public class Tdealer extends BaseServerEntity {


    private String name;

    @Column(name = "dealer_code")
    private String dealerCode;

    /**
     * Lazy and nullable, so a dealer can exist with no currency. Touching it outside an open
     * session can fail.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "currency_sid")
    private Tcurrency currency;

    /**
     * This is a primitive, so a newly constructed object starts as false, which matches the column
     * default.
     */
    @Column(columnDefinition = "boolean default false")            // заблокирован дилер или нет
    private boolean blocked;

    @Column(columnDefinition = "boolean default false")     // состояние  блокировка  отправлено  или нет
    private boolean blockedIsSend;     // если заблокирован и отправлен бы сигнал об блокировке то true

    @Column(columnDefinition = "boolean default false")
    private boolean syncing;    // если дилер синхранизируется в настояще time

    /**
     * A nullable lazy link. Nothing in this class clears it when syncing goes back to false, so
     * callers are responsible for keeping the two in step.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "syncing_terminal_sid")
    private Tterminal syncingTerminal;

    @Column(name = "syncing_date")
    private Date syncingDate;

    /**
     * The column default of 50 only applies in a schema generated from this mapping. The Java
     * field starts as null and the column is not nullable, so a new dealer needs a value set
     * before it is saved.
     */
    @Column(nullable = false, columnDefinition = "int default 50")
    private Integer limitUnsynced;

    /**
     * Mapped by the dealer field of Tterminal, so adding an entry to this set on its own writes
     * nothing to the database.
     */
    @OneToMany(mappedBy = "dealer")
    private Set<Tterminal> terminals;

    private String appVersion;

    @Column(name = "access_to_return_product")
    private String accessToReturnProduct;


    /**
     * Inverse side of TdealerSegmentPercent.dealer. To attach a percent, set its dealer and
     * persist that object.
     */
    @OneToMany(mappedBy = "dealer")
    private List<TdealerSegmentPercent> dealerSegmentPercents;

    @Column(name = "last_synced_date")
    private Date lastSyncedDate;

    public String getName() {
        return name;
    }

    public String getDealerCode() {
        return dealerCode;
    }

    public Tcurrency getCurrency() {
        return currency;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public boolean isBlockedIsSend() {
        return blockedIsSend;
    }

    public boolean isSyncing() {
        return syncing;
    }

    public Tterminal getSyncingTerminal() {
        return syncingTerminal;
    }

    public Date getSyncingDate() {
        return syncingDate;
    }

    public Integer getLimitUnsynced() {
        return limitUnsynced;
    }

    public Set<Tterminal> getTerminals() {
        return terminals;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getAccessToReturnProduct() {
        return accessToReturnProduct;
    }

    public List<TdealerSegmentPercent> getDealerSegmentPercents() {
        return dealerSegmentPercents;
    }

    public Date getLastSyncedDate() {
        return lastSyncedDate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDealerCode(String dealerCode) {
        this.dealerCode = dealerCode;
    }

    public void setCurrency(Tcurrency currency) {
        this.currency = currency;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public void setBlockedIsSend(boolean blockedIsSend) {
        this.blockedIsSend = blockedIsSend;
    }

    public void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }

    public void setSyncingTerminal(Tterminal syncingTerminal) {
        this.syncingTerminal = syncingTerminal;
    }

    public void setSyncingDate(Date syncingDate) {
        this.syncingDate = syncingDate;
    }

    public void setLimitUnsynced(Integer limitUnsynced) {
        this.limitUnsynced = limitUnsynced;
    }

    public void setTerminals(Set<Tterminal> terminals) {
        this.terminals = terminals;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setAccessToReturnProduct(String accessToReturnProduct) {
        this.accessToReturnProduct = accessToReturnProduct;
    }

    public void setDealerSegmentPercents(List<TdealerSegmentPercent> dealerSegmentPercents) {
        this.dealerSegmentPercents = dealerSegmentPercents;
    }

    public void setLastSyncedDate(Date lastSyncedDate) {
        this.lastSyncedDate = lastSyncedDate;
    }
}
