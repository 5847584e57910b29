/*
 * Copies keys and creation times from a property object onto its entity, and tests collections for
 * being non-null and non-empty. ProductProperty uses hasList to decide whether to copy rate and
 * discount lists.
 */
package uz.akfadealer.desktop.app.property;

import java.util.Date;
import java.util.List;
import java.util.Set;

import javafx.collections.ObservableList;

import uz.akfadealer.desktop.app.entity.base.BaseServerEntity;
import uz.akfadealer.desktop.common.entity.BaseEntity;

public class PropertyUtils {
    /**
     * An entity id that is already positive is kept, so an entity id of 7 stays 7 even when the
     * property holds 9. Only a null, zero or negative id takes the property's value.
     */
    public static void setId(BaseProperty base, BaseEntity entity) {
        if (entity.getId()==null || entity.getId() <= 0) {
            entity.setId(base.getId());
        }
    }

    /**
     * A missing creation time becomes the current time, so the entity always ends up with a
     * non-null value.
     */
    public static void setCreated(BaseProperty base, BaseEntity entity) {
        if (base.getCreated() != null) {
            entity.setCreated(base.getCreated());
        } else {
            entity.setCreated(new Date());
        }
    }

    /**
     * Same rule as setId, applied to sid.
     */
    public static void setSid(BaseServerProperty base, BaseServerEntity entity) {
        if (entity.getSid()==null || entity.getSid() <= 0) {
            entity.setSid(base.getSid());
        }
    }

    public static void setCreated(BaseServerProperty base, BaseServerEntity entity) {
        if (base.getCreated() != null) {
            entity.setCreated(base.getCreated());
        } else {
            entity.setCreated(new Date());
        }
    }

    public static boolean hasList(List list) {
        return list != null && !list.isEmpty();
    }

    public static boolean hasSet(Set list) {
        return list != null && !list.isEmpty();
    }

    public static boolean hasList(ObservableList list) {
        return list != null && !list.isEmpty();
    }
}
