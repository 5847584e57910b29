/*
 * Wraps a dealer user entity in JavaFX observable properties so screens can bind to its name,
 * login, password, info, roles and audit users, and converts the values back. newInstance copies
 * entity fields into a fresh property object, and toEntity writes them into a new or given entity.
 * Both take flags that decide whether the password and the created/updated users cross over.
 * hasAccessToChangeData then checks the held roles against a pair of dates.
 */
package uz.akfadealer.desktop.app.property;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import uz.akfadealer.common.util.DateUtil;
import uz.akfadealer.desktop.app.entity.DealerRole;
import uz.akfadealer.desktop.app.entity.DealerUser;
import uz.akfadealer.desktop.common.widgets.combo.MyComboBoxObject;

public class DealerUserProperty extends BaseClientSideProperty implements MyComboBoxObject {
    
    /**
     * Returns null for a null entity, so absent created or updated users stay null. The audit
     * users are built with both flags false, so their own passwords and audit users are not copied
     * and the nesting stops at one level.
     */
    public static DealerUserProperty newInstance(DealerUser e, boolean isPassword,boolean isCreateAndUpdate) {
        
        if (e == null) {
            return null;
        }
        
        DealerUserProperty property = new DealerUserProperty();

        // base
        property.populateBase(e);

        property.setLogin(e.getLogin());
        property.setInfo(e.getInfo());
        property.setName(e.getName());
        // Roles are appended to the list made in the constructor, so an entity with no roles
        // leaves that list empty rather than null.
        if (e.getRoles() != null && !e.getRoles().isEmpty()) {
            for (DealerRole role : e.getRoles()) {
                property.getRoles().add(DealerRoleProperty.newInstance(role));
            }
        }

        // password
        if (isPassword) {
            property.setPassword(e.getPass());
        }

        if (isCreateAndUpdate) {
            property.setCreatedUser(DealerUserProperty.newInstance(e.getCreatedUser(), false, false));
            property.setUpdatedUser(DealerUserProperty.newInstance(e.getUpdatedUser(), false, false));
        }
        
        return property;
    }
    
    public DealerUser toEntity(boolean isPassword,boolean isCreateAndUpdate) {
        return toEntity(new DealerUser(), isPassword, isCreateAndUpdate);
    }
    
    /**
     * Writes into the given entity rather than replacing it. A field skipped by a false flag, a
     * null audit user or an empty role list keeps whatever value the entity already had.
     */
    public DealerUser toEntity(DealerUser e,boolean isPassword,boolean isCreateAndUpdate) {
        
        // base
        baseEntity(e);
        
        e.setName(getName());
        e.setInfo(getInfo());
        e.setLogin(getLogin());
        if (getRoles() != null && !getRoles().isEmpty()) {
            // A fresh list is attached before adding, so the entity's earlier roles are replaced,
            // not merged.
            List<DealerRole> drEntities = new ArrayList<>();
            e.setRoles(drEntities);
            for (DealerRoleProperty roleP : getRoles()) {
                e.getRoles().add(roleP.toEntity());
            }
        }

        if (isPassword) {
            e.setPass(getPassword());
        }

        if (isCreateAndUpdate) {
            if (getCreatedUser() != null) {
                e.setCreatedUser(getCreatedUser().toEntity(false, false));
            }
            if (getUpdatedUser() != null) {
                e.setUpdatedUser(getUpdatedUser().toEntity(false, false));
            }
        }
        
        return e;
    }

    private StringProperty name = new SimpleStringProperty();
    private StringProperty login = new SimpleStringProperty();
    private StringProperty password = new SimpleStringProperty();
    private StringProperty info = new SimpleStringProperty();

    /**
     * Not final and replaceable through setRoles, which may set null; the null checks in the
     * conversion and access methods guard that case.
     */
    private ObservableList<DealerRoleProperty> roles;

    private ObjectProperty<DealerUserProperty> createdUser = new SimpleObjectProperty<>();
    private ObjectProperty<DealerUserProperty> updatedUser = new SimpleObjectProperty<>();

    public DealerUserProperty() {
        roles = FXCollections.observableArrayList(new ArrayList<>());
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

    public String getLogin() {
        return login.get();
    }

    public StringProperty loginProperty() {
        return login;
    }

    public void setLogin(String login) {
        this.login.set(login);
    }

    public String getPassword() {
        return password.get();
    }

    public StringProperty passwordProperty() {
        return password;
    }

    public void setPassword(String password) {
        this.password.set(password);
    }

    public String getInfo() {
        return info.get();
    }

    public StringProperty infoProperty() {
        return info;
    }

    public void setInfo(String info) {
        this.info.set(info);
    }

    public DealerUserProperty getCreatedUser() {
        return createdUser.get();
    }

    public ObjectProperty<DealerUserProperty> createdUserProperty() {
        return createdUser;
    }

    public void setCreatedUser(DealerUserProperty createdUser) {
        this.createdUser.set(createdUser);
    }

    public DealerUserProperty getUpdatedUser() {
        return updatedUser.get();
    }

    public ObjectProperty<DealerUserProperty> updatedUserProperty() {
        return updatedUser;
    }

    public void setUpdatedUser(DealerUserProperty updatedUser) {
        this.updatedUser.set(updatedUser);
    }

    public ObservableList<DealerRoleProperty> getRoles() {
        return roles;
    }

    public void setRoles(ObservableList<DealerRoleProperty> roles) {
        this.roles = roles;
    }
    
    /**
     * Returns true on the first role that grants full access or whose day limit covers the gap
     * between the two dates, and false when there are no roles. Example: a role without full
     * access and a limit of 3 passes at a gap of 2 days, but at a gap of 5 the loop moves on to
     * the next role.
     */
    public boolean hasAccessToChangeData(Date startDate,Date endDate) {
        if (getRoles() != null && !getRoles().isEmpty()) {
            for (DealerRoleProperty role : getRoles()) {
                if (role.isAccessToChangeData()) {
                    return true;
                }
                // otherwise allowed on the same day or within the role's day limit
                long days = DateUtil.daysBetween(endDate, startDate);
                if (days == 0 || role.getAccessToChangeDataWithDay() >= days) {
                    return true;
                }
            }
        }
        return false;
    }
    
    @Override
    public String nameWithLocale() {
        // Returns the plain name; no locale-specific text is held.
        return getName();
    }
}
