package uz.akfadealer.common.util;

import java.io.Serializable;

/**
 * Root of the server-side entities and properties; each one names the id that identifies it.
 * Two objects of one class with the same id are equal, so rows loaded by different queries
 * compare as the same row. An object without an id (null or 0) equals only itself.
 */
public abstract class BaseObject implements Serializable {

    public abstract Object getUniqueId();

    private boolean hasId() {
        Object id = getUniqueId();
        // A Long 0 counts as no id; a zero of another type, such as Integer 0, still counts as an
        // id.
        return id != null && !Long.valueOf(0).equals(id);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || obj.getClass() != getClass() || !hasId()) return false;
        return getUniqueId().equals(((BaseObject) obj).getUniqueId());
    }

    @Override
    public int hashCode() {
        // Without an id the identity hash is used, which matches equals holding only for the
        // object itself.
        return hasId() ? getClass().hashCode() * 31 + getUniqueId().hashCode() : System.identityHashCode(this);
    }
}
