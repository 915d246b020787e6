package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.util.Random;

/**
 * Sample-rate converter for interleaved PCM: a Kaiser-windowed sinc low-pass interpolator. The
 * constructor does the whole conversion: it reads lengthBytes from in and writes the converted
 * samples to out. Samples of 1 byte are unsigned 8-bit, wider ones signed, in the platform's byte
 * order, which is the order MediaCodec hands PCM in.
 */
public class StreamEncoder
{
	// Half the filter length, in input samples at full bandwidth.
	private static final int HALF_TAPS = 16;
	// Kaiser window shape, about 90 dB of stop-band rejection.
	private static final double BETA = 9.0;
	private static final boolean LITTLE_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;

	/**
	 * attenuationDb lowers the level (0 keeps it); dither adds triangular noise of that many
	 * least significant bits (0 adds none); twoPass scales the whole result down if it would clip,
	 * where otherwise clipping samples are clamped.
	 */
	public StreamEncoder(InputStream in, OutputStream out, int inRate, int outRate, int inBytesPerSample,
			int outBytesPerSample, int channels, int lengthBytes, double attenuationDb, int dither, boolean twoPass)
			throws IOException
	{
		byte[] input = readFully(in, lengthBytes);
		int inFrames = input.length / (inBytesPerSample * channels);
		int outFrames = (int) ((long) inFrames * outRate / inRate);
		double[] samples = new double[inFrames * channels];
		for (int i = 0; i < samples.length; i++)
			samples[i] = decode(input, i * inBytesPerSample, inBytesPerSample);

		// Below the lower of the two Nyquist frequencies, as a fraction of the input's.
		double cutoff = Math.min(1.0, (double) outRate / inRate);
		int halfWidth = (int) Math.ceil(HALF_TAPS / cutoff);
		double windowNorm = PiecewiseApproximation.evaluate(BETA);
		double gain = Math.pow(10.0, -attenuationDb / 20.0);
		double[] taps = new double[2 * halfWidth];
		double[] result = new double[outFrames * channels];
		double peak = 0;
		for (int n = 0; n < outFrames; n++)
		{
			double t = (double) n * inRate / outRate;
			int first = (int) Math.floor(t) - halfWidth + 1;
			double tapSum = 0;
			for (int j = 0; j < taps.length; j++)
			{
				double d = t - (first + j);
				double x = d / halfWidth;
				double window = Math.abs(x) < 1 ? PiecewiseApproximation.evaluate(BETA * Math.sqrt(1 - x * x)) / windowNorm : 0;
				taps[j] = cutoff * sinc(cutoff * d) * window;
				tapSum += taps[j];
			}
			for (int c = 0; c < channels; c++)
			{
				double sum = 0;
				for (int j = 0; j < taps.length; j++)
				{
					// The block's edge samples stand for what lies beyond it.
					int k = Math.max(0, Math.min(inFrames - 1, first + j));
					sum += taps[j] * samples[k * channels + c];
				}
				// Dividing by the taps' sum keeps a constant signal at its level exactly.
				double value = sum / tapSum * gain;
				result[n * channels + c] = value;
				peak = Math.max(peak, Math.abs(value));
			}
		}

		double fullScale = outBytesPerSample == 1 ? 128 : Math.pow(2, 8 * outBytesPerSample - 1);
		double largest = (fullScale - 1) / fullScale;
		if (twoPass && peak > largest)
		{
			for (int i = 0; i < result.length; i++)
				result[i] *= largest / peak;
		}
		Random random = new Random();
		byte[] output = new byte[result.length * outBytesPerSample];
		for (int i = 0; i < result.length; i++)
		{
			double value = result[i] * fullScale;
			if (dither != 0)
				value += (random.nextDouble() - random.nextDouble()) * dither;
			long quantized = Math.max((long) -fullScale, Math.min((long) fullScale - 1, Math.round(value)));
			encode(output, i * outBytesPerSample, outBytesPerSample, quantized);
		}
		out.write(output);
	}

	private static byte[] readFully(InputStream in, int length) throws IOException
	{
		byte[] buffer = new byte[length];
		int total = 0;
		int read;
		while (total < length && (read = in.read(buffer, total, length - total)) > 0)
			total += read;
		if (total == length)
			return buffer;
		byte[] shorter = new byte[total];
		System.arraycopy(buffer, 0, shorter, 0, total);
		return shorter;
	}

	private static double sinc(double x)
	{
		return x == 0 ? 1.0 : Math.sin(Math.PI * x) / (Math.PI * x);
	}

	// Reads one sample at offset as a value from -1 up to 1.
	private static double decode(byte[] data, int offset, int bytes)
	{
		if (bytes == 1)
			return ((data[offset] & 0xFF) - 128) / 128.0;
		long value = 0;
		for (int i = 0; i < bytes; i++)
			value |= (long) (data[offset + byteIndex(i, bytes)] & 0xFF) << (8 * i);
		// sign-extend from the sample's top bit
		value = value << (64 - 8 * bytes) >> (64 - 8 * bytes);
		return value / Math.pow(2, 8 * bytes - 1);
	}

	private static void encode(byte[] data, int offset, int bytes, long value)
	{
		if (bytes == 1)
		{
			data[offset] = (byte) (value + 128);
			return;
		}
		for (int i = 0; i < bytes; i++)
			data[offset + byteIndex(i, bytes)] = (byte) (value >> (8 * i));
	}

	// Where the byte of significance i (0 lowest) of a sample lies.
	private static int byteIndex(int i, int bytes)
	{
		return LITTLE_ENDIAN ? i : bytes - 1 - i;
	}
}
