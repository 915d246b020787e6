/*
 * List row for one video file. bind loads a thumbnail frame through Glide and fills in the
 * duration, date and size text. It also sets the wallpaper icon by comparing the file's path with
 * the stored wallpaper path. The setting and delete buttons forward to a VideoActionListener set
 * by the adapter, which does the actual wallpaper and delete work.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalroto.commonutil.widget.ImageViewAspectRatio;
import com.jalroto.commonutil.widget.ViewFinder;
import com.jalroto.wallpaper.R;
import com.jalroto.wallpaper.ui.model.VideoInfo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.FileDescriptorBitmapDecoder;
import com.bumptech.glide.load.resource.bitmap.VideoBitmapDecoder;

import java.io.File;

/**
 * @description： 单视频 item
 */

public class VideoViewHolder extends ClickableViewHolder {
    // 视频缩略图
    private ImageViewAspectRatio thumbnail;
    // 壁纸设置视图
    private ImageView settingButton;
    // item 时间
    private TextView timeText;
    // item 大小
    private TextView sizeText;
    // item 时长
    private TextView durationText;
    // 删除视图
    private ImageView deleteButton;
    // 视图点击后的回调
    private VideoActionListener listener;

    public VideoViewHolder(View view) {
        super(view);

        thumbnail = (ImageViewAspectRatio) ViewFinder.findView(view, R.id.item_video);
        settingButton = (ImageView) ViewFinder.findView(view, R.id.item_wallpaper_setting);
        durationText = (TextView) ViewFinder.findView(view, R.id.item_wallpaper_duration);
        deleteButton = (ImageView) ViewFinder.findView(view, R.id.item_wallpaper_delete);
        sizeText = (TextView) ViewFinder.findView(view, R.id.item_wallpaper_size);
        timeText = (TextView) ViewFinder.findView(view, R.id.item_wallpaper_time);
    }

    public void bind(final VideoInfo info) {
        //按文件大小选取截帧时间点（微秒）
        BitmapPool bitmapPool = Glide.get(thumbnail.getContext()).getBitmapPool();
        // The frame time grows with file size: under 1 MiB it is 1 s, from 1 MiB up to 10 MiB it
        // is 2 s, and from 10 MiB on it is 5 s. For example, a 5,000,000-byte file is sampled at
        // 2,000,000 µs.
        long frameTimeUs = 1 * 1000 * 1000L;
        if (info.getSize() < 1048576L) {
            frameTimeUs = 1 * 1000 * 1000L;
        } else if (info.getSize() >= 1048576L && info.getSize() < 10485760L) {
            frameTimeUs = 2 * 1000 * 1000L;
        } else {
            frameTimeUs = 5 * 1000 * 1000L;
        }
        // Decodes the chosen frame from the file descriptor into ARGB_8888 bitmaps, reusing
        // Glide's bitmap pool.
        FileDescriptorBitmapDecoder frameDecoder = new FileDescriptorBitmapDecoder(
                new VideoBitmapDecoder((int) frameTimeUs), bitmapPool, DecodeFormat.PREFER_ARGB_8888);

        Glide.with(thumbnail.getContext())
                .load(Uri.fromFile(new File(info.getPath())))
                .asBitmap()
                .videoDecoder(frameDecoder)
                .placeholder(0)
                .into(thumbnail);

        VideoInfoLoader.getInstance().loadDuration(durationText.getContext(),
                info.getPath(),
                durationText);

        // info.getDate() is passed as epoch milliseconds and shown as a date with a 24-hour time.
        timeText.setText(DateUtils.formatDateTime(timeText.getContext(),
                info.getDate(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR));

        sizeText.setText(FileUtils.formatSize(timeText.getContext(), info.getSize()));

        String currentPath = SettingsUtils.getWallpaperPath(settingButton.getContext());
        // An empty path always shows the off icon, even if the stored path is empty as well.
        if (TextUtils.isEmpty(info.getPath())) {
            settingButton.setImageResource(R.mipmap.ic_wallpaper_close_mini);
        } else {
            if (info.getPath().equals(currentPath)) {
                settingButton.setImageResource(R.mipmap.ic_wallpaper_open_mini);
            } else {
                settingButton.setImageResource(R.mipmap.ic_wallpaper_close_mini);
            }
        }

        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The handlers capture this bind's info, so each rebind replaces them with
                    // ones for the new item.
                    listener.onSettingClick(info, settingButton);
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The setting button, not the delete button, is passed so the listener can
                    // update the wallpaper icon.
                    listener.onDeleteClick(info, settingButton);
                }
            }
        });
    }

    public void setActionListener(VideoActionListener listener) {
        this.listener = listener;
    }

    public interface VideoActionListener {
        void onDeleteClick(final VideoInfo info, ImageView settingButton);

        void onSettingClick(final VideoInfo info, ImageView settingButton);
    }
}
