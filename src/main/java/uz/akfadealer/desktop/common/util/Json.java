/*
 * Holds one server reply: success flags the outcome, msg carries its text and obj the payload
 * typed by T, with a no-argument constructor and setters so it can be filled bean-style.
 */
package uz.akfadealer.desktop.common.util;

/**
 * Reply envelope of the server: {"success": .., "msg": .., "obj": ..}.
 */
public class Json<T> {

    private boolean success;
    private String msg;
    private T obj;

    public Json() {
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getObj() {
        return obj;
    }

    public void setObj(T obj) {
        this.obj = obj;
    }
}
