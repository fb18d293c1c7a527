package com.melnevo.service.software_composition;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.melnevo.index.repository.sca.IgnoreViolationRule;
import com.melnevo.index.repository.sca.ViolationWithProperties;

import org.jspecify.annotations.Nullable;

/**
 * Holds a Security violation and optional the rule that ignores this violation (if rule exists), as well as the
 * due_date in properties (if it exists).
 *
 * @see com.melnevo.index.repository.sca.jfrog.JFrogXrayIndex#getIgnoreRules()
 */
public record ViolationWithIgnoreRule(@JsonUnwrapped ViolationWithProperties violation,
									  @Nullable IgnoreViolationRule rule) {

	@JsonUnwrapped
	@Override
	public ViolationWithProperties violation() {
		return violation;
	}

}
