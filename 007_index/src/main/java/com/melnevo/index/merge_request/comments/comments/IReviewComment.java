package com.melnevo.index.merge_request.comments.comments;

import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Interface for the Melnevo review comments.
 */
public interface IReviewComment {

	/** Returns the assessment of the comment for visualization purposes */
	ETrafficLightColor getAssessment();

	/** Location where to place the comment */
	ElementLocation getLocation();

	/** Additional relevant locations that the comment refers to */
	List<ElementLocation> getSecondaryLocations();

	/** The text of the review comment */
	String getText();

	/** The text of the review comment in Markdown format */
	String getMarkdownText();

	/** URL link to Melnevo */
	String getMelnevoCommitDetailUrl();

	/** Category of this comment. */
	String getCategory();

	/**
	 * Value of the CQL group by clause, if {@link #isArchitectureReviewComment()} is <code>true</code>. Otherwise,
	 * this method is expected to return the constant {@link #NO_CATEGORY}.
	 */
	String getGroup();

	/**
	 * Empty string, returned by getGroup for comments that are not grouped by a CQL clause.
	 */
	String NO_CATEGORY = "";
	String TEST_GAP_CATEGORY = "Test Gaps";
	String COMMIT_ALERT_CATEGORY = "Commit Alerts";

	/** Line number to place the comment */
	default int getStartLine() {
		ElementLocation location = getLocation();
		if (location instanceof TextRegionLocation) {
			return ((TextRegionLocation) location).getRawStartLine();
		}
		// Locations without a text region, such as whole-file locations, are placed on line 1.
		return 1; // first line by default
	}

	/** true of the review comment is an architecture review comment. */
	default boolean isArchitectureReviewComment() {
		// Architecture comments are recognised only by this exact group value, so getGroup must
		// return it verbatim.
		return "Architecture Conformance".equals(getGroup());
	}

	/** true if the review comment belongs to a kubernetes resource */
	default boolean isKubernetesReviewComment() {
		return false;
	}

	/** true if the review comment has secondary locations. */
	default boolean hasSecondaryLocations() {
		return !getSecondaryLocations().isEmpty();
	}

}
