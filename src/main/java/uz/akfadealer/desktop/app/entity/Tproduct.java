/*
 * Maps a product row in t_product with its group, base and alternate units, segment and return
 * settings, plus lists of rates and discounts that other entities point back to. The three lists
 * are inverse sides owned by the product field of TproductRate, TproductDiscount and
 * TpriceDiscount. Two transient fields, rate and qty, let callers attach a chosen rate and a
 * quantity to a loaded product without touching the table.
 */
package uz.akfadealer.desktop.app.entity;

import java.math.BigDecimal;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import uz.akfadealer.desktop.app.entity.base.BaseServerEntity;

@Entity
@Table(name = "t_product")
public class Tproduct extends BaseServerEntity {

    private String name;

    /**
     * All four to-one links in this class are lazy and nullable. Reading them after the session
     * closes can fail unless they were fetched first.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "group_sid")
    private TproductGroup group;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "base_unit_sid")
    private Tunit baseUnit;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "alternate_unit_sid")
    private Tunit alternateUnit;

    /**
     * Plain decimals. This class does no arithmetic between the base and alternate values.
     */
    @Column(name = "base_unit_val")
    private BigDecimal baseUnitVal;

    @Column(name = "alternate_unit_val")
    private BigDecimal alternateUnitVal;


    /**
     * These lists are filled only on load from the owning side. Adding an item here without
     * setting its product saves no link.
     */
    @OneToMany(mappedBy = "product")
    private List<TproductRate> rates;

    @OneToMany(mappedBy = "product")
    private List<TproductDiscount> productDiscount;

    @OneToMany(mappedBy = "product")
    private List<TpriceDiscount> priceDiscount;


    /**
     * Held as an unrestricted string, and this mapping gives it no allowed values.
     */
    @Column(name = "access_to_return_product")
    private String accessToReturnProduct;

    @Column(name = "restriction_period")
    private Integer restrictionPeriod; // когда продукт приходит на склад,  то  через какое количество дней дилер сможет возврат делать


    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "segment_sid")
    private Tsegment segment;  // сегмент товара


    /**
     * Not persisted. Any value set here is lost when the product is reloaded, and a freshly loaded
     * product has null here until a caller sets it.
     */
    @Transient
    private TproductRate rate;
    /**
     * Also transient, so it is null after loading until a caller supplies a quantity.
     */
    @Transient
    private BigDecimal qty;


    public String getName() {
        return name;
    }

    public TproductGroup getGroup() {
        return group;
    }

    public Tunit getBaseUnit() {
        return baseUnit;
    }

    public Tunit getAlternateUnit() {
        return alternateUnit;
    }

    public BigDecimal getBaseUnitVal() {
        return baseUnitVal;
    }

    public BigDecimal getAlternateUnitVal() {
        return alternateUnitVal;
    }

    public List<TproductRate> getRates() {
        return rates;
    }

    public List<TproductDiscount> getProductDiscount() {
        return productDiscount;
    }

    public List<TpriceDiscount> getPriceDiscount() {
        return priceDiscount;
    }

    public String getAccessToReturnProduct() {
        return accessToReturnProduct;
    }

    public Integer getRestrictionPeriod() {
        return restrictionPeriod;
    }

    public Tsegment getSegment() {
        return segment;
    }

    public TproductRate getRate() {
        return rate;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGroup(TproductGroup group) {
        this.group = group;
    }

    public void setBaseUnit(Tunit baseUnit) {
        this.baseUnit = baseUnit;
    }

    public void setAlternateUnit(Tunit alternateUnit) {
        this.alternateUnit = alternateUnit;
    }

    public void setBaseUnitVal(BigDecimal baseUnitVal) {
        this.baseUnitVal = baseUnitVal;
    }

    public void setAlternateUnitVal(BigDecimal alternateUnitVal) {
        this.alternateUnitVal = alternateUnitVal;
    }

    public void setRates(List<TproductRate> rates) {
        this.rates = rates;
    }

    public void setProductDiscount(List<TproductDiscount> productDiscount) {
        this.productDiscount = productDiscount;
    }

    public void setPriceDiscount(List<TpriceDiscount> priceDiscount) {
        this.priceDiscount = priceDiscount;
    }

    public void setAccessToReturnProduct(String accessToReturnProduct) {
        this.accessToReturnProduct = accessToReturnProduct;
    }

    public void setRestrictionPeriod(Integer restrictionPeriod) {
        this.restrictionPeriod = restrictionPeriod;
    }

    public void setSegment(Tsegment segment) {
        this.segment = segment;
    }

    public void setRate(TproductRate rate) {
        this.rate = rate;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }
}
