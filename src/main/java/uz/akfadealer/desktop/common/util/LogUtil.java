/*
 * Per-class logger: print writes the local time to the second, the class's simple name in brackets
 * and the message as one line to standard output.
 */
package uz.akfadealer.desktop.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Per-class logger writing time-stamped lines to the standard output.
 */
public class LogUtil {

    private final String name;

    private LogUtil(Class<?> type) {
        this.name = type.getSimpleName();
    }

    public static LogUtil getLog(Class<?> type) {
        return new LogUtil(type);
    }

    public void print(String message) {
        System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " [" + name + "] " + message);
    }
}
