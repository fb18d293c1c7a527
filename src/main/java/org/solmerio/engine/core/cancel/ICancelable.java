package org.solmerio.engine.core.cancel;

/**
 * An operation that can be canceled from another thread. The operation itself checks {@link #isCanceled()} (or calls
 * {@link #verifyNotCanceled()}) at suitable points and stops its work once canceled.
 */
public interface ICancelable {

	/**
	 * Requests cancellation of the operation.
	 *
	 * @param interrupt
	 *            whether threads running the operation should also be interrupted.
	 */
	void cancel(boolean interrupt);

	/** Returns whether cancellation has been requested. */
	boolean isCanceled();

	/**
	 * Throws an {@link ExecutionCanceledException} if cancellation has been requested.
	 */
	default void verifyNotCanceled() throws ExecutionCanceledException {
		if (isCanceled()) {
			throw new ExecutionCanceledException();
		}
	}

	/** Returns a cancelable that is never canceled and ignores cancellation requests. */
	static ICancelable neverCanceled() {
		return NeverCanceled.INSTANCE;
	}

	/** The {@link ICancelable} returned by {@link #neverCanceled()}. */
	enum NeverCanceled implements ICancelable {

		/** The single instance. */
		INSTANCE;

		/** {@inheritDoc} */
		@Override
		public void cancel(boolean interrupt) {
			// cancellation requests are ignored
		}

		/** {@inheritDoc} */
		@Override
		public boolean isCanceled() {
			return false;
		}
	}
}
