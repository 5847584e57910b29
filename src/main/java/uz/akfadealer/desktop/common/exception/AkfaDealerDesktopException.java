/*
 * Unchecked base exception for the application, built from a message.
 */
package uz.akfadealer.desktop.common.exception;

public class AkfaDealerDesktopException extends RuntimeException {

    public AkfaDealerDesktopException(String message) {
        super(message);
    }
}
