/*
 * Converts product group entities to JavaFX properties and back, optionally carrying one level of
 * parent group and the group's products. The name is trimmed in both directions, and products are
 * copied into a new list on each conversion. As a MyComboBoxObject, a group supplies its combo box
 * label through nameWithLocale.
 */
package uz.akfadealer.desktop.app.property;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import uz.akfadealer.desktop.app.entity.Tproduct;
import uz.akfadealer.desktop.app.entity.TproductGroup;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxObject;

public class ProductGroupProperty extends BaseServerProperty implements MyComboBoxObject {

    /**
     * Returns null for a null entity. The entity's name must be non-null, since it is trimmed
     * without a check.
     */
    public static ProductGroupProperty newInstance(TproductGroup productGroup, boolean withParent, boolean withProducts) {
        if (productGroup == null) return null;
        ProductGroupProperty property = new ProductGroupProperty();
        property.populateBase(productGroup);
        property.setName(productGroup.getName().trim());
        // The parent is built with both flags false, so only one level of ancestry is loaded and
        // the parent has no products.
        if (withParent) property.setParent(newInstance(productGroup.getParent(), false, false));
        // Products are copied only when requested and when PropertyUtils.hasList accepts the
        // entity's list. Otherwise the observable list stays empty.
        if (withProducts && PropertyUtils.hasList(productGroup.getProducts())) {
            List<ProductProperty> list = new ArrayList<>();
            productGroup.getProducts().forEach(p -> list.add(ProductProperty.newInstance(p, false, false)));
            property.setProducts(list);
        }
        return property;
    }

    public TproductGroup toEntity(boolean withParent, boolean withProducts) {
        return toEntity(new TproductGroup(), withParent, withProducts);
    }

    /**
     * Trims the name, so this throws if the name was never set. Parent and products are written
     * only when requested and present, so a reused entity otherwise keeps its current ones.
     */
    public TproductGroup toEntity(TproductGroup productGroup, boolean withParent, boolean withProducts) {
        baseEntity(productGroup);
        productGroup.setName(getName().trim());
        if (withParent && getParent() != null) productGroup.setParent(getParent().toEntity(false, false));
        // The converted products are collected into a new list that replaces the entity's products.
        if (withProducts && PropertyUtils.hasList(getProducts())) {
            List<Tproduct> list = new ArrayList<>();
            getProducts().forEach(p -> list.add(p.toEntity(false, false)));
            productGroup.setProducts(list);
        }
        return productGroup;
    }

    private StringProperty name = new SimpleStringProperty();
    private ObjectProperty<ProductGroupProperty> parent = new SimpleObjectProperty<>();
    /**
     * Backed by an observable list from the start, so getProducts() never returns null and
     * setProducts can clear it in place.
     */
    private ListProperty<ProductProperty> products = new SimpleListProperty<>(FXCollections.observableArrayList());

    public String getName() {
        return name.get();
    }

    public StringProperty nameProperty() {
        return name;
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public ProductGroupProperty getParent() {
        return parent.get();
    }

    public ObjectProperty<ProductGroupProperty> parentProperty() {
        return parent;
    }

    public void setParent(ProductGroupProperty parent) {
        this.parent.set(parent);
    }

    public ObservableList<ProductProperty> getProducts() {
        return products.get();
    }

    public ListProperty<ProductProperty> productsProperty() {
        return products;
    }

    /**
     * Replaces the contents of the same observable list instead of swapping the list, so anything
     * already listening to productsProperty() keeps receiving changes.
     */
    public void setProducts(List<ProductProperty> products) {
        this.products.clear();
        this.products.addAll(products);
    }

    @Override
    public String nameWithLocale() {
        // Builds the combo box label from the sid and the name, for example sid 12 and name
        // Profiles give 12 - Profiles.
        return getSid() + " - " + getName();
    }

}
