package org.solmerio.lib.commons.lang;

/**
 * An {@link AutoCloseable} whose {@link #close()} throws no checked exception, so it can be used in
 * try-with-resources without a catch clause.
 */
@FunctionalInterface
public interface SilentAutoClosable extends AutoCloseable {

	@Override
	void close();

	/** Returns a closable that closes this one first and then the given one, even if closing this one fails. */
	default SilentAutoClosable andThen(SilentAutoClosable other) {
		return () -> {
			try {
				close();
			} finally {
				other.close();
			}
		};
	}

	/** Returns a closable that does nothing on {@link #close()}. */
	static SilentAutoClosable empty() {
		return () -> {
			// Nothing to close
		};
	}
}
