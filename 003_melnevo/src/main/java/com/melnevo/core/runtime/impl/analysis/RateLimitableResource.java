package com.melnevo.core.runtime.impl.analysis;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The remote API on which an {@link com.melnevo.core.runtime.impl.analysis.trigger.AnalysisTrigger} acts. This is
 * used to rate-limit outbound remote calls to a remote API. It can be used to represent a remote API (for instance
 * GitHub.com) or a specific instance (for instance a self-hosted GitLab).
 */
@IndexValueClass
public record RateLimitableResource(@JsonProperty String identifier) implements Serializable {

	/**
	 * Instances are serialized into index values, so field changes must keep serialized
	 * compatibility or raise this version.
	 */
	@Serial
	private static final long serialVersionUID = 1;
}
