/*
 * Checks StreamEncoder's sample-rate conversion on generated PCM. sine() builds interleaved sines,
 * convert() runs them through StreamEncoder into memory and turns the output back into doubles per
 * channel, and assertTone measures frequency and level. The two-pass test compares clamped and
 * scaled conversions of a square wave that overshoots full scale when filtered.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StreamEncoderTest {

    /** Interleaved PCM of one sine per channel, amplitude as a fraction of full scale. */
    private static byte[] sine(int rate, int frames, int bytesPerSample, double amplitude, double... hz) {
        // Native byte order is used here and in convert, so the bytes are read back in the order
        // they were written.
        ByteBuffer pcm = ByteBuffer.allocate(frames * hz.length * bytesPerSample).order(ByteOrder.nativeOrder());
        for (int i = 0; i < frames; i++) {
            for (double f : hz) {
                double value = amplitude * Math.sin(2 * Math.PI * f * i / rate);
                if (bytesPerSample == 1) {
                    // 8-bit PCM is unsigned, with 0 at 128, so ±127 spans 1 to 255.
                    pcm.put((byte) (Math.round(value * 127) + 128));
                } else {
                    pcm.putShort((short) Math.round(value * 32767));
                }
            }
        }
        return pcm.array();
    }

    private static double[][] convert(byte[] pcm, int inRate, int outRate, int bytesPerSample, int channels,
                                      boolean twoPass) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The conversion runs in the constructor; once it returns, out holds the whole result.
        new StreamEncoder(new ByteArrayInputStream(pcm), out, inRate, outRate, bytesPerSample, bytesPerSample,
                channels, pcm.length, 0.0, 0, twoPass);
        ByteBuffer result = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.nativeOrder());
        // Frames from bytes: 17640 bytes of mono 16-bit output are 8820 frames.
        int frames = result.remaining() / bytesPerSample / channels;
        double[][] samples = new double[channels][frames];
        for (int i = 0; i < frames; i++) {
            for (int c = 0; c < channels; c++) {
                // 8-bit values are centred on 128, and 16-bit ones are divided by 32768, so both
                // map into [-1, 1).
                samples[c][i] = bytesPerSample == 1 ? ((result.get() & 0xFF) - 128) / 128.0 : result.getShort() / 32768.0;
            }
        }
        return samples;
    }

    /** Frequency from the zero crossings and RMS level, over the middle half. */
    private static void assertTone(double[] samples, int rate, double hz, double rms) {
        // Only the middle half is measured, leaving out the output's first and last quarters.
        int from = samples.length / 4;
        int to = 3 * samples.length / 4;
        int crossings = 0;
        double sum = 0;
        for (int i = from; i < to; i++) {
            if ((samples[i] < 0) != (samples[i + 1] < 0)) {
                crossings++;
            }
            sum += samples[i] * samples[i];
        }
        // Each sine period crosses zero twice: 1000 Hz over 4410 samples at 44100 Hz (0.1 s) gives
        // about 200 crossings, with 2% tolerance.
        assertEquals(hz, crossings / 2.0 / ((to - from) / (double) rate), hz * 0.02);
        // A sine's RMS is its amplitude over √2, checked within 3%.
        assertEquals(rms, Math.sqrt(sum / (to - from)), rms * 0.03);
    }

    @Test
    public void upsamplingMonoKeepsFrequencyLevelAndLength() throws Exception {
        double[][] out = convert(sine(22050, 4410, 2, 0.5, 1000), 22050, 44100, 2, 1, true);
        // Doubling the rate doubles the length: 4410 frames become 8820.
        assertEquals(8820, out[0].length);
        assertTone(out[0], 44100, 1000, 0.5 / Math.sqrt(2));
    }

    @Test
    public void downsamplingStereoEightBitKeepsEachChannel() throws Exception {
        double[][] out = convert(sine(48000, 4800, 1, 0.8, 440, 2000), 48000, 44100, 1, 2, true);
        // 0.1 s at 48000 Hz (4800 frames) becomes 4410 frames at 44100 Hz, and each channel keeps
        // its own tone.
        assertEquals(4410, out[0].length);
        assertTone(out[0], 44100, 440, 0.8 / Math.sqrt(2));
        assertTone(out[1], 44100, 2000, 0.8 / Math.sqrt(2));
    }

    @Test
    public void twoPassScalesAFullScaleInputDownInsteadOfClipping() throws Exception {
        // a full-scale square wave overshoots when filtered
        double[] clamped = convert(square(32767), 22050, 44100, 2, 1, false)[0];
        double[] scaled = convert(square(32767), 22050, 44100, 2, 1, true)[0];
        // Without the second pass, more than 20 samples are clamped at full scale; with it, at
        // most 2 reach it.
        assertTrue(countAtFullScale(clamped) > 20);
        assertTrue(countAtFullScale(scaled) <= 2);
        // the shape stays that of the same wave at half level, which does not clip
        double[] half = convert(square(16383), 22050, 44100, 2, 1, true)[0];
        // The gain between the full-level and half-level runs stays below 2, the input ratio,
        // because the full-level run was scaled down.
        double gain = scaled[1025] / half[1025];
        assertTrue(gain > 1.2 && gain < 2.0);
        for (int i = 0; i < half.length; i++) {
            // Every sample matches the half-level run times one gain, so the second pass scales
            // the whole signal by a single factor.
            assertEquals(gain * half[i], scaled[i], 3e-4);
        }
    }

    private static byte[] square(int level) {
        ByteBuffer square = ByteBuffer.allocate(2 * 2000).order(ByteOrder.nativeOrder());
        for (int i = 0; i < 2000; i++) {
            // Alternating runs of 50 samples; the low side is -level - 1, so 32767 gives -32768
            // and the wave uses the full 16-bit range.
            square.putShort((short) ((i / 50) % 2 == 0 ? level : -level - 1));
        }
        return square.array();
    }

    private static int countAtFullScale(double[] samples) {
        int count = 0;
        for (double s : samples) {
            // The largest and smallest 16-bit values after convert's division by 32768.
            if (s >= 32767 / 32768.0 || s <= -1.0) {
                count++;
            }
        }
        return count;
    }
}
