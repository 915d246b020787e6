package unnamed;

/**
 * Receives the progress, 0 to 100, of a ProcessingStep.
 */
public interface ProgressListener
{
	public void onProgress(Object source, int progress);
}
