/*
 * Launches MainActivity through the launcher intent under Robolectric with native graphics, then
 * reports what the list shows and renders the whole window to a PNG. Clips are copied into
 * StorageUtil's app folder before the activity is built, so the first load already finds them.
 * AsyncTasks run inline on the thread that starts them and the main looper is drained, so the
 * RecyclerView holds its loaded rows before they are read. The row lines use the adapter's videos
 * list and the row views together, so they describe what the screen would show.
 */
package com.jalroto.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jalroto.wallpaper.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import unnamed.StorageUtil;
import unnamed.VideoListAdapter;

/**
 * The start: copies the .mp4 files of -Dclips (if given) into the app folder, launches
 * MainActivity as the launcher does, prints the rows the list shows and saves the screen to
 * target/app-start.png. Run: mvn -B test -Dtest=AppStart -Dclips=/path/to/folder
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        // An absent or empty property, or one starting with "$", copies nothing, and the app
        // starts with whatever the folder already holds.
        String clips = System.getProperty("clips");
        File appFolder = new File(StorageUtil.getAppDirectory());
        if (clips != null && !clips.isEmpty() && !clips.startsWith("$")) {
            File[] files = new File(clips).listFiles();
            // listFiles returns null for a path that is not a readable directory; the empty array
            // lets the loop run zero times instead of throwing.
            for (File clip : files == null ? new File[0] : files) {
                // The extension test ignores case, so CLIP.MP4 is copied too. Without
                // REPLACE_EXISTING, Files.copy throws when a file of the same name is already in
                // the app folder.
                if (clip.getName().toLowerCase().endsWith(".mp4")) {
                    Files.copy(clip.toPath(), new File(appFolder, clip.getName()).toPath(),
                            StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        // The list and durations load in AsyncTasks: run them as they are started.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start and resume. Idling the main looper then
        // runs the posted work, so the adapter count printed below includes the loaded clips.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        RecyclerView list = activity.findViewById(R.id.video_list);
        System.out.println("App folder: " + appFolder);
        System.out.println("Rows shown: " + list.getAdapter().getItemCount());
        // getChildCount counts only the row views laid out on the 800dp screen, which can be fewer
        // than the adapter's item count.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only the camera row's layout has this view; any other row is a clip row.
            if (row.findViewById(R.id.item_live_camera) != null) {
                System.out.println("  row " + i + ": camera wallpaper");
            } else {
                // The videos list is indexed like the adapter, camera entry included. With the
                // list unscrolled, child i is position i, so videos.get(i) is the clip that row
                // shows.
                String file = new File(((VideoListAdapter) list.getAdapter()).videos.get(i).getPath()).getName();
                System.out.println("  row " + i + " (" + file + "): duration " + text(row, R.id.item_wallpaper_duration)
                        + ", date " + text(row, R.id.item_wallpaper_time)
                        + ", size " + text(row, R.id.item_wallpaper_size));
            }
        }

        // The bitmap takes the decor view's laid-out size, which the w360dp-h800dp qualifier
        // fixes.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The relative path resolves against the working directory of the test run.
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }

    /**
     * Reads a row's TextView text. An id missing from the row gives a NullPointerException, and an
     * id that is not a TextView gives a ClassCastException.
     */
    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
