/*
 * Loads a video's duration off the main thread and writes it as elapsed time into a TextView. The
 * constructor shows 00:00 and tags the view with the path key. onPostExecute writes the result
 * only if the view still carries that tag, so a view reused for another path keeps its own value.
 */
package unnamed;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.TextView;

/**
 *
 * 获取videoDuration的Task
 */
public class VideoDurationTask extends AsyncTask<Object,Integer,Object> {

 	private MediaMetadataRetriever retriever;
	private Context context;
	private String path;
	private TextView durationView;
	private String pathKey;

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if(result!=null){
			long durationMillis = Long.parseLong(result.toString());
			if(durationView != null && durationView.getTag().toString().equalsIgnoreCase(pathKey)){
				// Milliseconds are cut to whole seconds: 125000 becomes 125, shown as 02:05.
				durationView.setText(DateUtils.formatElapsedTime(durationMillis/1000));

			}
		}else{
			if(durationView!=null)
				durationView.setText(DateUtils.formatElapsedTime(0));
		}
	}

	public VideoDurationTask(Context context, MediaMetadataRetriever retriever, String path, TextView durationTitle) {
		super();
		this.context = context;
		this.retriever = retriever;
		this.path = path;
		this.durationView = durationTitle;
		this.durationView.setText(DateUtils.formatElapsedTime(0));
		this.pathKey = PathKeyUtil.toKey(this.path);
		durationTitle.setTag(pathKey);
	}

	@Override
	protected Object doInBackground(Object... params) {
		String durationStr = null;
		long millis = 0;
		// Lookup order is the in-memory cache, then KeyValueStore, then the retriever. An empty
		// value or one ≤ 0 forces a fresh extraction, which is then written to both stores. A file
		// the retriever can't open is not extracted: the retriever still holds the last file.
		durationStr = VideoInfoLoader.infoCache.get(pathKey);
		boolean opened = true;
		try {
			// The data source is set on every run, even when a cached duration will be used.
			retriever.setDataSource(path);
		} catch (Exception e) {
			e.printStackTrace();
			opened = false;
		}
		if(TextUtils.isEmpty(durationStr)){
			durationStr = KeyValueStore.getInstance(context).getValue(pathKey);
		}

		try {
			// A missing or non-positive value, such as a stored "0" or "-1", triggers extraction;
			// a value that is not a number throws here, and the task returns 0.
			if(opened && (TextUtils.isEmpty(durationStr)?0:Long.parseLong(durationStr))<=0){
				durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);  //播放时长取得
				VideoInfoLoader.infoCache.put(pathKey,durationStr);
				// If extraction yields null, putValue stores nothing, since it skips empty values,
				// and millis stays 0.
				KeyValueStore.getInstance(context).putValue(pathKey,durationStr);
			}

			if(!TextUtils.isEmpty(durationStr)){
				millis = Long.parseLong(durationStr);
				if(millis<0){
					millis = 0;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			millis = 0;
		}


		return millis;
	}


}
