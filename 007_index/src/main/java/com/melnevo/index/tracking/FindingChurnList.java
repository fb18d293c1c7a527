package com.melnevo.index.tracking;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.index.CommitAssociatedObjectBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Groups the findings of a commit into added findings, findings added in branch, findings in changed code, removed
 * findings and findings removed in branch, and keeps a count for each of these categories.
 */
@IndexValueClass
public class FindingChurnList extends CommitAssociatedObjectBase {

	private static final long serialVersionUID = 1L;

	@JsonProperty("addedFindings")
	private List<TrackedFinding> addedFindings;

	@JsonProperty("addedFindingsCount")
	private int addedFindingsCount;

	@JsonProperty("findingsAddedInBranch")
	private List<TrackedFinding> findingsAddedInBranch;

	@JsonProperty("findingsAddedInBranchCount")
	private int findingsAddedInBranchCount;

	@JsonProperty("findingsInChangedCode")
	private List<TrackedFinding> findingsInChangedCode;

	@JsonProperty("findingsInChangedCodeCount")
	private int findingsInChangedCodeCount;

	@JsonProperty("removedFindings")
	private List<TrackedFinding> removedFindings;

	@JsonProperty("removedFindingsCount")
	private int removedFindingsCount;

	@JsonProperty("findingsRemovedInBranch")
	private List<TrackedFinding> findingsRemovedInBranch;

	@JsonProperty("findingsRemovedInBranchCount")
	private int findingsRemovedInBranchCount;

	/** Constructor */
	@JsonCreator
	public FindingChurnList(@JsonProperty("commit") CommitDescriptor commit) {
		this(commit, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
	}

	/**
	 * Constructor with empty lists for the findings added and removed in branch.
	 */
	FindingChurnList(CommitDescriptor commit, List<TrackedFinding> addedFindings,
					 List<TrackedFinding> findingsInChangedCode, List<TrackedFinding> removedFindings) {
		this(commit, addedFindings, findingsInChangedCode, removedFindings, new ArrayList<>(), new ArrayList<>());
	}

	/**
	 * Constructor.
	 *
	 * @param commit
	 * 		The commit's descriptor.
	 * @param addedFindings
	 * 		The added findings.
	 * @param findingsInChangedCode
	 * 		The findings in changed code.
	 * @param removedFindings
	 * 		The removed findings.
	 * @param findingsAddedInBranch
	 * 		The findings added in this branch.
	 * @param findingsRemovedInBranch
	 * 		The findings removed in this branch.
	 */
	FindingChurnList(CommitDescriptor commit, List<TrackedFinding> addedFindings,
					 List<TrackedFinding> findingsInChangedCode, List<TrackedFinding> removedFindings,
					 List<TrackedFinding> findingsAddedInBranch,
					 List<TrackedFinding> findingsRemovedInBranch) {
		super(commit);

		this.addedFindings = addedFindings;
		// Each count starts at the list size but is kept separately, so it can exceed the list
		// length after truncate while still reporting the full number.
		this.addedFindingsCount = addedFindings.size();

		this.findingsInChangedCode = findingsInChangedCode;
		this.findingsInChangedCodeCount = findingsInChangedCode.size();

		this.removedFindings = removedFindings;
		this.removedFindingsCount = removedFindings.size();

		this.findingsAddedInBranch = findingsAddedInBranch;
		this.findingsAddedInBranchCount = findingsAddedInBranch.size();

		this.findingsRemovedInBranch = findingsRemovedInBranch;
		this.findingsRemovedInBranchCount = findingsRemovedInBranch.size();
	}

	/**
	 * Findings added in the commit.
	 */
	public UnmodifiableList<TrackedFinding> getAddedFindings() {
		return CollectionUtils.asUnmodifiable(addedFindings);
	}

	/** A set of the IDs for the added findings. */
	private UnmodifiableSet<String> getAddedFindingIds() {
		return CollectionUtils.asUnmodifiable(CollectionUtils.mapToSet(addedFindings, TrackedFinding::getId));
	}

	/**
	 * Findings added in the commit in this branch.
	 */
	public UnmodifiableList<TrackedFinding> getFindingsAddedInBranch() {
		return CollectionUtils.asUnmodifiable(findingsAddedInBranch);
	}

	/**
	 * Findings present in the commit that are in changed code.
	 */
	public UnmodifiableList<TrackedFinding> getFindingsInChangedCode() {
		return CollectionUtils.asUnmodifiable(findingsInChangedCode);
	}

	/** A set of the IDs for the findings in changed code. */
	private UnmodifiableSet<String> getFindingInChangedCodeIds() {
		return CollectionUtils.asUnmodifiable(CollectionUtils.mapToSet(findingsInChangedCode, TrackedFinding::getId));
	}

	/**
	 * Findings removed in the commit.
	 */
	public UnmodifiableList<TrackedFinding> getRemovedFindings() {
		return CollectionUtils.asUnmodifiable(removedFindings);
	}

	/** A set of the IDs for the removed findings. */
	private UnmodifiableSet<String> getRemovedFindingIds() {
		return CollectionUtils.asUnmodifiable(CollectionUtils.mapToSet(removedFindings, TrackedFinding::getId));
	}

	/**
	 * Findings removed in the commit in this branch.
	 */
	public UnmodifiableList<TrackedFinding> getFindingsRemovedInBranch() {
		return CollectionUtils.asUnmodifiable(findingsRemovedInBranch);
	}

	/**
	 * Add a list of added findings.
	 */
	public void addAddedFindings(Collection<TrackedFinding> findings) {
		// Mutates the list passed to the constructor, so callers sharing that list see the
		// additions.
		addedFindings.addAll(findings);
		addedFindingsCount += findings.size();
	}

	/**
	 * Add a list of findings in changed code.
	 */
	public void addFindingsInChangedCode(Collection<TrackedFinding> findings) {
		findingsInChangedCode.addAll(findings);
		findingsInChangedCodeCount += findings.size();
	}

	/**
	 * Add a removed finding.
	 */
	public void addRemovedFinding(TrackedFinding finding) {
		removedFindings.add(finding);
		removedFindingsCount++;
	}

	/**
	 * Add a list of removed findings.
	 */
	public void addRemovedFindings(Collection<TrackedFinding> findings) {
		removedFindings.addAll(findings);
		removedFindingsCount += findings.size();
	}

	/**
	 * Add a list of findings added in branch.
	 */
	public void addFindingsAddedInBranch(Collection<TrackedFinding> findings) {
		findingsAddedInBranch.addAll(findings);
		findingsAddedInBranchCount += findings.size();
	}

	/**
	 * Clones the finding churn list without the specified findings in any of its lists.
	 */
	public static FindingChurnList cloneWithRemovedFindings(FindingChurnList other,
															Set<String> findingIdsToRemove) {
		List<TrackedFinding> newAdded =
				copyAndRemoveFindings(other.addedFindings, findingIdsToRemove);
		List<TrackedFinding> newRemoved =
				copyAndRemoveFindings(other.removedFindings, findingIdsToRemove);
		List<TrackedFinding> newChangedCodeFindings =
				copyAndRemoveFindings(other.findingsInChangedCode, findingIdsToRemove);
		List<TrackedFinding> newAddedInBranch =
				copyAndRemoveFindings(other.findingsAddedInBranch, findingIdsToRemove);
		List<TrackedFinding> newRemovedInBranch =
				copyAndRemoveFindings(other.findingsRemovedInBranch, findingIdsToRemove);
		return new FindingChurnList(other.getCommit(), newAdded, newChangedCodeFindings, newRemoved,
				newAddedInBranch,
				newRemovedInBranch);
	}

	/** Returns a copy of the findings without those whose ID is in the given set. */
	private static List<TrackedFinding> copyAndRemoveFindings(List<TrackedFinding> findings,
															  Set<String> findingIdsToRemove) {
		List<TrackedFinding> newList = new ArrayList<>(findings);
		newList.removeIf(finding -> findingIdsToRemove.contains(finding.getId()));
		return newList;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		appendFindingsList(builder, addedFindings, "Added");
		appendFindingsList(builder, findingsInChangedCode, "Changed");
		appendFindingsList(builder, removedFindings, "Removed");
		appendFindingsList(builder, findingsAddedInBranch, "Added in branch");
		appendFindingsList(builder, findingsRemovedInBranch, "Removed in branch");
		return builder.toString();
	}

	/** Appends a headline with the count and one line per finding to the builder. */
	private static void appendFindingsList(StringBuilder builder, Collection<TrackedFinding> findings,
										   String name) {
		builder.append(name + " findings (" + findings.size() + "):" + StringUtils.LINE_SEPARATOR);
		for (TrackedFinding finding : findings) {
			builder.append("  " + finding + StringUtils.LINE_SEPARATOR);
		}
	}


	/**
	 * Registers findings removed in branch and drops their tracked counterparts from the removed findings.
	 */
	public void registerFindingsRemovedInBranch(PairList<TrackedFinding, TrackedFinding> findingsTrackedFromBranch) {
		if (findingsTrackedFromBranch.isEmpty()) {
			return;
		}
		findingsRemovedInBranch.addAll(findingsTrackedFromBranch.extractFirstList());
		// The first element of each pair is the branch finding that is recorded; the second is the
		// removed finding it replaces.
		findingsRemovedInBranchCount += findingsTrackedFromBranch.size();

		// Remove all matches from the removed findings
		Set<String> idsToRemove = new HashSet<>(
				CollectionUtils.map(findingsTrackedFromBranch.extractSecondList(), TrackedFinding::getId));
		int oldSize = removedFindings.size();
		// Replaces the list instead of editing it in place, so a list shared with the caller keeps
		// its entries.
		removedFindings = CollectionUtils.filter(removedFindings, finding -> !idsToRemove.contains(finding.getId()));
		// The count is decreased by the pair count, not by the filtered amount; the assertion
		// below checks that both agree.
		removedFindingsCount -= findingsTrackedFromBranch.size();
		// Fails when a second finding is not among the removed findings or when several pairs name
		// the same ID.
		CCSMAssert.isTrue(findingsTrackedFromBranch.size() == (oldSize - removedFindings.size()),
				"Tried to remove non-existent element!");
	}


	/**
	 * Returns a map of all findings stored, by their ID.
	 */
	public Map<String, TrackedFinding> getAllFindings() {
		Map<String, TrackedFinding> allFindings = new HashMap<>();

		// Later puts overwrite earlier ones, so for a duplicated ID the entry from the removed
		// findings wins.
		getAddedFindings().forEach(finding -> allFindings.put(finding.getId(), finding));
		getFindingsAddedInBranch().forEach(finding -> allFindings.put(finding.getId(), finding));
		getFindingsRemovedInBranch().forEach(finding -> allFindings.put(finding.getId(), finding));
		getFindingsInChangedCode().forEach(finding -> allFindings.put(finding.getId(), finding));
		getRemovedFindings().forEach(finding -> allFindings.put(finding.getId(), finding));

		return allFindings;
	}

	/**
	 * Aggregates a collection of finding churn lists. Null entries and duplicates are ignored, and the lists are
	 * aggregated in their natural order.
	 */
	public static Optional<FindingChurnList> aggregate(Collection<FindingChurnList> findingChurnLists) {
		// Sorting is required because the pairwise aggregate asserts strictly ascending order;
		// distinct drops equal lists that would otherwise break that rule.
		return findingChurnLists.stream().filter(Objects::nonNull).distinct().sorted()
				.reduce(FindingChurnList::aggregate);
	}

	/** See {@link #aggregate(Collection)}. */
	public FindingChurnList aggregate(FindingChurnList other) {
		// This list must come strictly before the other one, so the result describes the span from
		// this commit up to the other commit.
		CCSMAssert.isTrue(compareTo(other) < 0,
				"Sum of finding churn lists must be done in strictly ascending order defined by the compareTo function.");

		Map<String, TrackedFinding> trackedFindingsById = getAllFindings();
		// On a shared ID the finding from the later list replaces the earlier one.
		trackedFindingsById.putAll(other.getAllFindings());
		Set<String> a1 = getAddedFindingIds();
		Set<String> c1 = getFindingInChangedCodeIds();
		Set<String> r1 = getRemovedFindingIds();
		Set<String> a2 = other.getAddedFindingIds();
		Set<String> c2 = other.getFindingInChangedCodeIds();
		Set<String> r2 = other.getRemovedFindingIds();

		// Compute the finding IDs of the added findings
		Set<String> a3 = CollectionUtils.unionSet(CollectionUtils.subtract(a1, r2), a2);

		// Compute the finding IDs of the changed findings
		Set<String> c3 =
				CollectionUtils.subtract(CollectionUtils.unionSet(CollectionUtils.subtract(c2, a1), c1), r2);

		// Compute the finding IDs of the removed findings
		Set<String> r3 = CollectionUtils.unionSet(CollectionUtils.subtract(r1, a2), CollectionUtils.subtract(r2, a1));

		// The branch lists are not merged and start empty in the result; the commit of the later
		// list is kept.
		return new FindingChurnList(other.getCommit(), resolveTrackedFindings(a3, trackedFindingsById),
				resolveTrackedFindings(c3, trackedFindingsById),
				resolveTrackedFindings(r3, trackedFindingsById));
	}

	/** Maps the finding IDs to their tracked findings. */
	private static List<TrackedFinding> resolveTrackedFindings(Set<String> findingIds,
															   Map<String, TrackedFinding> trackedFindingsById) {
		// An ID with no entry in the map would become a null element, so every ID must come from
		// one of the two lists.
		return findingIds.stream().map(trackedFindingsById::get).collect(Collectors.toList());
	}

	/**
	 * Removes all findings which are no longer alive from the added findings, the findings in changed code and the
	 * findings added in branch.
	 */
	public void removeResolvedFindings() {
		// Removed findings are left as they are, since they are dead by definition.
		addedFindings.removeIf(finding -> !finding.isAlive());
		// Counts are reset to the new sizes here, unlike in truncate.
		addedFindingsCount = addedFindings.size();
		findingsInChangedCode.removeIf(finding -> !finding.isAlive());
		findingsInChangedCodeCount = findingsInChangedCode.size();
		findingsAddedInBranch.removeIf(finding -> !finding.isAlive());
		findingsAddedInBranchCount = findingsAddedInBranch.size();
	}

	/**
	 * Truncates all finding lists such that each list contains at most maxFindings.
	 */
	public void truncate(int maxFindings) {
		// The counts are left untouched, so they keep reporting the totals from before truncation.
		addedFindings = truncateEnd(addedFindings, maxFindings);
		findingsAddedInBranch = truncateEnd(findingsAddedInBranch, maxFindings);
		findingsInChangedCode = truncateEnd(findingsInChangedCode, maxFindings);
		removedFindings = truncateEnd(removedFindings, maxFindings);
		findingsRemovedInBranch = truncateEnd(findingsRemovedInBranch, maxFindings);
	}

	/**
	 * Realign the counts of stored values with the actual lists. The counts must never be lower than the actual list
	 * sizes.
	 */
	public void realignValues() {
		// Only raises counts, so totals kept after truncation survive while counts lagging behind
		// the lists are corrected.
		addedFindingsCount = Math.max(addedFindingsCount, addedFindings.size());
		removedFindingsCount = Math.max(removedFindingsCount, removedFindings.size());
		findingsAddedInBranchCount = Math.max(findingsAddedInBranchCount, findingsAddedInBranch.size());
		findingsInChangedCodeCount = Math.max(findingsInChangedCodeCount, findingsInChangedCode.size());
		findingsRemovedInBranchCount = Math.max(findingsRemovedInBranchCount, findingsRemovedInBranch.size());
	}

	/** Returns the first numElements elements of the list, or the list itself if it is not longer. */
	private static <T> List<T> truncateEnd(List<T> list, int numElements) {
		if (list.size() <= numElements) {
			return list;
		}
		// Returns a view backed by the original list, so later changes to either list show in the
		// other.
		return list.subList(0, numElements);
	}
}
