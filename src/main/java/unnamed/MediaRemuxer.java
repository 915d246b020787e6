/*
 * Copies compressed audio and video samples from one source into an MP4 file without re-encoding,
 * keeping only the span from startUs up to endUs. prepare must run first: it deletes any old
 * output, opens a MediaExtractor on the Uri (or the path when the Uri is null), asks
 * MediaCodecHelper for the audio and video track indices, reads their formats and creates the
 * MediaMuxer with the video rotation. process then seeks, adds the muxer tracks, starts the muxer
 * and copies samples one by one, shifting timestamps so the clip starts near zero and reporting
 * progress. release frees the extractor and muxer and rethrows the first failure.
 */
package unnamed;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Works as a ProcessingStep: a caller runs prepare, then process, then release, and process does
 * nothing unless prepare succeeded.
 */
public class MediaRemuxer implements ProcessingStep {
    //日志
    private static final String logTag = "MediaRemuxer";

    //上下文环境
    private Context context;

    /**
     * Read by prepare only when sourceUri is null; prepare throws when this is empty and the Uri
     * is null.
     */
    private String sourcePath;
    /**
     * When non-null this takes precedence over sourcePath as the extractor's data source.
     */
    private Uri sourceUri;
    private String outputPath;

    //分隔的开头和结尾的时间
    private long startUs;
    /**
     * Exclusive upper bound on source sample times; the copy loop stops at the first sample at or
     * after it, and endUs minus startUs is the progress denominator.
     */
    private long endUs;

    /**
     * Makes a second prepare call a no-op and makes process return at once until prepare has
     * succeeded; release clears it.
     */
    private boolean prepared;

    //提取器
    private MediaExtractor extractor = null;

    //混合器
    private MediaMuxer muxer = null;

    //视频格式
    private MediaFormat videoFormat = null;
    //音频格式
    private MediaFormat audioFormat = null;

    //视频轨道
    private int videoTrackIndex;
    //音频轨道
    private int audioTrackIndex;
    //上一次音频的时间
    private long lastAudioTimeUs;
    //上一次视频的时间
    private long lastVideoTimeUs;

    //上一次上报的进度
    private int lastProgress;

    /**
     * May be null, in which case reportProgress skips all work.
     */
    private ProgressListener listener;

    //构造函数
    public MediaRemuxer(Context context,
                        Uri sourceUri,
                        String outputPath,
                        long startUs,
                        long endUs,
                        ProgressListener listener) {
        this.context = context;

        this.sourcePath = null;
        this.sourceUri = sourceUri;
        this.outputPath = outputPath;

        this.startUs = startUs;
        this.endUs = endUs;

        this.prepared = false;

        this.lastProgress = 0;

        this.listener = listener;

        this.lastAudioTimeUs = 0;
        this.lastVideoTimeUs = 0;
    }

    //准备
    @Override
    public boolean prepare() throws IOException {
        //尚未准备
        if(!prepared) {

            //如果已经存在了，就删除存在的
            File file = new File(outputPath);
            // The muxer writes a fresh file at outputPath, so any earlier output there is removed
            // first.
            if(file.exists()) {
                file.delete();
            }

            //路径和uri都为空，抛出异常
            if(TextUtils.isEmpty(sourcePath) && sourceUri == null) {
                // Thrown before any extractor or muxer exists, so a failed prepare leaves nothing
                // for release to free except what an earlier run left.
                throw new IOException("Empty data source");
            }

            //create media extractor
            extractor = new MediaExtractor();

            //设置数据源
            if(sourceUri == null) {
                extractor.setDataSource(sourcePath);
            }else {
                extractor.setDataSource(context,sourceUri,null);
            }

            //按照轨道顺序查找音轨
            audioTrackIndex = MediaCodecHelper.selectAudioTrack(extractor);
            //按照轨道顺序查找视轨
            videoTrackIndex = MediaCodecHelper.selectVideoTrack(extractor);

            //获取音频格式
            if(audioTrackIndex > -1) {
                // An index of -1 means the source has no such track; the format field then stays
                // null and no muxer track is added for it in process.
                audioFormat = extractor.getTrackFormat(audioTrackIndex);
            }

            //获取视频格式
            if(videoTrackIndex > -1) {
                videoFormat = extractor.getTrackFormat(videoTrackIndex);
            }

            // Created only after the extractor opened and the tracks were found, so an exception
            // above leaves muxer null.
            muxer = new MediaMuxer(outputPath,MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            //调整视频角度
            if (videoFormat != null) {
                try {
                    // getInteger throws when the format has no rotation key; the catch keeps a
                    // missing rotation from failing prepare, and the output then gets no
                    // orientation hint.
                    int orientation = videoFormat.getInteger(MediaFormat.KEY_ROTATION);
                    muxer.setOrientationHint(orientation);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Cleared so the first sample of each track in a new run passes the
            // increasing-timestamp check in process.
            lastAudioTimeUs = 0;
            lastVideoTimeUs = 0;

            //准备OK
            prepared= true;
        }
        // Reaching here means every step succeeded, since each failure above throws instead of
        // returning false.
        return prepared;
    }

    //处理过程
    @Override
    public void process() throws Exception {

        if(!prepared) {
            return;
        }

        // Each sample is read into this 1 MiB buffer, so a single compressed sample must fit in
        // it.
        ByteBuffer buffer = ByteBuffer.allocate(1024*1024);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        //是否是文件的末尾
        boolean eof = false;

        // Seeks to a sync sample near startUs and then replaces startUs with that sample's real
        // time, so timestamps written below start at 0 and the output opens on a decodable frame.
        // Example: startUs 5,000,000 and the chosen sync sample at 4,800,000 make startUs
        // 4,800,000 and the first written presentation time 0.
        if(startUs >0) {
            //将提取器移动到指定的时间位置
            extractor.seekTo(startUs,MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            //获取提取器当前的时间
            startUs = extractor.getSampleTime();
        }

        //add muxer audio track
        int muxerAudioTrack;
        // Track indices must be added before muxer.start; 0 is only a placeholder when there is no
        // audio format.
        if(audioFormat != null) {
            muxerAudioTrack = muxer.addTrack(audioFormat);
        }else {
            muxerAudioTrack = 0;
        }

        //add muxer video track
        int muxerVideoTrack;
        if(videoFormat != null) {
            muxerVideoTrack = muxer.addTrack(videoFormat);
        }else {
            muxerVideoTrack = 0;
        }

        //启动
        muxer.start();

        // Runs until the source ends, a sample reaches endUs, or the thread is interrupted; an
        // interrupt clears the flag and leaves the muxer started for release to stop.
        while(!Thread.interrupted()) {
            //read from extractor and write to muxer
            long sampleTime = extractor.getSampleTime();
            // At end of stream getSampleTime returns -1, which is below endUs, so this branch
            // runs, readSampleData returns a negative size and advance returns false, setting eof.
            if(sampleTime < endUs) {
                //read sample to get size
                int sampleSize = extractor.readSampleData(buffer,0);
                if(sampleSize >= 0) {
                    info.size = sampleSize;

                    //write info and rest of the streams
                    info.presentationTimeUs = extractor.getSampleTime() - startUs;
                    info.flags = extractor.getSampleFlags();
                    // Samples from the video track go to the muxer's video track; samples from any
                    // other selected track go to the audio track.
                    if(extractor.getSampleTrackIndex() == videoTrackIndex) {
                        // A sample whose time is not above the last written one for its track is
                        // skipped, except while the last time is still 0. Example: times 0,
                        // 33,333, 33,333 write the first two and drop the third.
                        if(lastVideoTimeUs == 0 || info.presentationTimeUs > lastVideoTimeUs) {
                            lastVideoTimeUs = info.presentationTimeUs;
                            muxer.writeSampleData(muxerVideoTrack,buffer,info);
                        }
                    } else {
                        if(lastAudioTimeUs == 0 || info.presentationTimeUs > lastAudioTimeUs) {
                            lastAudioTimeUs = info.presentationTimeUs;
                            muxer.writeSampleData(muxerAudioTrack, buffer, info);
                        }
                    }
                }
                // advance returns false when no sample follows, which ends the loop after this
                // pass.
                eof = !extractor.advance();
            }else  {
                eof = true;
            }

            // Runs every pass, using the timestamp of the last sample read, including passes where
            // the sample was dropped.
            reportProgress(null,info);

            //READ TILL END
            if(eof)
                break;
        }
    }

    //释放
    @Override
    public void release() throws Exception {
        // Keeps the first failure so both resources are still released before it is rethrown.
        Exception error = null;

        try {
           if(extractor != null) {
               extractor.release();
           }
        }catch (Exception e) {
            Log.e(logTag,"error while releasing video extractor",e);
            error = e;
        }

        try {
            if (muxer != null) {
                // stop throws if the muxer never started; that error is logged and kept while
                // release in the finally block still runs.
                muxer.stop();
            }
        }catch (Exception e) {
            Log.e(logTag,"error while releasing muxer",e);
            if(error == null)
                error = e;
        }finally {
            // A muxer that never started can't stop, and is still released.
            if (muxer != null)
                muxer.release();
        }
        // Cleared before rethrowing, so a later prepare reopens everything.
        prepared = false;
        if (error != null) {
            throw error;
        }
    }

    //上报进度
    private void reportProgress(ByteBuffer buffer,MediaCodec.BufferInfo info) {
        if(listener != null) {
            // Percentage of the trimmed span covered by the last timestamp, clamped to 0..100.
            // Example: presentation time 2,500,000 over a span of 10,000,000 gives 25. The
            // listener hears only values above the last one reported, so progress never goes down.
            int progress = (int)((info.presentationTimeUs * 100) / (endUs - startUs));

            if (progress < 0) {
                progress = 0;
            }else if (progress > 100){
                progress = 100;
            }
            if (progress > lastProgress) {
                lastProgress = progress;
                listener.onProgress(this, lastProgress);
            }
        }

    }
}
