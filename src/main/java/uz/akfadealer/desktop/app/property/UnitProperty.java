/*
 * Wraps a Tunit entity's name and symbol in JavaFX string properties for UI binding. newInstance
 * copies the entity into a new property object after the shared base fields, and toEntity writes
 * the values back in the same order.
 */
package uz.akfadealer.desktop.app.property;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import uz.akfadealer.desktop.app.entity.Tunit;

public class UnitProperty extends BaseServerProperty {

    /**
     * Returns null for a null entity instead of an empty property.
     */
    public static UnitProperty newInstance(Tunit entity) {

        if (entity == null)
            return null;

        UnitProperty property = new UnitProperty();

        property.populateBase(entity);
        property.setName(entity.getName());
        property.setSymbol(entity.getSymbol());

        return property;
    }

    public Tunit toEntity() {
        return toEntity(new Tunit());
    }

    /**
     * Unlike newInstance, this has no null guard, so the caller must supply an entity.
     */
    public Tunit toEntity(Tunit entity) {

        baseEntity(entity);
        entity.setName(getName());
        entity.setSymbol(getSymbol());

        return entity;
    }

    private StringProperty name = new SimpleStringProperty();
    private StringProperty symbol = new SimpleStringProperty();

    public String getName() {
        return name.get();
    }

    public StringProperty nameProperty() {
        return name;
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public String getSymbol() {
        return symbol.get();
    }

    public StringProperty symbolProperty() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol.set(symbol);
    }
}
