package unnamed;

import android.media.MediaCodec;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Mixes two decoded PCM streams held in queue 0 and queue 1. Output samples keep the first
 * stream's buffers and timing.
 */
public class AudioMixer
{
	public class Sample
	{
		private ByteBuffer buffer = null;
		private MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		
		public Sample(ByteBuffer buffer, MediaCodec.BufferInfo info)
		{
			//copies the remaining bytes of the source buffer and its info
			this.buffer = ByteBuffer.allocate(buffer.limit() - buffer.position());
			this.buffer.order(buffer.order());
			this.buffer.put(buffer);
			this.buffer.flip();
			
			this.info.set(info.offset, info.size, info.presentationTimeUs, info.flags);
		}
		
		//-1, 0 or 1, treating timestamps less than 100 apart as equal
		public int compareTimestamp(Sample other)
		{
			int result = 0;
			// presentationTimeUs is in microseconds, so samples less than 0.1 ms apart count as
			// simultaneous.
			long subtractionResult = info.presentationTimeUs - other.info.presentationTimeUs;
			if(subtractionResult <= -100)
				result = -1;
			else if(subtractionResult >= 100)
				result = 1;
			return result;
		}
		
		public ByteBuffer getBuffer()
		{
			return buffer;
		}
		
		public MediaCodec.BufferInfo getInfo()
		{
			return info;
		}
	}
	
	/**
	 * 2 means 16-bit samples, which are read through ShortBuffer in the byte order copied from the
	 * source.
	 */
	private int sampleSize = 2;
	private int mixCount = 0;
	private Queue<Sample> firstQueue = new LinkedList<>();
	private Queue<Sample> secondQueue = new LinkedList<>();
	
	public Sample mix(boolean isSecondStreamFinished)
	{
		Sample firstNext = firstQueue.peek();
		Sample secondNext = secondQueue.peek();
		// Waits until the first stream has a sample and the second has one or has finished.
		if(firstNext == null || (secondNext == null && !isSecondStreamFinished))
			return null;
		
		//drop second stream samples that are older than the first stream sample
		while(secondNext != null)
		{
			int timestampComparison = firstNext.compareTimestamp(secondNext);
			// The first sample is earlier by at least 100 µs. The second sample is kept for a
			// later call, and the first goes out unmixed.
			if(timestampComparison == -1)
			{
				secondNext = null;
				break;
			}
			else if(timestampComparison == 0)
				break;
			else
			{
				secondQueue.poll();
				secondNext = secondQueue.peek();
			}
		}
		
		//average a matching second stream sample into the first stream sample
		if(secondNext != null)
		{
			ByteBuffer buffer1;
			ByteBuffer buffer2;
			
			if(sampleSize == 1)
			{
				buffer1 = firstNext.buffer.duplicate();
				buffer2 = secondNext.buffer.duplicate();
				// Averages in place into the first sample's buffer, e.g. 1000 and -200 give 400.
				// The loop runs over the shorter buffer, so a short last block of the second
				// stream mixes into the start of the first sample only.
				for(int i = 0; i < Math.min(buffer1.limit(), buffer2.limit()); ++i)
					buffer1.put(i, (byte)((buffer1.get(i) + buffer2.get(i)) / 2));
			}
			else if(sampleSize == 2)
			{
				ShortBuffer buffer1Short = firstNext.buffer.asShortBuffer().duplicate();
				ShortBuffer buffer2Short = secondNext.buffer.asShortBuffer().duplicate();
				for(int i = 0; i < Math.min(buffer1Short.limit(), buffer2Short.limit()); ++i)
					buffer1Short.put(i, (short)((buffer1Short.get(i) + buffer2Short.get(i)) / 2));
			}
			
			// A matched second-stream sample is used only once.
			secondQueue.poll();
		}
		return firstQueue.poll();
	}
	
	public boolean isEmpty(int index)
	{
		boolean empty = false;
		switch(index)
		{
			case 0:
				if(firstQueue.size() == 0)
					empty = true;
				break;
			case 1:
				if(secondQueue.size() == 0)
					empty = true;
				break;
		}
		return empty;
	}
	
	public boolean isFull(int index)
	{
		boolean full = false;
		switch(index)
		{
			case 0:
				// The cap of 5 is only reported. enqueue adds regardless.
				if(firstQueue.size() >= 5)
					full = true;
				break;
			case 1:
				if(secondQueue.size() >= 5)
					full = true;
				break;
		}
		return full;
	}
	
	public boolean enqueue(int index, ByteBuffer buffer, MediaCodec.BufferInfo info)
	{
		boolean result = true;
		switch (index)
		{
			case 0:
				firstQueue.add(new Sample(buffer, info));
				break;
			case 1:
				secondQueue.add(new Sample(buffer, info));
				break;
			default:
				result = false;
				break;
		}
		return result;
	}
}
