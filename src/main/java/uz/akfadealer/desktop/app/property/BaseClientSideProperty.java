/*
 * Maps the sync-tracking fields of a client-side entity into observable JavaFX properties and
 * back, on top of BaseProperty. populateBase reads these fields after the parent has filled its
 * own part. baseEntity writes them before handing the entity to the parent, so both directions
 * also cover the shared base fields. Entities that are not BaseClientSideEntity get only the
 * parent's handling.
 */
package uz.akfadealer.desktop.app.property;

import com.sun.istack.NotNull;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;

import uz.akfadealer.desktop.common.entity.BaseClientSideEntity;
import uz.akfadealer.desktop.common.entity.BaseEntity;

public class BaseClientSideProperty extends BaseProperty {

    @Override
    protected <E extends BaseEntity> void populateBase(E entity) {
        super.populateBase(entity);
        if (entity instanceof BaseClientSideEntity) {
            // A null server id from the entity keeps the current value (0 by default) instead of
            // being unboxed into the int setter.
            if (((BaseClientSideEntity) entity).getServerId() != null) {
                setServerId(((BaseClientSideEntity) entity).getServerId());
            }
            setSynced(((BaseClientSideEntity) entity).isSynced());
            // Null hasSynced or notSynced values keep the defaults from the field initializers,
            // which are false and true.
            if (((BaseClientSideEntity) entity).getHasSynced() != null) {
                setHasSynced(((BaseClientSideEntity) entity).getHasSynced());
            }
            if (((BaseClientSideEntity) entity).getNotSynced() != null) {
                setNotSynced(((BaseClientSideEntity) entity).getNotSynced());
            }
        }
    }

    @Override
    protected <E extends BaseEntity> E baseEntity(@NotNull E entity) {
        // The int server id is always written, so a property that was never given one hands 0 to
        // the entity.
        if (entity instanceof BaseClientSideEntity) {
            ((BaseClientSideEntity) entity).setServerId(getServerId());
            ((BaseClientSideEntity) entity).setSynced(isSynced());
            ((BaseClientSideEntity) entity).setHasSynced(isHasSynced());
            ((BaseClientSideEntity) entity).setNotSynced(isNotSynced());
        }
        return super.baseEntity(entity);
    }

    private IntegerProperty serverId = new SimpleIntegerProperty();
    private BooleanProperty synced = new SimpleBooleanProperty();
    /**
     * A fresh property counts as not yet synced until an entity says otherwise.
     */
    private BooleanProperty notSynced = new SimpleBooleanProperty(Boolean.TRUE);
    private BooleanProperty hasSynced = new SimpleBooleanProperty(Boolean.FALSE);

    public int getServerId() {
        return serverId.get();
    }

    public IntegerProperty serverIdProperty() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId.set(serverId);
    }

    public boolean isSynced() {
        return synced.get();
    }

    public BooleanProperty syncedProperty() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced.set(synced);
    }

    public boolean isNotSynced() {
        return notSynced.get();
    }

    public BooleanProperty notSyncedProperty() {
        return notSynced;
    }

    public void setNotSynced(boolean notSynced) {
        this.notSynced.set(notSynced);
    }

    public boolean isHasSynced() {
        return hasSynced.get();
    }

    public BooleanProperty hasSyncedProperty() {
        return hasSynced;
    }

    public void setHasSynced(boolean hasSynced) {
        this.hasSynced.set(hasSynced);
    }
}
