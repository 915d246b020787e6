/*
 * Holds one MediaMetadataRetriever and one public duration cache for the process, and builds list
 * entries for video paths. createVideoInfo fills name, date, path and size right away, while
 * loadDuration starts a VideoDurationTask that reads and fills infoCache later. Both static fields
 * are set in the constructor, so they stay null until getInstance first runs.
 */
package unnamed;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.widget.TextView;

import com.jalroto.wallpaper.R;
import com.jalroto.wallpaper.ui.model.VideoInfo;

/**
 * 载入VideoDuration逻辑，使用单例
 */
public class VideoInfoLoader {

    private static MediaMetadataRetriever retriever = null;
    private static volatile VideoInfoLoader instance = null;
    public static ArrayMap<String,String> infoCache = null;// 延时获取的Duration信息缓存

    public VideoInfoLoader() {
        retriever = new MediaMetadataRetriever();
        infoCache = new ArrayMap<>();
    }

    public static VideoInfoLoader getInstance() {
        if (instance == null) {
            synchronized (VideoInfoLoader.class) {
                if (instance == null) {
                    instance = new VideoInfoLoader();
                }
            }
        }
        return instance;
    }
    // 刚加载视频不用获取这些，延时获取
    public VideoInfo createVideoInfo(String path) {
        VideoInfo videoInfo = null;
        try {
            // Paths are lower-cased and need ".mp4" somewhere after the first character, otherwise
            // null is returned; it is a substring test, so "clip.mp4.bak" passes.
            if (TextUtils.isEmpty(path) ||
                path.toLowerCase().indexOf(".mp4") <= 0) {
                return videoInfo;
            }
            videoInfo = new VideoInfo();
            videoInfo.setType(R.layout.item_video);
            videoInfo.setDisplayName(FileUtils.getFileName(path));
            videoInfo.setDate(FileUtils.getFileDate(path));
            videoInfo.setPath(path);
            videoInfo.setSize(FileUtils.getFileSize(path));

        } catch (Exception e) {
            // If a FileUtils call throws, the partly filled object is still returned.
            e.printStackTrace();
        }
        return  videoInfo;
    }

    public void loadDuration(Context context,String path,TextView durationText){
        TaskExecutor.executeTask(new VideoDurationTask(context,retriever,path,durationText));
    }

}
