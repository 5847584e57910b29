/*
 * Uses the same hook layout as AppRunLaterCallback, but the payload, such as a raw streamed
 * Response, is passed to laterSuccess as it is rather than unwrapped from a Json envelope.
 */
package uz.akfadealer.desktop.app.rest;

import java.util.List;

import javafx.application.Platform;

import uz.akfadealer.desktop.common.util.ErrorInfo;
import uz.akfadealer.desktop.common.util.Message;

public abstract class FileRunLaterCallback<T> extends RestServiceCallback<T> {

    @Override
    public void beforeSend(List<Long>... ids) {

    }

    public abstract void laterSuccess(T data);

    public void laterReject() {
    }

    public void laterFailure(ErrorInfo e) {
        Platform.runLater(() -> Message.error(e.getMessage(), e.getStatus()));
    }

    @Override
    public final void reject() {
        laterReject();
    }

    /**
     * A null payload is the only failure detected here; any non-null value, whatever its content,
     * goes to laterSuccess.
     */
    @Override
    public final void success(T json) {
        ErrorInfo info = new ErrorInfo();
        if (json == null) {
            info.setMessage("404 – Not found.");
            failure(info);
            return;
        }
        laterSuccess(json);
    }

    @Override
    public final void failure(ErrorInfo info) {
        laterFailure(info);
    }

}
