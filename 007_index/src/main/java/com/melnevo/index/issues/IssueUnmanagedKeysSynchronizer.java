package com.melnevo.index.issues;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.wia.MelnevoIssueId;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Synchronises the unmanaged key index to issues. For each changed issue, this step checks whether the uniform paths
 * referenced by that issue are still present in the state of the current commit. Only the existing paths are stored in the
 * unmanaged key index.
 */
public class IssueUnmanagedKeysSynchronizer extends ChangeProcessorAnalysisStep {

	@DeltaSource(PathIssueIndex.class)
	private PathIssueIndex.Delta affectedFilesDelta;

	/** Index of all uniform paths mapped to issue IDs */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private PathIssueIndex pathToIssueIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueUnmanagedKeysHistoryIndex issueUnmanagedKeysHistoryIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex basicTokenElementIndex;

	@Override
	public void execute() throws Exception {
		// Every changed issue gets an entry, even an empty set, so paths that no longer exist are
		// also removed from the index.
		Map<String, Set<UniformPath>> updatedEntries = new HashMap<>();
		for (MelnevoIssueId changedIssue : affectedFilesDelta.changedIssues()) {
			List<UniformPath> uniformPaths = CollectionUtils.map(pathToIssueIndex.getReferencedPaths(changedIssue), UniformPath::parse);
			// Only the referenced paths that still exist in the current commit are added to the unmanaged keys.
			Set<UniformPath> existingPaths = getExistingPaths(uniformPaths);
			updatedEntries.put(changedIssue.getInternalId(), existingPaths);
		}

		// Entries are stored at the scheduling commit's timestamp; the empty set means that no
		// keys are deleted explicitly.
		issueUnmanagedKeysHistoryIndex.updateEntries(updatedEntries,
				getSchedulingCommit().getTimestamp(),
				Collections.emptySet());
	}

	/**
	 * Relies on getTokenElementsFor returning one result per input path in the same order, so that
	 * zip pairs each path with its own element.
	 */
	private Set<UniformPath> getExistingPaths(List<UniformPath> uniformPaths) throws StorageException {
		// We need to zip these together, because those referenced paths that were deleted do not have a TokenElement
		// in that revision anymore - we get null instead.
		return StreamSupport.stream(CollectionUtils.zip(uniformPaths, basicTokenElementIndex.getTokenElementsFor(uniformPaths)).spliterator(), false)
				.filter(e -> e.getSecond() != null)
				.map(ImmutablePair::getFirst)
				.collect(Collectors.toSet());
	}
}
