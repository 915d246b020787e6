/*
 * A TextureView that owns a MediaPlayer, sizes itself from a fixed aspect ratio set in XML, and
 * letterboxes the video inside itself. setSurfaceTextureAvailable registers the view as its own
 * texture listener; when the texture first becomes available the player is created, the
 * SurfaceReadyListener is told, and only then is the surface attached to the player. When the
 * texture is made again while a player exists, the new surface is attached, playback starts and is
 * paused about 200 ms later at the current position. Size changes from the player recompute a
 * scale matrix that fits the whole video in the view, centred. Several wrappers call the player
 * without a null check, so they need the player to exist, which is from onSurfaceReady onwards.
 */
package com.jalroto.wallpaper.widget.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.jalroto.wallpaper.R;

import java.io.FileDescriptor;
import java.io.IOException;

public class VideoTextureView extends TextureView implements
        MediaPlayer.OnVideoSizeChangedListener,
        TextureView.SurfaceTextureListener {

    /**
     * 0 keeps the measured width, 1 keeps the measured height; any other value makes onMeasure
     * throw.
     */
    private int fitMode;
    private float aspectRatio;
    protected MediaPlayer player;
    private SurfaceReadyListener surfaceListener;
    /**
     * Wraps the current texture and is replaced each time the texture becomes available.
     */
    private Surface outSurface;

    public VideoTextureView(Context context) {
        this(context, null);
    }

    public VideoTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VideoTextureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.VideoTextureView);
        // The ratio is width divided by height, and defaults to 1.0.
        fitMode = array.getInt(R.styleable.VideoTextureView_fitMode, 0);
        aspectRatio = array.getFloat(R.styleable.VideoTextureView_ratio, 1.0f);
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: width 1080 with ratio 0.5625 in mode 0 gives a height of 1920.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        switch (fitMode) {
            case 0:// 设置宽度为基准
                h = (int) (w / aspectRatio);
                break;
            case 1:// 设置高度为基准
                w = (int) (h * aspectRatio);
                break;
            default:
                throw new IllegalStateException("Unknown fix with ID " + fitMode);
        }
        setMeasuredDimension(w, h);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // A texture made again replaces the player's surface, so the one before it is released.
        if (outSurface != null) {
            outSurface.release();
        }
        outSurface = new Surface(surface);
        // The player is created before onSurfaceReady, so the listener may already use wrappers
        // such as setDataSource that do not check for null.
        if (player == null) {
            initPlayer();
            surfaceListener.onSurfaceReady();
            player.setSurface(outSurface);
        }
        else {
            player.setSurface(outSurface);
            // Playing briefly, then pausing after 200 ms, puts a frame on the new surface; before
            // Lollipop the seek happens at once, on later versions it runs together with the pause
            // in the delayed task.
            start();
            applyVideoSize(player.getVideoWidth(), player.getVideoHeight());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                seekTo(getCurrentPosition());
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        pause();
                    }
                }, 200);
            }
            else {
                Handler handler= new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        seekTo(getCurrentPosition());
                        pause();
                    }
                }, 200);
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the texture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching only pauses; the player is kept so a new texture can reuse it.
        if (player == null) {
            return;
        }
        if (isPlaying()) {
            pause();
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        // 自适应界面
        applyVideoSize(width, height);
    }

    private void applyVideoSize(int videoWidth, int videoHeight) {
        // A zero size means the video size is not yet known, so the transform is left as it is.
        if (videoWidth == 0 || videoHeight == 0) {
            return;
        }
        Matrix matrix = computeTransform(videoWidth, videoHeight);
        if (matrix != null) {
            setTransform(matrix);
        }
    }

    /**
     * 计算视频显示的区域尺寸，使得视频完全显示在Surface中，并居中。
     */
    private Matrix computeTransform(int vWidth, int vHeight) {
        // Example: a 1080×1080 view and a 1920×1080 video give scales 0.5625 and 1.0; the smaller
        // wins, so the matrix scales height by 0.5625 about the centre and the video shows
        // 1080×607.5.
        float sWidth = getWidth(), sHeight = getHeight();
        float viewScaleX = sWidth / vWidth, viewScaleY = sHeight / vHeight;
        float matrixScale = Math.min(viewScaleX, viewScaleY);
        return createScaleMatrix(matrixScale / viewScaleX, matrixScale / viewScaleY, getWidth() / 2, getHeight() / 2);
    }

    private Matrix createScaleMatrix(float scaleX, float scaleY, float centerX, float centerY) {
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, centerX, centerY);
        return matrix;
    }

    /**
     * Needs the player, which exists only from onSurfaceReady until release.
     */
    public void setDataSource(String path) throws IOException {
        player.setDataSource(path);
    }

    public void setDataSourceUri(Context context, Uri uri) throws IOException {
        player.setDataSource(context, uri);
    }

    public void setDataSource(FileDescriptor fileDescriptor) throws IOException {
        player.setDataSource(fileDescriptor);
    }

    /**
     * In this class it is reached only while player is null, so it makes a new player and
     * subscribes this view to its size changes.
     */
    private void initPlayer() {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnVideoSizeChangedListener(this);
        }
        else {
            reset();
        }
    }

    /**
     * The listener fires once the player is ready to start.
     */
    public void prepareAsync(MediaPlayer.OnPreparedListener listener) throws IllegalStateException {
        player.setOnPreparedListener(listener);
        player.prepareAsync();
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        player.setOnErrorListener(listener);
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        player.setOnCompletionListener(listener);
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        player.setOnInfoListener(listener);
    }

    /**
     * Null-checked wrappers return a default or do nothing when no player exists; getDuration and
     * the size getters below do not check.
     */
    public int getCurrentPosition() {
        if (player == null) {
            return 0;
        }
        return player.getCurrentPosition();
    }

    public int getDuration() {
        return player.getDuration();
    }

    public int getVideoHeight() {
        return player.getVideoHeight();
    }

    public int getVideoWidth() {
        return player.getVideoWidth();
    }

    public boolean isPlaying() {
        if (player != null) {
            return player.isPlaying();
        }
        return false;
    }

    public void pause() {
        if (player == null) {
            return;
        }
        player.pause();
    }

    public void seekTo(int msec) {
        if (player == null) {
            return;
        }
        player.seekTo(msec);
    }

    public void setLooping(boolean looping) {
        player.setLooping(looping);
    }

    public void setVolume(float leftVolume, float rightVolume) {
        player.setVolume(leftVolume, rightVolume);
    }

    public void start() {
        if (player == null) {
            return;
        }
        player.start();
    }

    public void stop() {
        if (player == null) {
            return;
        }
        player.stop();
    }

    public void reset() {
        if (player == null) {
            return;
        }
        player.reset();
    }

    public void release() {
        if (player == null) {
            return;
        }
        // Resets before releasing and clears the field, so later null-checked calls do nothing.
        reset();
        player.release();
        player = null;
    }

    /***
     *  SurfaceTexture 可使用
     */
    public void setSurfaceTextureAvailable(SurfaceReadyListener surfaceListener) {
        // Must be called for any player to be created, since only onSurfaceTextureAvailable
        // creates it.
        this.surfaceListener = surfaceListener;
        setSurfaceTextureListener(this);
    }


    /**
     * Told once, right after the player is created and before its surface is attached.
     */
    public interface SurfaceReadyListener {
        void onSurfaceReady();
    }

}
