package uz.akfadealer.desktop.common.exception;

/**
 * Thrown to indicate that an entity cannot be safely updated.
 **/
public class UnsafeUpdateException extends AkfaDealerDesktopException {

    /**
     * Constructs an instance with the specified detail message.
     *
     * @param message the detail message.
     */
    public UnsafeUpdateException(String message) {
        // Subclass of the unchecked base, so it can be caught separately or together with other
        // application exceptions.
        super(message);
    }
}
