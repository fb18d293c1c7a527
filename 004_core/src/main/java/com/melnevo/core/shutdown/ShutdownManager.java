package com.melnevo.core.shutdown;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.concurrent.ThreadUtils;

/**
 * Allows to have some clean up code executed before the Melnevo server shuts down
 */
public class ShutdownManager {

	/** Maximum time to wait for shutdown locks to be released. */
	private static final int MAX_SHUTDOWN_DELAY_MILLIS = 5000;

	/** Time interval in which to check if shutdown locks were released. */
	private static final int SHUTDOWN_WAIT_DELAY_MILLIS = 100;

	/** The singleton instance. */
	private static ShutdownManager instance;

	/** Flag indicating that the shutdown started. */
	private boolean shutdownStarted = false;

	/**
	 * List of runnables to execute during the shutdown. The hooks will be
	 * invoked in reverse order in which they were added to this instance.
	 */
	private final List<Runnable> shutdownHooks = new ArrayList<>();

	/**
	 * List of all {@link ShutdownLock}s that prevent shutting down Melnevo
	 * while held by a thread.
	 */
	private final List<WeakReference<ShutdownLock>> shutdownLocks = new ArrayList<>();

	/**
	 * Constructor; hidden for singleton construction.
	 */
	private ShutdownManager() {
		// Run the shutdown logic also when the JVM shuts down
		Runtime.getRuntime().addShutdownHook(new Thread(this::prepareShutdown));
	}

	/** Returns the singleton instance. Allocates it the first time. */
	public static synchronized ShutdownManager getInstance() {
		// Creation happens under the class monitor, so only one instance exists and the JVM hook
		// is registered only once.
		if (instance == null) {
			instance = new ShutdownManager();
		}
		return instance;
	}

	/** @see #shutdown(int) */
	public void shutdown() {
		shutdown(0);
	}

	/**
	 * Initiates a shutdown of Melnevo with a given exit code. This may be
	 * called from any thread and returns immediately. The shutdown runs in a
	 * separate thread, waits (up to a maximum delay) until all shutdown locks
	 * have been freed and then invokes all shutdown hooks before the system is
	 * shutdown.
	 */
	public void shutdown(int exitCode) {
		// Runs in a new thread so the caller returns at once. System.exit here also starts the JVM
		// hook, which then finds shutdownStarted set and returns false without repeating the work.
		new Thread(() -> {
			if (prepareShutdown()) {
				System.exit(exitCode);
			}
		}).start();
	}

	/**
	 * Implements the actual shutdown logic. Returns true when Melnevo is now
	 * actually shutting down or false if in fact {@link #prepareShutdown()}
	 * was already called before.
	 */
	private boolean prepareShutdown() {
		// Test-and-set under the monitor ensures locks are waited for and hooks run at most once,
		// whether triggered by shutdown() or by the JVM hook.
		synchronized (this) {
			if (shutdownStarted) {
				return false;
			}
			shutdownStarted = true;
		}

		LoggingUtils.OPERATIONS_LOGGER.info("Shutdown of Melnevo requested!");
		waitForShutdownLocks();
		runShutdownHooks();

		return true;
	}

	/**
	 * Wait until all {@link ShutdownLock}s have been unlocked, but at most
	 * {@link #MAX_SHUTDOWN_DELAY_MILLIS}.
	 * 
	 * @see ShutdownLock
	 */
	private void waitForShutdownLocks() {
		long maxTime = System.currentTimeMillis() + MAX_SHUTDOWN_DELAY_MILLIS;
		List<ShutdownLock> remainingLocks = new ArrayList<>();

		// Locks that are already garbage-collected or not inside a region are skipped. Only weak
		// references are held, so a lock dropped by its owner never blocks shutdown.
		for (WeakReference<ShutdownLock> lockReference : shutdownLocks) {
			ShutdownLock lock = lockReference.get();
			if (lock != null && lock.isInNoShutdownRegion()) {
				remainingLocks.add(lock);
			}
		}

		// Polls every 100 ms until all collected locks are released or 5000 ms have passed; after
		// the deadline, hooks run even while locks are still held.
		while (!remainingLocks.isEmpty() && (System.currentTimeMillis() < maxTime)) {
			ThreadUtils.sleep(SHUTDOWN_WAIT_DELAY_MILLIS);

			remainingLocks = CollectionUtils.filter(remainingLocks, ShutdownLock::isInNoShutdownRegion);
		}
	}

	/** Executes all the shutdown hooks. */
	private void runShutdownHooks() {
		// Run hooks in reverse order of registration
		Collections.reverse(shutdownHooks);

		// Hooks registered last run first. A failing hook, even with an Error, is logged so that
		// the remaining hooks still run.
		for (Runnable shutdownHook : shutdownHooks) {
			try {
				shutdownHook.run();
			} catch (Throwable t) {
				LoggingUtils.OPERATIONS_LOGGER.error("Error in shutdown hook: " + t.getMessage(), t);
			}
		}
	}

	/**
	 * Obtains a {@link ShutdownLock}. Once this lock is acquired, the shutdown
	 * manager will block Melnevo's shutdown until it is unlocked again. Note
	 * that the {@link ShutdownLock} may only be held temporarily.
	 * 
	 * @see ShutdownLock
	 */
	public synchronized ShutdownLock obtainShutdownLock() {
		// The manager keeps only a weak reference, so the caller must hold the lock for as long as
		// it needs protection.
		ShutdownLock lock = new ShutdownLock();
		shutdownLocks.add(new WeakReference<>(lock));
		return lock;
	}

	/** Returns whether a shutdown process is currently running. */
	public synchronized boolean isShutdownStarted() {
		return shutdownStarted;
	}

	/** Adds a new shutdown hook */
	public void addShutdownHook(Runnable runnable) {
		shutdownHooks.add(runnable);
	}
}
