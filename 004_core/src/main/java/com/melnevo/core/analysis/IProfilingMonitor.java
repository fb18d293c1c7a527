package com.melnevo.core.analysis;

/**
 * Callers bracket a profiled section with start and stop under the same key; EMPTY lets profiling
 * be turned off without null checks.
 */
public interface IProfilingMonitor {

	/** A {@link IProfilingMonitor} that does nothing. */
	IProfilingMonitor EMPTY = new IProfilingMonitor() {
		@Override
		public void startProfiling(String key) {
			// Nothing to do
		}

		@Override
		public void stopProfiling(String key) {
			// Nothing to do
		}
	};

	void startProfiling(String key);

	void stopProfiling(String key);

}
