/*
 * Record that defines a test gap portfolio column by its id, title, assessment type and a flag for
 * hiding unchanged methods, each serialized to JSON under its component name.
 */
package com.melnevo.index.portfolio.test_gap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.PortfolioOverviewColumn;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;

import java.io.Serial;
import java.util.UUID;

import org.solmerio.lib.commons.test.IndexValueClass;

/** Test gap portfolio column definition. */
@IndexValueClass(containedInBackup = true)
public record TestGapColumn(
		@JsonProperty("id") UUID id,
		@JsonProperty("title") String title,
		@JsonProperty("assessmentType") ETgaAssessmentType assessmentType,
		@JsonProperty("hideUnchangedMethods") boolean hideUnchangedMethods) implements PortfolioOverviewColumn {

	@Serial
	private static final long serialVersionUID = 1L;

	@Override
	public PortfolioOverviewColumn withoutDisplayAttributes() {
		// Only the title is dropped, so two columns differing only in title yield copies that are
		// equal under record equality.
		return new TestGapColumn(id, "", assessmentType, hideUnchangedMethods);
	}

}
