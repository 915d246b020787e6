/*
 * Builds one MP4 from an optional head clip, a main clip trimmed to startUs..endUs, an optional
 * tail clip and optional background audio mixed under the main section, re-encoding everything to
 * AAC and AVC. prepare opens extractors per section (openSources), derives encoder formats from
 * the sources, creates the encoders and then decoders that take the audio encoder's output
 * parameters, and registers this object as listener on all of them. process drains the head, main
 * and tail sections in that order; decoders hand output to onDecodedBuffer, which shifts
 * timestamps onto one continuous timeline and feeds the encoders, and encoder output returns
 * through onEncodedBuffer, which adds muxer tracks and starts the muxer before writing. release
 * frees every extractor, decoder, encoder and the muxer and rethrows the first error.
 */
package unnamed;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Acts both as the processing step and as the callback target for every decoder and encoder it
 * creates, so all media data flows back through the listener methods below.
 */
public class MediaTranscoder implements ProcessingStep, BaseDecoder.OutputListener, BaseEncoder.EncoderListener {
    private static final String logTag = "MediaTranscoder";

    //转换音频的速率
    private double audioSpeed = 1;
    //混音的音量
    private double mixVolume = 1;

    private Context context;

    private String sourcePath;
    private Uri sourceUri;
    /**
     * Head, tail and mix sources are optional: openExtractor returns null when both the path and
     * the Uri are empty, and that section is then skipped.
     */
    private String headPath;
    private Uri headUri;
    private String tailPath;
    private Uri tailUri;
    private String mixPath;
    private Uri mixUri;
    private String outputPath;

    /**
     * Trim start for the main source only; head and tail clips are always decoded in full.
     */
    private long startUs;
    /**
     * Trim end for the main source; -1 means decode to the end of the file, as openSources checks
     * endUs > -1.
     */
    private long endUs;

    /**
     * Set to the combined success of every prepare call in prepare, so process does nothing if any
     * encoder or decoder failed to prepare.
     */
    private boolean prepared;

    /**
     * When the main source has both audio and video, it is opened twice so that each extractor has
     * one track selected; the same holds for head and tail.
     */
    private MediaExtractor audioExtractor = null;
    private MediaExtractor videoExtractor = null;

    private MediaExtractor headAudioExtractor = null;
    private MediaExtractor headVideoExtractor = null;

    private MediaExtractor tailAudioExtractor = null;
    private MediaExtractor tailVideoExtractor = null;

    /**
     * Background audio source; it is decoded only during the main section and, when main audio
     * exists, combined with it through audioMixer.
     */
    private MediaExtractor mixAudioExtractor = null;

    private MediaMuxer muxer = null;

    private VideoDecoder videoDecoder = null;
    private AudioDecoder audioDecoder = null;

    private VideoDecoder headVideoDecoder = null;
    private AudioDecoder headAudioDecoder = null;

    private VideoDecoder tailVideoDecoder = null;
    private AudioDecoder tailAudioDecoder = null;

    private AudioDecoder mixAudioDecoder = null;

    private VideoEncoder videoEncoder = null;
    private AudioEncoder audioEncoder = null;
    /**
     * Created only when the mix decoder prepared successfully; queue 0 holds main audio and queue
     * 1 holds mix audio.
     */
    private AudioMixer audioMixer = null;

    /**
     * Section lengths in microseconds set by openSources; they place later sections after earlier
     * ones on the output timeline, bound the silence padding and sum to the progress total.
     */
    private long mainDurationUs;
    private long headDurationUs;
    private long tailDurationUs;

    /**
     * Track indices stay -1 until onEncoderFormat adds each track; the muxer starts only once
     * every existing encoder has one, and samples are written only after that.
     */
    private boolean muxerStarted = false;
    private int videoTrackIndex = -1;
    private int audioTrackIndex = -1;

    /**
     * Start as the formats built in prepare and are replaced by the format an encoder reports when
     * its muxer track is added.
     */
    private MediaFormat audioFormat = null;
    private MediaFormat videoFormat = null;

    /**
     * Holds the first exception caught while releasing; release throws it after everything has
     * been freed.
     */
    private Exception error = null;

    private int lastProgress;

    private ProgressListener listener;

    //构造函数1
    public MediaTranscoder(Context context,
                           Uri sourceMainUri,
                           Uri headVideoUri,
                           Uri tailVideoUri,
                           Uri mixAudioUri,
                           String outputPath,
                           long startUs,
                           long endUs,
                           double audioSpeed,
                           double mixVolume,
                           ProgressListener listener) {

        this.context = context;

        this.sourcePath = null;
        this.sourceUri = sourceMainUri;
        this.headPath = null;
        this.headUri = headVideoUri;
        this.tailPath = null;
        this.tailUri = tailVideoUri;
        this.mixPath = null;
        this.mixUri = mixAudioUri;
        this.outputPath = outputPath;
        this.startUs = startUs;
        this.endUs = endUs;

        this.audioSpeed = audioSpeed;
        this.mixVolume = mixVolume;

        this.prepared = false;

        this.mainDurationUs = 0;
        this.headDurationUs = 0;
        this.tailDurationUs = 0;

        this.lastProgress = 0;

        this.listener = listener;
    }

    //构造函数2
    public MediaTranscoder(Context context,
                           Uri sourceMainUri,
                           Uri headVideoUri,
                           Uri tailVideoUri,
                           String outputPath,
                           long startUs,
                           long endUs,
                           ProgressListener listener) {

        // Runs without background audio, at audio scale 1 and mix volume 0.
        this(context,sourceMainUri,headVideoUri,tailVideoUri,null,outputPath,startUs,endUs,1,0,listener);
    }

    //准备
    @Override
    public boolean prepare() throws IOException {
        if(!prepared) {

            //删除已经存在的
            File file = new File(outputPath);
            if (file.exists()) {
                // The muxer writes a fresh file, so any earlier output is removed first.
                file.delete();
            }

            //开启资源
            openSources();

            //设置audio和video格式
            audioFormat = buildAudioFormat();
            // Formats are built before any codec, because encoders need them and decoders copy the
            // audio encoder's output rate, channel count and sample size.
            videoFormat = buildVideoFormat();

            //init video and audio encoder
            boolean success = true;

            //音频编码器相关
            if (audioFormat != null) {
                audioEncoder = new AudioEncoder(audioFormat);
                // success accumulates every prepare result, so one failure leaves prepared false
                // while the later components are still created and can be freed by release.
                success &= audioEncoder.prepare();
                if (success) {
                    audioEncoder.setListener(this);
                }
            } else {
                audioEncoder = null;
            }

            //视频编码器相关
            if (videoFormat != null) {
                // The video encoder's listener is set only if every prepare so far succeeded.
                videoEncoder = new VideoEncoder(videoFormat);
                success &= videoEncoder.prepare();
                if (success) {
                    videoEncoder.setListener(this);
                }
            } else {
                videoEncoder = null;
            }

            //如果音频提取器存在，那么音频解码器（audioDecoder）就存在（开启音频解码器）
            if(audioExtractor != null) {
                //创建音频解码器
                audioDecoder = new AudioDecoder(audioExtractor, startUs, endUs);
                //设置音频转化速率
                audioDecoder.setScale(audioSpeed);
                //准备解码器
                success &= audioDecoder.prepare();
                //使用音频编码器的参数
                audioDecoder.setOutputParams(audioEncoder.getSampleRate(),audioEncoder.getChannelCount(),audioEncoder.getSampleSize());
                // audioEncoder exists whenever audioExtractor does, because buildAudioFormat
                // returns a non-null format whenever any audio extractor is open; the same holds
                // for the head, tail and mix decoders below.
                if(success)
                    //结果回调给父类
                    audioDecoder.setListener(this);
            }else {
                audioDecoder = null;
            }

            //如果视频提取器存在，那么视频解码器（videoDecoder）就存在（开启视频解码器）
            if(videoExtractor != null) {
                //创建视频解码器
                videoDecoder = new VideoDecoder(videoExtractor, startUs, endUs);
                //准备解码器
                success &= videoDecoder.prepare();
                if(success)
                    //结果回调给父类
                    videoDecoder.setListener(this);
            }else {
                videoDecoder = null;
            }




            //如果头目录音频提取器存在，那么头音频解码器（headAudioDecoder）就存在（开启音频解码器）
            if(headAudioExtractor != null) {
                //创建音频解码器
                headAudioDecoder = new AudioDecoder(headAudioExtractor);
                //准备解码器
                success &= headAudioDecoder.prepare();
                //使用音频编码器的参数
                headAudioDecoder.setOutputParams(audioEncoder.getSampleRate(),audioEncoder.getChannelCount(),audioEncoder.getSampleSize());
                // Head decoders take no trim range and decode the whole head clip.
                if(success)
                    //结果回调给父类
                    headAudioDecoder.setListener(this);
            }else {
                headAudioDecoder = null;
            }


            //如果头目录视频提取器存在，那么头视频解码器（headVideoDecoder）就存在（开启视频解码器）
            if(headVideoExtractor != null) {
                //创建视频解码器
                headVideoDecoder = new VideoDecoder(headVideoExtractor);
                //准备解码器
                success &= headVideoDecoder.prepare();
                // A listener is attached only while every preceding prepare has succeeded.
                if(success)
                    //结果回调给父类
                    headVideoDecoder.setListener(this);
            }else {
                headVideoDecoder = null;
            }

            //如果尾目录音频提取器存在，那么尾音频解码器（tailAudioDecoder）就存在（开启音频解码器）
            if(tailAudioExtractor != null) {
                //创建音频解码器
                tailAudioDecoder = new AudioDecoder(tailAudioExtractor);
                //准备解码器
                success &= tailAudioDecoder.prepare();
                //使用音频编码器的参数
                tailAudioDecoder.setOutputParams(audioEncoder.getSampleRate(), audioEncoder.getChannelCount(), audioEncoder.getSampleSize());
                // Tail audio is resampled to the same encoder parameters as the head and main
                // audio, so all sections share one AAC track.
                if(success)
                    //结果回调给父类
                    tailAudioDecoder.setListener(this);
            }else {
                tailAudioDecoder = null;
            }

            //如果尾目录视频提取器存在，那么尾视频解码器（tailVideoDecoder）就存在（开启视频解码器）
            if(tailVideoExtractor != null) {
                //创建视频解码器
                tailVideoDecoder = new VideoDecoder(tailVideoExtractor);
                //准备解码器
                success &= tailVideoDecoder.prepare();
                // Same success rule as above, for the tail video decoder.
                if(success)
                    //结果回调给父类
                    tailVideoDecoder.setListener(this);
            }else {
                tailVideoDecoder = null;
            }

            //如果混音音频解码器存在，那么混音音频解码器（mixAudioDecoder）就存在（开启音频解码器）
            if (mixAudioExtractor != null) {
                //创建混音音频解码器
                mixAudioDecoder = new AudioDecoder(mixAudioExtractor);
                //设置混音音量
                mixAudioDecoder.setScale(mixVolume);
                //准备解码器
                success &= mixAudioDecoder.prepare();
                //使用音频编码器的参数
                mixAudioDecoder.setOutputParams(audioEncoder.getSampleRate(),audioEncoder.getChannelCount(),audioEncoder.getSampleSize());

                // The mixer exists only after the mix decoder prepared successfully, and the
                // main-section loop mixes only when it does.
                if(success) {
                    //创建音频混音器
                    audioMixer = new AudioMixer();
                    //结果回调给父类
                    mixAudioDecoder.setListener(this);
                }
            }else {
                mixAudioDecoder = null;
            }

            //create muxer
            muxer = new MediaMuxer(outputPath,MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Reset so a new muxer starts with no tracks and is not started until both encoders
            // report formats.
            muxerStarted = false;
            audioTrackIndex = -1;
            videoTrackIndex = -1;

            //set prepared flag
            prepared = success;
        }
        // False if any part failed to prepare; a later call retries only the steps above because
        // prepared is still false.
        return prepared;
    }


    //不断处理输出数据
    @Override
    public void process() throws Exception {
        // Drains the head, main and tail sections in that order, each only if it has a decoder,
        // and after each one forces progress to the end of that section on the combined timeline.
        // It returns at once when there is no encoder at all.
        if(!prepared)
            return;
        //如果视频编码器和音频编码器都不存在， 直接返回
        if(videoEncoder == null && audioEncoder == null)
            return;

        //如果头音频/视频解码器存在
        if(headAudioDecoder != null || headVideoDecoder != null) {
            //开启头部解码过程
            drainHeadTracks();
            //进度百分比更新
            updateProgress(headDurationUs);
        }

        //如果主音频/视频解码器存在
        if(audioDecoder != null || videoDecoder != null) {
            //开启主要解码过程
            drainMainTracks();
            //进度百分比更新
            updateProgress(headDurationUs + mainDurationUs);
        }

        //如果尾音频/视频解码器存在
        if(tailAudioDecoder != null || tailVideoDecoder != null) {
            //开启尾部解码过程
            drainTailTracks();
            //进度百分比更新
            updateProgress(headDurationUs + mainDurationUs + tailDurationUs);
        }

    }

    //释放
    @Override
    public void release() throws Exception {
        //whatever happened we try to close and release everything we can
        //release extractors
        releaseExtractor(headAudioExtractor,"error while releasing head audio extractor");
        // Frees extractors, then decoders, then encoders, then the muxer; each helper catches and
        // logs its own failure so a failing part does not stop the rest from being released.
        releaseExtractor(headVideoExtractor,"error while releasing head video extractor");
        releaseExtractor(audioExtractor,"error while releasing audio extractor");
        releaseExtractor(videoExtractor,"error while releasing video extractor");
        releaseExtractor(tailAudioExtractor,"error while releasing tail audio extractor");
        releaseExtractor(tailVideoExtractor,"error while releasing tail video extractor");
        releaseExtractor(mixAudioExtractor,"error while releasing mixing audio extractor");

        //release decoders
        releaseDecoder(audioDecoder, "error while releasing audio decoder");
        // Decoder failures are kept in the error field like extractor failures, with only the
        // first one kept.
        releaseDecoder(videoDecoder, "error while releasing video decoder");
        releaseDecoder(headAudioDecoder, "error while releasing head audio decoder");
        releaseDecoder(headVideoDecoder, "error while releasing head video decoder");
        releaseDecoder(tailAudioDecoder, "error while releasing tail audio decoder");
        releaseDecoder(tailVideoDecoder, "error while releasing tail video decoder");
        releaseDecoder(mixAudioDecoder, "error while releasing mixing audio decoder");

        //release encoders
        releaseEncoder(audioEncoder, "error while releasing audio encoder");
        // Encoders are released before the muxer is stopped.
        releaseEncoder(videoEncoder, "error while releasing video encoder");

        //release muxer
        releaseMuxer(muxer, "error while releasing muxer");

        //set prepared flag to false
        prepared = false;

        //if we have error throw exception to caller
        if (error != null) {
            // Thrown after prepared was cleared, so the object can be prepared again.
            throw error;
        }

    }

    //进度
    private void updateProgress(long position) {
        //get duration
        long duration = headDurationUs + mainDurationUs + tailDurationUs;
        // Progress is the position over the summed section lengths, capped at 100, and reported
        // only when it rises. Example: head 2,000,000, main 10,000,000, tail 3,000,000 and
        // position 6,000,000 give 40.
        if (duration > 0 && listener != null) {
            int progress = (int) (position * 100 / duration );
            if (progress > 100) {
                progress = 100;
            }
            if (progress > lastProgress) {
                lastProgress = progress;
                listener.onProgress(this, lastProgress);
            }
        }
    }

    //获取音频格式
    private MediaFormat buildAudioFormat() {
        // Returns null when no section has audio, which leaves audioEncoder and every audio
        // decoder absent.
        MediaFormat format = null;
        //检查是否存在
        if(audioExtractor != null || headAudioExtractor != null || tailAudioExtractor != null ||mixAudioExtractor != null) {

            //init default format 创建MediaFormat（MIME,采样率,通道）
            format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);

            // Defaults are AAC at 44,100 Hz, mono, 131,072 bit/s with the HE profile;
            // copyAudioParams then overwrites them from the first source used as reference.
            format.setInteger(MediaFormat.KEY_BIT_RATE,128 * 1024);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE,MediaCodecInfo.CodecProfileLevel.AACObjectHE);

            MediaFormat contentFormat = null;
            // Channel count and sample rate taken from sources other than the reference; they are
            // applied later only if larger than the reference values.
            int channelCount = 1;
            int sampleRate = 0;

            // Main audio is the preferred reference; the mix, head and tail sources then serve as
            // reference only when every source before them was absent.
            if (audioExtractor != null) {
                // 从音频提取器中获取一个指定Track的格式信息
                contentFormat = audioExtractor.getTrackFormat(MediaCodecHelper.findAudioTrack(audioExtractor,false));

                //copy audio params
                MediaCodecHelper.copyAudioParams(format, contentFormat);
            }


            // With a reference already set, the mix source can raise the channel count, and any
            // positive mix sample rate is taken as the candidate rate.
            if (mixAudioExtractor != null) {
                // 从音频提取器中获取一个指定Track的格式信息
                MediaFormat mixContentFormat = mixAudioExtractor.getTrackFormat(MediaCodecHelper.findAudioTrack(mixAudioExtractor,false));

                //还没有参考格式时直接复制参数
                if (contentFormat == null) {
                    contentFormat = mixContentFormat;
                    //copy audio params
                    MediaCodecHelper.copyAudioParams(format, contentFormat);
                } else {

                    if(mixContentFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT) && channelCount < mixContentFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)) {
                        channelCount = mixContentFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    }
                    if (mixContentFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE) && mixContentFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) > 0 ) {
                        sampleRate = mixContentFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    }
                }
            }

            // With a reference already set, head audio raises the candidate channel count and
            // sample rate when its values are larger.
            if (headAudioExtractor != null) {
                // 从音频提取器中获取一个指定Track的格式信息
                MediaFormat headContentFormat = headAudioExtractor.getTrackFormat(MediaCodecHelper.findAudioTrack(headAudioExtractor,false));
                //还没有参考格式时直接复制参数
                if (contentFormat == null) {
                    contentFormat = headContentFormat;
                    //copy audio params
                    MediaCodecHelper.copyAudioParams(format, contentFormat);
                } else {

                    if(headContentFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT) && channelCount < headContentFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)) {
                        channelCount = headContentFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    }
                    if (headContentFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE) && sampleRate < headContentFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) ) {
                        sampleRate = headContentFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    }
                }
            }

            // Same as head audio, checked after the head and mix sources, so the candidates end up
            // as the largest values seen among the non-reference sources (except where the mix
            // sets the rate).
            if (tailAudioExtractor != null) {
                // 从音频提取器中获取一个指定Track的格式信息
                MediaFormat tailContentFormat = tailAudioExtractor.getTrackFormat(MediaCodecHelper.findAudioTrack(tailAudioExtractor,false));
                //还没有参考格式时直接复制参数
                if (contentFormat == null) {
                    contentFormat = tailContentFormat;
                    //copy audio params
                    MediaCodecHelper.copyAudioParams(format, contentFormat);
                } else {
                    if(tailContentFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT) && channelCount < tailContentFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)) {
                        channelCount = tailContentFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    }
                    if (tailContentFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE) && sampleRate < tailContentFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)) {
                        sampleRate = tailContentFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    }
                }
            }

            //更新format
            if(channelCount > format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)) {
                // Candidates win only when larger. Example: main audio mono at 22,050 Hz and head
                // audio stereo at 44,100 Hz give a stereo 44,100 Hz encoder format.
                format.setInteger(MediaFormat.KEY_CHANNEL_COUNT,channelCount);
            }

            if (sampleRate > format.getInteger(MediaFormat.KEY_SAMPLE_RATE)) {
                format.setInteger(MediaFormat.KEY_SAMPLE_RATE,sampleRate);
            }

            //LOLLIPOP以下且采样率低于22050时改用AAC LC
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Before Lollipop, a sample rate below 22,050 Hz switches the encoder to the AAC
                // LC profile instead of HE.
                if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE) && format.getInteger(MediaFormat.KEY_SAMPLE_RATE) < 22050) {
                    format.setInteger(MediaFormat.KEY_AAC_PROFILE,MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                }
            }
        }
        return format;
    }

    //获取视频格式
    private MediaFormat buildVideoFormat() {
        MediaFormat format = null;
        // Returns null when no section has video, which leaves videoEncoder null.
        if(videoExtractor!= null || headVideoExtractor!= null || tailVideoExtractor!=null) {
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            // The display size is only the starting size; copyVideoParams then applies values from
            // the reference video source.
            format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,wm.getDefaultDisplay().getWidth(),wm.getDefaultDisplay().getHeight());
            // Surface colour format: the video encoder gets frames without byte buffers, which
            // matches onDecodedBuffer passing null buffers to videoEncoder.encode.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);//重要
            // Fixed 3,000,000 bit/s at 15 frames per second with a key frame every second.
            format.setInteger(MediaFormat.KEY_BIT_RATE, 3000000);
            format.setInteger(MediaFormat.KEY_FRAME_RATE,15);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            MediaFormat contentFormat = null;
            // Only one video source is used as reference, in the order main, head, tail.
            if(videoExtractor != null) {
                contentFormat = videoExtractor.getTrackFormat(MediaCodecHelper.findVideoTrack(videoExtractor,false));
                MediaCodecHelper.copyVideoParams(format, contentFormat);
            }else if(headVideoExtractor != null) {
                contentFormat = headVideoExtractor.getTrackFormat(MediaCodecHelper.findVideoTrack(headVideoExtractor,false));
                MediaCodecHelper.copyVideoParams(format, contentFormat);
            }else if(tailVideoExtractor != null) {
                contentFormat = tailVideoExtractor.getTrackFormat(MediaCodecHelper.findVideoTrack(tailVideoExtractor,false));
                MediaCodecHelper.copyVideoParams(format, contentFormat);
            }
        }
        return format;
    }




    //开启资源
    private void openSources() throws IOException {
        //是否存在主要路径 或者 uri
        if(!TextUtils.isEmpty(sourcePath) || sourceUri != null) {

            // Throws IOException when the main source has neither a path nor a Uri; head, tail and
            // mix stay optional.
            MediaExtractor mediaExtractor = openExtractor(sourcePath,sourceUri);
            if(mediaExtractor != null) {
                //按照轨道顺序查找音轨
                int audioTrack = MediaCodecHelper.findAudioTrack(mediaExtractor,false);
                //按照轨道顺序查找视轨
                int videoTrack = MediaCodecHelper.findVideoTrack(mediaExtractor,false);
                //open video extractor
                if (videoTrack > -1) {
                    // The first extractor serves video; the audio extractor reuses it only when
                    // there is no video, otherwise a second extractor is opened on the same
                    // source.
                    videoExtractor = mediaExtractor;
                    //选择指定轨道
                    videoExtractor.selectTrack(videoTrack);
                }else {
                    videoExtractor = null;
                }

                //open audio extractor
                if(audioTrack > -1) {
                    if (videoExtractor == null) {
                        audioExtractor = mediaExtractor;
                    }else {
                        audioExtractor = openExtractor(sourcePath,sourceUri);
                    }
                    //选择指定轨道
                    audioExtractor.selectTrack(audioTrack);
                }else {
                    audioExtractor = null;
                }

                //compute total duration
                if (videoExtractor != null) {
                    // Duration comes from the video extractor when present, otherwise from the
                    // audio extractor.
                    mainDurationUs = MediaCodecHelper.getVideoDurationUs(videoExtractor);
                }else {
                    mainDurationUs = MediaCodecHelper.getVideoDurationUs(audioExtractor);
                }
                // With an end time the main duration is the trim span, otherwise the remaining
                // length after startUs. Example: a 30,000,000 file with startUs 5,000,000 and
                // endUs -1 gives 25,000,000.
                if (endUs > -1) {
                    mainDurationUs = (endUs - startUs);
                }else {
                    mainDurationUs = mainDurationUs - startUs;
                }
            }else {
                mainDurationUs = 0;
            }

            // Head extractors use the same split rule as the main source; their full duration
            // becomes headDurationUs.
            MediaExtractor headMediaExtractor = openExtractor(headPath,headUri);
            if(headMediaExtractor != null) {
                //按照轨道顺序查找音轨
                int audioTrack = MediaCodecHelper.findAudioTrack(headMediaExtractor,false);
                //按照轨道顺序查找视轨
                int videoTrack = MediaCodecHelper.findVideoTrack(headMediaExtractor,false);
                //open video extractor
                if (videoTrack > -1) {
                    headVideoExtractor = headMediaExtractor;
                    //选择指定轨道
                    headVideoExtractor.selectTrack(videoTrack);
                }else {
                    headVideoExtractor = null;
                }

                //open audio extractor
                if(audioTrack > -1) {
                    if (headVideoExtractor == null) {
                        headAudioExtractor = headMediaExtractor;
                    }else {
                        headAudioExtractor = openExtractor(headPath,headUri);
                    }
                    //选择指定轨道
                    headAudioExtractor.selectTrack(audioTrack);
                }else {
                    headAudioExtractor = null;
                }

                //compute total duration
                if (headVideoExtractor != null) {
                    headDurationUs = MediaCodecHelper.getVideoDurationUs(headVideoExtractor);
                }else {
                    headDurationUs = MediaCodecHelper.getVideoDurationUs(headAudioExtractor);
                }
            }else {
                headDurationUs = 0;
            }

            // The tail is handled like the head, with its full duration stored as tailDurationUs.
            MediaExtractor tailMediaExtractor = openExtractor(tailPath,tailUri);
            if(tailMediaExtractor != null) {
                //按照轨道顺序查找音轨
                int audioTrack = MediaCodecHelper.findAudioTrack(tailMediaExtractor,false);
                //按照轨道顺序查找视轨
                int videoTrack = MediaCodecHelper.findVideoTrack(tailMediaExtractor,false);
                //open video extractor
                if (videoTrack > -1) {
                    tailVideoExtractor = tailMediaExtractor;
                    //选择指定轨道
                    tailVideoExtractor.selectTrack(videoTrack);
                }else {
                    tailVideoExtractor = null;
                }

                //open audio extractor
                if(audioTrack > -1) {
                    if (tailVideoExtractor == null) {
                        tailAudioExtractor = tailMediaExtractor;
                    }else {
                        tailAudioExtractor = openExtractor(tailPath,tailUri);
                    }
                    //选择指定轨道
                    tailAudioExtractor.selectTrack(audioTrack);
                }else {
                    tailAudioExtractor = null;
                }

                //compute total duration
                if (tailVideoExtractor != null) {
                    tailDurationUs = MediaCodecHelper.getVideoDurationUs(tailVideoExtractor);
                }else {
                    tailDurationUs = MediaCodecHelper.getVideoDurationUs(tailAudioExtractor);
                }
            }else {
                tailDurationUs = 0;
            }

            // Only the audio track of the mix source is selected; its duration is not measured,
            // because the main section bounds it.
            mixAudioExtractor = openExtractor(mixPath,mixUri);
            if(mixAudioExtractor != null) {
                //按照轨道顺序查找音轨
                int audioTrack = MediaCodecHelper.findAudioTrack(mixAudioExtractor,false);
                //选择指定轨道
                mixAudioExtractor.selectTrack(audioTrack);
            }
        }else {
            // Raised before any extractor is opened.
            throw new IOException("Empty data source");
        }
    }

    //打开提取器，路径和uri都为空时返回null
    private MediaExtractor openExtractor(String videoFile, Uri videoUri) throws IOException {
        // Returns null when both the path and the Uri are empty; the Uri takes precedence over the
        // path.
        MediaExtractor result = null;
        //是否存在主要路径 或者 uri
        if(!TextUtils.isEmpty(videoFile) || videoUri != null) {
            result = new MediaExtractor();
            if (videoUri == null)
                result.setDataSource(videoFile);
            else
                result.setDataSource(context,videoUri,null);
        }
        return result;
    }

    //释放提取器
    private void releaseExtractor(MediaExtractor extractor, String errorMessage) {
        // Failures are logged and only the first one is kept in error, so release can go on
        // freeing the remaining parts.
        if(extractor != null)
            try {
                extractor.release();
            }catch (Exception e) {
                Log.e(logTag,errorMessage,e);
                if(error == null)
                    error = e;
            }
    }

    //释放解码器
    private void releaseDecoder(BaseDecoder decoder, String errorMessage) {
        if(decoder != null)
            try {
                decoder.release();
            } catch (Exception e) {
                Log.e(logTag,errorMessage,e);
                if(error == null)
                    error = e;
            }
    }

    //释放编码器
    private void releaseEncoder(BaseEncoder encoder, String errorMessage) {
        if(encoder != null)
            try {
                //结束编码
                encoder.release();
            } catch (Exception e) {
                Log.e(logTag,errorMessage,e);
                if(error == null)
                    error = e;
            }
    }

    //释放结合器
    private void releaseMuxer(MediaMuxer muxer, String errorMessage) {
        if(muxer != null)
            try {
                // stop is called only after a successful start; release then runs in the same try
                // block.
                if(muxerStarted)
                    muxer.stop();
                //释放
                muxer.release();
            } catch (Exception e) {
                Log.e(logTag,errorMessage,e);
                if(error == null)
                    error = e;
            }
    }




    //解码尾部音视频轨道
    private void drainTailTracks() {
        // A section that has no decoder for a stream counts as already ended for that stream.
        boolean tailAudioEOS = (tailAudioDecoder == null);
        boolean tailVideoEOS = (tailVideoDecoder == null);

        while(!Thread.interrupted()) {

            //tail audio and video level
            if(tailAudioDecoder != null) {
                // Unlike the head and main loops, tail decoding does not wait for the muxer to
                // start.
                tailAudioDecoder.decodeFrame(false);
                // Without tail audio but with an audio encoder, silence is encoded up to the end
                // of the whole timeline; the audio side ends when encodeSilenceUntil returns
                // false.
                tailAudioEOS = tailAudioDecoder.isEndOfStream();
            }else if(audioEncoder!=null) {
                //encode
                tailAudioEOS = !audioEncoder.encodeSilenceUntil(headDurationUs + mainDurationUs + tailDurationUs);
            }

            if(tailVideoDecoder != null) {
                // 解码视频帧
                tailVideoDecoder.decodeFrame(true);
                // 是否完成解码操作
                tailVideoEOS = tailVideoDecoder.isEndOfStream();
            }

            // Both streams must end before the tail loop exits, unless the thread is interrupted.
            if(tailVideoEOS && tailAudioEOS) {
                break;
            }
        }
    }


    //解码头部音视频轨道
    private void drainHeadTracks() {
        // Absent streams start as ended, so a head clip with only video waits for that video
        // alone.
        boolean headAudioEOS = (headAudioDecoder == null);
        boolean headVideoEOS = (headVideoDecoder == null);

        //loop until we are done decoding tracks
        while(!Thread.interrupted() ) {

            //head audio and video level
            if(headAudioDecoder != null) {
                // Once this stream has a muxer track, decoding pauses until the muxer starts, so
                // one stream does not run ahead while the other encoder has not yet reported its
                // format.
                if(audioTrackIndex == -1 || muxerStarted) {
                    headAudioDecoder.decodeFrame(false);
                }
                headAudioEOS = headAudioDecoder.isEndOfStream();
            }else if(audioEncoder!=null) {
                // Without head audio, silence fills the audio track up to headDurationUs so main
                // audio starts at the right offset.
                headAudioEOS = !audioEncoder.encodeSilenceUntil(headDurationUs);
            }
            if(headVideoDecoder != null) {
                if (videoTrackIndex == -1 || muxerStarted) {
                    headVideoDecoder.decodeFrame(false);
                }
                headVideoEOS = headVideoDecoder.isEndOfStream();
            }
            if(headVideoEOS && headAudioEOS) {
                break;
            }
        }
    }

    //解码主要部分音视频轨道（可带混音）
    private void drainMainTracks() {

        // Main audio counts as ended from the start only when neither main audio nor mix audio
        // exists.
        boolean mainAudioEOS = (audioDecoder == null && mixAudioDecoder == null);
        boolean mainVideoEOS = (videoDecoder == null);

        //loop until we are done decoding tracks
        while(!Thread.interrupted()) {

            // Three cases: without mix audio, main audio is decoded or silence is padded; with
            // main audio, a mixer and main audio not yet ended, both feed the mixer; otherwise
            // (mix audio only, or main audio ended) the mix audio is decoded alone.
            if(mixAudioDecoder == null) {
                // 如果音频解码器存在
                if(audioDecoder != null) {
                    //muxer是否开始
                    if (audioTrackIndex == -1 || muxerStarted) {
                        //decode audio
                        audioDecoder.decodeFrame(false);
                    }
                    // 是否完成解码操作
                    mainAudioEOS = audioDecoder.isEndOfStream();

                }else if(audioEncoder!=null) {
                    // 是否完成编码操作
                    mainAudioEOS = !audioEncoder.encodeSilenceUntil(headDurationUs + mainDurationUs);

                }
            }else if(audioDecoder != null && audioMixer != null && !mainAudioEOS){
                //muxer是否开始
                if (audioTrackIndex == -1 || muxerStarted) {
                    // 混音缓冲未满时继续解码
                    if(!audioMixer.isFull(0)) {
                        // Each decoder is pulled only while its mixer queue has room: queue 0 is
                        // main audio and queue 1 is mix audio.
                        audioDecoder.decodeFrame(false);
                    }
                    if(!audioMixer.isFull(1)) {
                        mixAudioDecoder.decodeFrame(false);
                    }
                }
                // The mixer is told whether the mix stream has ended, and it returns null when it
                // has no mixed sample ready.
                mainAudioEOS = audioDecoder.isEndOfStream();
                //完成混音操作，返回一个采样结果
                AudioMixer.Sample sample = audioMixer.mix(mixAudioDecoder.isEndOfStream());
                if(sample != null) {
                    ByteBuffer buffer = sample.getBuffer();
                    MediaCodec.BufferInfo info = sample.getInfo();
                    // Mixed samples are moved after the head section, using the head decoder's
                    // current time when there is head audio, otherwise headDurationUs.
                    if(headAudioDecoder !=null) {
                        info.presentationTimeUs += headAudioDecoder.getCurrentTimeUs();
                    }else {
                        info.presentationTimeUs += headDurationUs;
                    }

                    //进行编码操作
                    audioEncoder.encode(buffer,info);
                }
                // Main audio counts as ended only once queue 0 has been fully mixed out, so the
                // mixer does not drop buffered main audio.
                if(mainAudioEOS) {
                    // 混音队列0是否已经清空
                    mainAudioEOS = audioMixer.isEmpty(0);
                }
            }else {
                // 如果muxer开始了
                if(audioTrackIndex == -1 || muxerStarted) {
                    // 混音未超过主要部分时长
                    if(mixAudioDecoder.getCurrentTimeUs() < mainDurationUs) {
                        //decode audio
                        mixAudioDecoder.decodeFrame(false);
                    }else {
                        // 完成编码动作
                        mainAudioEOS = true;
                    }
                }
                // Mix audio is decoded only up to mainDurationUs; reaching that point, or the end
                // of the mix stream, ends the main audio side.
                if(!mainAudioEOS) {
                    // 完成解码动作
                    mainAudioEOS = mixAudioDecoder.isEndOfStream();
                }
                // If the mix stream ended before the main section's length, silence is encoded to
                // the main section's end.
                if(mainAudioEOS && mixAudioDecoder.getCurrentTimeUs() < mainDurationUs) {
                    // 完成编码操作
                    mainAudioEOS = !audioEncoder.encodeSilenceUntil(headDurationUs + mainDurationUs);
                }
            }
            // The argument is true only when no tail video follows; the tail loop always passes
            // true.
            if(videoDecoder != null) {
                //muxer是否开始
                if (videoTrackIndex == -1 || muxerStarted) {
                    //decode video
                    videoDecoder.decodeFrame(tailVideoDecoder == null);
                }
                mainVideoEOS = videoDecoder.isEndOfStream();
            }
            // Both main streams must end before the loop exits, unless the thread is interrupted.
            if(mainVideoEOS && mainAudioEOS) {
                break;
            }
        }
    }

    //音频/解码器输出结果
    @Override
    public void onDecodedBuffer(BaseDecoder baseDecoder, ByteBuffer buffer, MediaCodec.BufferInfo info) {

        //如果是headAudioDecoder，那么就开启头部audioEncoder进行转码操作
        if(baseDecoder == headAudioDecoder) {
            // Output is routed by which decoder produced it; head audio keeps its own timestamps
            // because the head section starts the timeline.
            audioEncoder.encode(buffer,info);
        } else if(baseDecoder == audioDecoder) {
            //如果混音解码器存在
            if(mixAudioDecoder!=null) {
                //结果放入到混音处理队列中
                audioMixer.enqueue(0,buffer,info);
            }else {
                //音频长度也要加上头部的解码时长
                if(headAudioDecoder !=null) {
                    // Main audio is moved after the head section. Example: head audio current time
                    // 3,000,000 and a main sample at 500,000 give 3,500,000.
                    info.presentationTimeUs += headAudioDecoder.getCurrentTimeUs();
                }else {
                    info.presentationTimeUs += headDurationUs;
                }
                //进行编码操作
                audioEncoder.encode(buffer,info);
            }
        } else if(baseDecoder == tailAudioDecoder) {
            //音频长度也要加上头部的解码时长
            if(headAudioDecoder !=null) {
                // Tail audio is offset by the head position, then by the main position, as decoder
                // current times or stored durations.
                info.presentationTimeUs += headAudioDecoder.getCurrentTimeUs();
            }else {
                info.presentationTimeUs += headDurationUs;
            }
            //音频长度也要加上主要部分的解码时长
            if(audioDecoder!=null) {
                // Main audio's current time is used when it exists, otherwise mainDurationUs.
                info.presentationTimeUs += audioDecoder.getCurrentTimeUs();
            }else {
                info.presentationTimeUs += mainDurationUs;
            }
            //进行编码操作
            audioEncoder.encode(buffer,info);
        }else if(baseDecoder == mixAudioDecoder) {
            //如果主部分解码器存在
            if(audioDecoder != null) {
                //进行混音操作
                audioMixer.enqueue(1,buffer,info);
            }else {
                //音频长度也要加上头部的解码时长
                if(headAudioDecoder !=null) {
                    // Mix audio without main audio is offset past the head section and encoded
                    // directly, without the mixer.
                    info.presentationTimeUs += headAudioDecoder.getCurrentTimeUs();
                }else {
                    info.presentationTimeUs += headDurationUs;
                }
                //进行编码操作
                audioEncoder.encode(buffer,info);
            }
        } else if(baseDecoder == headVideoDecoder) {
            // Video is encoded from the surface, so only the timing info is passed; head video
            // keeps its own timestamps.
            videoEncoder.encode(null,info);
        } else if(baseDecoder == videoDecoder) {
            //视频长度也要加上头部的解码时长
            if(headVideoDecoder!=null) {
                // Main video is moved after the head video's current time; with no head video
                // there is no offset.
                info.presentationTimeUs += headVideoDecoder.getCurrentTimeUs();
            }
            videoEncoder.encode(null,info);
        } else if(baseDecoder == tailVideoDecoder) {
            //视频长度也要加上头部的解码时长
            if(headVideoDecoder!=null) {
                // Tail video is offset by the head and main video decoders' current times, for
                // those that exist.
                info.presentationTimeUs += headVideoDecoder.getCurrentTimeUs();
            }
            //视频长度也要加上主要部分的解码时长
            if(videoDecoder!=null) {
                // Main video's current time is added only when main video exists.
                info.presentationTimeUs += videoDecoder.getCurrentTimeUs();
            }
            videoEncoder.encode(null,info);
        }

    }

    //编码器编码
    @Override
    public void onEncodedBuffer(BaseEncoder baseEncoder, ByteBuffer buffer, MediaCodec.BufferInfo info) {

        //muxer尚未开启
        if(!muxerStarted) {
            // Before the muxer starts, each encoder's first output adds its track using the stored
            // format, so the muxer can start even without a separate format callback.
            if(baseEncoder==audioEncoder) {
                onEncoderFormat(baseEncoder,audioFormat);
            }else if(baseEncoder==videoEncoder) {
                onEncoderFormat(baseEncoder,videoFormat);
            }
        }
        //muxer已经开启了
        if(info.size > 0 && muxerStarted) {
            //写音频
            if(baseEncoder == audioEncoder) {
                // Only non-empty buffers are written, and only after the muxer has started;
                // earlier encoder output is not written.
                muxer.writeSampleData(audioTrackIndex,buffer,info);
            }else if(baseEncoder==videoEncoder) {
                //写视频
                muxer.writeSampleData(videoTrackIndex,buffer,info);
            }

            // Uses the output timeline position, which covers the head, main and tail sections, so
            // it is measured against the summed duration.
            updateProgress(info.presentationTimeUs);
        }
    }

    //编码器改变视频格式，音频格式
    @Override
    public void onEncoderFormat(BaseEncoder baseEncoder, MediaFormat format) {
        //如果muxer已经开启就直接返回
        if(muxerStarted)
            return ;

        //音频通道跟视频通道还没被创建
        if(baseEncoder==audioEncoder && audioTrackIndex == -1) {
            //音频格式改变
            audioFormat = format;
            //创建待媒体混合器的音频通道
            audioTrackIndex = muxer.addTrack(format);
        }else if(baseEncoder==videoEncoder && videoTrackIndex == -1) {
            //视频格式改变
            videoFormat = format;
            //创建待媒体混合器的视频通道
            videoTrackIndex = muxer.addTrack(format);
        }

        //所有编码器的轨道都已添加才开启muxer
        if((audioEncoder != null && audioTrackIndex == -1) || (videoEncoder != null && videoTrackIndex == -1))
            return;

        //开启muxer
        muxer.start();
        // Reached only when each existing encoder has a track; both the drain loops and
        // onEncodedBuffer read this flag to decide whether to continue decoding or write samples.
        muxerStarted = true;
    }
}
