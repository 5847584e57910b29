/*
 * Maps a t_price_discount row, which holds a discount amount for one product within a from and to
 * date range. It is the owning side of Tproduct.priceDiscount, so setting product here is what
 * links the two.
 */
package uz.akfadealer.desktop.app.entity;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import uz.akfadealer.desktop.app.entity.base.BaseServerEntity;

@Entity
@Table(name = "t_price_discount")
public class TpriceDiscount extends BaseServerEntity {

    /**
     * Both bounds are nullable, and nothing in this class checks that fromDate comes before
     * toDate. That check is left to whoever writes or reads the range.
     */
    private Date fromDate;
    private Date toDate;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "product_sid")
    private Tproduct product;

    @Column(name = "price_discount")
    private BigDecimal priceDiscount;

    public Date getFromDate() {
        return fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public Tproduct getProduct() {
        return product;
    }

    public BigDecimal getPriceDiscount() {
        return priceDiscount;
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

    public void setPriceDiscount(BigDecimal priceDiscount) {
        this.priceDiscount = priceDiscount;
    }
}
