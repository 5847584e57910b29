/*
 * Holds the server-assigned identity, timestamps and status of a BaseServerEntity as JavaFX
 * properties. populateBase copies them in and baseEntity copies them out. Subclasses call
 * populateBase when building from an entity, and call baseEntity before writing their own fields
 * back. The sid serves both as the unique id and as the test for whether the record has been
 * saved.
 */
package uz.akfadealer.desktop.app.property;

import com.sun.istack.NotNull;

import java.util.Date;

import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;

import uz.akfadealer.common.util.BaseObject;
import uz.akfadealer.desktop.app.entity.base.BaseServerEntity;
import uz.akfadealer.desktop.common.entity.EntityStatus;

public class BaseServerProperty extends BaseObject {


    protected <E extends BaseServerEntity> void populateBase(E entity) {
        setSid(entity.getSid());
        setCreated(entity.getCreated());
        setUpdated(entity.getUpdated());
        setStatus(entity.getStatus());
    }

    protected <E extends BaseServerEntity> E baseEntity(@NotNull E entity) {
        // Sid and created go through PropertyUtils, while updated and status are assigned
        // directly.
        PropertyUtils.setSid(this, entity);
        PropertyUtils.setCreated(this, entity);
        entity.setUpdated(getUpdated());
        entity.setStatus(getStatus());
        // Returns the same instance it was given, so callers can write further fields into it.
        return entity;
    }

    private LongProperty sid = new SimpleLongProperty();
    private ObjectProperty<Date> created = new SimpleObjectProperty<>();
    private ObjectProperty<Date> updated = new SimpleObjectProperty<>();
    private ObjectProperty<EntityStatus> status = new SimpleObjectProperty<>();

    public long getSid() {
        return sid.get();
    }

    public LongProperty sidProperty() {
        return sid;
    }

    public void setSid(long sid) {
        this.sid.set(sid);
    }

    public Date getCreated() {
        return created.get();
    }

    public ObjectProperty<Date> createdProperty() {
        return created;
    }

    public void setCreated(Date created) {
        this.created.set(created);
    }

    public Date getUpdated() {
        return updated.get();
    }

    public ObjectProperty<Date> updatedProperty() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated.set(updated);
    }

    public EntityStatus getStatus() {
        return status.get();
    }

    public ObjectProperty<EntityStatus> statusProperty() {
        return status;
    }

    public void setStatus(EntityStatus status) {
        this.status.set(status);
    }

    /**
     * A sid of 0 or below means no server id has been assigned; a freshly constructed property has
     * sid 0 from the long property's default, so isNew() is true.
     */
    public boolean isNew() {
        return getSid() <= 0;
    }

    @Override
    public Long getUniqueId() {
        return getSid();
    }
}
