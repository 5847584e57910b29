package uz.akfadealer.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * File transfer helpers of the synchronisation: saving a download, unpacking and packing zips.
 */
public class FileUtil {

    /**
     * Events of writeFromInputStream, all called on the thread that runs it.
     */
    public interface Callback {
        void progress(long downloadedSize, long totalSize);

        void onSuccess(File file, String dataUUID);

        void onFailure(IOException e);

        void onFinish();
    }

    /**
     * Copies the stream into the file, reporting the bytes written so far against totalSize, and
     * closes the stream. Then calls onSuccess or onFailure, and onFinish in every case.
     */
    public static void writeFromInputStream(InputStream in, long totalSize, File file, String dataUUID, Callback callback) {
        // Set only once the loop reached the end of the stream, so a read or write error never
        // leads to onSuccess.
        boolean written = false;
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            long downloaded = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                downloaded += read;
                // totalSize is passed through unchecked; a stream shorter than it still ends in
                // onSuccess.
                callback.progress(downloaded, totalSize);
            }
            written = true;
        } catch (IOException e) {
            callback.onFailure(e);
        }
        // onFinish runs even when onSuccess throws.
        try {
            if (written) callback.onSuccess(file, dataUUID);
        } finally {
            callback.onFinish();
        }
    }

    /**
     * Extracts the files of the zip into destDir/subDir (subDir may be empty) and returns them.
     * Entries are stored flat under their file name; directory entries are skipped.
     */
    public static List<File> unZipFile(File zipFile, String destDir, String subDir) throws IOException {
        File dir = new File(destDir, subDir);
        // Creates the missing directories; existing ones are kept as they are.
        dir.mkdirs();
        List<File> files = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                // Only the last element of the entry name is used, so same-named files from
                // different folders overwrite each other.
                File file = new File(dir, new File(entry.getName()).getName());
                // Copies only up to the end of the current entry and leaves the zip stream open
                // for the next one.
                Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                files.add(file);
            }
        }
        return files;
    }

    /** Packs the given files, each under its own name, into one zip. */
    public static void zipMultipleFiles(String zipPath, List<String> filePaths) throws IOException {
        // An existing file at zipPath is overwritten.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (String path : filePaths) {
                File file = new File(path);
                // Two files with the same name give a duplicate entry, which ZipOutputStream
                // rejects with a ZipException.
                zip.putNextEntry(new ZipEntry(file.getName()));
                Files.copy(file.toPath(), zip);
                zip.closeEntry();
            }
        }
    }
}
