package com.melnevo.core.shutdown;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Utility for blocking the shutdown during sensitive actions. */
public class ShutdownLock {

	private boolean inNoShutdownRegion = false;

	/**
	 * Package-private so that locks are only created through ShutdownManager.obtainShutdownLock,
	 * which registers them for the shutdown wait.
	 */
	ShutdownLock() {
	}

	/**
	 * Enters a region where shutdown is not allowed. Fails if the shutdown has
	 * already started. May not be invoked while already inside the
	 * no-shutdown region.
	 * 
	 * @return true if it was possible to enter the no-shutdown region, or
	 *         false if shutdown started instead
	 */
	public synchronized boolean enterNoShutdownRegion() {
		CCSMAssert.isFalse(inNoShutdownRegion, "May not enter no-shutdown region twice.");
		// Once shutdown has started, entering is refused and the caller gets false instead of a
		// region, so it must not run its sensitive action.
		if (ShutdownManager.getInstance().isShutdownStarted()) {
			return false;
		}
		inNoShutdownRegion = true;
		return true;
	}

	/**
	 * Exits the no-shutdown lock, allowing further shutdown phases to proceed.
	 * May only be invoked after having entered the no-shutdown region.
	 */
	public synchronized void exitNoShutdownRegion() {
		// Each exit must pair with a successful enter; exiting after a refused enter fails this
		// assertion.
		CCSMAssert.isTrue(inNoShutdownRegion, "May not exit no-shutdown region without entering it.");
		inNoShutdownRegion = false;
	}

	/** Returns true if this shutdown lock has locked up the shutdown manager */
	public synchronized boolean isInNoShutdownRegion() {
		return inNoShutdownRegion;
	}
}
