package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The findings delta between two commits: the findings added, the findings in code that changed
 * (they existed before and still exist) and the findings removed. The lists are copies of the
 * given collections.
 */
public class FindingDelta {

	/** The name of the JSON property holding {@link #addedFindings}. */
	private static final String ADDED_FINDINGS_PROPERTY = "addedFindings";

	/** The name of the JSON property holding {@link #findingsInChangedCode}. */
	private static final String FINDINGS_IN_CHANGED_CODE_PROPERTY = "findingsInChangedCode";

	/** The name of the JSON property holding {@link #removedFindings}. */
	private static final String REMOVED_FINDINGS_PROPERTY = "removedFindings";

	/** The findings added between the two commits. */
	@JsonProperty(ADDED_FINDINGS_PROPERTY)
	private final List<TrackedFinding> addedFindings;

	/** The findings that existed before and lie in changed code. */
	@JsonProperty(FINDINGS_IN_CHANGED_CODE_PROPERTY)
	private final List<TrackedFinding> findingsInChangedCode;

	/** The findings removed between the two commits. */
	@JsonProperty(REMOVED_FINDINGS_PROPERTY)
	private final List<TrackedFinding> removedFindings;

	/** Constructor. */
	@JsonCreator
	private FindingDelta(@JsonProperty(ADDED_FINDINGS_PROPERTY) Collection<TrackedFinding> addedFindings,
			@JsonProperty(FINDINGS_IN_CHANGED_CODE_PROPERTY) Collection<TrackedFinding> findingsInChangedCode,
			@JsonProperty(REMOVED_FINDINGS_PROPERTY) Collection<TrackedFinding> removedFindings) {
		this.addedFindings = new ArrayList<>(addedFindings);
		this.findingsInChangedCode = new ArrayList<>(findingsInChangedCode);
		this.removedFindings = new ArrayList<>(removedFindings);
	}

	/** Creates a delta from copies of the given added, changed-code and removed findings. */
	public static FindingDelta create(Collection<TrackedFinding> addedFindings,
			Collection<TrackedFinding> findingsInChangedCode, Collection<TrackedFinding> removedFindings) {
		return new FindingDelta(addedFindings, findingsInChangedCode, removedFindings);
	}

	/** Returns the added findings. */
	public List<TrackedFinding> getAddedFindings() {
		return addedFindings;
	}

	/** Returns the findings in changed code. */
	public List<TrackedFinding> getFindingsInChangedCode() {
		return findingsInChangedCode;
	}

	/** Returns the removed findings. */
	public List<TrackedFinding> getRemovedFindings() {
		return removedFindings;
	}

	/** Returns the added, changed-code and removed findings in one new list, in that order. */
	@JsonIgnore
	public List<TrackedFinding> getAllFindings() {
		List<TrackedFinding> allFindings = new ArrayList<>(addedFindings);
		allFindings.addAll(findingsInChangedCode);
		allFindings.addAll(removedFindings);
		return allFindings;
	}

	/** Returns the number of added findings. */
	@JsonIgnore
	public int getNumberOfAddedFindings() {
		return addedFindings.size();
	}

	/** Returns the number of findings in changed code. */
	@JsonIgnore
	public int getNumberOfFindingsInChangedCode() {
		return findingsInChangedCode.size();
	}

	/** Returns the number of removed findings. */
	@JsonIgnore
	public int getNumberOfRemovedFindings() {
		return removedFindings.size();
	}
}
