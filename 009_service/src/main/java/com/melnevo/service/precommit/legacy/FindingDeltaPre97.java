/*
 * Carries the difference between two revisions' findings in a JSON shape: three lists of tracked
 * findings, a count for each list and an optional summary. Instances come either from Jackson
 * through the annotated constructor or from a FindingDelta through createWithoutSummary, which
 * leaves the summary null. The property-name constants are shared by the field and constructor
 * annotations, so the keys written on serialization match the keys read back.
 */
package com.melnevo.service.precommit.legacy;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.FindingsSummaryInfo;
import org.solmerio.engine.index.shared.TrackedFinding;

/**
 * Contains the difference between the latest commit and the previous revision, in the legacy format.
 */
public class FindingDeltaPre97 {

	/**
	 * Each name is used on both a field and a constructor parameter, so renaming one changes the
	 * JSON key for both writing and reading.
	 */
	private static final String ADDED_FINDINGS_PROPERTY = "addedFindings";
	private static final String FINDINGS_IN_CHANGED_CODE_PROPERTY = "findingsInChangedCode";
	private static final String REMOVED_FINDINGS_PROPERTY = "removedFindings";
	private static final String FINDING_SUMMARY_PROPERTY = "findingSummary";
	private static final String NUMBER_OF_ADDED_FINDINGS_PROPERTY = "numberOfAddedFindings";
	private static final String NUMBER_OF_FINDINGS_IN_CHANGED_CODE_PROPERTY = "numberOfFindingsInChangedCode";
	private static final String NUMBER_OF_REMOVED_FINDINGS_PROPERTY = "numberOfRemovedFindings";

	/** All findings that where added to the artifact. */
	@JsonProperty(value = ADDED_FINDINGS_PROPERTY)
	private final List<TrackedFinding> addedFindings;

	/**
	 * Findings on artifacts that where changed. May contain both added and shifted findings, so this collection will be
	 * larger than {@code #addedFindings}.
	 */
	@JsonProperty(value = FINDINGS_IN_CHANGED_CODE_PROPERTY)
	private final List<TrackedFinding> findingsInChangedCode;

	/** The findings that where removed in the new commit. */
	@JsonProperty(value = REMOVED_FINDINGS_PROPERTY)
	private final List<TrackedFinding> removedFindings;

	/**
	 * Null when built by createWithoutSummary, and may be null when deserialized.
	 */
	@JsonProperty(value = FINDING_SUMMARY_PROPERTY)
	@Nullable
	private final FindingsSummaryInfo findingSummary;


	/**
	 * The three counts are stored as passed in and are never derived from or checked against the
	 * list sizes, so they can differ from them.
	 */
	@JsonProperty(value = NUMBER_OF_ADDED_FINDINGS_PROPERTY)
	private final int numberOfAddedFindings;

	@JsonProperty(value = NUMBER_OF_FINDINGS_IN_CHANGED_CODE_PROPERTY)
	private final int numberOfFindingsInChangedCode;

	@JsonProperty(value = NUMBER_OF_REMOVED_FINDINGS_PROPERTY)
	private final int numberOfRemovedFindings;

	/**
	 * Takes the lists and counts from the given delta and passes null as the summary, so the
	 * result never carries one.
	 */
	public static FindingDeltaPre97 createWithoutSummary(FindingDelta findingDelta) {
		return new FindingDeltaPre97(findingDelta.getAddedFindings(), findingDelta.getFindingsInChangedCode(),
				findingDelta.getRemovedFindings(), findingDelta.getNumberOfAddedFindings(), findingDelta.getNumberOfFindingsInChangedCode(),
				findingDelta.getNumberOfRemovedFindings(), null);
	}

	/**
	 * Each collection is copied into a new ArrayList, so later changes to the caller's collections
	 * do not reach this object; a null collection makes the ArrayList constructor throw
	 * NullPointerException.
	 */
	@JsonCreator
	public FindingDeltaPre97(
			@JsonProperty(value = ADDED_FINDINGS_PROPERTY) Collection<TrackedFinding> addedFindings,
			@JsonProperty(value = FINDINGS_IN_CHANGED_CODE_PROPERTY) Collection<TrackedFinding> findingsInChangedCode,
			@JsonProperty(value = REMOVED_FINDINGS_PROPERTY) Collection<TrackedFinding> removedFindings,
			@JsonProperty(value = NUMBER_OF_ADDED_FINDINGS_PROPERTY) int numberOfAddedFindings,
			@JsonProperty(value = NUMBER_OF_FINDINGS_IN_CHANGED_CODE_PROPERTY) int numberOfFindingsInChangedCode,
			@JsonProperty(value = NUMBER_OF_REMOVED_FINDINGS_PROPERTY) int numberOfRemovedFindings,
			@JsonProperty(value = FINDING_SUMMARY_PROPERTY) @Nullable FindingsSummaryInfo findingSummary) {
		this.numberOfAddedFindings = numberOfAddedFindings;
		this.numberOfFindingsInChangedCode = numberOfFindingsInChangedCode;
		this.numberOfRemovedFindings = numberOfRemovedFindings;
		this.addedFindings = new ArrayList<>(addedFindings);
		this.findingsInChangedCode = new ArrayList<>(findingsInChangedCode);
		this.removedFindings = new ArrayList<>(removedFindings);
		this.findingSummary = findingSummary;
	}
}
