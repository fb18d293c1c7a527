package com.melnevo.index.merge_request.comments.comments;

import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Is one review comment which can be added to a merge/pull request.
 */
public interface IReviewComment {

	String TEST_GAP_CATEGORY = "Test Gaps";
	String COMMIT_ALERT_CATEGORY = "Commit Alerts";

	/**
	 * Returns the {@link ETrafficLightColor} of the respective review comment.
	 */
	ETrafficLightColor getAssessment();
	
	/** 
	 * Returns the main location of the ReviewComment. Use this instead of {@link #getStartLine()} whenever possible to
	 * ensure that only correct review comments are commented on. {@link #getStartLine()} might be a huge hack and only
	 * return 1.
	 */
	ElementLocation getLocation();
	
	/**
	 * Returns the secondary locations of the ReviewComment. Make sure to also call
	 * {@link #hasSecondaryLocations()}
	 */
	List<ElementLocation> getSecondaryLocations();

	/**
	 * Returns the message text of the comment.
	 */
	String getText();

	/**
	 * Returns the message text of the comment that needs to be valid Markdown text. This method is need
	 * for example on Azure DevOps since we cannot add nested links as text in their API.
	 */
	String getTextWithoutLinks();
	
	/**
	 * Returns the message text of the comment in markdown format.
	 */
	String getMarkdownText();
	
	/**
	 * Returns the Melnevo finding detail link.
	 */
	String getMelnevoDetailsUrl();
	
	/**
	 * Returns the comment category: test gaps, commit alerts, finding category, etc...
	 */
	String getCategory();
	
	/**
	 * Returns the comment group: test gaps, commit alerts, assessment of finding.
	 */
	String getGroup();

	/**
	 * Returns the start line for this review comment
	 */
	default int getStartLine() {
		// Only text region locations carry a line. Every other location yields 1, which is why
		// getLocation is preferred.
		ElementLocation location = getLocation();
		if(location instanceof TextRegionLocation) {
			return ((TextRegionLocation) location).getRawStartLine();
		}
		
		return 1;
	}

	/**
	 * Returns the end line for this review comment
	 */
	default int getEndLine() {
		// By default a comment spans a single line. Multi-finding comments override this.
		return getStartLine();
	}
	
	/**
	 * Returns whether this is an architecture comment, i.e. whether it belongs to the architecture findings group
	 */
	default boolean isArchitectureReviewComment() {
		// This relies on an exact match of the group name string.
		return "Architecture Conformance".equals(getGroup());
	}

	/**
	 * Returns whether this is a Kubernetes comment, i.e. whether it belongs to the Kubernetes findings group
	 */
	default boolean isKubernetesReviewComment() {
		// This is false unless an implementation overrides it.
		return false;
	}

	/**
	 * Returns whether this ReviewComment has any secondary locations.
	 */
	default boolean hasSecondaryLocations() {
		// This requires getSecondaryLocations to return a non-null list.
		return !getSecondaryLocations().isEmpty();
	}

}
