/*
 * Static helpers that connect MediaExtractor tracks, MediaFormat objects and MediaCodec instances.
 * Track lookup walks the extractor's track formats and sorts them by MIME prefix. It either stops
 * at the first match or ranks the candidates with compareFormats, and the select and duration
 * helpers build on the first-match lookup. Codec creation pairs a format with a decoder chosen by
 * MIME type, or with the first listed encoder that findCodecInfo returns; for audio encoding the
 * format is first rebuilt with copyAudioFormat. The copy methods write selected keys from one
 * format onto another, and no state is kept between calls.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.text.TextUtils;

import java.io.IOException;

public class MediaCodecHelper {

    /**
     * Copies sample rate, channel count, bit rate and AAC profile, each only when the source has
     * that key, so keys already set on the destination stay as they are. A null on either side
     * makes the call a no-op.
     */
    public static void copyAudioParams(MediaFormat dstFormat, MediaFormat srcFormat) {
        if (dstFormat == null || srcFormat == null) {
            return;
        }
        if (srcFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
            dstFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, srcFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        }
        if (srcFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
            dstFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, srcFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        }
        if (srcFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
            dstFormat.setInteger(MediaFormat.KEY_BIT_RATE, srcFormat.getInteger(MediaFormat.KEY_BIT_RATE));
        }
        if (srcFormat.containsKey(MediaFormat.KEY_AAC_PROFILE)) {
            dstFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, srcFormat.getInteger(MediaFormat.KEY_AAC_PROFILE));
        }
    }

    /**
     * Builds a new audio format from the source's MIME type, sample rate and channel count, then
     * adds bit rate and AAC profile when present.
     */
    public static MediaFormat copyAudioFormat(MediaFormat srcFormat) {
        MediaFormat dstFormat = null;
        // Sample rate and channel count are required by createAudioFormat; if either is missing
        // the result is null, which createAudioCodec treats as "no encoder".
        if (srcFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE) && srcFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
            dstFormat = MediaFormat.createAudioFormat(
                    srcFormat.getString(MediaFormat.KEY_MIME),
                    srcFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                    srcFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            );
            if (srcFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
                dstFormat.setInteger(MediaFormat.KEY_BIT_RATE, srcFormat.getInteger(MediaFormat.KEY_BIT_RATE));
            }
            if (srcFormat.containsKey(MediaFormat.KEY_AAC_PROFILE)) {
                dstFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, srcFormat.getInteger(MediaFormat.KEY_AAC_PROFILE));
            }
        }
        return dstFormat;
    }

    /**
     * Writes the frame size, bit rate, frame rate and key-frame interval keys that the source has
     * onto the destination.
     */
    public static void copyVideoParams(MediaFormat dstFormat, MediaFormat srcFormat) {
        if (dstFormat == null || srcFormat == null) {
            return;
        }
        // With rotation 90 or 270, which the decoder applies as it renders to its surface, width
        // and height are written crossed: the destination width takes the source height and the
        // destination height takes the source width. Rotation 0, 180 or none copies them straight
        // across.
        if (srcFormat.containsKey(MediaFormat.KEY_ROTATION) && srcFormat.getInteger(MediaFormat.KEY_ROTATION) % 180 != 0) {
            if (srcFormat.containsKey(MediaFormat.KEY_WIDTH)) {
                dstFormat.setInteger(MediaFormat.KEY_WIDTH, srcFormat.getInteger(MediaFormat.KEY_HEIGHT));
            }
            if (srcFormat.containsKey(MediaFormat.KEY_HEIGHT)) {
                dstFormat.setInteger(MediaFormat.KEY_HEIGHT, srcFormat.getInteger(MediaFormat.KEY_WIDTH));
            }
        } else {
            if (srcFormat.containsKey(MediaFormat.KEY_WIDTH)) {
                dstFormat.setInteger(MediaFormat.KEY_WIDTH, srcFormat.getInteger(MediaFormat.KEY_WIDTH));
            }
            if (srcFormat.containsKey(MediaFormat.KEY_HEIGHT)) {
                dstFormat.setInteger(MediaFormat.KEY_HEIGHT, srcFormat.getInteger(MediaFormat.KEY_HEIGHT));
            }
        }
        if (srcFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
            dstFormat.setInteger(MediaFormat.KEY_BIT_RATE, srcFormat.getInteger(MediaFormat.KEY_BIT_RATE));
        }
        if (srcFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            dstFormat.setInteger(MediaFormat.KEY_FRAME_RATE, srcFormat.getInteger(MediaFormat.KEY_FRAME_RATE));
        }
        if (srcFormat.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL)) {
            dstFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, srcFormat.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
        }
    }

    /**
     * Orders two formats for track ranking: audio by channel count and then sample rate, video by
     * width and then height. It returns 1, 0 or -1 like a comparator.
     */
    public static int compareFormats(MediaFormat format1, MediaFormat format2) {
        int channelCount1 = 0, channelCount2 = 0;
        int sampleRate1 = 0, sampleRate2 = 0;
        int width1 = 0, width2 = 0;
        int height1 = 0, height2 = 0;

        // A null first argument sorts lowest, so the track search, which starts with a null best
        // format, always accepts its first candidate.
        if (format1 == null) {
            return -1;
        }
        if (format2 == null) {
            return 1;
        }

        // Only format1's MIME type picks the branch; format2's type is not checked. A key counts
        // only when both formats carry it, and otherwise both values stay 0 and tie.
        if (MediaCodecHelper.isAudioFormat(format1)) {
            if (format1.containsKey(MediaFormat.KEY_CHANNEL_COUNT) && format2.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                channelCount1 = format1.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                channelCount2 = format2.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            }
            if (format1.containsKey(MediaFormat.KEY_SAMPLE_RATE) && format2.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                sampleRate1 = format1.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                sampleRate2 = format2.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            }

            // Channels outrank sample rate. For example, 2 channels at 44100 Hz against 1 channel
            // at 48000 Hz returns 1 without looking at the rates.
            if (channelCount1 > channelCount2) {
                return 1;
            } else if (channelCount1 == channelCount2) {
                if (sampleRate1 > sampleRate2) {
                    return 1;
                } else if (sampleRate1 == sampleRate2) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        } else if (MediaCodecHelper.isVideoFormat(format1)) {
            if (format1.containsKey(MediaFormat.KEY_WIDTH) && format2.containsKey(MediaFormat.KEY_WIDTH)) {
                width1 = format1.getInteger(MediaFormat.KEY_WIDTH);
                width2 = format2.getInteger(MediaFormat.KEY_WIDTH);
            }
            if (format1.containsKey(MediaFormat.KEY_HEIGHT) && format2.containsKey(MediaFormat.KEY_HEIGHT)) {
                height1 = format1.getInteger(MediaFormat.KEY_HEIGHT);
                height2 = format2.getInteger(MediaFormat.KEY_HEIGHT);
            }

            if (width1 > width2) {
                return 1;
            } else if (width1 == width2) {
                if (height1 > height2) {
                    return 1;
                } else if (height1 == height2) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        }
        // Formats that are neither audio nor video always compare equal.
        return 0;
    }

    /**
     * Creates a codec for the extractor's first audio track, not the best-ranked one. It returns a
     * configured codec that has not been started, or null when there is no audio track, no
     * matching encoder, a missing rate or channel count, or an IOException. Other exceptions
     * propagate to the caller.
     */
    public static MediaCodec createAudioCodec(MediaExtractor mediaExtractor, boolean encoding) {
        MediaCodecInfo mediaCodecInfo;
        MediaCodec mediaCodec = null;
        MediaFormat inputFormat;
        MediaFormat outputFormat;
        String mimeType;
        int audioTrack = MediaCodecHelper.findAudioTrack(mediaExtractor, false);
        if (audioTrack >= 0) {
            inputFormat = mediaExtractor.getTrackFormat(audioTrack);
            mimeType = inputFormat.getString(MediaFormat.KEY_MIME);
            try {
                // An encoder is configured with the format rebuilt from the track, so it encodes
                // to the same MIME type, rate and channel count as the source.
                if (encoding) {
                    mediaCodecInfo = MediaCodecHelper.findCodecInfo(mimeType, true);
                    if (mediaCodecInfo != null) {
                        outputFormat = MediaCodecHelper.copyAudioFormat(inputFormat);
                        if (outputFormat != null) {
                            mediaCodec = MediaCodec.createByCodecName(mediaCodecInfo.getName());
                            mediaCodec.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                        }
                    }
                } else {
                    // A decoder takes the track format unchanged. No surface or crypto is passed,
                    // so decoded data arrives in output buffers.
                    mediaCodec = MediaCodec.createDecoderByType(mimeType);
                    mediaCodec.configure(inputFormat, null, null, 0);
                }
            } catch (IOException e) {
                // codec could not be created; null is returned
            }
        }
        return mediaCodec;
    }

    /**
     * Like createAudioCodec, but the caller supplies the format, which may be audio or video. The
     * result is configured but not started, and is null when the format is null, no encoder lists
     * the MIME type, or creation throws IOException.
     */
    public static MediaCodec createCodec(MediaFormat format, boolean encoding) {
        MediaCodecInfo mediaCodecInfo;
        MediaCodec mediaCodec = null;
        String mimeType;
        if (format != null) {
            mimeType = format.getString(MediaFormat.KEY_MIME);
            try {
                if (encoding) {
                    mediaCodecInfo = MediaCodecHelper.findCodecInfo(mimeType, true);
                    if (mediaCodecInfo != null) {
                        // The name is compared case-sensitively and exactly; every other encoder
                        // takes the format as given.
                        if (mediaCodecInfo.getName().equals("OMX.TI.DUCATI1.VIDEO.H264E")) {
                            // Pre-process frame width for OMX.TI.DUCATI1.VIDEO.H264E encoder
                            if (format.containsKey(MediaFormat.KEY_WIDTH)) {
                                int width = format.getInteger(MediaFormat.KEY_WIDTH);
                                // The low four bits are nonzero unless the width is a multiple of
                                // 16, and masking them off rounds down. For example, 1080 becomes
                                // 1072. The caller's format object is changed in place.
                                if ((width & 0xF) != 0) {
                                    width = (width & 0xFFFFFFF0);
                                    format.setInteger(MediaFormat.KEY_WIDTH, width);
                                }
                            }
                        }
                        mediaCodec = MediaCodec.createByCodecName(mediaCodecInfo.getName());
                        mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    }
                } else {
                    mediaCodec = MediaCodec.createDecoderByType(mimeType);
                    mediaCodec.configure(format, null, null, 0);
                }
            } catch (IOException e) {
                // codec could not be created; null is returned
            }
        }
        return mediaCodec;
    }

    /**
     * TextUtils.isEmpty covers both a null and an empty MIME string. The prefix test is
     * case-sensitive.
     */
    public static boolean isAudioFormat(MediaFormat format) {
        String mimeType = format.getString(MediaFormat.KEY_MIME);
        if (!TextUtils.isEmpty(mimeType)) {
            if (mimeType.startsWith("audio/")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isVideoFormat(MediaFormat format) {
        String mimeType = format.getString(MediaFormat.KEY_MIME);
        if (!TextUtils.isEmpty(mimeType)) {
            if (mimeType.startsWith("video/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a track index or -1. With select false it stops at the first audio track. With
     * select true it scans all tracks and keeps the highest-ranked one by compareFormats. The test
     * is strictly less than, so on a tie the earlier track wins. For example, tracks of 1, 2 and 2
     * channels at equal rates give index 1.
     */
    public static int findAudioTrack(MediaExtractor extractor, boolean select) {
        int numTracks = extractor.getTrackCount();
        int trackIndex = -1;
        boolean found = false;
        MediaFormat bestFormat = null;
        MediaFormat testFormat;
        for (int index = 0; index < numTracks; index++) {
            testFormat = extractor.getTrackFormat(index);
            if (MediaCodecHelper.isAudioFormat(testFormat)) {
                // The extractor is only read here; despite the flag name, no track is selected on
                // the extractor.
                if (select) {
                    if (compareFormats(bestFormat, testFormat) < 0) {
                        bestFormat = testFormat;
                        trackIndex = index;
                        found = true;
                    }
                } else {
                    trackIndex = index;
                    found = true;
                    break;
                }
            }
        }
        if (found) {
            return trackIndex;
        } else {
            return -1;
        }
    }

    /**
     * Same search as findAudioTrack for video tracks, ranked by width and then height when select
     * is true.
     */
    public static int findVideoTrack(MediaExtractor extractor, boolean select) {
        int numTracks = extractor.getTrackCount();
        int trackIndex = -1;
        boolean found = false;
        MediaFormat bestFormat = null;
        MediaFormat testFormat;
        for (int index = 0; index < numTracks; index++) {
            testFormat = extractor.getTrackFormat(index);
            if (MediaCodecHelper.isVideoFormat(testFormat)) {
                if (select) {
                    // With a 640-wide and then a 1280-wide track, the second compares higher and
                    // replaces the first.
                    if (compareFormats(bestFormat, testFormat) < 0) {
                        bestFormat = testFormat;
                        trackIndex = index;
                        found = true;
                    }
                } else {
                    trackIndex = index;
                    found = true;
                    break;
                }
            }
        }
        if (found) {
            return trackIndex;
        } else {
            return -1;
        }
    }

    /**
     * Reads the duration key, in microseconds, from the first video track. It returns 0 when there
     * is no video track or the key is absent, so 0 cannot be told apart from an unknown duration.
     */
    public static long getVideoDurationUs(MediaExtractor extractor) {
        int videoTrack = MediaCodecHelper.findVideoTrack(extractor, false);
        if (videoTrack >= 0) {
            MediaFormat format = extractor.getTrackFormat(videoTrack);
            if (format.containsKey(MediaFormat.KEY_DURATION)) {
                return format.getLong(MediaFormat.KEY_DURATION);
            }
        }
        return 0;
    }

    /**
     * Selects the first audio track on the extractor so later reads deliver its samples, and
     * returns its index. It returns -1 and selects nothing when no audio track exists.
     */
    public static int selectAudioTrack(MediaExtractor mediaExtractor) {
        int audioTrack = MediaCodecHelper.findAudioTrack(mediaExtractor, false);
        if (audioTrack >= 0) {
            mediaExtractor.selectTrack(audioTrack);
        }
        return audioTrack;
    }

    /**
     * Returns the first codec in platform list order that names the MIME type, compared ignoring
     * case, or null if none does.
     */
    public static MediaCodecInfo findCodecInfo(String mimeType, boolean encoder) {
        MediaCodecInfo mediaCodecInfo;
        MediaCodecInfo selectedCodecInfo = null;
        for (int i = 0, size = MediaCodecList.getCodecCount(); i < size; i++) {
            mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
            // With encoder false the filter is skipped, so decoders and encoders both match; with
            // true only encoders are considered.
            if (!encoder || mediaCodecInfo.isEncoder()) {
                String[] types = mediaCodecInfo.getSupportedTypes();
                for (int j = 0, length = types.length; j < length; j++) {
                    if (types[j].equalsIgnoreCase(mimeType)) {
                        selectedCodecInfo = mediaCodecInfo;
                        break;
                    }
                }
                if (selectedCodecInfo != null) {
                    break;
                }
            }
        }
        return selectedCodecInfo;
    }

    /**
     * Video counterpart of selectAudioTrack: it selects the first video track and returns its
     * index, or returns -1 and selects nothing.
     */
    public static int selectVideoTrack(MediaExtractor extractor) {
        int videoTrack = MediaCodecHelper.findVideoTrack(extractor, false);
        if (videoTrack >= 0) {
            extractor.selectTrack(videoTrack);
        }
        return videoTrack;
    }
}
