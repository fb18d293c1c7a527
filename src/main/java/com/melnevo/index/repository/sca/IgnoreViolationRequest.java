package com.melnevo.index.repository.sca;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.blacklisting.EFindingBlacklistType;

import java.io.Serializable;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A request to ignore composition violations, and the filters of the resulting {@link IgnoreViolationRule}. A filter
 * that is {@code null} or empty matches every violation.
 *
 * @param tsAccountIdentifier the Melnevo account of the analysis tool the violations come from.
 * @param flaggingType        how the violations are flagged, e.g. as false positive.
 * @param notes               the rationale for ignoring the violations.
 * @param components          the components whose violations are ignored; an empty version means all versions.
 * @param build               the build whose violations are ignored; an empty version means all versions.
 * @param xrayIssueId         the vulnerability (issue id) whose violations are ignored.
 * @param xrayWatchName       the watch whose violations are ignored.
 * @param externalProjectKey  the key of the tool's project the rule belongs to.
 */
@IndexValueClass(containedInBackup = true)
public record IgnoreViolationRequest(@JsonProperty("tsAccountIdentifier") String tsAccountIdentifier,
		@JsonProperty("flaggingType") @Nullable EFindingBlacklistType flaggingType,
		@JsonProperty("notes") String notes, @JsonProperty("components") List<NameWithVersion> components,
		@JsonProperty("build") @Nullable NameWithVersion build,
		@JsonProperty("xrayIssueId") @Nullable String xrayIssueId,
		@JsonProperty("xrayWatchName") @Nullable String xrayWatchName,
		@JsonProperty("externalProjectKey") @Nullable String externalProjectKey) implements Serializable {

	/** Treats missing components as no component filter. */
	public IgnoreViolationRequest {
		components = CollectionUtils.emptyIfNull(components);
	}
}
