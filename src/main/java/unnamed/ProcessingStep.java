/*
 * Lifecycle of a background job: prepare, process only if prepared, then release.
 */
package unnamed;

import java.io.IOException;

public interface ProcessingStep
{
	public boolean prepare() throws IOException;
	public void process() throws Exception;
	public void release() throws Exception;
}
