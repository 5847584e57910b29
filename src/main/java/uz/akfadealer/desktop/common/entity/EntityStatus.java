package uz.akfadealer.desktop.common.entity;

import uz.akfadealer.desktop.common.util.StringConfig;

/**
 * This is a status enum for records
 *
 */
public enum EntityStatus {

    /**
     * Created record
     */
    CREATED,

    /**
     * Active record
     */
    ACTIVE,

    /**
     * Deleted record
     */
    DELETED,

    /**
     * Passive record
     */
    PASSIVE,

    /**
     * Recently updated
     */
    UPDATED;


    /**
     * This method returns title from .properties file of records status
     *
     * @return {@link String}
     */
    public String getTitle() {
        // Only ACTIVE and PASSIVE have their own titles; CREATED, DELETED and UPDATED all show the
        // "unknown" title.
        switch (this) {
            case ACTIVE:
                return StringConfig.getValue("enum.entity.status.active");
            case PASSIVE:
                return StringConfig.getValue("enum.entity.status.passive");
            default:
                return StringConfig.getValue("enum.entity.status.unknown");
        }
    }

    /**
     * Maps a stored ordinal back to a constant, so reordering the constants changes what saved
     * numbers mean.
     */
    public static EntityStatus get(int ordinal) {
        try {
            // A negative or too-large ordinal throws ArrayIndexOutOfBoundsException, which is
            // caught below, so callers get null instead.
            return EntityStatus.values()[ordinal];
        } catch (Exception e) {
            return null;
        }
    }
}
