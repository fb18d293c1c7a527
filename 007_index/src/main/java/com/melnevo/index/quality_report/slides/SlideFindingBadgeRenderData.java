package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Render data of a finding badge, holding the finding counts to display in the
 * report.
 */
@IndexValueClass(containedInBackup = true)
public record SlideFindingBadgeRenderData(@JsonProperty int numberOfAddedFindings,
										  @JsonProperty int numberOfFindingsInChangedCode,
										  @JsonProperty int numberOfRemovedFindings) implements Serializable {
}
