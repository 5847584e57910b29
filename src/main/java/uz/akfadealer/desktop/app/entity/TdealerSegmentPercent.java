/*
 * Maps one t_dealer_segment_percent row, which ties a dealer to a segment with a dated percent
 * value. It owns the dealer_sid column that Tdealer.dealerSegmentPercents reads back, so the link
 * is created by setting dealer here.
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
@Table(name = "t_dealer_segment_percent")
public class TdealerSegmentPercent extends BaseServerEntity {

    /**
     * Neither join column is marked non-null, so this mapping accepts rows with no dealer or no
     * segment.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "dealer_sid")
    private Tdealer dealer;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "segment_sid")
    private Tsegment segment;

    private Date date;

    private BigDecimal percent;

    public Tdealer getDealer() {
        return dealer;
    }

    public Tsegment getSegment() {
        return segment;
    }

    public Date getDate() {
        return date;
    }

    public BigDecimal getPercent() {
        return percent;
    }

    public void setDealer(Tdealer dealer) {
        this.dealer = dealer;
    }

    public void setSegment(Tsegment segment) {
        this.segment = segment;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setPercent(BigDecimal percent) {
        this.percent = percent;
    }
}
