/*
 * Holds the common fields as JavaFX properties that views can bind to. populateBase copies them
 * from an entity. baseEntity writes them back into the given entity, with the id and created date
 * going through PropertyUtils, and returns that same entity. getUniqueId hands the id to
 * BaseObject's equality.
 */
package uz.akfadealer.desktop.app.property;

import com.sun.istack.NotNull;

import java.util.Date;

import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;

import uz.akfadealer.common.util.BaseObject;
import uz.akfadealer.desktop.common.entity.BaseEntity;
import uz.akfadealer.desktop.common.entity.EntityStatus;

/**
 * JavaFX-bindable copy of the common client entity fields: id, created, updated and status.
 */
public class BaseProperty extends BaseObject {

    protected <E extends BaseEntity> void populateBase(E entity) {
        setId(entity.getId());
        setCreated(entity.getCreated());
        setUpdated(entity.getUpdated());
        setStatus(entity.getStatus());
    }

    protected <E extends BaseEntity> E baseEntity(@NotNull E entity) {
        PropertyUtils.setId(this, entity);
        PropertyUtils.setCreated(this, entity);
        // Updated and status are copied as they are, null included, and overwrite the entity's
        // values.
        entity.setUpdated(getUpdated());
        entity.setStatus(getStatus());
        return entity;
    }

    /**
     * The id starts at 0, which BaseObject treats as no id, so an unsaved property equals only
     * itself.
     */
    private LongProperty id = new SimpleLongProperty();
    private ObjectProperty<Date> created = new SimpleObjectProperty<>();
    private ObjectProperty<Date> updated = new SimpleObjectProperty<>();
    private ObjectProperty<EntityStatus> status = new SimpleObjectProperty<>();

    public long getId() {
        return id.get();
    }

    public LongProperty idProperty() {
        return id;
    }

    public void setId(long id) {
        this.id.set(id);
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
     * The long id is boxed to a Long, so BaseObject's Long.valueOf(0) test matches an unset id.
     * Because setId changes hashCode, the id of an object must not change while it is held in a
     * hash set or used as a map key.
     */
    @Override
    public Long getUniqueId() {
        return getId();
    }
}
