package com.melnevo.service.framework.util;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.function.BiFunction;

import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Helpers for the legacy API endpoints, which delegate to the current services and answer as the legacy clients
 * expect: with plain text responses and with some error statuses of the current services mapped to others.
 */
public class LegacyApiUtils {

	/** The plain text with which legacy endpoints report a successful call. */
	private static final String SUCCESS = "success";

	private LegacyApiUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns an OK response with the given plain text. */
	public static Response plainText(String text) {
		return Response.ok(text, MediaType.TEXT_PLAIN_TYPE).build();
	}

	/** Returns an OK response with the plain text "success". */
	public static Response plainTextSuccess() {
		return plainText(SUCCESS);
	}

	/**
	 * Calls the service of the given class, obtained from the resource context, and answers with
	 * {@link #plainTextSuccess()}. Exceptions of the call are mapped by the given wrappers, in their order.
	 */
	@SafeVarargs
	public static <S, E extends Exception> Response apiCallWithSuccess(Class<S> serviceClass,
			ResourceContext resourceContext, ConsumerWithException<S, E> call, ExceptionWrapper<?, E>... wrappers)
			throws E {
		apiCallWithResult(serviceClass, resourceContext, service -> {
			call.accept(service);
			return null;
		}, wrappers);
		return plainTextSuccess();
	}

	/**
	 * Calls the service of the given class, obtained from the resource context, and returns the call's result.
	 * Exceptions of the call are mapped by the given wrappers, in their order.
	 */
	@SafeVarargs
	public static <S, R, E extends Exception> R apiCallWithResult(Class<S> serviceClass,
			ResourceContext resourceContext, FunctionWithException<S, R, E> call, ExceptionWrapper<?, E>... wrappers)
			throws E {
		S service = resourceContext.getResource(serviceClass);
		try {
			return call.apply(service);
		} catch (RuntimeException e) {
			RuntimeException mapped = e;
			for (ExceptionWrapper<?, E> wrapper : wrappers) {
				mapped = wrapper.map(mapped);
			}
			throw mapped;
		}
	}

	/** Returns a wrapper that reports a {@link NotFoundException} as {@link BadRequestException}. */
	public static <E extends Throwable> ExceptionWrapper<NotFoundException, E> wrapNotFoundInBadRequest() {
		return ExceptionWrapper.wrapRuntimeException(NotFoundException.class, BadRequestException::new);
	}

	/**
	 * Maps the exceptions of one type that a delegated call throws to the exceptions the legacy endpoint throws
	 * instead.
	 *
	 * @param <X> the type of the mapped exceptions.
	 * @param <E> the type of the checked exceptions of the delegated call.
	 */
	public static final class ExceptionWrapper<X extends RuntimeException, E extends Throwable> {

		/** The type of the mapped exceptions. */
		private final Class<X> exceptionClass;

		/** Creates the replacement from the message and the exception; may return the exception itself. */
		private final BiFunction<String, X, RuntimeException> mapping;

		private ExceptionWrapper(Class<X> exceptionClass, BiFunction<String, X, RuntimeException> mapping) {
			this.exceptionClass = exceptionClass;
			this.mapping = mapping;
		}

		/**
		 * Creates a wrapper that replaces exceptions of the given type by the exception the mapping creates from the
		 * exception's message and the exception.
		 */
		public static <X extends RuntimeException, E extends Throwable> ExceptionWrapper<X, E> wrapRuntimeException(
				Class<X> exceptionClass, BiFunction<String, X, RuntimeException> mapping) {
			return new ExceptionWrapper<>(exceptionClass, mapping);
		}

		/** Returns the replacement of the given exception, or the exception itself if it is not of the mapped type. */
		private RuntimeException map(RuntimeException exception) {
			if (!exceptionClass.isInstance(exception)) {
				return exception;
			}
			return mapping.apply(exception.getMessage(), exceptionClass.cast(exception));
		}
	}
}
