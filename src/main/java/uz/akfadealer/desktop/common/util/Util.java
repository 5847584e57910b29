package uz.akfadealer.desktop.common.util;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;

public class Util {

    public static void writeBytes(File file, byte[] bytes) throws IOException {
        Files.write(file.toPath(), bytes);
    }

    /**
     * The location the class (Util when null) was loaded from: its jar file or classes folder.
     * With jarFolder, a jar is replaced by the folder that holds it (the program directory).
     */
    public static File getProgramDir(Class<?> type, boolean jarFolder) {
        Class<?> source = type != null ? type : Util.class;
        try {
            // toURI decodes escapes such as %20, so a path with spaces names the real folder.
            File location = new File(source.getProtectionDomain().getCodeSource().getLocation().toURI());
            // isFile tells a jar apart from a classes folder. When running from classes, the
            // folder itself is returned even with jarFolder.
            return jarFolder && location.isFile() ? location.getParentFile() : location;
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
