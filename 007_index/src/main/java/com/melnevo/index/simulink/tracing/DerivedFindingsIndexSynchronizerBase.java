package com.melnevo.index.simulink.tracing;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.findings.DerivedFindingsIndex;
import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Abstract base class for {@link ChangeProcessorAnalysisStep}s that map
 * findings of source files onto target elements and store the resulting
 * derived findings in the {@link DerivedFindingsIndex}.
 * <p>
 * To use the base class one has to:
 * <ul>
 * <li>Implement {@link #isPotentialSourceFile(TokenElementInfo)}, which
 * filters all resources that need analysis
 * <li>Implement {@link #determineTargetElementPaths(TokenElementInfo)}, which
 * determines the target elements a source file maps onto
 * <li>Implement {@link #deriveFindings(TokenElementInfo, ListMap)} and report
 * the derived findings by using
 * {@link #reportDerivedFinding(IndexFinding, List, String)}
 * </ul>
 */
public abstract class DerivedFindingsIndexSynchronizerBase extends ChangeProcessorAnalysisStep {

	/**
	 * Finding property [{@link DetachedFinding#getProperties()}], which stores
	 * the original finding partition.
	 */
	public static final String ORIGIN_PARTITION_PROPERTY = "origin-partition";

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsIndex findingsIndex;

	@DeltaSource(FindingsIndex.class)
	private KeyDelta findingsKeyDelta;

	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	@IndexAccess(indexName = "content", value = EIndexAccessMode.READ_ONLY)
	private TokenElementIndex contentIndex;

	@IndexAccess(indexName = "content", value = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private TokenElementIndex previousContentIndex;

	/**
	 * Paths of target elements that are affected, and whose derived findings
	 * need to be updated.
	 */
	private final Set<String> affectedTargetElements = Collections.synchronizedSet(new HashSet<>());

	/**
	 * Files of the underlying partition that must be checked first for findings
	 * before keeping earlier findings in {@link #derivedFindingsIndex}. If the
	 * file does not contain the derived findings anymore because of the diff,
	 * then it will be removed, rather than kept.
	 * <p>
	 * Format: {@code <UNIFORM_PATH>#-#<PARTITION>}
	 */
	private final Set<String> affectedSourceElementAndPartitions = Collections.synchronizedSet(new HashSet<>());

	/**
	 * Findings related to target elements that are added during the analysis
	 * of the matching files.
	 */
	private final ListMap<String, IndexFinding> derivedFindingsByTarget = new ListMap<>();

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsSchemaIndex findingsSchemaIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private DerivedFindingsIndex derivedFindingsIndex;

	/**
	 * Deletions are handled first because they add to the affected source and target sets that
	 * updateDerivedFindingsIndex later reads.
	 */
	@Override
	public void execute() throws StorageException, ExecutionException {
		handleDeletions();

		// Maps each partition to the uniform paths whose findings were added or changed; one path
		// may appear under several partitions.
		ListMap<String, String> partitionAndUniformPaths = findingsIndex
				.buildPartitionPathMapForRawKeys(findingsKeyDelta.getAddedOrChangedKeysAsBytes());

		// Paths are made distinct so each file's content is loaded and analysed only once, even if
		// it has findings in several partitions.
		List<String> allRelevantUniformPaths = new ArrayList<>(
				partitionAndUniformPaths.getValues().stream().distinct().toList());
		Map<String, TokenElementInfo> contents = CollectionUtils
				.zipAsMap(allRelevantUniformPaths, contentIndex.getTokenElements(allRelevantUniformPaths));

		// Drop all paths that cannot be source files from further processing
		Set<String> pathThatCantBeSourceFiles = new HashSet<>();
		// A path with no current content or rejected by isPotentialSourceFile is removed from
		// every partition's list. The set accumulates across partitions, so a path rejected in one
		// partition is also removed from all later lists.
		for (String partition : partitionAndUniformPaths.getKeys()) {
			List<String> pathsInPartition = partitionAndUniformPaths.getCollection(partition);
			for (String uniformPath : pathsInPartition) {
				TokenElementInfo element = contents.get(uniformPath);
				if (element != null && isPotentialSourceFile(element)) {
					continue;
				}
				pathThatCantBeSourceFiles.add(uniformPath);
			}
			// This removes from the ListMap's own list, so buildSourceToFindingsMap never sees
			// these paths.
			pathsInPartition.removeAll(pathThatCantBeSourceFiles);
		}

		pathThatCantBeSourceFiles.forEach(contents::remove);
		allRelevantUniformPaths.removeAll(pathThatCantBeSourceFiles);

		// Wrapped as synchronized because batches run in parallel and read it concurrently.
		Map<String, ListMap<String, IndexFinding>> sourcePathToFindings = Collections
				.synchronizedMap(buildSourceToFindingsMap(partitionAndUniformPaths));
		executeInParallelBatches(allRelevantUniformPaths,
				batch -> executeBatch(batch, sourcePathToFindings, contents));
		updateDerivedFindingsIndex();
	}

	private void executeBatch(List<String> uniformPaths, Map<String, ListMap<String, IndexFinding>> sourcePathToFindings,
			Map<String, TokenElementInfo> currentElementsMap) throws StorageException {
		// Targets of the current and the previous content are recorded, so a target the file no
		// longer maps onto still has its old derived findings cleared.
		fillAffectedTargetElements(uniformPaths, currentElementsMap);
		for (String sourcePath : uniformPaths) {
			deriveFindings(currentElementsMap.get(sourcePath), sourcePathToFindings.get(sourcePath));
		}
	}

	private void fillAffectedTargetElements(List<String> allSourceUniformPaths, Map<String, TokenElementInfo> contents) throws StorageException {
		for (String uniformPath : allSourceUniformPaths) {
			affectedTargetElements.addAll(determineTargetElementPaths(contents.get(uniformPath)));
		}
		// The previous revision may lack a file that was newly added, so null entries are skipped.
		List<TokenElementInfo> previousContents = previousContentIndex.getTokenElements(allSourceUniformPaths, false);
		for (TokenElementInfo previousContent : previousContents) {
			if (previousContent != null) {
				affectedTargetElements.addAll(determineTargetElementPaths(previousContent));
			}
		}
	}

	private Map<String, ListMap<String, IndexFinding>> buildSourceToFindingsMap(ListMap<String, String> partitionAndUniformPaths) throws StorageException {
		Map<String, ListMap<String, IndexFinding>> sourcePathToFindings = new HashMap<>();

		for (String partition : partitionAndUniformPaths.getKeys()) {
			List<String> uniformPaths = partitionAndUniformPaths.getCollection(partition);
			// Partitions left empty by the source file filter are skipped, which avoids a findings
			// lookup for no paths.
			if (uniformPaths.isEmpty()) {
				continue;
			}

			// Every analysed source path and partition is marked so its earlier derived findings
			// are discarded and replaced by the newly reported ones.
			affectedSourceElementAndPartitions
					.addAll(CollectionUtils.map(uniformPaths, path -> makePathWithPartitionKey(path, partition)));

			// The findings list is aligned by index with uniformPaths, which the loop below relies
			// on.
			List<ArrayList<IndexFinding>> findings = findingsIndex.getFindings(partition, uniformPaths);
			for (int i = 0; i < uniformPaths.size(); i++) {
				sourcePathToFindings.computeIfAbsent(uniformPaths.get(i), x -> new ListMap()).addAll(partition,
						findings.get(i));
			}
		}
		return sourcePathToFindings;
	}

	private void handleDeletions() throws StorageException {
		// for tracking which elements are deleted
		if (!contentDelta.getDeletedKeys().isEmpty()) {
			derivedFindingsIndex.removeFindingsForPartitionsAndPaths(getPartition(),
					contentDelta.getDeletedKeysAsStrings());
		}

		// for tracking which findings/files are deleted
		ListMap<String, String> partitionAndUniformPaths = findingsIndex
				.buildPartitionPathMapForRawKeys(findingsKeyDelta.getDeletedKeysAsBytes());

		// Content comes from the previous revision, because deleted files no longer exist in the
		// current content index.
		List<String> allRelevantUniformPaths = partitionAndUniformPaths.getValues().stream().distinct().toList();
		Map<String, TokenElementInfo> oldContents = CollectionUtils
				.zipAsMap(allRelevantUniformPaths, previousContentIndex.getTokenElements(allRelevantUniformPaths));

		// Remember all resources that are deleted, so that this information can
		// be applied to reset the findings.
		for (String partition : partitionAndUniformPaths.getKeys()) {
			for (String uniformPath : partitionAndUniformPaths.getCollection(partition)) {
				TokenElementInfo element = oldContents.get(uniformPath);
				// Only former source files matter. Marking them discards their derived findings
				// without adding new ones, and their targets are rewritten.
				if (element != null && isPotentialSourceFile(element)) {
					affectedSourceElementAndPartitions.add(makePathWithPartitionKey(uniformPath, partition));
					affectedTargetElements.addAll(determineTargetElementPaths(element));
				}
			}
		}
	}

	private static String makePathWithPartitionKey(String uniformPath, String partition) {
		// The separator lets a source path and a partition form one set key. For example, "a/b.c"
		// in partition "p" becomes "a/b.c#-#p".
		return uniformPath + "#-#" + partition;
	}

	/**
	 * Set the new findings, with {@link #isDiscardedFinding(IndexFinding)} to
	 * remove findings from existing resources that have previously been mapped
	 * onto them.
	 */
	private void updateDerivedFindingsIndex() throws StorageException {
		// A snapshot of the synchronized set gives a stable order that matches the positions of
		// existingFindings.
		List<String> targetElementPaths = new ArrayList<>(affectedTargetElements);
		List<ArrayList<IndexFinding>> existingFindings = derivedFindingsIndex.getFindings(getPartition(),
				targetElementPaths);
		PairList<String, ArrayList<IndexFinding>> outputFindings = new PairList<>();

		for (int i = 0; i < targetElementPaths.size(); i++) {
			ArrayList<IndexFinding> findings = existingFindings.get(i);
			// A target with no stored derived findings starts from an empty list.
			if (findings == null) {
				findings = new ArrayList<>();
			}

			// Findings from unaffected source files are kept. Findings from re-analysed or deleted
			// sources are dropped before the new ones are added, so repeated runs do not duplicate
			// them.
			findings.removeIf(this::isDiscardedFinding);
			List<IndexFinding> addedFindings = derivedFindingsByTarget
					.getCollection(targetElementPaths.get(i));
			if (!CollectionUtils.isNullOrEmpty(addedFindings)) {
				findings.addAll(addedFindings);
			}
			// Sorting by string form makes the stored order deterministic, independent of parallel
			// batch order.
			findings.sort(Comparator.comparing(DetachedFinding::toString));
			// A target that ends up empty is still written, so its old findings are overwritten.
			outputFindings.add(targetElementPaths.get(i), findings);
		}

		derivedFindingsIndex.setFindings(getPartition(), outputFindings, findingsSchemaIndex.getFindingsSchema());
	}

	/**
	 * Returns {@code true}, if the finding must be removed from the
	 * {@link #derivedFindingsIndex} because its origin file is among the
	 * {@link #affectedSourceElementAndPartitions}. This is implemented by
	 * checking the stored {@link #ORIGIN_PARTITION_PROPERTY} and the
	 * {@link ElementLocation#getUniformPath()} of its sibling location
	 * [{@link IndexFinding#getSiblingLocations()}]. A finding missing this
	 * information is invalid and the method returns {@code true}.
	 */
	private boolean isDiscardedFinding(IndexFinding finding) {
		Object originPartition = finding.getProperties().get(ORIGIN_PARTITION_PROPERTY);
		// Only the first sibling location is used as the origin file; createDerivedFinding adds
		// the original location as a sibling.
		if (!finding.getSiblingLocations().isEmpty() && originPartition instanceof String) {
			String sourcePath = finding.getSiblingLocations().get(0).getUniformPath();
			String checkKey = makePathWithPartitionKey(sourcePath, (String) originPartition);
			return affectedSourceElementAndPartitions.contains(checkKey);
		}
		return true;
	}

	/**
	 * Derives findings from the given {@link TokenElementInfo} and the relevant
	 * {@link IndexFinding} for the file, and forwards the newly created
	 * findings to {@link #reportDerivedFinding(IndexFinding, List, String)},
	 * which will map the finding to the derived finding indices by
	 * {@link #createDerivedFinding(IndexFinding, List, String)}.
	 *
	 * @param findingsBySourcePath
	 *            A ListMap with the partition, which was the source of the
	 *            finding, and the findings.
	 */
	protected abstract void deriveFindings(TokenElementInfo element, ListMap<String, IndexFinding> findingsBySourcePath) throws StorageException;

	/**
	 * Creates and adds the derived findings from a given derived
	 * {@link IndexFinding} to the internal list for the given target (first)
	 * location element.
	 *
	 * @param originalFinding
	 *            The finding detected during the deriving step
	 * @param locations
	 *            Location (list) of the element that is responsible to trigger
	 *            that finding. A single location list is permitted, which means
	 *            that the finding is applied to exactly one element. In case of
	 *            multiple elements, a finding is created with its primary
	 *            location from the first item of the list, and the remaining
	 *            locations as secondary locations. An empty list is ignored.
	 */
	protected void reportDerivedFinding(
			IndexFinding originalFinding,
			List<ElementLocation> locations,
			String originPartition) {
		// reportDerivedFinding is called from parallel batches. The set is synchronized, but the
		// ListMap needs an explicit lock.
		if (locations.isEmpty()) {
			return;
		}
		String uniformPath = locations.get(0).getUniformPath();
		// A target that is only reached through reporting is also rewritten in
		// updateDerivedFindingsIndex.
		affectedTargetElements.add(uniformPath);
		synchronized (derivedFindingsByTarget) {
			derivedFindingsByTarget.add(uniformPath,
					createDerivedFinding(originalFinding, locations, originPartition));
		}
	}

	/**
	 * Creates a derived {@link IndexFinding} with the provided changes:
	 * <ul>
	 * <li>The primary location is set from the first element of the location
	 * list.
	 * <li>All additional locations are added as secondary location.
	 * <li>The original finding message is modified to add a prefix message at
	 * the beginning.
	 * <li>A sibling location is set with the location of the original
	 * {@link IndexFinding}.
	 * <li>The {@link #ORIGIN_PARTITION_PROPERTY} is set with the given partition
	 * key parameter.
	 * </ul>
	 */
	@VisibleForTesting
	public static IndexFinding createDerivedFinding(
			IndexFinding originalFinding,
			List<ElementLocation> locations,
			String originPartition) {
		// Starts from a copy of the original finding, so its other properties carry over.
		IndexFinding derivedFinding = new IndexFinding(originalFinding);
		derivedFinding.setMessage("Generated code has: " + originalFinding.getMessage());
		// Precondition: locations is not empty; reportDerivedFinding ensures this.
		derivedFinding.setLocation(locations.get(0));
		if (locations.size() > 1) {
			derivedFinding.addSecondaryLocations(locations.subList(1, locations.size()));
		}
		derivedFinding.addSiblingLocation(originalFinding.getLocation());
		// Together with the sibling location, this property lets isDiscardedFinding find the
		// origin on later runs.
		derivedFinding.setProperty(ORIGIN_PARTITION_PROPERTY, originPartition);
		return derivedFinding;
	}

	/**
	 * Determines the uniform paths of the target elements onto which the
	 * derived findings of the given file are mapped.
	 */
	protected abstract List<String> determineTargetElementPaths(TokenElementInfo element) throws StorageException;

	/**
	 * Filters from all scanned resources the ones that are relevant for
	 * analysis. The intent is to reduce the search scope to a manageable number
	 * of resources.
	 */
	protected abstract boolean isPotentialSourceFile(
			TokenElementInfo element);

	/**
	 * Partition of the DerivedFindingsIndex that this step writes and clears.
	 */
	protected abstract String getPartition();
}
