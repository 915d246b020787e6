/*
 * Replaces MediaExtractor's methods in Robolectric tests with an in-memory model: tests register
 * sources under a path or Uri string with addSource, each a list of Track objects holding parallel
 * lists of [time, flags] pairs and sample bytes. setDataSource looks the key up in the shared
 * static map, records it in opened and gives every track a cursor at 0. selectTrack fills a sorted
 * set of indices. Every sample query goes through current(), so advance and seekTo only move
 * cursors. setDataSource has to come first, since tracks and next are null until then.
 */
package unnamed;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Host stand-in for MediaExtractor (Robolectric's own has no sample times or seeking): sources
 * are registered by path or Uri string, each with tracks of timed samples. The selected tracks'
 * samples come out in time order.
 */
@Implements(MediaExtractor.class)
public class FakeMediaExtractor {
    /**
     * Samples are kept in the order added and times are never sorted or checked, so one track's
     * samples come out in that order.
     */
    public static class Track {
        final MediaFormat format;
        final List<long[]> timesAndFlags = new ArrayList<>();
        final List<byte[]> data = new ArrayList<>();

        public Track(MediaFormat format) {
            this.format = format;
        }

        /**
         * Any nonzero flag marks a sync sample for seekTo, and getSampleFlags hands this key-frame
         * flag back; returning this lets a test chain calls.
         */
        public Track sample(long timeUs, boolean sync, byte[] bytes) {
            timesAndFlags.add(new long[]{timeUs, sync ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0});
            data.add(bytes);
            return this;
        }
    }

    /**
     * Static and so shared by every instance and kept across tests; each read and write goes
     * through synchronized (sources), which also covers the adds to and clears of opened.
     */
    private static final Map<String, List<Track>> sources = new HashMap<>();
    public static final List<String> opened = new ArrayList<>();

    private List<Track> tracks;
    /**
     * Sorted ascending, so when two selected tracks have equal next times the lower index wins the
     * strict comparison in current().
     */
    private final TreeSet<Integer> selected = new TreeSet<>();
    /**
     * Cursor per track: the index of its next sample, where a value equal to the track's sample
     * count means the track is used up.
     */
    private int[] next;

    public static void addSource(String source, Track... tracks) {
        synchronized (sources) {
            // Registering the same key twice replaces the earlier tracks.
            sources.put(source, java.util.Arrays.asList(tracks));
        }
    }

    /**
     * Tests call this in set-up because both lists are static and outlive each test.
     */
    public static void reset() {
        synchronized (sources) {
            sources.clear();
            opened.clear();
        }
    }

    private void open(String source) throws IOException {
        synchronized (sources) {
            tracks = sources.get(source);
            // The key is recorded before the lookup, so an attempt on an unknown source still
            // shows up in opened.
            opened.add(source);
        }
        if (tracks == null) {
            throw new IOException("no such source: " + source);
        }
        next = new int[tracks.size()];
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        open(uri.toString());
    }

    @Implementation
    protected void setDataSource(String path) throws IOException {
        open(path);
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        // Hands out a copy, so a caller that changes the format leaves the registered one as it
        // was.
        return new MediaFormat(tracks.get(index).format);
    }

    @Implementation
    protected void selectTrack(int index) {
        // Selecting neither resets nor moves the track's cursor; unselecting and reselecting
        // resumes where it stopped.
        selected.add(index);
    }

    @Implementation
    protected void unselectTrack(int index) {
        selected.remove(index);
    }

    // the selected track whose next sample comes first, or -1 at the end
    private int current() {
        int best = -1;
        for (int track : selected) {
            // Used-up tracks are skipped, and the strict less-than keeps the earlier, lower-index
            // track on equal times.
            if (next[track] < tracks.get(track).data.size()
                    && (best < 0 || time(track) < time(best))) {
                best = track;
            }
        }
        return best;
    }

    private long time(int track) {
        return tracks.get(track).timesAndFlags.get(next[track])[0];
    }

    @Implementation
    protected long getSampleTime() {
        int track = current();
        // -1 means no selected track has a sample left.
        return track < 0 ? -1 : time(track);
    }

    @Implementation
    protected int getSampleTrackIndex() {
        return current();
    }

    @Implementation
    protected int getSampleFlags() {
        int track = current();
        // The flag is stored as a long and narrowed back; at the end the answer is 0.
        return track < 0 ? 0 : (int) tracks.get(track).timesAndFlags.get(next[track])[1];
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int track = current();
        if (track < 0) {
            return -1;
        }
        byte[] bytes = tracks.get(track).data.get(next[track]);
        // The buffer is cleared, filled from offset, then set to cover exactly the sample; a
        // buffer too small for offset plus the sample length throws on put.
        buffer.clear();
        buffer.position(offset);
        buffer.put(bytes);
        buffer.position(offset);
        buffer.limit(offset + bytes.length);
        return bytes.length;
    }

    @Implementation
    protected boolean advance() {
        int track = current();
        if (track >= 0) {
            // Only the track that supplied the current sample moves on.
            next[track]++;
        }
        // True while any selected track still has a sample.
        return current() >= 0;
    }

    /**
     * Every selected track moves to its sync sample closest to timeUs.
     */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        // mode is ignored. Example: sync video at 0, 300, 600 and 900 ms and timeUs 320 ms gives
        // 300 ms; audio at 10, 110, 210, 310 ms, all sync, gives 310 ms.
        for (int track : selected) {
            List<long[]> samples = tracks.get(track).timesAndFlags;
            // Starts at sample 0 even if it is not sync, and on equal distance the earlier sample
            // is kept.
            int best = 0;
            for (int i = 0; i < samples.size(); i++) {
                if (samples.get(i)[1] != 0
                        && Math.abs(samples.get(i)[0] - timeUs) < Math.abs(samples.get(best)[0] - timeUs)) {
                    best = i;
                }
            }
            next[track] = best;
        }
    }

    /**
     * Nothing to free; the registered tracks stay in sources for later opens.
     */
    @Implementation
    protected void release() {
    }
}
