package com.melnevo.index.testgap.index;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MethodInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Utility class that checks whether a given {@link AssociatedMethodInfo} is executed by a cross-annotation.
 */
public class CrossAnnotator {
	private final List<ExecutedMethodIndex> executionIndexes;
	private final ProjectStorageSystem projectStorageSystem;
	private final BiPredicate<MethodInfo, MethodInfo> shouldBeConsideredForCrossAnnotationPredicate;

	private CrossAnnotator(List<ExecutedMethodIndex> executionIndexes, ProjectStorageSystem projectStorageSystem,
						   BiPredicate<MethodInfo, MethodInfo> shouldBeConsideredForCrossAnnotationPredicate) {
		this.executionIndexes = executionIndexes;
		this.projectStorageSystem = projectStorageSystem;
		this.shouldBeConsideredForCrossAnnotationPredicate = shouldBeConsideredForCrossAnnotationPredicate;
	}

	/**
	 * Checks whether the given {@code methodInfo} is executed by a cross-annotation.
	 */
	public boolean isExecutedByCrossAnnotation(AssociatedMethodInfo methodInfo) throws StorageException {
		// Without cross-annotation indexes nothing can be found, so the predecessor walk is
		// skipped.
		if (executionIndexes.isEmpty()) {
			return false;
		}
		AssociatedMethodInfo methodInfoForCrossAnnotation =
				createMethodInfoForCrossAnnotation(projectStorageSystem, methodInfo);
		return isExecuted(executionIndexes, methodInfoForCrossAnnotation);
	}

	/**
	 * Returns the {@link ExecutedMethodIndex} for each of the cross annotations that touch the given
	 * {@link AssociatedMethodInfo}.
	 */
	public List<ExecutedMethodIndex> getCrossAnnotationExecutedIndexesFor(AssociatedMethodInfo methodInfo)
			throws StorageException {
		List<ExecutedMethodIndex> results = new ArrayList<>();
		if (executionIndexes.isEmpty()) {
			return results;
		}
		AssociatedMethodInfo methodInfoForCrossAnnotation =
				createMethodInfoForCrossAnnotation(projectStorageSystem, methodInfo);
		for (ExecutedMethodIndex index : executionIndexes) {
			if (index.isMethodExecuted(methodInfoForCrossAnnotation)) {
				results.add(index);
			}
		}
		return results;
	}

	/** Collects all relevant cross annotation keys from the predecessor tree and creates a method with all of them. */
	private AssociatedMethodInfo createMethodInfoForCrossAnnotation(ProjectStorageSystem projectStorageSystem,
			AssociatedMethodInfo methodInfo) throws StorageException {
		Set<ExecutedMethodIndex.ExecutedMethodAccessKey> crossAnnotationKeys = new HashSet<>();
		// The assessed method is passed as its own first child, so its own key is also collected
		// when the predicate accepts it.
		recursivelyAddRelevantCrossAnnotationsFromPredecessors(crossAnnotationKeys, methodInfo, methodInfo,
				projectStorageSystem);
		// The clone holds every collected key, so one isMethodExecuted call per index covers the
		// whole predecessor chain.
		return methodInfo.cloneWithCrossAnnotationKeys(crossAnnotationKeys);
	}

	private static boolean isExecuted(List<ExecutedMethodIndex> executionIndexes, AssociatedMethodInfo methodInfo)
			throws StorageException {
		for (ExecutedMethodIndex index : executionIndexes) {
			if (index.isMethodExecuted(methodInfo)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Recursively traverse the predecessor tree of the currently assessed method via depth-first search, collecting
	 * all
	 * cross-annotation keys that should be considered for the assessed method into the given {@code
	 * crossAnnotationKeys} set. The traversal stops at nodes that are {@code null} or that the predicate rejects.
	 *
	 * @param crossAnnotationKeys Pre-allocated set that is populated with all found cross-annotation keys that
	 *                            should be considered for the assessed method
	 * @param assessedMethod      The method that we're currently calculating the coverage for
	 * @param currentChild        The current child that we are evaluating if it should be covered
	 */
	private void recursivelyAddRelevantCrossAnnotationsFromPredecessors(
			Set<ExecutedMethodIndex.ExecutedMethodAccessKey> crossAnnotationKeys,
			AssociatedMethodInfo assessedMethod, AssociatedMethodInfo currentChild, ProjectStorageSystem projectStorage)
			throws StorageException {
		// Stopping at a rejected node also prunes all of its predecessors, even ones the predicate
		// would accept.
		if (currentChild == null || !shouldBeConsideredForCrossAnnotationPredicate.test(assessedMethod, currentChild)) {
			return;
		}
		crossAnnotationKeys
				.add(new ExecutedMethodIndex.ExecutedMethodAccessKey(currentChild.getUniformPath(), currentChild));
		// Keys already stored on a predecessor are merged so earlier cross annotations carry over.
		if (currentChild.getCrossAnnotationKeys() != null) {
			crossAnnotationKeys.addAll(currentChild.getCrossAnnotationKeys());
		}

		// There is no visited set; termination relies on the predecessor graph having no cycles,
		// and shared ancestors are visited again, with duplicate keys collapsed by the set.
		List<AssociatedMethodInfo> predecessors = currentChild.calculatePredecessors(projectStorage);
		for (AssociatedMethodInfo predecessor : predecessors) {
			recursivelyAddRelevantCrossAnnotationsFromPredecessors(crossAnnotationKeys, assessedMethod, predecessor,
					projectStorage);
		}
	}

	/**
	 * Returns a {@link CrossAnnotator} that considers a cross annotation as relevant for a method if it is newer than
	 * the provided timestamp.
	 */
	public static CrossAnnotator createForIssueRequest(List<ExecutedMethodIndex> executionIndexes,
			ProjectStorageSystem projectStorageSystem, long lastCommitToIssueTimestamp) {
		// The assessed method is ignored; only predecessors changed at or after the issue's last
		// commit qualify, with equal timestamps counting.
		return new CrossAnnotator(executionIndexes, projectStorageSystem,
				(assessedMethod, predecessor) ->
						predecessor.getLastInfoUpdateCommit().getTimestamp() >= lastCommitToIssueTimestamp);
	}

	/**
	 * Returns a {@link CrossAnnotator} that considers a cross annotation as relevant for a method if it is newer than
	 * the
	 * method itself.
	 */
	public static CrossAnnotator createForNonIssueRequest(List<ExecutedMethodIndex> executionIndexes,
			ProjectStorageSystem projectStorageSystem) {
		// A predecessor qualifies if it was last updated no earlier than the assessed method
		// itself.
		return new CrossAnnotator(executionIndexes, projectStorageSystem,
				(assessedMethod, predecessor) ->
						predecessor.getLastInfoUpdateCommit().getTimestamp() >= assessedMethod.getLastInfoUpdateCommit()
								.getTimestamp());
	}

	public boolean hasCrossAnnotationIndices() {
		return !executionIndexes.isEmpty();
	}
}
