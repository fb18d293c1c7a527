/*
 * Pairs one composition violation with its matching vulnerability, when one was found, and with
 * its exclusion state, when a rule excludes it.
 */
package com.melnevo.service.servicenow.software_composition;

import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.repository.sca.CompositionViolation;
import com.melnevo.index.repository.sca.CompositionVulnerability;

import org.jspecify.annotations.Nullable;

public record ServiceNowViolationItem(CompositionViolation violation, @Nullable CompositionVulnerability vulnerability,
									  @Nullable ExclusionState exclusionState) {

	record ExclusionState(EFindingBlacklistType flaggingType, boolean isPending) {
		String getHumanReadable() {
			// A pending exclusion reads as "Pending " followed by the type's readable name.
			return (isPending ? "Pending " : "") + flaggingType.getReadableName();
		}
	}
}
