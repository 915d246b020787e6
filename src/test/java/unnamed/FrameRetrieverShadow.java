package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in for frame extraction: any source has a frame at any time, a solid bitmap, and
 * the times asked for are kept.
 */
@Implements(MediaMetadataRetriever.class)
public class FrameRetrieverShadow extends ShadowMediaMetadataRetriever {
    public static final List<Long> requestedTimesUs = new ArrayList<>();

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        synchronized (requestedTimesUs) {
            requestedTimesUs.add(timeUs);
        }
        Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        return frame;
    }
}
