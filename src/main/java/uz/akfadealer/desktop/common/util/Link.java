package uz.akfadealer.desktop.common.util;

import java.awt.Desktop;
import java.net.URI;

public class Link {

    /** Opens the address in the desktop's web browser (off the UI thread). */
    public static void address(String url) {
        new Thread(() -> {
            try {
                Desktop.getDesktop().browse(new URI(url));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
}
