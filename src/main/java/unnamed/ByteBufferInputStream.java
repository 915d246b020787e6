/*
 * Presents a ByteBuffer as an InputStream by reading from a private duplicate, so the caller's
 * buffer keeps its own position and limit while read, mark, reset and skip all move the duplicate.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class ByteBufferInputStream extends InputStream
{
	private ByteBuffer buffer = null;
	
	public ByteBufferInputStream(ByteBuffer source)
	{
		// duplicate shares the bytes but has its own position, limit and mark; a null source
		// leaves the stream with nothing to read.
		if(source != null)
			buffer = source.duplicate();
	}
	
	@Override
	public int available() throws IOException
	{
		if(buffer != null)
			return buffer.limit() - buffer.position();
		return super.available();
	}

	// Marks the current position; the whole buffer stays readable, so readLimit is not needed
	@Override
	public void mark(int readLimit)
	{
		if(buffer != null)
		{
			buffer.mark();
		}
	}

	@Override
	public boolean markSupported()
	{
		return true;
	}

	@Override
	public int read() throws IOException
	{
		// Masking turns a signed byte into 0..255, so a 0xFF byte reads as 255 and only -1 signals
		// the end.
		if(buffer != null && buffer.hasRemaining())
			return buffer.get() & 0xFF;
		return -1;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		int numRead = 0;
		if(this.buffer != null)
		{
			// Clamps to the remaining bytes. At the end of the buffer this returns -1.
			if(length > 0 && !this.buffer.hasRemaining())
				return -1;
			if(length > this.buffer.limit() - this.buffer.position())
				length = this.buffer.limit() - this.buffer.position();
			this.buffer.get(buffer, offset, length);
			numRead = length;
		}
		return numRead;
	}

	@Override
	public synchronized void reset() throws IOException
	{
		// ByteBuffer.reset throws InvalidMarkException if mark was never called.
		if(buffer != null)
			buffer.reset();
	}

	@Override
	public long skip(long byteCount) throws IOException
	{
		if(buffer != null && byteCount > 0)
		{
			if (byteCount <= this.buffer.limit() - this.buffer.position())
			{
				buffer.position(buffer.position() + (int)byteCount);
			}
			else
			{
				// Clamps to what is left: with 10 bytes remaining, skip(25) moves to the limit and
				// returns 10.
				byteCount = buffer.limit() - buffer.position();
				buffer.position(buffer.limit());
			}
			return byteCount;
		}
		return 0;
	}
}
