/*
 * Mirrors one dealer's percentage for a segment on a given date as observable properties, and
 * converts to and from TdealerSegmentPercent. Its dealer is read and written with both
 * DealerProperty flags false in each direction, so no terminals or nested percents travel with it.
 */
package uz.akfadealer.desktop.app.property;

import java.math.BigDecimal;
import java.util.Date;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import uz.akfadealer.desktop.app.entity.TdealerSegmentPercent;

public class DealerSegmentPercentProperty extends BaseServerProperty {

    /**
     * Returns null for a null entity. Dealer and segment go through their own newInstance methods,
     * and building the dealer without segment percents ends the mutual conversion with
     * DealerProperty.
     */
    public static DealerSegmentPercentProperty newInstance(TdealerSegmentPercent entity) {
        if (entity == null)
            return  null;
        DealerSegmentPercentProperty property = new DealerSegmentPercentProperty();
        property.populateBase(entity);
        property.setDealer(DealerProperty.newInstance(entity.getDealer(), false, false));
        property.setSegment(SegmentProperty.newInstance(entity.getSegment()));
        property.setDate(entity.getDate());
        property.setPercent(entity.getPercent());
        return property;
    }

    public TdealerSegmentPercent toEntity() {
        return toEntity(new TdealerSegmentPercent());
    }
    /**
     * The nested dealer and segment are written as new entities from their toEntity calls, not
     * into the entity's existing ones. When either property is null, the entity's current value
     * stays.
     */
    public TdealerSegmentPercent toEntity(TdealerSegmentPercent entity) {
        baseEntity(entity);
        if(getDealer() != null)
            entity.setDealer(getDealer().toEntity(false, false));
        if(getSegment() != null)
            entity.setSegment(getSegment().toEntity());
        entity.setDate(getDate());
        entity.setPercent(getPercent());
        return entity;
    }

    private ObjectProperty<DealerProperty> dealer = new SimpleObjectProperty<>();
    private ObjectProperty<SegmentProperty> segment = new SimpleObjectProperty<>();
    private ObjectProperty<Date> date = new SimpleObjectProperty<>();
    /**
     * Percent is held as a BigDecimal, so the exact decimal value passes between entity and
     * property without floating-point rounding.
     */
    private ObjectProperty<BigDecimal> percent = new SimpleObjectProperty<>();

    public DealerSegmentPercentProperty() {
        super();
    }

    public DealerProperty getDealer() {
        return this.dealer.get();
    }

    public ObjectProperty<DealerProperty> dealerProperty() {
        return this.dealer;
    }

    public void setDealer(DealerProperty dealer) {
        this.dealer.set(dealer);
    }

    public SegmentProperty getSegment() {
        return this.segment.get();
    }

    public ObjectProperty<SegmentProperty> segmentProperty() {
        return this.segment;
    }

    public void setSegment(SegmentProperty segment) {
        this.segment.set(segment);
    }

    public Date getDate() {
        return this.date.get();
    }

    public ObjectProperty<Date> dateProperty() {
        return this.date;
    }

    public void setDate(Date date) {
        this.date.set(date);
    }

    public BigDecimal getPercent() {
        return this.percent.get();
    }

    public ObjectProperty<BigDecimal> percentProperty() {
        return this.percent;
    }

    public void setPercent(BigDecimal percent) {
        this.percent.set(percent);
    }
}
