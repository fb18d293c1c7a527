package com.melnevo.core.shutdown;

/**
 * A thread that executes as long as a shutdown didn't start on the server.
 */
public abstract class ShutdownManagerAwareThread extends Thread {

	/** If this is set to false the thread should exit */
	private boolean running = true;

	@Override
	public void run() {
		// Shutdown is checked only before each iteration, so a running loop() call is never
		// interrupted; loop() must return regularly for the thread to end.
		while (running) {
			if (ShutdownManager.getInstance().isShutdownStarted()) {
				return;
			}
			loop();
		}
	}

	/**
	 * Prepare exiting of the thread
	 */
	public void prepareExit() {
		running = false;
	}

	/**
	 * The actual loop that should be executed until the shutdown started or
	 * {@link #prepareExit()} was called.
	 */
	protected abstract void loop();

}
