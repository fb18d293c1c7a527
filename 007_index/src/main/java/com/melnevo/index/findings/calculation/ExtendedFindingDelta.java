/*
 * Holds the three finding lists of a delta (added, in changed code and removed), each already
 * enriched as ExtendedTrackedFinding, together with an optional findings summary, in a form
 * Jackson can write and read back. Instances come either from the static create factory or from
 * Jackson through the annotated constructor, and both paths copy the given collections into fresh
 * lists. The count getters report the sizes of those lists. toFindingDelta strips the enrichment
 * again by turning each element back into a TrackedFinding, and the summary is dropped on that
 * way.
 */
package com.melnevo.index.findings.calculation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.tracking.ExtendedTrackedFinding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.FindingsSummaryInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;

public class ExtendedFindingDelta {

	/**
	 * Delegates straight to the constructor and adds no checks of its own, so it behaves exactly
	 * like the Jackson creator path.
	 */
	public static ExtendedFindingDelta create(Collection<ExtendedTrackedFinding> addedFindings,
			Collection<ExtendedTrackedFinding> findingsInChangedCode, Collection<ExtendedTrackedFinding> removedFindings,
			FindingsSummaryInfo findingSummary) {
		return new ExtendedFindingDelta(addedFindings, findingsInChangedCode, removedFindings, findingSummary);
	}

	/**
	 * These names are shared by the field annotations and the creator parameters, so written and
	 * read JSON use the same keys; changing one changes the JSON format for both directions.
	 */
	private static final String ADDED_FINDINGS_PROPERTY = "addedFindings";
	private static final String FINDINGS_IN_CHANGED_CODE_PROPERTY = "findingsInChangedCode";
	private static final String REMOVED_FINDINGS_PROPERTY = "removedFindings";
	private static final String FINDING_SUMMARY_PROPERTY = "findingSummary";

	@JsonProperty(ADDED_FINDINGS_PROPERTY)
	private final List<ExtendedTrackedFinding> addedFindings;

	@JsonProperty(FINDINGS_IN_CHANGED_CODE_PROPERTY)
	private final List<ExtendedTrackedFinding> findingsInChangedCode;

	@JsonProperty(REMOVED_FINDINGS_PROPERTY)
	private final List<ExtendedTrackedFinding> removedFindings;

	@JsonProperty(FINDING_SUMMARY_PROPERTY)
	private final FindingsSummaryInfo findingSummary;

	/** Creates a new {@link ExtendedFindingDelta}. */
	@JsonCreator
	public ExtendedFindingDelta(@JsonProperty(ADDED_FINDINGS_PROPERTY) Collection<ExtendedTrackedFinding> addedFindings,
			@JsonProperty(FINDINGS_IN_CHANGED_CODE_PROPERTY) Collection<ExtendedTrackedFinding> findingsInChangedCode,
			@JsonProperty(REMOVED_FINDINGS_PROPERTY) Collection<ExtendedTrackedFinding> removedFindings,
			@JsonProperty(FINDING_SUMMARY_PROPERTY) FindingsSummaryInfo findingSummary) {
		// Copying into new ArrayLists means later changes to the caller's collections don't show
		// up here; a null collection fails at this point with a NullPointerException.
		this.addedFindings = new ArrayList<>(addedFindings);
		this.findingsInChangedCode = new ArrayList<>(findingsInChangedCode);
		this.removedFindings = new ArrayList<>(removedFindings);
		// The summary is stored as given and may be null, which is why its getter is marked
		// @Nullable.
		this.findingSummary = findingSummary;
	}

	/** Returns all added findings. */
	public List<ExtendedTrackedFinding> getAddedFindings() {
		// Returns the internal list itself, so a caller that modifies it changes this delta and
		// the matching count getter.
		return addedFindings;
	}

	/** Returns all findings in changed code. */
	public List<ExtendedTrackedFinding> getFindingsInChangedCode() {
		return findingsInChangedCode;
	}

	/** Returns all removed findings. */
	public List<ExtendedTrackedFinding> getRemovedFindings() {
		return removedFindings;
	}

	/** Returns the findings summary info. */
	public @Nullable FindingsSummaryInfo getFindingSummary() {
		return findingSummary;
	}

	/** Returns the number of added findings. */
	public int getNumberOfAddedFindings() {
		return addedFindings.size();
	}

	/** Returns the number of findings in changed code. */
	public int getNumberOfFindingsInChangedCode() {
		return findingsInChangedCode.size();
	}

	/** Returns the number of removed findings. */
	public int getNumberOfRemovedFindings() {
		return removedFindings.size();
	}

	/**
	 * Returns a new {@link FindingDelta} instance with the extended findings converted back to plain
	 * {@link TrackedFinding TrackedFindings}.
	 */
	public FindingDelta toFindingDelta() {
		// The summary is not carried over, because FindingDelta.create takes only the three lists;
		// each element is rebuilt through a TrackedFinding constructor that accepts the extended
		// finding.
		return FindingDelta.create(
				CollectionUtils.map(addedFindings, TrackedFinding::new),
				CollectionUtils.map(findingsInChangedCode, TrackedFinding::new),
				CollectionUtils.map(removedFindings, TrackedFinding::new)
		);
	}
}
