/*
 * Wraps a region entity in JavaFX observable properties so the desktop UI can bind to it, and
 * converts in both directions. newInstance reads a Tregion into a RegionProperty and toEntity
 * writes the properties back into a new or given Tregion. Both copy the base server fields through
 * the inherited populateBase/baseEntity pair, then name and type. The parent link and the child
 * list are followed exactly one level deep, so a parent–child cycle never recurses. The regions
 * list keeps one ObservableList instance for its whole life, so bound views keep seeing it.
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

import uz.akfadealer.desktop.app.entity.Tregion;

public class RegionProperty extends BaseServerProperty {

    /**
     * Returns null for a null region, so a missing parent gives no parent property. Nested copies
     * are always made with (false, false). That stops the parent and child links from recursing
     * into each other. For example, region A with parent P and children C1 and C2, read with
     * (true, true), gives A → P with no parent or children of its own, and A → [C1, C2], each with
     * a null parent and an empty list.
     */
    public static RegionProperty newInstance(Tregion region, boolean isChild, boolean copyChild) {
        if (region == null) return null;
        RegionProperty property = new RegionProperty();

        property.populateBase(region);

        property.setName(region.getName());
        if (isChild) property.setParent(RegionProperty.newInstance(region.getParent(), false, false));

        property.setType(region.getType());

        if (copyChild && PropertyUtils.hasList(region.getRegions())) {
            List<RegionProperty> regionPropertyList = new ArrayList<>();
            region.getRegions().forEach(r -> regionPropertyList.add(RegionProperty.newInstance(r, false, false)));
            property.setRegions(regionPropertyList);
        }
        return property;
    }

    public Tregion toEntity(boolean copyParent, boolean copyChild) {
        return toEntity(new Tregion(), copyParent, copyChild);
    }

    /**
     * Writes into the given entity in place. With copyParent false, a null parent property,
     * copyChild false, or a list that PropertyUtils.hasList rejects, the entity's existing parent
     * or regions are left as they were, not cleared. Parent and children are again converted with
     * (false, false), one level only.
     */
    public Tregion toEntity(Tregion region, boolean copyParent, boolean copyChild) {
        baseEntity(region);

        region.setName(this.getName());

        if (copyParent && getParent() != null) region.setParent(getParent().toEntity(false, false));

        region.setType(this.getType());

        if (copyChild && PropertyUtils.hasList(this.getRegions())) {
            List<Tregion> regionList = new ArrayList<>();
            this.getRegions().forEach(regionProperty -> regionList.add(regionProperty.toEntity(false, false)));
            region.setRegions(regionList);
        }
        return region;
    }


    private StringProperty name = new SimpleStringProperty();
    private ObjectProperty<RegionProperty> parent = new SimpleObjectProperty<>();
    private ObjectProperty<Tregion.Type> type = new SimpleObjectProperty<>();
    private ListProperty<RegionProperty> regions = new SimpleListProperty<>(FXCollections.observableArrayList());


    public String getName() {
        return name.get();
    }

    public StringProperty nameProperty() {
        return name;
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public RegionProperty getParent() {
        return parent.get();
    }

    public ObjectProperty<RegionProperty> parentProperty() {
        return parent;
    }

    public void setParent(RegionProperty parent) {
        this.parent.set(parent);
    }

    public Tregion.Type getType() {
        return type.get();
    }

    public ObjectProperty<Tregion.Type> typeProperty() {
        return type;
    }

    public void setType(Tregion.Type type) {
        this.type.set(type);
    }

    public ObservableList<RegionProperty> getRegions() {
        return regions.get();
    }

    public ListProperty<RegionProperty> regionsProperty() {
        return regions;
    }

    /**
     * Clears and refills the existing observable list instead of replacing it, so listeners and
     * bindings on regionsProperty stay attached. A null list fails at addAll.
     */
    public void setRegions(List<RegionProperty> list) {
        this.regions.clear();
        this.regions.addAll(list);
    }

    @Override
    public String toString() {
        return name.getValue();
    }
}
