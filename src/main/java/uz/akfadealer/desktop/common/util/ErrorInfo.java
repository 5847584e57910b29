package uz.akfadealer.desktop.common.util;

/**
 * An error reported by a REST call: a status (title) and a message.
 */
public class ErrorInfo {

    private String status;
    private String message;

    /**
     * The empty constructor and the setters let the object be created first and filled field by
     * field from a reply.
     */
    public ErrorInfo() {
    }

    public ErrorInfo(String status, String message) {
        this.status = status;
        this.message = message;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
