package org.solmerio.lib.commons.concurrent;

/**
 * A {@link Runnable} with a priority, for executors that run pending tasks with a higher priority first.
 */
public interface IPriorityRunnable extends Runnable {

	/** Returns the priority of this task; tasks with a larger value are preferred. */
	int getPriority();

	/** Returns a {@link IPriorityRunnable} that runs the given runnable with the given priority. */
	static IPriorityRunnable of(Runnable runnable, int priority) {
		return new IPriorityRunnable() {

			@Override
			public void run() {
				runnable.run();
			}

			@Override
			public int getPriority() {
				return priority;
			}
		};
	}
}
