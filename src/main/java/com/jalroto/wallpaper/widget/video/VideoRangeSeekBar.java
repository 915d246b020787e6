/*
 * A video trim bar that draws a strip of frames taken from the video and lets the user drag two
 * handles to choose a start and end, each held as a fraction of the duration. setVideoUri reads
 * the duration and frame size through a MediaMetadataRetriever. The first onDraw that finds no
 * thumbnails starts loadThumbnails, which runs one background task per frame, and each finished
 * task adds its bitmap to thumbs, redraws and starts the next. onMeasure sets the layout that
 * drawing and touch both use: the top third of the view holds the time label and the lower two
 * thirds hold the strip. onTouchEvent moves progressLeft and progressRight, keeps them at least
 * minRangeSeconds apart, and reports each move to the listener.
 */
package com.jalroto.wallpaper.widget.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.jalroto.wallpaper.R;

import java.util.ArrayList;

import unnamed.Logger;

public class VideoRangeSeekBar extends View {
    private static final String TAG = "VideoRangeSeekBar";

    /**
     * Smallest gap kept between the two handles, in seconds; onTouchEvent turns it into pixels.
     */
    private long minRangeSeconds = 3L;

    private Paint maskPaint;
    private Paint handlePaint;
    private Paint textPaint;
    private final byte[] lock = new byte[0];

    private OnProgressChangedListener progressListener;

    private int viewHeight = 0;// View高度
    private int topY = 0;// 水平线条的Y坐标
    private int frameHeight = 0;// 画面框高度

    private Drawable leftDrawable = null;
    private Drawable rightDrawable = null;
    private Drawable timeBgDrawable = null;

    private int handleWidth = 0;// 手柄的宽度
    private int handleHeight = 0;// 手柄的高度
    /**
     * Sizes here and in the text fields below start as dp (text size as sp) and are converted to
     * pixels once in initView, so they hold pixels from then on.
     */
    private int borderWidth = 2;// 上下边框的厚度
    private int handleInset = 4;// 画面距离手柄的距离

    private long durationMs = 0;// 总时长
    private int videoWidth = 0;// 视频宽度
    private int videoHeight = 0;// 视频高度

    private long frameIntervalMs = 0;// 获取画面的间隔时长(ms)
    private int frameCount = 0;// 画面数量
    private int thumbBitmapWidth = 0;// 缩略图宽度
    private int thumbBitmapHeight = 0;// 缩略图高度

    /**
     * Both progress values are fractions from 0 to 1 of the track width, and so also of the
     * duration; left starts at 0 and right at 1, selecting the whole video.
     */
    private float progressLeft = 0f;// 左边滑动手柄位置(百分比)
    private float progressRight = 1.0f;// 右边滑动手柄位置(百分比)
    private boolean draggingLeft = false;
    private boolean draggingRight = false;
    private float touchOffset = 0f;// 手指按下的位置与手柄坐标间的偏移(像素)

    //左右的时间文字
    private int textSize = 13;
    private int textPadding = 4;
    private int strokeWidth = 2;

    /**
     * Null until setVideoUri succeeds, and set back to null when reading the source fails;
     * loadThumbnails does nothing while it is null.
     */
    private MediaMetadataRetriever retriever = null;
    /**
     * Thumbnails in frame order; a null entry keeps its slot so later frames still line up.
     */
    private ArrayList<Bitmap> thumbs = new ArrayList<Bitmap>();
    /**
     * Latest frame task; once it is non-null, onDraw no longer starts loading, even while thumbs
     * is still empty.
     */
    private AsyncTask<Integer, Integer, Bitmap> thumbTask = null;

    public VideoRangeSeekBar(Context context) {
        this(context, null);
    }

    public VideoRangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoRangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VideoRangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        borderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderWidth, displayMetrics);
        handleInset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, handleInset, displayMetrics);
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, displayMetrics);
        textPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textPadding, displayMetrics);
        strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeWidth, displayMetrics);

        leftDrawable = getResources().getDrawable(R.mipmap.ic_editor_trimmer_left);
        rightDrawable = getResources().getDrawable(R.mipmap.ic_editor_trimmer_right);
        timeBgDrawable = getResources().getDrawable(R.mipmap.ic_editor_trimmer_time_bg);

        // Both handles use the left drawable's intrinsic size; handleWidth also serves as the
        // margin left of the strip.
        if (leftDrawable != null) {
            handleWidth = leftDrawable.getIntrinsicWidth();
            handleHeight = leftDrawable.getIntrinsicHeight();
        }

        handlePaint = new Paint();
        handlePaint.setColor(0xFFC62828);

        maskPaint = new Paint();
        // Half-transparent black, used to dim the strip outside the selected range.
        maskPaint.setColor(0x7F000000);

        textPaint = new Paint();
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setStrokeWidth(strokeWidth);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setAntiAlias(true);
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: a height of 150 px gives topY 50 and frameHeight 100, so the strip runs from y
        // 50 to 150.
        viewHeight = getMeasuredHeight();
        topY = viewHeight / 3;
        frameHeight = (viewHeight * 2) / 3;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null) {
            return false;
        }

        float x = event.getX();
        float y = event.getY();

        // The track starts one handle width in from the left; its width is the view width less two
        // handles and the inset, and the progress values map onto it.
        int startX = handleWidth;
        int startY = topY;
        int contentWidth = getMeasuredWidth() - handleWidth * 2 - handleInset;

        float minSeconds = (float) minRangeSeconds;
        float maxSeconds = (float) (durationMs / 1000L);
        // Minimum range in pixels. Example: 3 s of a 60 s video on a 600 px track gives 30 px.
        int diffX = (int) (((minSeconds) / (maxSeconds) * ((float) contentWidth)));

        int leftX = startX + (int) (progressLeft * (float) contentWidth);
        int rightX = startX + (int) (progressRight * (float) contentWidth);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Hit zone of each handle: leftW pixels on its outer side and half that on its inner
            // side, below topY only. Example: handleWidth 40 and inset 12 give leftW 68, so the
            // left zone spans leftX − 68 to leftX + 34. The left handle is tested first, so it
            // wins where the zones overlap.
            int leftW = handleWidth * 2 - handleInset;
            int rightW = leftW;
            if (leftX - leftW <= x && x <= leftX + rightW / 2 && y >= startY && y <= viewHeight) {
                draggingLeft = true;
                // The offset keeps the handle under the same point of the finger instead of
                // jumping to it.
                touchOffset = (int) (x - leftX);
                // Stops a scrolling parent from taking over the gesture while a handle is dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            }
            else if (rightX - rightW / 2 <= x && x <= rightX + rightW && y >= startY && y <= viewHeight) {
                draggingRight = true;
                touchOffset = (int) (x - rightX);
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (draggingLeft) {
                int left = startX;
                // The left handle may go from the track start up to diffX before the right handle.
                int right = rightX - diffX;
                int newLeft = (int) (x - touchOffset);
                if (newLeft < left) {
                    newLeft = left;
                }
                else if (newLeft > right) {
                    newLeft = right;
                }
                // Convert the clamped pixel position back to a fraction of the track.
                progressLeft = (float) (newLeft - startX) / (float) contentWidth;
                if (progressListener != null) {
                    progressListener.onLeftChanged(progressLeft);
                }

                invalidate();

                return true;
            }
            else if (draggingRight) {
                // The right handle may go from diffX past the left handle up to the track end.
                int left = leftX + diffX;
                int right = startX + contentWidth;
                int newRight = (int) (x - touchOffset);
                if (newRight < left) {
                    newRight = left;
                }
                else if (newRight > right) {
                    newRight = right;
                }
                progressRight = (float) (newRight - startX) / (float) contentWidth;
                if (progressListener != null) {
                    progressListener.onRightChanged(progressRight);
                }
                invalidate();
                return true;
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (draggingLeft) {
                draggingLeft = false;
                invalidate();
                return true;
            }
            else if (draggingRight) {
                draggingRight = false;
                invalidate();
                return true;
            }
        }

        // A down event outside both handles returns false, so the view receives no more events
        // from that gesture.
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int startX = handleWidth;
        int startY = topY;
        int contentWidth = getMeasuredWidth() - handleWidth * 2 - handleInset;

        int leftX = startX + (int) (progressLeft * (float) contentWidth);
        int rightX = startX + (int) (progressRight * (float) contentWidth);

        canvas.save();
        // Clip to the strip so thumbnails wider than the track are cut off.
        canvas.clipRect(startX, startY, startX + contentWidth + handleInset, viewHeight);
        if (thumbs.isEmpty() && thumbTask == null) {
            // Starts the frame chain; when no retriever exists this returns at once and leaves
            // thumbTask null, so the next draw tries again.
            loadThumbnails(0);
        }
        else {
            // Thumbnails are laid left to right at thumbBitmapWidth steps; a null frame leaves a
            // gap.
            int offset = startX;
            for (Bitmap bitmap : thumbs) {
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, offset, startY + borderWidth, null);
                }
                offset += thumbBitmapWidth;
            }
        }

        // Dim the strip left of the left handle and right of the right handle.
        canvas.drawRect(startX, startY + borderWidth, leftX, viewHeight - borderWidth, maskPaint);
        canvas.drawRect(rightX + handleInset, startY + borderWidth, startX + contentWidth + handleInset, viewHeight - borderWidth, maskPaint);

        // Red frame around the selection: a bar at each handle plus top and bottom edges of
        // borderWidth.
        canvas.drawRect(leftX, startY, leftX + borderWidth, viewHeight, handlePaint);
        canvas.drawRect(rightX + borderWidth, startY, rightX + handleInset, viewHeight, handlePaint);
        canvas.drawRect(leftX + borderWidth, startY, rightX + handleInset, startY + borderWidth, handlePaint);
        canvas.drawRect(leftX + borderWidth, viewHeight - borderWidth, rightX + handleInset, viewHeight, handlePaint);
        // Restored before the handles are drawn, because the left handle sits in the margin
        // outside the clip.
        canvas.restore();

        // The left handle lies wholly left of leftX, so at progress 0 it fills the margin before
        // the track.
        leftDrawable.setBounds(leftX - handleWidth, startY, leftX, viewHeight);
        leftDrawable.draw(canvas);

        rightDrawable.setBounds(rightX + handleInset, startY, rightX + handleWidth + handleInset, viewHeight);
        rightDrawable.draw(canvas);

        // A time label shows only while its handle is dragged and is away from its end of the
        // track.
        if (progressLeft > 0 && draggingLeft) {
            String leftTimeText = formatTime(progressLeft);
            Rect bounds = new Rect();
            textPaint.getTextBounds(leftTimeText, 0, leftTimeText.length(), bounds);
            Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();

            // The label background sits in the top area between textPadding and startY −
            // textPadding, beginning at the left handle's outer edge.
            timeBgDrawable.setBounds(leftX - handleWidth, textPadding, leftX + bounds.right - handleWidth + textPadding * 2, startY - textPadding);
            timeBgDrawable.draw(canvas);
            // Baseline that centers the line of text between y 0 and startY − textPadding.
            int baseline = (startY - textPadding - fontMetricsInt.bottom + fontMetricsInt.top) / 2 - fontMetricsInt.top;
            canvas.drawText(leftTimeText, leftX - handleWidth + textPadding, baseline, textPaint);
        }
        if (progressRight < 1.0f && draggingRight) {
            String rightTimeText = formatTime(progressRight);
            Rect bounds = new Rect();
            textPaint.getTextBounds(rightTimeText, 0, rightTimeText.length(), bounds);
            Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();

            // The right label is right-aligned so it ends textPadding past the right handle's
            // outer edge.
            timeBgDrawable.setBounds(rightX - bounds.width() + handleWidth - textPadding, textPadding, rightX + handleWidth + textPadding, startY - textPadding);
            timeBgDrawable.draw(canvas);
            int baseline = (startY - textPadding - fontMetricsInt.bottom + fontMetricsInt.top) / 2 - fontMetricsInt.top;
            canvas.drawText(rightTimeText, rightX - bounds.width() + handleWidth, baseline, textPaint);
        }
    }

    /**
     * Missing width or height falls back to 480 by 800. Any exception, including a bad number, is
     * logged and swallowed, leaving the earlier values in place and no retriever, so no thumbnails
     * are loaded from a source that could not be read.
     */
    public void setVideoUri(Uri uri) {
        // The new retriever is made first; the old one is released inside the try, so a release
        // failure is logged like any other.
        MediaMetadataRetriever previous = retriever;
        retriever = new MediaMetadataRetriever();
        try {
            if (previous != null) {
                previous.release();
            }
            retriever.setDataSource(getContext(), uri);
            String strDurationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (!TextUtils.isEmpty(strDurationMs)) {
                // Duration comes back as a string of milliseconds; an absent value leaves 0.
                durationMs = Long.parseLong(strDurationMs);
            }
            else {
                durationMs = 0;
            }
            String strWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            if (!TextUtils.isEmpty(strWidth)) {
                videoWidth = Integer.valueOf(strWidth);
            }
            else {
                videoWidth = 480;
            }
            String strHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (!TextUtils.isEmpty(strHeight)) {
                videoHeight = Integer.valueOf(strHeight);
            }
            else {
                videoHeight = 800;
            }
        }
        catch (Exception e) {
            Logger.error(TAG, e.toString());
            retriever = null;
        }
    }

    /**
     * 加载缩略图
     */
    private void loadThumbnails(int index) {
        if (this.retriever == null) {
            return;
        }

        // Sizing happens only on the first call. The thumbnail height fills the strip inside the
        // borders, and the width keeps the video's shape through a whole-number ratio. Example: a
        // 1080x1920 video with 96 px thumbnails gives a ratio of 20 and a width of 54. A video
        // lower than the strip takes a ratio of 1, its own width.
        if (index == 0) {
            thumbBitmapHeight = frameHeight - borderWidth * 2;
            int ratio = Math.max(1, videoHeight / thumbBitmapHeight);
            thumbBitmapWidth = videoWidth / ratio;
            // How many thumbnails fit across the view width less one handle. Example: 700 px wide
            // with 40 px handles and 54 px thumbnails gives 12 frames.
            frameCount = (getMeasuredWidth() - handleWidth) / thumbBitmapWidth;
            // Spacing between sampled frames. Example: a 60000 ms video with 12 frames gives 5000
            // ms.
            frameIntervalMs = durationMs / frameCount;
        }

        // Each task loads one frame; its onPostExecute starts the task for the next index, so
        // frames load one at a time in order.
        thumbTask = new AsyncTask<Integer, Integer, Bitmap>() {
            // Set on the background thread in load and read on the main thread in onPostExecute.
            private int index = 0;

            @Override
            protected Bitmap doInBackground(Integer... params) {
                return load(params);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                addThumb(bitmap, index);
            }

            protected Bitmap load(Integer... params) {
                index = params[0];
                if (isCancelled()) {
                    return null;
                }

                Bitmap bitmap = null;
                try {
                    // getFrameAtTime takes microseconds, hence the factor 1000. Example: index 3
                    // at 5000 ms spacing asks for 15,000,000 µs.
                    bitmap = retriever.getFrameAtTime(frameIntervalMs * index * 1000);
                    if (isCancelled()) {
                        return null;
                    }

                    if (bitmap != null) {
                        Bitmap outBitmap = Bitmap.createBitmap(thumbBitmapWidth, thumbBitmapHeight, bitmap.getConfig());
                        Canvas canvas = new Canvas(outBitmap);
                        float scaleX = ((float) thumbBitmapWidth) / bitmap.getWidth();
                        float scaleY = ((float) thumbBitmapHeight) / bitmap.getHeight();
                        // Taking the larger scale fills the whole thumbnail; the centred
                        // destination rectangle lets the overflow fall outside the bitmap,
                        // cropping it evenly on both sides.
                        float scale = (scaleX > scaleY) ? scaleX : scaleY;
                        int w = (int) (bitmap.getWidth() * scale);
                        int h = (int) (bitmap.getHeight() * scale);
                        Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        Rect dstRect = new Rect((thumbBitmapWidth - w) / 2, (thumbBitmapHeight - h) / 2,
                                (thumbBitmapWidth - w) / 2 + w, (thumbBitmapHeight - h) / 2 + h);
                        canvas.drawBitmap(bitmap, srcRect, dstRect, null);
                        // The full-size frame is freed once copied into the thumbnail.
                        bitmap.recycle();
                        bitmap = outBitmap;
                    }
                }
                catch (Exception e) {
                    // On failure the task returns whatever bitmap it had, possibly null, and the
                    // chain goes on.
                    Logger.error(TAG, e.toString());
                }
                return bitmap;
            }

            protected void addThumb(Bitmap bitmap, int index) {
                // A cancelled task adds nothing and ends the chain.
                if (!isCancelled()) {
                    thumbs.add(bitmap);
                    invalidate();

                    // The chain continues until index reaches frameCount.
                    if (index < frameCount) {
                        loadThumbnails(index + 1);
                    }
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Only params[0] is read; the thread pool lets the task run beside other AsyncTasks
            // rather than in the default serial queue.
            thumbTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{index, null, null});
        }
        else {
            thumbTask.execute(new Integer[]{index, null, null});
        }
    }

    public String formatTime(float start) {
        // The fraction times the duration gives milliseconds, rounded up, then cut to whole
        // seconds. Example: 0.25 of 90500 ms is 22625 ms, 22 s, shown as 00:22; 3725 s shows as
        // 01:02:05.
        long timeMs = (long) (Math.ceil(start * durationMs) / (double) 1000);
        long hour = timeMs / 3600;
        long minute = timeMs % 3600 / 60;
        long seconds = timeMs % 60;

        if (hour > 0) {
            return String.format("%02d:%02d:%02d", hour, minute, seconds);
        }
        else {
            return String.format("%02d:%02d", minute, seconds);
        }
    }

    public void setOnProgressChanged(OnProgressChangedListener listener) {
        progressListener = listener;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    /**
     * Milliseconds; 0 when no source was read or it gave no duration.
     */
    public long getVideoDuration() {
        return durationMs;
    }

    public float getProgressRight() {
        return progressRight;
    }

    public float getProgressLeft() {
        return progressLeft;
    }

    /**
     * Called on every drag step with the new fraction from 0 to 1.
     */
    public interface OnProgressChangedListener {
        void onLeftChanged(float progress);

        void onRightChanged(float progress);
    }
}
