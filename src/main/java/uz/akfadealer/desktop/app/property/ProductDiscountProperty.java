/*
 * Maps a product discount entity, with its validity dates, a discount percentage and its product,
 * to and from JavaFX observable properties. newInstance builds the property object from the
 * entity, and toEntity copies the values back into a new or supplied entity after baseEntity has
 * written the shared base fields. The product link crosses in either direction only when
 * withProduct is true, and it is converted shallowly.
 */
package uz.akfadealer.desktop.app.property;

import java.math.BigDecimal;
import java.util.Date;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import uz.akfadealer.desktop.app.entity.TproductDiscount;

public class ProductDiscountProperty extends BaseServerProperty {

    /**
     * Returns null for a null entity. Skipping the product with withProduct false leaves the
     * product property null.
     */
    public static ProductDiscountProperty newInstance(TproductDiscount productDiscount, boolean withProduct) {
        if (productDiscount == null) return null;
        ProductDiscountProperty property = new ProductDiscountProperty();
        property.populateBase(productDiscount);
        property.setFromDate(productDiscount.getFromDate());
        property.setToDate(productDiscount.getToDate());
        // The percentage is kept as a BigDecimal exactly as the entity holds it. No scaling or
        // range check is done here.
        property.setDiscountPercentages(productDiscount.getDiscountPercentages());
        if (withProduct) property.setProduct(ProductProperty.newInstance(productDiscount.getProduct(), false, false));
        return property;
    }

    public TproductDiscount toEntity(boolean withProduct) {
        return toEntity(new TproductDiscount(), withProduct);
    }

    /**
     * Writes into the given entity and returns it. Dates and the percentage are always
     * overwritten, including with null values.
     */
    public TproductDiscount toEntity(TproductDiscount productDiscount, boolean withProduct) {
        baseEntity(productDiscount);
        productDiscount.setFromDate(getFromDate());
        productDiscount.setToDate(getToDate());
        productDiscount.setDiscountPercentages(getDiscountPercentages());
        // The product is replaced only when withProduct is true and a product is set. Otherwise an
        // existing entity keeps its current product.
        if (withProduct && getProduct() != null) productDiscount.setProduct(getProduct().toEntity(false, false));
        return productDiscount;
    }

    private ObjectProperty<Date> fromDate = new SimpleObjectProperty<>();
    private ObjectProperty<Date> toDate = new SimpleObjectProperty<>();
    private ObjectProperty<ProductProperty> product = new SimpleObjectProperty<>();
    /**
     * Observable, so UI controls bound to it update when setDiscountPercentages is called.
     */
    private ObjectProperty<BigDecimal> discountPercentages = new SimpleObjectProperty<>();

    public Date getFromDate() {
        return fromDate.get();
    }

    public ObjectProperty<Date> fromDateProperty() {
        return fromDate;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate.set(fromDate);
    }

    public Date getToDate() {
        return toDate.get();
    }

    public ObjectProperty<Date> toDateProperty() {
        return toDate;
    }

    public void setToDate(Date toDate) {
        this.toDate.set(toDate);
    }

    public ProductProperty getProduct() {
        return product.get();
    }

    public ObjectProperty<ProductProperty> productProperty() {
        return product;
    }

    public void setProduct(ProductProperty product) {
        this.product.set(product);
    }

    public BigDecimal getDiscountPercentages() {
        return discountPercentages.get();
    }

    public ObjectProperty<BigDecimal> discountPercentagesProperty() {
        return discountPercentages;
    }

    public void setDiscountPercentages(BigDecimal discountPercentages) {
        this.discountPercentages.set(discountPercentages);
    }
}
