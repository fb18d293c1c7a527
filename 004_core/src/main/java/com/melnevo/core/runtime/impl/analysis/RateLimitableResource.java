package com.melnevo.core.runtime.impl.analysis;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Identifies a resource in an external system which is targeted by a job and potentially rate-limited.
 */
@IndexValueClass
public record RateLimitableResource(
		String identifier
) implements Serializable {
	/**
	 * The record joins the serialized form of JobDescriptor, so its fields and this id have to
	 * stay compatible with already stored values.
	 */
	private static final long serialVersionUID = 1L;
}
