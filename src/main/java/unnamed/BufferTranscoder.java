package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
Runs the remaining bytes of a buffer through StreamEncoder and returns the output in a new buffer with the same byte order
*/
public class BufferTranscoder
{
	public static ByteBuffer transcode(ByteBuffer input, int sourceRate, int destRate, int channels, int frameSize)
	{
		ByteBufferInputStream inputStream = new ByteBufferInputStream(input);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(8192);
		ByteBuffer result = null;
		try
		{
			// The constructor alone performs the conversion. The input's remaining byte count is
			// passed as the length, and frameSize is passed twice.
			new StreamEncoder(inputStream, outputStream, sourceRate, destRate, frameSize, frameSize, channels, input.limit() - input.position(), 0.0, 0, true);
			result = ByteBuffer.allocate(outputStream.size());
			result.order(input.order());
			result.put(outputStream.toByteArray());
			result.flip();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Null when StreamEncoder throws IOException.
		return result;
	}
}
