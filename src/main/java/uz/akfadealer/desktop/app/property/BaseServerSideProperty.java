/*
 * Adds one server id to BaseProperty for server-side entities. It is copied in after the parent's
 * fields and written out before the parent's baseEntity runs. Only BaseServerSideEntity instances
 * get the id; other entities pass straight through.
 */
package uz.akfadealer.desktop.app.property;

import com.sun.istack.NotNull;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

import uz.akfadealer.desktop.common.entity.BaseEntity;
import uz.akfadealer.desktop.common.entity.BaseServerSideEntity;

public class BaseServerSideProperty extends BaseProperty {

    @Override
    protected <E extends BaseEntity> void populateBase(E entity) {
        super.populateBase(entity);
        if (entity instanceof BaseServerSideEntity) {
            setServerId(((BaseServerSideEntity) entity).getServerId());
        }
    }

    @Override
    protected <E extends BaseEntity> E baseEntity(@NotNull E entity) {
        if (entity instanceof BaseServerSideEntity) {
            ((BaseServerSideEntity) entity).setServerId(getServerId());
        }
        return super.baseEntity(entity);
    }

    private IntegerProperty serverId = new SimpleIntegerProperty();

    public int getServerId() {
        return serverId.get();
    }

    public IntegerProperty serverIdProperty() {
        return serverId;
    }

    /**
     * A null argument is ignored and the previous value (0 when never set) stays, which lets
     * populateBase accept entities that have no server id.
     */
    public void setServerId(Integer serverId) {
        if (serverId != null) {
            this.serverId.set(serverId);
        }
    }
}
