/*
 * REST resource for a single finding addressed by ID: the finding itself at a commit, the finding
 * enriched with creation and removal diffs, and its sibling findings. Every endpoint resolves the
 * commit and loads the finding through one shared lookup, which ends the request with a not-found
 * error when the ID is absent at that commit. Diff info is computed from the finding's version at
 * the branch head and then merged onto the version at the requested commit. Siblings are loaded by
 * path in one index call, grouped by exact location and matched by partition and message
 * similarity.
 */
package com.melnevo.service.findings;

import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.NumbersAwareStringComparator;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Interface for accessing findings per project based on their finding ids.
 */
@Path("api/projects/{project}/findings/{id}")
public class FindingsService extends FindingsIntroductionRemovalServiceBase implements IFindingsServiceApi {

	/**
	 * Used only to warn about sibling locations for which no matching finding exists.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public TrackedFinding getFinding(String findingId, UnresolvedCommitDescriptor commit)
			throws StorageException {
		CommitDescriptor resolvedCommit = resolve(commit);
		return findFinding(findingId, resolvedCommit);
	}

	@Override
	public TrackedFindingWithDiffInfo getFindingWithDiffInfo(String findingId, UnresolvedCommitDescriptor commit)
			throws StorageException {
		// Both lookups below must succeed, so a finding missing at either the requested commit or
		// the branch head yields a not-found error.
		CommitDescriptor resolvedCommit = resolve(commit);
		TrackedFinding finding = findFinding(findingId, resolvedCommit);

		String branchName = resolvedCommit.getBranchName();
		CommitDescriptor branchHead = CommitDescriptor.latestOnBranch(branchName);

		TrackedFinding headFinding = findFinding(findingId, branchHead);
		// Diff info comes from the head version, so a removal recorded after the requested commit
		// still shows up; for example, a finding alive at commit C but removed at D carries D and
		// its removal diff in the result.
		TrackedFindingWithDiffInfo findingWithDiff = createFindingWithDiffInfo(headFinding);

		return mergeFindingsWithDiffInfo(findingWithDiff, finding);
	}

	@Override
	public List<TrackedFinding> getFindingSiblings(String findingId, UnresolvedCommitDescriptor commit)
			throws StorageException {
		CommitDescriptor resolvedCommit = resolve(commit);
		TrackedFinding finding = findFinding(findingId, resolvedCommit);
		// Null or empty sibling locations return an empty list without opening any index.
		if (finding.getSiblingLocations() == null || finding.getSiblingLocations().isEmpty()) {
			return Collections.emptyList();
		}

		return getSiblings(finding, resolvedCommit);
	}

	private TrackedFinding findFinding(String findingId, CommitDescriptor commit) throws StorageException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(commit);
		TrackedFindingsByIdIndex index = openProjectIndex(TrackedFindingsByIdIndex.class, historyAccessOption);
		TrackedFinding finding = index.getFinding(findingId);
		if (finding == null) {
			throw new NotFoundException("No finding with ID " + findingId + " at " + commit.toServiceCallFormat());
		}
		return finding;
	}


	/**
	 * Keeps every field of the requested-commit finding except the death commit, which is taken
	 * from the head version together with both diffs and both other-change flags.
	 */
	private static TrackedFindingWithDiffInfo mergeFindingsWithDiffInfo(TrackedFindingWithDiffInfo findingWithDiff,
			TrackedFinding finding) {
		return new TrackedFindingWithDiffInfo(
				TrackedFinding.Builder.from(finding).withDeathCommit(findingWithDiff.getDeathCommit()).build(),
				new Pair<>(findingWithDiff.getCreationDiff(), findingWithDiff.isCreatedByOtherChange()),
				new Pair<>(findingWithDiff.getRemovalDiff(), findingWithDiff.isRemovedByOtherChange()));
	}

	private List<TrackedFinding> getSiblings(TrackedFinding mainFinding, CommitDescriptor commit)
			throws StorageException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(commit);

		// Several sibling locations can share one file, so paths are deduplicated to load each
		// file's findings once.
		List<String> distinctSiblingUniformPaths = mainFinding.getSiblingLocations().stream()
				.map(ElementLocation::getUniformPath).distinct().toList();

		// The index returns one list per requested path; these are flattened and regrouped by
		// exact location so each sibling location can be matched directly.
		List<List<TrackedFinding>> findingsByUniformPaths = openProjectIndex(TrackedFindingsIndex.class, historyAccessOption)
				.getFindings(UniformPathCompatibilityUtil.convertCollection(distinctSiblingUniformPaths));
		ListMap<ElementLocation, TrackedFinding> findingsByLocation = new ListMap<>();
		findingsByUniformPaths.stream().flatMap(Collection::stream)
				.forEach(finding -> findingsByLocation.add(finding.getLocation(), finding));

		List<TrackedFinding> siblings = new ArrayList<>();
		for (ElementLocation siblingLocation : mainFinding.getSiblingLocations()) {
			// A sibling with no match is logged and skipped, so the result can hold fewer entries
			// than there are sibling locations.
			TrackedFinding sibling = findSibling(findingsByLocation.getCollectionOrEmpty(siblingLocation), mainFinding);
			if (sibling == null) {
				LOGGER.warn("Could not find sibling of " + mainFinding.getId() + " at " + siblingLocation);
				continue;
			}
			siblings.add(sibling);
		}
		// Sorting by location path with a numbers-aware comparator orders, for example, a path
		// ending in 2 before one ending in 10.
		return CollectionUtils.sort(siblings,
				Comparator.comparing(DetachedFinding::getLocationPathString, NumbersAwareStringComparator.INSTANCE));
	}

	@VisibleForTesting
	static TrackedFinding findSibling(List<TrackedFinding> findings, TrackedFinding originalFinding) {
		List<TrackedFinding> potentialMatches = CollectionUtils.filter(findings,
				finding -> "simulink-generated-code".equals(originalFinding.getFindingIndexPartition())
						|| "simulink-generated-code".equals(finding.getFindingIndexPartition())
						|| finding.getFindingIndexPartition().equals(originalFinding.getFindingIndexPartition())
		);
		if (potentialMatches.isEmpty()) {
			return null;
		}

		return Collections.min(potentialMatches, Comparator
				.comparingInt(finding -> StringUtils.editDistance(originalFinding.getMessage(), finding.getMessage())));
	}
}
