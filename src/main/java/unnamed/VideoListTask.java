/*
 * Scans the app directory on a background thread for .mp4 files and hands the result to a
 * LoadCallback on the main thread. loadVideos walks the folder tree, sorts the files newest first,
 * and turns each into a VideoInfo through VideoInfoLoader, after a leading camera item. The files
 * list belongs to the task instance and is filled by scanDirectory.
 */
package unnamed;

import android.os.AsyncTask;

import com.jalroto.wallpaper.R;
import com.jalroto.wallpaper.ui.model.VideoInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 *
 * 扫描FileSystem获取视频列表AsyncTask
 *
 */
public class VideoListTask extends AsyncTask {

	@Override
	protected Object doInBackground(Object[] params) {
		return loadVideos(params);
	}

	@Override
	protected void onPostExecute(Object results) {
		deliverResult((List) results);
	}

	private List<File> files = new ArrayList<File>();
	private LoadCallback<List<VideoInfo>> callback;

	public VideoListTask(LoadCallback<List<VideoInfo>> callback) {
		super();
		this.callback = callback;
	}


	protected List<VideoInfo> loadVideos(Object ... parms){
		// 遍历应用目录下的文件
		File file = new File(StorageUtil.getAppDirectory());
		scanDirectory(file);
		// 编译信息对象
		List<VideoInfo> videoInfoList = new ArrayList<VideoInfo>();
		// 添加重用的View!
		VideoInfo info = new VideoInfo();
		// The first entry is a placeholder whose only data is the item_camera view type.
		info.setType(R.layout.item_camera);
		videoInfoList.add(info);

		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				return compareLastModified(f1,f2);
			}

			public int compareLastModified(File f1, File f2) {

				long l1, l2;
				try {
					l1 = f1.lastModified();
				} catch (Exception e) {
					l1 = 0;
				}
				try {
					l2 = f2.lastModified();
				} catch (Exception e) {
					l2 = 0;
				}
				// Newer files sort first: l1 = 2000 and l2 = 1000 give diff -1000, so f1 goes
				// ahead.
				long diff = l2 - l1;
				if (diff < 0) {
					return -1;
				}
				if (diff > 0) {
					return 1;
				} else {
					return 0;
				}
			}
		});

		VideoInfoLoader loader = VideoInfoLoader.getInstance();
		for (final File videoFile : files) {
			VideoInfo videoInfo = loader.createVideoInfo(videoFile.getAbsolutePath());
			videoInfoList.add(videoInfo);
		}

		return videoInfoList;
	}

	protected void deliverResult(List<VideoInfo> results){
		super.onPostExecute(results);
		if(callback!=null){
			callback.onResult(results);
		}
	}


	private void scanDirectory(File path) {
		File children[] = path.listFiles();
		// Recurses into subfolders; after cancellation, the loop at each level stops at its next
		// check.
		if (children != null) for (File file : children) {
			if (isCancelled()) {
				break;
			}
			if (file.isFile()) {
				// Empty files of any extension are deleted, not just .mp4 files.
				if(file.length() <=0){
					file.delete();
					continue;
				}
				if (VideoFileNames.hasExtension(file, "mp4")) {
					files.add(file);
				}
			}
			if (file.isDirectory()) {
				scanDirectory(file);
			}
		}
	}

}
