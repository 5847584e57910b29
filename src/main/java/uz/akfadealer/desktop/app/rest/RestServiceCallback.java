package uz.akfadealer.desktop.app.rest;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import uz.akfadealer.desktop.common.util.ErrorInfo;
import uz.akfadealer.desktop.common.util.StringConfig;

/**
 * Retrofit callback that hands the result to success(T) or the error as ErrorInfo to
 * failure(ErrorInfo), and then frees the RestServiceProxy slot of the call. A rejected call never
 * reaches Retrofit, so it never frees the slot that the running call holds.
 */
public abstract class RestServiceCallback<T> implements Callback<T> {

    private int methodIndex;
    /**
     * Both stay unset until injectMethodInfo is called, and release() frees nothing before then.
     */
    private AtomicBoolean[] methodInUse;

    public abstract void beforeSend(List<Long>... ids);

    public abstract void reject();

    public abstract void success(T data);

    public abstract void failure(ErrorInfo info);

    /**
     * methodIndex must be a valid index into methodInUse, or release() throws.
     */
    public void injectMethodInfo(int methodIndex, AtomicBoolean[] methodInUse) {
        this.methodIndex = methodIndex;
        this.methodInUse = methodInUse;
    }

    /**
     * The slot is freed only after the handler returns, so a streamed body read there still
     * counts as the running call.
     */
    @Override
    public void success(T data, Response response) {
        try {
            success(data);
        } finally {
            release();
        }
    }

    /**
     * HTTP errors give "code reason" as status; network, conversion and other errors give the
     * cause, e.g. "java.net.ConnectException: Failed to connect to ...".
     */
    @Override
    public void failure(RetrofitError error) {
        // The slot is freed even when the handler or the message building throws.
        try {
            Response response = error.getResponse();
            // Only HTTP errors carry a response. Any other failure gets the generic error label as
            // its status.
            String status = response != null
                    ? response.getStatus() + " " + response.getReason()
                    : StringConfig.getValue("label.error");
            // The cause is preferred because it names the exception class as well as its text.
            String message = error.getCause() != null ? error.getCause().toString() : error.getMessage();
            failure(new ErrorInfo(status, message));
        } finally {
            release();
        }
    }

    private void release() {
        if (methodInUse != null) {
            methodInUse[methodIndex].set(false);
        }
    }
}
