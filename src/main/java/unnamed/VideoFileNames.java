/*
 * Builds and checks video file names. buildFileName joins the prefix "AO", the input stripped of
 * characters not allowed in file names, an underscore, a 14-digit local timestamp and ".mp4".
 * hasExtension compares a file's last dot suffix without regard to case.
 */
package unnamed;

import android.text.TextUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * @Description: 视频文件命名
 *
 */
public class VideoFileNames {

    /**
     * 文件名相干
     */
    public static String buildFileName(String inputStr) {
        return  "AO" +sanitizeFileName(inputStr) +"_" + timestampNow() + ".mp4";
    }

    /**
     * return 文件名
     */
    public static String sanitizeFileName(String inputStr) {
        if (!TextUtils.isEmpty(inputStr)) {
            // Removes spaces and \ / : * ? " < > |, so "my:clip 1" becomes "myclip1"; null or
            // empty input is returned unchanged.
            return inputStr.replaceAll("[ \\\\\\/\\:\\*\\?\\\"\\<\\>\\|]", "");
        } else {
            return inputStr;
        }
    }

    public static boolean hasExtension(File fileObj, String extensionStr) {
        boolean matches = false;
        if (fileObj == null || TextUtils.isEmpty(extensionStr)) {
            return false;
        }
        if (!extensionStr.startsWith(".")) {
            extensionStr = "." + extensionStr;
        }
        String extension = "";
        try {
            String name = fileObj.getName();
            // With no dot, lastIndexOf gives -1 and substring throws, leaving an empty extension
            // that matches nothing; "a.MP4" with "mp4" matches, "a.mp4.bak" does not.
            extension = name.substring(name.lastIndexOf("."));
        } catch (Exception err) {
        }
        if(extensionStr.equalsIgnoreCase(extension)){
            matches = true;
        }
        return matches;
    }

    public static String timestampNow() {
        DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        return format.format(new Date(System.currentTimeMillis()));
    }


}
