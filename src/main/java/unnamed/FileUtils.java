package unnamed;

import android.content.Context;
import android.text.format.Formatter;

import java.io.File;

/**
 * File helpers for the clips in the app folder.
 */
public class FileUtils {

    /**
     * Uses forward slashes, collapses repeated ones and drops a trailing one: "a\\b//c/" gives
     * "a/b/c".
     */
    public static String formatPath(String path) {
        String formatted = path.replace('\\', '/').replaceAll("/{2,}", "/");
        if (formatted.length() > 1 && formatted.endsWith("/")) {
            formatted = formatted.substring(0, formatted.length() - 1);
        }
        return formatted;
    }

    public static String getFileName(String path) {
        return new File(path).getName();
    }

    /**
     * Last modified time in milliseconds.
     */
    public static long getFileDate(String path) {
        return new File(path).lastModified();
    }

    public static long getFileSize(String path) {
        return new File(path).length();
    }

    public static String formatSize(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }
}
