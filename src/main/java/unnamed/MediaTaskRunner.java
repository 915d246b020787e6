/*
 * Runs one media job on a background thread: each start method checks its inputs, builds a remuxer
 * or transcoder as a ProcessingStep that reports progress back to this runner, and starts a
 * TaskThread for it. Completion and errors reach the TaskListener from that worker thread. worker
 * is only ever assigned, so once a job has started, later start calls on the same runner return
 * false.
 */
package unnamed;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.text.TextUtils;

public class MediaTaskRunner implements ProgressListener
{
	private TaskThread worker;
	private Context context;
	private TaskListener listener;
	
	public interface TaskListener
	{
		public void onProgress(int progress);
		public void onComplete();
		public void onError(Exception e);
	}
	
	public MediaTaskRunner(Context context)
	{
		this.context = context;
	}
	
	public void setListener(TaskListener listener)
	{
		this.listener = listener;
	}
	
	public boolean startAudioTask(Uri source, String destPath, long startTimeMs, long stopTimeMs)
	{
		boolean result = false;
		if(source != null && !TextUtils.isEmpty(destPath) && worker == null)
		{
			// Times arrive in milliseconds and are passed on in microseconds, e.g. 2500 ms becomes
			// 2,500,000.
			MediaRemuxer remuxer = new MediaRemuxer(context, source, destPath, startTimeMs * 1000, stopTimeMs * 1000, this);
			worker = new TaskThread(remuxer);
			worker.start();
			result = true;
		}
		return result;
	}
	
	public boolean startMuxTask(Uri audioSource, Uri videoSource, Uri videoTrimSource, String destPath, long startTimeMs, long stopTimeMs)
	{
		boolean result = false;
		// Unlike startAudioTask, only the audio source is checked here; the other URIs and
		// destPath are passed on unchecked.
		if(audioSource != null && worker == null)
		{
			MediaTranscoder transcoder = new MediaTranscoder(context, audioSource, videoSource, videoTrimSource, destPath, startTimeMs * 1000, stopTimeMs * 1000, this);
			worker = new TaskThread(transcoder);
			worker.start();
			result = true;
		}
		return result;
	}
	
	public boolean startFullTask(Uri audioSource, Uri audioTrimSource, Uri overdubAudioSource, Uri videoSource, String destPath, long startTimeMs, long overdubStartTimeMs, double speed, double overdubGain)
	{
		boolean result = false;
		if(audioSource != null && worker == null)
		{
			MediaTranscoder transcoder = new MediaTranscoder(context, audioSource, audioTrimSource, overdubAudioSource, videoSource, destPath, startTimeMs * 1000, overdubStartTimeMs * 1000, speed, overdubGain, this);
			worker = new TaskThread(transcoder);
			worker.start();
			result = true;
		}
		return result;
	}
	
	@Override
	public void onProgress(Object source, int progress)
	{
		// The source argument is ignored.
		if(listener != null)
			listener.onProgress(progress);
	}
	
	public static boolean hasAudioOrVideoTrack(Context context, Uri source, boolean isAudio, boolean returnVideoTrack)
	{
		boolean result = false;
		MediaExtractor testExtractor = new MediaExtractor();
		try
		{
			testExtractor.setDataSource(context, source, null);
			boolean audioSupported = false;
			int audioTrack = MediaCodecHelper.findAudioTrack(testExtractor, false);
			// With returnVideoTrack set and no audio track, the lookup is skipped; otherwise
			// audioSupported needs a track plus a codec found for its MIME type, using isAudio as
			// given.
			if(!returnVideoTrack || audioTrack >= 0)
				audioSupported = audioTrack >= 0 && MediaCodecHelper.findCodecInfo(testExtractor.getTrackFormat(audioTrack).getString(MediaFormat.KEY_MIME), isAudio) != null;
			boolean videoSupported = false;
			int videoTrack = MediaCodecHelper.findVideoTrack(testExtractor, false);
			if(!returnVideoTrack || videoTrack >= 0)
				videoSupported = videoTrack >= 0 && MediaCodecHelper.findCodecInfo(testExtractor.getTrackFormat(videoTrack).getString(MediaFormat.KEY_MIME), isAudio) != null;
			// returnVideoTrack true yields only the video result, otherwise either supported track
			// is enough; any exception, such as an unreadable source, leaves false.
			result = returnVideoTrack ? videoSupported : audioSupported | videoSupported;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			testExtractor.release();
		}
		return result;
	}
	
	private class TaskThread extends Thread
	{
		private ProcessingStep task;

		public TaskThread(ProcessingStep task)
		{
			this.task = task;
		}

		@Override
		public void run()
		{
			if (task == null)
				return;
			try
			{
				// If prepare returns false, process is skipped, but release still runs and the
				// listener still gets 100 and onComplete.
				if (task.prepare())
					task.process();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				if (listener != null)
					listener.onError(e);
				// Returning skips the completion callbacks, but the finally block still releases
				// the task; if release fails too, onError is called a second time.
				return;
			}
			finally
			{
				try
				{
					task.release();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					if (listener != null)
						listener.onError(e);
					return;
				}
			}
			if (listener != null)
			{
				listener.onProgress(100);
				listener.onComplete();
			}
		}
	}
}
