/*
 * Maps a t_product_discount row, which holds a discount value for one product over a date range.
 * It owns the product_sid link that Tproduct.productDiscount reads back, so product must be set
 * here to attach the discount.
 */
package uz.akfadealer.desktop.app.entity;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import uz.akfadealer.desktop.app.entity.base.BaseServerEntity;

@Entity
@Table(name = "t_product_discount")
public class TproductDiscount extends BaseServerEntity {

    /**
     * Both dates are nullable, and this class does not check their order.
     */
    private Date fromDate;

    private Date toDate;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "product_sid")
    private Tproduct product;

    /**
     * Has no column annotation, so its column name comes from the naming strategy. No scale or
     * range is enforced here.
     */
    private BigDecimal discountPercentages;

    public Date getFromDate() {
        return fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public Tproduct getProduct() {
        return product;
    }

    public BigDecimal getDiscountPercentages() {
        return discountPercentages;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    public void setProduct(Tproduct product) {
        this.product = product;
    }

    public void setDiscountPercentages(BigDecimal discountPercentages) {
        this.discountPercentages = discountPercentages;
    }
}
