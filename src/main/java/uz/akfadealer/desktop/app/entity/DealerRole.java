/*
 * Persists a role in dealer_role with its permissions packed into one TEXT string, and answers
 * permission checks by searching that string. getPermissionsAsList splits the string on
 * Permission.SPLIT_KEY, hasPermission tests one permission by its name, and hasPermissions
 * requires every permission it is given.
 */
package uz.akfadealer.desktop.app.entity;

import java.util.Arrays;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import uz.akfadealer.desktop.common.entity.BaseClientSideEntity;
import uz.akfadealer.desktop.common.widgets.ComboBoxField;

@Entity
@Table(name = "dealer_role")
public class DealerRole extends BaseClientSideEntity implements ComboBoxField {
    private String name;
    private String info;
    @Column(name = "access_to_change_data")
    private Boolean accessToChangeData;
    @Column(name = "access_to_change_data_with_day")
    private Integer accessToChangeDataWithDay;

    /**
     * Permissions list
     */
    @Column(columnDefinition = "TEXT")
    private String permissions;

    /**
     * The column default 1 is the ordinal of BY_USER, which matches the Java initializer, while
     * BY_SYSTEM is stored as 0.
     */
    @Column(name = "type", columnDefinition = "integer default 1")
    @Enumerated(value = EnumType.ORDINAL)
    private Type type = Type.BY_USER;

    public enum Type {
        /**
         * Bu Roleni faqat tizim beradi
         */
        BY_SYSTEM,
        /**
         * Bu Roleni foydalanuvchi biriktiradi yani qo`shadi
         */
        BY_USER
    }

    public DealerRole() {
    }

    /**
     * String.split treats SPLIT_KEY as a regular expression and drops trailing empty entries. A
     * null permissions string throws NullPointerException, and the returned list is fixed-size.
     */
    public List<String> getPermissionsAsList() {
        return Arrays.asList(getPermissions().split(Permission.SPLIT_KEY));
    }

    /**
     * Checks the raw string with contains rather than the split list, so a name that is a
     * substring of another stored name also matches; null permissions throw NullPointerException.
     */
    public boolean hasPermission(Permission permission) {
        return permissions.contains(permission.name());
    }

    /**
     * Stops at the first missing permission, and returns true when called with no arguments.
     */
    public boolean hasPermissions(Permission... permissions) {
        for (Permission permission : permissions) {
            if (!hasPermission(permission)) return false;
        }
        return true;
    }

    /**
     * All three display methods show the role name.
     */
    @Override
    public String getStringAsButtonCell() {
        return getName();
    }

    @Override
    public String getStringAsCellEditor() {
        return getName();
    }

    @Override
    public String getStringAsCellFactory() {
        return getName();
    }

    public String getName() {
        return name;
    }

    public String getInfo() {
        return info;
    }

    public Boolean getAccessToChangeData() {
        return accessToChangeData;
    }

    public Integer getAccessToChangeDataWithDay() {
        return accessToChangeDataWithDay;
    }

    public String getPermissions() {
        return permissions;
    }

    public Type getType() {
        return type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setAccessToChangeData(Boolean accessToChangeData) {
        this.accessToChangeData = accessToChangeData;
    }

    public void setAccessToChangeDataWithDay(Integer accessToChangeDataWithDay) {
        this.accessToChangeDataWithDay = accessToChangeDataWithDay;
    }

    public void setPermissions(String permissions) {
        this.permissions = permissions;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
