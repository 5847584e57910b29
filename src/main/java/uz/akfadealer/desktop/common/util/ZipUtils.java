/*
 * Unpacks a zip archive into a folder, streaming one entry at a time and refusing any entry whose
 * resolved path falls outside that folder.
 */
package uz.akfadealer.desktop.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    /** Extracts every entry of the zip into destDir, keeping the folders of the entries. */
    public static void extract(File zipFile, File destDir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(destDir, entry.getName());
                // Canonical paths resolve ".." and links, so a name such as ../x.txt ends outside
                // destDir and stops the whole extract with an IOException; entries already written
                // stay on disk.
                if (!file.getCanonicalFile().toPath().startsWith(destDir.getCanonicalFile().toPath())) {
                    throw new IOException("Entry is outside the target dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // An entry can arrive without a directory entry for its folder, so the parent
                    // is created first.
                    file.getParentFile().mkdirs();
                    // Copies only the current entry's bytes from the zip stream and overwrites an
                    // existing file of the same name.
                    Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
