package com.melnevo.index.repository.sca;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.blacklisting.FindingBlacklistEvent;

import java.io.Serializable;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A rule that ignores the composition violations matching its filters ({@link #ignoreFilters()}). Rules are either
 * created in Melnevo or imported from the analysis tool; imported rules carry the tool's rule id as their
 * {@link #id()}.
 *
 * @param tsCreatorUser       the Melnevo user who created the rule; {@code null} for imported rules.
 * @param id                  the id of the rule in Melnevo.
 * @param created             when the rule was created, as ISO-8601 or date string.
 * @param notes               the rationale of the rule.
 * @param expiresAt           when the rule expires, as ISO-8601 string; {@code null} if it does not.
 * @param ignoreFilters       the filters selecting the violations to ignore.
 * @param xrayRuleId          the id of the rule in Xray; {@code null} if it is not known there.
 * @param xrayProjectKey      the key of the Xray project the rule belongs to.
 * @param tsAccountIdentifier the Melnevo account of the tool the rule belongs to.
 * @param approvalState       the state of the rule in the approval workflow; {@code null} counts as in effect.
 */
@IndexValueClass(containedInBackup = true)
public record IgnoreViolationRule(@JsonProperty("tsCreatorUser") @Nullable String tsCreatorUser,
		@JsonProperty("id") String id, @JsonProperty("created") String created,
		@JsonProperty("notes") String notes, @JsonProperty("expiresAt") @Nullable String expiresAt,
		@JsonProperty("ignoreFilters") IgnoreViolationRequest ignoreFilters,
		@JsonProperty("xrayRuleId") @Nullable String xrayRuleId,
		@JsonProperty("xrayProjectKey") @Nullable String xrayProjectKey,
		@JsonProperty("tsAccountIdentifier") String tsAccountIdentifier,
		@JsonProperty("approvalState") @Nullable IgnoreRuleApprovalState approvalState) implements Serializable {

	/** The value that the analysis tool uses for "any version" in filters. */
	private static final String ANY_VERSION = "any";

	/**
	 * Whether the given violation falls under this rule: it must come from the rule's account and project, and match
	 * every filter that is set (vulnerability, watch, build and components). An expired rule matches nothing.
	 */
	public boolean matches(CompositionViolation violation) {
		if (isExpired()) {
			return false;
		}
		if (!matchesIfSet(tsAccountIdentifier, violation.tsAccountIdentifier)
				|| !matchesIfSet(xrayProjectKey, violation.externalProjectKey)
				|| !matchesIfSet(ignoreFilters.xrayIssueId(), violation.getVulnerabilityId())
				|| !matchesIfSet(ignoreFilters.xrayWatchName(), violation.watcherName)) {
			return false;
		}
		NameWithVersion build = ignoreFilters.build();
		if (build != null && !(build.name().equals(violation.getBuild().name())
				&& matchesVersion(build.version(), violation.getBuild().version()))) {
			return false;
		}
		// The rule applies if one of the violation's components is among the filtered components.
		return ignoreFilters.components().isEmpty() || violation.getComponents().stream()
				.anyMatch(component -> ignoreFilters.components().stream()
						.anyMatch(filter -> filter.name().equals(component.name())
								&& matchesVersion(filter.version(), component.version())));
	}

	/** A filter value that is not set matches every value. */
	private static boolean matchesIfSet(@Nullable String filterValue, @Nullable String value) {
		return StringUtils.isEmpty(filterValue) || filterValue.equals(value);
	}

	/** An empty version or "any" matches every version. */
	private static boolean matchesVersion(@Nullable String filterVersion, @Nullable String version) {
		return ANY_VERSION.equals(filterVersion) || matchesIfSet(filterVersion, version);
	}

	/** Whether the expiry date lies in the past; an expiry date that cannot be read is not taken as expired. */
	private boolean isExpired() {
		if (StringUtils.isEmpty(expiresAt)) {
			return false;
		}
		try {
			return Instant.parse(expiresAt).isBefore(Instant.now());
		} catch (DateTimeParseException e) {
			return false;
		}
	}

	/** Whether the rule waits for approval and thus does not yet take effect. */
	public boolean isPendingApproval() {
		return approvalState != null
				&& approvalState.state() == FindingBlacklistEvent.EExtendedBlacklistChangeType.PENDING_EXCLUSION;
	}

	/** Whether the rule was imported from Xray rather than created in Melnevo. */
	public boolean isImportedFromXray() {
		return Objects.equals(id, xrayRuleId);
	}

	/** Returns a copy of this rule with the given approval state. */
	public IgnoreViolationRule with(IgnoreRuleApprovalState newApprovalState) {
		return new IgnoreViolationRule(tsCreatorUser, id, created, notes, expiresAt, ignoreFilters, xrayRuleId,
				xrayProjectKey, tsAccountIdentifier, newApprovalState);
	}

	/** Returns a copy of this rule with the given id of the rule in Xray. */
	public IgnoreViolationRule withXrayRuleId(String newXrayRuleId) {
		return new IgnoreViolationRule(tsCreatorUser, id, created, notes, expiresAt, ignoreFilters, newXrayRuleId,
				xrayProjectKey, tsAccountIdentifier, approvalState);
	}
}
