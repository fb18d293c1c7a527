package org.solmerio.lib.commons.error;

import com.google.common.base.Throwables;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Helpers for exceptions: walking the cause chain, combining exceptions and preparing stack traces for logging.
 */
public class ExceptionUtils {

	/** Number of stack frames kept at the top and at the bottom of a trimmed stack overflow trace. */
	private static final int STACK_OVERFLOW_FRAMES_KEPT_PER_END = 50;

	private ExceptionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns a stream of the given throwable followed by its causes (each throwable once, even if causes cycle). */
	public static Stream<Throwable> streamHierarchy(Throwable throwable) {
		return org.apache.commons.lang3.exception.ExceptionUtils.getThrowableList(throwable).stream();
	}

	/** Returns the message of the given throwable or, if it has none, of its first cause with a message. */
	public static Optional<String> getFirstNonNullCauseMessage(Throwable throwable) {
		return streamHierarchy(throwable).map(Throwable::getMessage).filter(Objects::nonNull).findFirst();
	}

	/** Returns the stack trace of the given throwable (including its causes) as printed by the JVM. */
	public static String getStacktraceAsString(Throwable throwable) {
		return Throwables.getStackTraceAsString(throwable);
	}

	/**
	 * Shortens the stack trace of the given stack overflow error in place to its top and bottom 50 frames, as the
	 * repeated frames of the recursion in between would only flood the log. The top shows the recursion, the bottom
	 * where it was entered.
	 */
	public static void trimStackOverFlowTrace(StackOverflowError error) {
		StackTraceElement[] stackTrace = error.getStackTrace();
		if (stackTrace.length <= 2 * STACK_OVERFLOW_FRAMES_KEPT_PER_END) {
			return;
		}
		StackTraceElement[] trimmed = Arrays.copyOf(stackTrace, 2 * STACK_OVERFLOW_FRAMES_KEPT_PER_END);
		System.arraycopy(stackTrace, stackTrace.length - STACK_OVERFLOW_FRAMES_KEPT_PER_END, trimmed,
				STACK_OVERFLOW_FRAMES_KEPT_PER_END, STACK_OVERFLOW_FRAMES_KEPT_PER_END);
		error.setStackTrace(trimmed);
	}

	/** Adds the second exception as suppressed to the first one and returns the first one. */
	public static <T extends Throwable> T withSuppressed(T exception, T suppressed) {
		exception.addSuppressed(suppressed);
		return exception;
	}

	/**
	 * Runs all given runnables, even if some of them fail. Afterwards, the first exception is thrown with all later
	 * ones added as suppressed.
	 */
	@SafeVarargs
	public static <E extends Exception> void runAllAndAddAsSuppressed(Class<E> exceptionType,
			RunnableWithException<? extends E>... runnables) throws E {
		Exception firstException = null;
		for (RunnableWithException<? extends E> runnable : runnables) {
			try {
				runnable.run();
			} catch (Exception e) {
				if (firstException == null) {
					firstException = e;
				} else {
					firstException.addSuppressed(e);
				}
			}
		}
		if (firstException != null) {
			Throwables.throwIfInstanceOf(firstException, exceptionType);
			Throwables.throwIfUnchecked(firstException);
			// Only reachable for runnables passed as raw types that throw another checked exception.
			throw new IllegalStateException(firstException);
		}
	}
}
