package com.melnevo.core.runtime.impl.performance;

/**
 * An empty thread memory monitor which does nothing
 * and returns dummy data.
 */
public class EmptyThreadMemoryMonitor implements IThreadMemoryMonitor {

	/**
	 * Recording is a no-op, so getMaxMemoryBytes always reports zero.
	 */
	@Override
	public void startRecording(long threadId) {
		// Do nothing
	}

	@Override
	public long getMaxMemoryBytes(long threadId) {
		// Zero is returned for every thread because nothing is recorded.
		return 0;
	}
}
