package com.melnevo.service.framework.logging;

import jakarta.ws.rs.core.Response;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the error status codes that a service method answers as part of its normal operation (e.g.
 * {@code PRECONDITION_FAILED} while a result is not ready yet), so the server does not log them as errors.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface UncriticalStatusCode {

	/** The status codes that are no error of the method. */
	Response.Status[] value();
}
