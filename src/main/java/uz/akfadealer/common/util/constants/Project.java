package uz.akfadealer.common.util.constants;

/**
 * Project identifier sent with error reports.
 */
public enum Project {
    /**
     * The only constant, so every report from this client carries it.
     */
    AKFADEALER_DESKTOP
}
