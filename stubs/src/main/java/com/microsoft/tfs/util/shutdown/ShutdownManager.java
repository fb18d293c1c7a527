// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.util.shutdown;

/** Shuts down the state the library shares between connections. */
public class ShutdownManager {

	private static final ShutdownManager INSTANCE = new ShutdownManager();

	private int shutdownCount = 0;

	private ShutdownManager() {
		// only INSTANCE
	}

	/** Returns the only instance. */
	public static ShutdownManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Shuts the shared state down. The library starts again when a connection is opened
	 * afterwards, so this may be called more than once. The stand-in shares no threads or caches
	 * between connections, so it only counts the shutdowns.
	 */
	public synchronized void shutdown() {
		shutdownCount++;
	}
}
