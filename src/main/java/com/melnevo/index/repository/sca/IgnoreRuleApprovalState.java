package com.melnevo.index.repository.sca;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.blacklisting.FindingBlacklistEvent;

import java.io.Serializable;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The state of an {@link IgnoreViolationRule} in the approval workflow for exclusions.
 *
 * @param state              the state: {@code EXCLUSION} for a rule in effect without review,
 *                           {@code PENDING_EXCLUSION} while it waits for a review, and {@code APPROVAL} or
 *                           {@code REJECTION} once a reviewer decided.
 * @param tsApprovalUser     the Melnevo user who approved or rejected the rule, if any.
 * @param approveOrDenyNotes the rationale of the approval or rejection, if any.
 * @param timestamp          when the rule was approved or rejected, in milliseconds since the epoch, if it was.
 */
@IndexValueClass(containedInBackup = true)
public record IgnoreRuleApprovalState(@JsonProperty("state") FindingBlacklistEvent.EExtendedBlacklistChangeType state,
		@JsonProperty("tsApprovalUser") @Nullable String tsApprovalUser,
		@JsonProperty("approveOrDenyNotes") @Nullable String approveOrDenyNotes,
		@JsonProperty("timestamp") @Nullable Long timestamp) implements Serializable {
}
