package com.melnevo.core.startup;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton to track whether the server has completed its startup phase.
 */
public class ServerStartupState {

	/**
	 * Created eagerly during class initialization, so every caller shares this one instance with
	 * no lazy-init race.
	 */
	private static final ServerStartupState INSTANCE = new ServerStartupState();

	/**
	 * AtomicBoolean makes the flag visible across threads without locking; it only ever moves from
	 * false to true, so calling markStartupComplete again changes nothing.
	 */
	private final AtomicBoolean startupComplete = new AtomicBoolean(false);

	private ServerStartupState() {
	}

	public static ServerStartupState getInstance() {
		return INSTANCE;
	}

	/** Returns true if the server has completed its startup phase. */
	public boolean isStartupComplete() {
		return startupComplete.get();
	}

	/** Marks the server as having completed startup. */
	public void markStartupComplete() {
		startupComplete.set(true);
	}
}
