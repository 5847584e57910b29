package uz.akfadealer.desktop.common.util;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

public class Link {

    /** Opens the address in the desktop's web browser (off the UI thread). */
    public static void address(String url) {
        // Each call starts its own thread. Any failure, including a desktop without browse
        // support, ends in the printed stack trace, and the caller gets no result.
        new Thread(() -> {
            try {
                Desktop.getDesktop().browse(new URI(url));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Opens the file in the program the desktop gives it, off the JavaFX thread: on Linux the call
     * waits for the GTK lock that thread holds.
     */
    public static void file(File file) {
        new Thread(() -> {
            try {
                Desktop.getDesktop().open(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
}
