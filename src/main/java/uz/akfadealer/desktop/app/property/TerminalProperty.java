/*
 * Wraps a Tterminal entity in JavaFX observable properties so the UI can bind to its fields, and
 * converts in both directions. newInstance copies entity values into a new property object, first
 * the shared base fields via populateBase and then the terminal fields. toEntity writes them back,
 * first the base fields via baseEntity and then the terminal fields. The dealer is converted only
 * when asked for on the way in, and only when present on the way out.
 */
package uz.akfadealer.desktop.app.property;

import com.sun.istack.NotNull;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import uz.akfadealer.desktop.app.entity.Tterminal;

public class TerminalProperty extends BaseServerProperty {

    /**
     * Returns null for a null entity. When withDealer is false the dealer property is left unset,
     * so a later toEntity will not overwrite the entity's dealer.
     */
    public static TerminalProperty newInstance(Tterminal entity, boolean withDealer) {

        if (entity == null)
            return null;

        TerminalProperty property = new TerminalProperty();

        property.populateBase(entity);
        property.setCode(entity.getCode());
        property.setDeviceName(entity.getDeviceName());
        property.setServerComputer(entity.getServerComputer());
        if (withDealer) {
            property.setDealer(DealerProperty.newInstance(entity.getDealer(), false, false));
        }
        property.setVersionCode(entity.getVersionCode());

        return property;
    }

    /**
     * Fills a freshly created Tterminal, so any field this object leaves unset keeps the entity's
     * default value.
     */
    public Tterminal toEntity() {
        return toEntity(new Tterminal());
    }

    /**
     * Returns null for a null argument despite the annotation. The dealer is written only when the
     * property holds one, so an existing dealer on the passed entity survives when this object has
     * none.
     */
    public Tterminal toEntity(@NotNull Tterminal entity) {

        if (entity == null)
            return null;

        baseEntity(entity);
        entity.setCode(getCode());
        entity.setDeviceName(getDeviceName());
        if (getDealer() != null) {
            entity.setDealer(getDealer().toEntity(false, false));
        }
        entity.setVersionCode(getVersionCode());
        entity.setServerComputer(getServerComputer());
        return entity;
    }

    private StringProperty code = new SimpleStringProperty();
    private StringProperty deviceName = new SimpleStringProperty();
    private ObjectProperty<DealerProperty> dealer = new SimpleObjectProperty<>();
    private StringProperty versionCode = new SimpleStringProperty();
    /**
     * The setter unboxes its Boolean argument into set(boolean), so the value passed, including
     * the entity's server-computer flag in newInstance, must be non-null.
     */
    private SimpleBooleanProperty serverComputer = new SimpleBooleanProperty();

    public String getCode() {
        return code.get();
    }

    public StringProperty codeProperty() {
        return code;
    }

    public void setCode(String code) {
        this.code.set(code);
    }

    public Boolean getServerComputer() {
        return serverComputer.get();
    }

    public BooleanProperty serverComputerProperty() {
        return serverComputer;
    }

    public void setServerComputer(Boolean code) {
        this.serverComputer.set(code);
    }

    public String getDeviceName() {
        return deviceName.get();
    }

    public StringProperty deviceNameProperty() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName.set(deviceName);
    }

    public DealerProperty getDealer() {
        return dealer.get();
    }

    public ObjectProperty<DealerProperty> dealerProperty() {
        return dealer;
    }

    public void setDealer(DealerProperty dealer) {
        this.dealer.set(dealer);
    }

    public String getVersionCode() {
        return versionCode.get();
    }

    public StringProperty versionCodeProperty() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode.set(versionCode);
    }
}
