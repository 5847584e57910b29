/*
 * Stores one typed setting for a dealer in t_dealer_setting, with its payload kept as JSON. The
 * dealer_sid column is mapped twice: dealerSid is the writable copy and dealer is a read-only lazy
 * view of the same column. The enum says which setting a row holds, and value and cvalue carry its
 * data in jsonb columns.
 */
package uz.akfadealer.desktop.app.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

import uz.akfadealer.desktop.app.entity.base.BaseServerEntity;

@Entity
@Table(name = "t_dealer_setting")
public class TdealerSetting extends BaseServerEntity {

    @Column(name = "dealer_sid", nullable = false)
    private Long dealerSid;

    /**
     * This mapping is neither insertable nor updatable, so setDealer does not change the stored
     * column. Set dealerSid instead; this reference reflects the change once the row is reloaded.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "dealer_sid", insertable = false, updatable = false)
    private Tdealer dealer;


    /**
     * Stored by constant name, so renaming a constant leaves existing rows without a match, while
     * reordering the constants is harmless.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "setting_type")
    private SettingType settingType;

    /**
     * Relies on a Hibernate type registered under the name json to convert the object to and from
     * jsonb. The same applies to cvalue.
     */
    @Type(type = "json")
    @Column(columnDefinition = "jsonb", name = "value")
    private Object value;

    @Type(type = "json")
    @Column(columnDefinition = "jsonb", name = "cvalue")
    private Object cvalue;


    public Long getDealerSid() {
        return dealerSid;
    }

    public Tdealer getDealer() {
        return dealer;
    }

    public SettingType getSettingType() {
        return settingType;
    }

    public Object getValue() {
        return value;
    }

    public Object getCvalue() {
        return cvalue;
    }

    public void setDealerSid(Long dealerSid) {
        this.dealerSid = dealerSid;
    }

    public void setDealer(Tdealer dealer) {
        this.dealer = dealer;
    }

    public void setSettingType(SettingType settingType) {
        this.settingType = settingType;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setCvalue(Object cvalue) {
        this.cvalue = cvalue;
    }

    public enum SettingType {

        MIN_QTY_FOR_BALANCE_BY_PRODUCT,
        MAX_QTY_FOR_ORDER_BY_PRODUCT,
        CONNECTING_TO_WMS,
        MAIN_CURRENCY_FOR_INVOICE_TICKET,
        MAIN_CURRENCY_FOR_INVOICE,
        DEALER_CLIENT_DEBT_LIMIT,
        MAIN_CURRENCY_FOR_CLIENT_DEBT,
        CURRENCY_RATE_BY_INVOICE_DATE_OR_TODAY,
        CURRENCY_RATE_BY_PAYMENT_DATE_OR_TODAY,
        AMOUNT_ROUNDING_SCALE,
        AMOUNT_ROUNDING_MODE,
        APP_LANGUAGE,
        PRINTER_FOR_CHECK,
        SALES_RECEIPT_FORMAT
    }

}
