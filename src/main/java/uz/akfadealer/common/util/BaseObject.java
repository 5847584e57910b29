package uz.akfadealer.common.util;

import java.io.Serializable;

/**
 * Root of the server-side entities and properties; each one names the id that identifies it.
 */
public abstract class BaseObject implements Serializable {

    public abstract Object getUniqueId();
}
