/*
 * Persists an invoice document in the invoice table, tied to a client, its items and its payment
 * receipts. Invoice.Type gives each invoice type a localized title, a +1 or -1 action value and
 * the client account type it affects. Items and receipts are the inverse side of their mappings
 * (mappedBy invoice), so each link is saved from the InvoiceItem or PaymentReceipt side. Type and
 * organization type are stored by ordinal and process status by name, while product count, total
 * quantity and amount are transient figures that callers fill in.
 */
package uz.akfadealer.desktop.app.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import uz.akfadealer.desktop.common.entity.BaseClientSideEntity;
import uz.akfadealer.desktop.common.util.StringConfig;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxObject;

@Entity
@Table(name = "invoice")
public class Invoice extends BaseClientSideEntity {
    private Date date;
    /**
     * Stored by ordinal, from PRIXOD_BAZA as 0 through ACTUAL_BALANCE_PARTIAL as 5, so the
     * constants must keep their order.
     */
    @Enumerated(value = EnumType.ORDINAL)
    private Type type;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "client_id")
    private DealerClient client;

    @Column(name = "discount_card")
    private String discountCard;

    /**
     * Non-nullable, with a database default of false; the primitive also starts false on a new
     * object.
     */
    @Column(nullable = false, columnDefinition = "boolean default false")
    private boolean checked;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "created_user_id")
    private DealerUser createdUser;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "updated_user_id")
    private DealerUser updatedUser;

    /**
     * This is only the inverse side: adding an item to this list without setting the item's
     * invoice leaves the link unsaved.
     */
    @OneToMany(mappedBy = "invoice")
    private List<InvoiceItem> items;

    /**
     * Also the inverse side, held as a Set, so receipts that are equal by equals() appear only
     * once.
     */
    @OneToMany(mappedBy = "invoice")
    private Set<PaymentReceipt> paymentReceipts;

    @Column(name = "INFO", columnDefinition = "TEXT")
    private String info;

    @Column(name = "organization_type")
    @Enumerated(EnumType.ORDINAL)
    private OrganizationType organizationType;

    /**
     * Stored by constant name, so reordering ProcessStatus does no harm, but renaming a constant
     * leaves old rows with names that no longer map to any constant.
     */
    @Column(name = "process_status")
    @Enumerated(EnumType.STRING)
    private ProcessStatus processStatus;

    /**
     * Transient, like the two fields below it: never stored, and null after loading until set.
     */
    @Transient
    private BigDecimal productCount;

    @Transient
    private BigDecimal totalProductQty;

    @Transient
    private BigDecimal invoiceAmount;

    /**
     * Stored by ordinal: PRIVATE is 0 and GOVERNMENT is 1.
     */
    public enum OrganizationType implements MyComboBoxObject {
        /**
         * Xususiy
         */
        PRIVATE,
        /**
         * Davlat
         */
        GOVERNMENT;

        /**
         * A constant without a case here would show an empty label.
         */
        @Override
        public String nameWithLocale() {
            switch (this) {
                case PRIVATE:
                    return StringConfig.getValue("invoice.organizationType.private");
                case GOVERNMENT:
                    return StringConfig.getValue("invoice.organizationType.government");
            }
            return "";
        }
    }

    public enum ProcessStatus {
        DRAFT,
        DESKTOP_TO_SERVER,
        SERVER_TO_INTEGRATION,
        INTEGRATION_TO_WMS,
        WMS_TO_INTEGRATION,
        INTEGRATION_TO_SERVER,
        SERVER_TO_DESKTOP
    }

    public enum Type {
        /**
         * Baza uchun kirim hujjati
         */
        PRIXOD_BAZA,
        /**
         * Bazaga qaytarish hujjati
         */
        VOZVRAT_BAZA,
        /**
         * Mijoz uchun chiqim hujjati
         */
        RASXOD_KLIENT,
        /**
         * Mijozdan qaytib kelgan hujjat
         */
        VOZVRAT_KLIENT,
        ACTUAL_BALANCE_FULL,
        ACTUAL_BALANCE_PARTIAL;

        /**
         * Each constant has its own key, and the default branch gives any constant added later the
         * sales title.
         */
        public String getTitle() {
            switch (this) {
                case RASXOD_KLIENT:
                    return StringConfig.getValue("invoice.type.sales");
                case PRIXOD_BAZA:
                    return StringConfig.getValue("invoice.type.purchase");
                case VOZVRAT_BAZA:
                    return StringConfig.getValue("invoice.type.return.base");
                case VOZVRAT_KLIENT:
                    return StringConfig.getValue("invoice.type.return.client");
                case ACTUAL_BALANCE_FULL:
                    return StringConfig.getValue("invoice.type.actual.balance.full");
                case ACTUAL_BALANCE_PARTIAL:
                    return StringConfig.getValue("invoice.type.actual.balance.partial");
                default:
                    return StringConfig.getValue("invoice.type.sales");
            }
        }

        /**
         * RASXOD_KLIENT and VOZVRAT_BAZA give -1, PRIXOD_BAZA and VOZVRAT_KLIENT give 1, and both
         * ACTUAL_BALANCE types fall through to -1.
         */
        public byte getActionType() {
            switch (this) {
                case RASXOD_KLIENT:
                case VOZVRAT_BAZA:
                    return -1;
                case PRIXOD_BAZA:
                case VOZVRAT_KLIENT:
                    return 1;
            }
            return -1;
        }

        /**
         * Client-side types map to DEBITOR and base-side types to CREDITOR; both ACTUAL_BALANCE
         * types return null, so callers must check the result before using it.
         */
        public DealerClient.AccountType getAccountType() {
            switch (this) {
                case RASXOD_KLIENT:
                case VOZVRAT_KLIENT:
                    return DealerClient.AccountType.DEBITOR;
                case PRIXOD_BAZA:
                case VOZVRAT_BAZA:
                    return DealerClient.AccountType.CREDITOR;
            }
            return null;
        }

        /**
         * Lets lists and combo boxes show the localized title; each call looks the key up again
         * through StringConfig.
         */
        @Override
        public String toString() {
            return getTitle();
        }
    }

    /**
     * JPA uses this no-argument constructor, and the collections stay null until they are set.
     */
    public Invoice() {
    }

    public Date getDate() {
        return date;
    }

    public Type getType() {
        return type;
    }

    public DealerClient getClient() {
        return client;
    }

    public String getDiscountCard() {
        return discountCard;
    }

    public boolean isChecked() {
        return checked;
    }

    public DealerUser getCreatedUser() {
        return createdUser;
    }

    public DealerUser getUpdatedUser() {
        return updatedUser;
    }

    public List<InvoiceItem> getItems() {
        return items;
    }

    public Set<PaymentReceipt> getPaymentReceipts() {
        return paymentReceipts;
    }

    public String getInfo() {
        return info;
    }

    public OrganizationType getOrganizationType() {
        return organizationType;
    }

    public ProcessStatus getProcessStatus() {
        return processStatus;
    }

    public BigDecimal getProductCount() {
        return productCount;
    }

    public BigDecimal getTotalProductQty() {
        return totalProductQty;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setClient(DealerClient client) {
        this.client = client;
    }

    public void setDiscountCard(String discountCard) {
        this.discountCard = discountCard;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setCreatedUser(DealerUser createdUser) {
        this.createdUser = createdUser;
    }

    public void setUpdatedUser(DealerUser updatedUser) {
        this.updatedUser = updatedUser;
    }

    /**
     * Replaces the list reference only; each InvoiceItem still has to point at this invoice for
     * the link to persist.
     */
    public void setItems(List<InvoiceItem> items) {
        this.items = items;
    }

    public void setPaymentReceipts(Set<PaymentReceipt> paymentReceipts) {
        this.paymentReceipts = paymentReceipts;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setOrganizationType(OrganizationType organizationType) {
        this.organizationType = organizationType;
    }

    public void setProcessStatus(ProcessStatus processStatus) {
        this.processStatus = processStatus;
    }

    public void setProductCount(BigDecimal productCount) {
        this.productCount = productCount;
    }

    public void setTotalProductQty(BigDecimal totalProductQty) {
        this.totalProductQty = totalProductQty;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }
}
