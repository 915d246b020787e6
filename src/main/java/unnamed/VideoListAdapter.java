/*
 * RecyclerView adapter over a list of VideoInfo entries, where each entry's view type is a layout
 * resource id that picks a camera row or a video row. Binding gives each video row this adapter as
 * its action listener, plus a click handler that opens the editor. Deletion and wallpaper choice
 * therefore come back through onDeleteClick and onSettingClick. Wallpaper state lives in
 * SettingsUtils, and refreshWallpaperState rebinds all rows so their icons follow it.
 * refreshWallpaperState and removeVideo synchronize on one lock.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalroto.wallpaper.R;
import com.jalroto.wallpaper.ui.activity.MainActivity;
import com.jalroto.wallpaper.ui.activity.VideoEditorActivity;
import com.jalroto.wallpaper.ui.model.VideoInfo;

import java.io.File;
import java.util.List;

public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        VideoViewHolder.VideoActionListener {
    public List<VideoInfo> videos;

    /**
     * Zero-length array used only as the monitor for refreshWallpaperState and removeVideo.
     */
    private final byte[] lock = new byte[0];

    public VideoListAdapter(List<VideoInfo> videos) {
        this.videos = videos;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry is shown as the camera row, whose bind ignores null data.
        if (videos == null) {
            return R.layout.item_camera;
        } else if (videos.get(position) == null) {
            return R.layout.item_camera;
        }
        return videos.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return videos == null ? 0 : videos.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is itself the layout id, so it is inflated directly.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        ClickableViewHolder holder = null;
        switch (viewType) {
            case R.layout.item_camera:
                holder = new CameraViewHolder(view);
                break;
            case R.layout.item_video:
                holder = new VideoViewHolder(view);
                break;
        }
        view.setTag(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final VideoInfo info = videos.get(position);
        switch (getItemViewType(position)) {
            case R.layout.item_camera:
                ((CameraViewHolder) holder).bind(info);
                break;
            case R.layout.item_video:
                // The Uri is built at bind time and captured by the click handler below.
                final Uri videoUri = Uri.fromFile(new File(info.getPath()));
                VideoViewHolder vh = ((VideoViewHolder) holder);
                vh.bind(info);
                vh.setActionListener(this);
                vh.setClickListener(new ClickableViewHolder.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int adapterPosition, int layoutPosition) {
                        // When MediaTaskRunner's track check fails, a toast is shown instead of
                        // opening the editor.
                        if (!MediaTaskRunner.hasAudioOrVideoTrack(view.getContext(),
                                videoUri, true, true)) {
                            Toast.makeText(view.getContext(), R.string.could_not_edit_this_video,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // startActivityForResult needs an Activity, so any other context does
                            // nothing. The result returns to that activity under
                            // REQUEST_EDIT_VIDEO.
                            if (view.getContext() instanceof Activity) {
                                Intent intent = VideoEditorActivity.createIntent(view.getContext(),
                                        videoUri, 3);
                                ((Activity) view.getContext()).startActivityForResult(intent,
                                        MainActivity.REQUEST_EDIT_VIDEO);
                            }
                        }
                    }
                });
                break;
        }
    }

    @Override
    public void onDeleteClick(final VideoInfo info, final ImageView view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setTitle(R.string.delete_dialog_title);
        builder.setMessage(R.string.delete_dialog_message);
        builder.setPositiveButton(R.string.yes_capital, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The list changes only if the file was deleted. A deleted video that was the
                // current wallpaper is disabled before its row is removed.
                if (FileUtils.deleteFile(info.getPath())) {
                    if (info.getPath().equals(SettingsUtils.getWallpaperPath(view.getContext()))) {
                        SettingsUtils.disableWallpaper(view.getContext());
                        view.setImageResource(R.mipmap.ic_wallpaper_close_mini);
                    }
                    removeVideo(info);
                }
            }
        });

        builder.setNegativeButton(R.string.no_capital, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    @Override
    public void onSettingClick(VideoInfo info, ImageView view) {
        // Tapping the current wallpaper turns it off; any other video becomes the stored path and
        // is applied. That row's icon is not set here; refreshWallpaperState redraws the rows.
        if (info.getPath().equals(SettingsUtils.getWallpaperPath(view.getContext()))) {
            SettingsUtils.disableWallpaper(view.getContext());
            view.setImageResource(R.mipmap.ic_wallpaper_close_mini);
        } else {
            SettingsUtils.setWallpaperPath(view.getContext(), info.getPath());
            SettingsUtils.applyWallpaper(view.getContext());
        }
    }

    /**
     * Notifies every item, so each row's bind shows the stored wallpaper path: the row that was on
     * before a switch is redrawn as off.
     */
    public void refreshWallpaperState(Context context) {
        synchronized (lock) {
            if (videos == null) {
                return;
            }
            notifyItemRangeChanged(0, videos.size());
        }
    }

    public void removeVideo(VideoInfo info) {
        synchronized (lock) {
            if (videos == null || info == null) {
                return;
            }

            // Every entry is counted, camera rows included, so i ends as the adapter position of
            // the first video row with a matching path. For example, with a camera row followed by
            // videos A and B, removing B gives i = 2.
            int i = 0;
            for (VideoInfo videoInfo : videos) {
                if (videoInfo.getViewType() == R.layout.item_video) {
                    if (videoInfo.getPath().equals(info.getPath())) {
                        break;
                    }
                }
                i++;
            }
            videos.remove(i);
            // notifyItemRemoved updates only that row instead of rebinding the whole list.
            notifyItemRemoved(i);
        }
    }
}
