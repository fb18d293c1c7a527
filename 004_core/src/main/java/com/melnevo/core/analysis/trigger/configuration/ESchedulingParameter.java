/*
 * Names the scheduling parameters a trigger can carry, pairing each string key with the Java type
 * of its value, and resolves a key back to its constant.
 */
package com.melnevo.core.analysis.trigger.configuration;

import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;

import java.time.Duration;

import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public enum ESchedulingParameter {

	MAX_DELTA_SIZE("maxDeltaSize", Integer.class),
	PERIOD("period", Duration.class),
	WARM_UP_ITERATIONS("warmup", Integer.class),
	CONCURRENCY("concurrency", ETriggerConcurrency.class),
	COST("cost", ETriggerCost.class),
	RUN_TO_EXHAUSTION("runToExhaustion", Boolean.class),
	LOW_PRIO("lowPrio", Boolean.class),
	CANCELABLE("cancelable", Boolean.class),
	RUN_POST_BUILD_COMPLETENESS("runPostBuildCompleteness", Boolean.class),
	/** The rate-limited remote resource the trigger accesses. */
	REMOTE_RESOURCE("remoteResource", RateLimitableResource.class);

	private final String parameterName;
	/**
	 * The class of the value this parameter takes, such as Duration for PERIOD or Boolean for
	 * LOW_PRIO.
	 */
	private final Class<?> parameterType;

	ESchedulingParameter(String parameterName, Class<?> parameterType) {
		this.parameterName = parameterName;
		this.parameterType = parameterType;
	}

	public String getParameterName() {
		return parameterName;
	}

	public Class<?> getParameterType() {
		return parameterType;
	}

	/**
	 * Scans every constant in declaration order and compares keys exactly and case-sensitively, so
	 * "warmup" yields WARM_UP_ITERATIONS while "WARMUP", an unknown key or null yields null.
	 */
	public static ESchedulingParameter getParameter(String parameterName) {
		for (ESchedulingParameter value : values()) {
			if (value.parameterName.equals(parameterName)) {
				return value;
			}
		}
		return null;
	}

}
