/*
 * Holds one row of a role-by-permission grid as observable properties: the Permission, its display
 * text, a map of per-role values and a flag marking group rows. It has no entity conversion, so
 * all state arrives through the setters.
 */
package uz.akfadealer.desktop.app.property;

import com.sun.javafx.collections.ObservableMapWrapper;

import java.util.HashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.MapProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleMapProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableMap;

import uz.akfadealer.desktop.app.entity.Permission;

public class DealerRolePermissionGroupedProperty extends BaseClientSideProperty{

    private ObjectProperty<Permission> permission = new SimpleObjectProperty<>();
    private StringProperty permissionText = new SimpleStringProperty();
    /**
     * The map starts empty, keyed by Long with untyped values. setRoleAccessMap swaps in the given
     * map object, so listeners on the property see a new map rather than changed entries.
     */
    private MapProperty<Long, Object> roleAccessMap = new SimpleMapProperty<>(new ObservableMapWrapper<>( new HashMap<>()));
    /**
     * Defaults to false, so a row counts as a plain permission until setIsGroup(true) is called.
     */
    private BooleanProperty isGroup = new SimpleBooleanProperty(false);

    public Permission getPermission() {
        return this.permission.get();
    }

    public ObjectProperty<Permission> permissionProperty() {
        return this.permission;
    }

    public void setPermission(Permission permission) {
        this.permission.set(permission);
    }

    public String getPermissionText() {
        return this.permissionText.get();
    }

    public StringProperty permissionTextProperty() {
        return this.permissionText;
    }

    public void setPermissionText(String permissionText) {
        this.permissionText.set(permissionText);
    }

    public ObservableMap<Long, Object> getRoleAccessMap() {
        return this.roleAccessMap.get();
    }

    public MapProperty<Long, Object> roleAccessMapProperty() {
        return this.roleAccessMap;
    }

    public void setRoleAccessMap(ObservableMap<Long, Object> roleAccessMap) {
        this.roleAccessMap.set(roleAccessMap);
    }

    public boolean isIsGroup() {
        return this.isGroup.get();
    }

    public BooleanProperty isGroupProperty() {
        return this.isGroup;
    }

    public void setIsGroup(boolean isGroup) {
        this.isGroup.set(isGroup);
    }
}
