/*
 * Video helpers: format a millisecond length as clock text, build intents to pick a video or an
 * audio file, open a video in an external player, and read a video's length from its metadata.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.jalroto.wallpaper.R;

import java.io.File;

/**
 * 
 * 视频工具
 * 
 * 
 */
public class VideoUtils
{
	/**
	 * 格式化视频播放时间长度
	 * 
	 * @param durationMillis
	 *            怎样传入ms数
	 * @return 00:00:00格式的时间
	 */
	public static String formatDuration(long durationMillis)
	{
		// Hours appear only when non-zero: 3725000 ms becomes 3725 s, then 1 h, 2 min, 5 s, giving
		// "01:02:05"; 65000 ms gives "01:05".
		durationMillis /= 1000;
		long hour = durationMillis / 3600;
		long minute = (durationMillis % 3600) / 60;
		long second = (durationMillis % 3600) % 60;
		return (0 < hour) ? String.format("%02d:%02d:%02d", hour, minute, second)
			: String.format("%02d:%02d", minute, second);
	}

	public static Intent createVideoPickIntent()
	{
		Intent intent;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			intent = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		}else {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
		}
		intent.setType("video/mp4");
		return intent;
	}

	public static Intent createAudioPickIntent()
	{
		Intent intent;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			intent = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		}else {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
		}
		intent.setType("audio/mpeg3");
		return intent;
	}

	public static void openVideoPlayer(final Context context, final Uri uri)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);

			String path  = UriPathResolver.getPath(context,uri);
			Logger.info("OpenVideoPlayer",path);
			// The content Uri is resolved to a file path and turned into a file Uri. Any exception
			// from this or from startActivity, such as no player installed, shows the
			// video_player_not_found toast.
			intent.setDataAndType(Uri.fromFile(new File(path)),"video/*");
			context.startActivity(intent);
		} catch (Exception e)
		{
			e.printStackTrace();
			ToastUtil.show(context, R.string.video_player_not_found);
		}
	}

	/**
	 * @param context
	 *            上下文对象
	 * @param uri
	 *            视频的uri
	 * @return 返回视频的长度（单位为ms）
	 */
	public static synchronized long getVideoDuration(final Context context, final Uri uri)
	{
		// Synchronized on the class, so only one call of this method runs at a time. Returns 0 for
		// a null uri, empty metadata, or an IllegalArgumentException or SecurityException; a
		// non-numeric value throws NumberFormatException to the caller. The retriever is released
		// in every case.
		long duration = 0;
		if (null != uri)
		{
			MediaMetadataRetriever mediaMetadataRetriever = null;
			try
			{
				mediaMetadataRetriever = new MediaMetadataRetriever();
				mediaMetadataRetriever.setDataSource(context, uri);

				String timeMs = mediaMetadataRetriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				if (!TextUtils.isEmpty(timeMs))
				{
					duration = Long.parseLong(timeMs);
				}
			} catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			} catch (SecurityException e)
			{
				e.printStackTrace();
			} finally
			{
				if (mediaMetadataRetriever != null)
				{
					try
					{
						mediaMetadataRetriever.release();
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		return duration;
	}
}
