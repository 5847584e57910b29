/*
 * Turns a REST callback whose payload is a Json envelope into three hooks: laterSuccess receives
 * the unwrapped object, laterFailure receives an ErrorInfo, and laterReject handles a refused
 * call. success, failure and reject are final, so subclasses change behaviour only through the
 * later* methods. The default failure shows an error dialog on the JavaFX application thread.
 */
package uz.akfadealer.desktop.app.rest;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.TableView;

import uz.akfadealer.desktop.common.util.ErrorInfo;
import uz.akfadealer.desktop.common.util.Json;
import uz.akfadealer.desktop.common.util.Message;

public abstract class AppRunLaterCallback<T> extends RestServiceCallback<Json<T>> {

    @Override
    public void beforeSend(List<Long>... ids) {

    }

    public abstract void laterSuccess(T data);

    public void laterReject() {
    }

    /**
     * Platform.runLater queues the dialog on the JavaFX application thread, so this method can be
     * called from any thread.
     */
    public void laterFailure(ErrorInfo e) {
        Platform.runLater(() -> Message.error(e.getMessage(), e.getStatus()));
    }

    @Override
    public final void reject() {
        laterReject();
    }

    /**
     * The checks run in order and each one ends in failure: first a null envelope, then isSuccess
     * false (with the server msg as detail), then a null obj. For example, success true with obj
     * null yields "404 – Not found." carrying the server's msg.
     */
    @Override
    public final void success(Json<T> json) {
        ErrorInfo info = new ErrorInfo();
        if (json == null) {
            info.setMessage("404 – Not found.");
            failure(info);
            return;
        }
        if (!json.isSuccess()) {
            info = new ErrorInfo("Error.", json.getMsg());
            failure(info);
            return;
        }
        if (json.getObj() == null) {
            info = new ErrorInfo("404 – Not found.", json.getMsg());
            failure(info);
            return;
        }
        laterSuccess(json.getObj());
    }

    @Override
    public final void failure(ErrorInfo info) {
        laterFailure(info);
    }


    /**
     * The success handler is empty, so this callback ignores the result; errors go to the default
     * handler; row, table and idUpdater are not used.
     */
    public static <T> AppRunLaterCallback<Long> submitCallback(T row, TableView<T> table, IdUpdater<T> idUpdater) {
        return new AppRunLaterCallback<>() {
            @Override
            public void laterSuccess(Long id) {
            }

        };
    }

    /**
     * Like submitCallback, it passes failure to the default handler, so errors are shown to the
     * user.
     */
    public static <T> AppRunLaterCallback<Boolean> deleteCallback(T id, TableView<T> table) {
        return new AppRunLaterCallback<>() {
            @Override
            public void laterSuccess(Boolean data) {
            }
        };
    }

    public interface IdUpdater<T> {
        void updateId(Long id, T row);
    }
}
