/*
 * Mirrors a DealerRole entity as observable properties, converts between the two, and answers
 * permission and edit-window questions for the role. Permissions are kept as one delimited string
 * split on Permission.SPLIT_KEY. hasPermission and hasPermissions search that string, and
 * hasAccessToChangeData combines the role's access flag with its day limit.
 */
package uz.akfadealer.desktop.app.property;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.desktop.app.entity.DealerRole;
import uz.akfadealer.desktop.app.entity.Permission;

public class DealerRoleProperty extends BaseClientSideProperty {

    public static DealerRoleProperty newInstance(DealerRole entity) {
        if (entity == null)
            return  null;
        DealerRoleProperty property = new DealerRoleProperty();
        property.populateBase(entity);
        property.setName(entity.getName());
        property.setInfo(entity.getInfo());
        property.setType(entity.getType());
        // Both access fields are boxed on the entity. A null leaves the property at its default,
        // false or 0, instead of failing on unboxing.
        if (entity.getAccessToChangeData() != null) property.setAccessToChangeData(entity.getAccessToChangeData());
        if (entity.getAccessToChangeDataWithDay() != null) property.setAccessToChangeDataWithDay(entity.getAccessToChangeDataWithDay());
        property.setPermissions(entity.getPermissions());
        return property;
    }

    public DealerRole toEntity() {
        return toEntity(new DealerRole());
    }
    /**
     * Runs baseEntity, then writes name, info, both access values and the permission string onto
     * the given entity, and returns that same instance.
     */
    public DealerRole toEntity(DealerRole entity) {
        baseEntity(entity);
        entity.setName(getName());
        entity.setInfo(getInfo());
        entity.setAccessToChangeData(isAccessToChangeData());
        entity.setAccessToChangeDataWithDay(getAccessToChangeDataWithDay());
        entity.setPermissions(getPermissions());
        return entity;
    }

    private StringProperty name = new SimpleStringProperty();
    private StringProperty info = new SimpleStringProperty();
    private BooleanProperty accessToChangeData = new SimpleBooleanProperty();
    private IntegerProperty accessToChangeDataWithDay = new SimpleIntegerProperty();
    private StringProperty permissions = new SimpleStringProperty();
    private ObjectProperty<DealerRole.Type> type = new SimpleObjectProperty<>();

    public DealerRoleProperty() {
    }

    public String getName() {
        return name.get();
    }

    public StringProperty nameProperty() {
        return name;
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public String getInfo() {
        return this.info.get();
    }

    public StringProperty infoProperty() {
        return this.info;
    }

    public void setInfo(String info) {
        this.info.set(info);
    }

    public boolean isAccessToChangeData() {
        return this.accessToChangeData.get();
    }

    public BooleanProperty accessToChangeDataProperty() {
        return this.accessToChangeData;
    }

    public void setAccessToChangeData(boolean accessToChangeData) {
        this.accessToChangeData.set(accessToChangeData);
    }

    public int getAccessToChangeDataWithDay() {
        return this.accessToChangeDataWithDay.get();
    }

    public IntegerProperty accessToChangeDataWithDayProperty() {
        return this.accessToChangeDataWithDay;
    }

    public void setAccessToChangeDataWithDay(int accessToChangeDataWithDay) {
        this.accessToChangeDataWithDay.set(accessToChangeDataWithDay);
    }

    public String getPermissions() {
        return this.permissions.get();
    }

    public StringProperty permissionsProperty() {
        return this.permissions;
    }

    public void setPermissions(String permissions) {
        this.permissions.set(permissions);
    }

    public DealerRole.Type getType() {
        return this.type.get();
    }

    public ObjectProperty<DealerRole.Type> typeProperty() {
        return this.type;
    }

    public void setType(DealerRole.Type type) {
        this.type.set(type);
    }

    /**
     * Splits the stored string on Permission.SPLIT_KEY, which String.split treats as a regular
     * expression. Arrays.asList returns a fixed-size list, so callers cannot add or remove
     * entries.
     */
    public List<String> getPermissionsAsList() {
        return Arrays.asList(getPermissions().split(Permission.SPLIT_KEY));
    }

    public boolean hasPermission(Permission permission) {
        // Matches when the permission's enum name occurs anywhere in the stored string. This is a
        // substring test, not a comparison against the split entries.
        return getPermissions().contains(permission.name());
    }

    /**
     * Every given permission must match. With no arguments the loop never runs and the result is
     * true.
     */
    public boolean hasPermissions(Permission... permissions) {
        for (Permission permission :permissions) {
            if (!hasPermission(permission))
                return false;
        }
        return true;
    }

    /**
     * The role's flag grants access outright. Otherwise the day count from
     * DateUtil.daysBetween(currentDate, actualDate) must be zero or no more than the role's day
     * limit. For example, with a limit of 3, a count of 2 allows the change and a count of 4
     * refuses it.
     */
    public boolean hasAccessToChangeData(Date actualDate, Date currentDate) {
        if (isAccessToChangeData())
            return true;
        long days = DateUtil.daysBetween(currentDate, actualDate);
        return (days == 0) || (getAccessToChangeDataWithDay() >= days);
    }
}
