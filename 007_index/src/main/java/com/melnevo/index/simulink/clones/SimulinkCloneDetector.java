/*
 * Turns changed Simulink clone fragments into clone findings and block metrics for each changed
 * model. For each added or changed model path it walks the stored fragments by parent ID and looks
 * up fragments with the same hashes through the inverted index. It weighs each matching location
 * by block counts, keeping the model's own size and any non-overlapping sibling locations. The
 * resulting findings are filtered against each other until stable. They are then written per path
 * together with the "non-trivial-blocks" and "cloned-blocks" metrics. Non-Simulink content paths
 * get their metric entries removed on deletion or set to zero on change.
 */
package com.melnevo.index.simulink.clones;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.index.resource.TokenElementIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Detects Simulink clones by re-constructing clones from fragments and detecting partial clones.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class SimulinkCloneDetector extends ChangeProcessorAnalysisStep {

	/** The findings partition. */
	public static final String FINDINGS_PARTITION = "simulink-clones";

	/** Property name for the clone size. */
	public static final String SIZE_PROPERTY = "Size";

	/** The minimal number of blocks for a clone. */
	public static final String MIN_CLONE_SIZE_PARAMETER = "min-clone-size";

	/** Change to the clone delta. */
	@DeltaSource(SimulinkCloneChangeIndex.class)
	private KeyDelta cloneChangeDelta;

	/** Content delta, used to reset the clone metric values of non-Simulink files. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/** Fragment index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SimulinkCloneFragmentIndex fragmentIndex;

	/** Block count index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SimulinkCoverableBlockCountIndex blockCountIndex;

	/** Inverted clone fragment index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private InvertedSimulinkCloneFragmentIndex invertedFragmentIndex;

	/** Findings schema index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsSchemaIndex findingsSchemaIndex;

	/** Findings index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;

	/** Metrics index. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "metrics")
	private MetricsIndex metricsIndex;

	/** The minimal number of blocks for a clone. */
	@StepParameter(MIN_CLONE_SIZE_PARAMETER)
	private int minCloneSize;

	@Override
	public void execute() throws StorageException {
		// Deleted Simulink model paths are left out here because their metrics are removed through
		// the clone change delta below.
		metricsIndex.removeEntries(
				CollectionUtils.filter(contentDelta.getDeletedKeysAsStrings(),
						path -> !SimulinkUtils.isSimulinkModelPath(path)),
				"cloned-blocks", "non-trivial-blocks");
		// The guard skips both removals when nothing was deleted.
		if (!cloneChangeDelta.getDeletedKeys().isEmpty()) {
			findingsIndex.removeFindingsForPartitionsAndPaths(FINDINGS_PARTITION,
					cloneChangeDelta.getDeletedKeysAsStrings());
			metricsIndex.removeEntries(cloneChangeDelta.getDeletedKeysAsStrings(), "cloned-blocks",
					"non-trivial-blocks");
		}

		// Findings for all changed paths are gathered first, because the filter below checks each
		// finding's siblings against the locations of the others.
		List<IndexFinding> cloneFindings = new ArrayList<>();
		for (String uniformPath : cloneChangeDelta.getAddedOrChangedKeysAsStrings()) {
			detectClones(uniformPath, cloneFindings);
		}

		calculateAndStoreMetricsAndFindings(filterFinding(cloneFindings));

		// Non-Simulink files get zero for both metrics instead of no value; a single pair list is
		// reused for both metric names.
		PairList<String, Double> zeroValues = new PairList<>();
		for (String uniformPath : CollectionUtils.filter(contentDelta.getAddedOrChangedKeysAsStrings(),
				path -> !SimulinkUtils.isSimulinkModelPath(path))) {
			zeroValues.add(uniformPath, 0D);
		}
		metricsIndex.setMetricValues(zeroValues, "non-trivial-blocks");
		metricsIndex.setMetricValues(zeroValues, "cloned-blocks");
	}

	/** Detect clones for the given resource and add them to the given finding list. */
	private void detectClones(String uniformPath, List<IndexFinding> cloneFindings) throws StorageException {
		PairList<String, List<SimulinkCloneFragment>> parentIdsAndFragments = fragmentIndex
				.getFragmentsForUniformPath(uniformPath);
		// Sorting puts a parent ID before every ID it is a prefix of, since a prefix sorts before
		// its extensions. This lets the outermost clone be reported before the nested ones it
		// suppresses.
		CollectionUtils.sortByFirst(parentIdsAndFragments);

		String ignoredPrefix = null;
		for (int i = 0; i < parentIdsAndFragments.size(); ++i) {
			String parentId = parentIdsAndFragments.getFirst(i);
			// Only the most recently reported parent ID is used as the prefix. For example, after
			// a clone at "m/s", the IDs "m/s/a" and "m/s/b" are skipped, and "m/t" is still
			// checked.
			if (ignoredPrefix != null && parentId.startsWith(ignoredPrefix)) {
				continue;
			}

			SetMap<String, String> elementsByOriginKey = determineClonedElementsByOriginKey(
					parentIdsAndFragments.getSecond(i));

			List<QualifiedNameLocation> siblingLocations = new ArrayList<>();
			int size = calculateSizeAndSiblings(elementsByOriginKey,
					SimulinkCloneFragment.buildRawKey(uniformPath, parentId), siblingLocations);

			// The size stays 0 when the reference key was not among the matches or weighed below
			// the minimum. Both this case and a clone with no sibling produce no finding.
			if (size < minCloneSize || siblingLocations.isEmpty()) {
				continue;
			}

			cloneFindings.add(createCloneFinding(uniformPath, parentId, size, siblingLocations));

			// suppress all subsequent (nested) clones
			ignoredPrefix = parentId;
		}
	}

	/**
	 * Looks up all cloned fragments for the given fragments and returns a set map of all cloned raw keys and their
	 * cloned names.
	 */
	private SetMap<String, String> determineClonedElementsByOriginKey(List<SimulinkCloneFragment> originFragments)
			throws StorageException {
		// Equal hashes are looked up once.
		List<Long> hashes = originFragments.stream().map(SimulinkCloneFragment::getHash).distinct()
				.collect(Collectors.toList());
		// Each returned list covers one hash and holds the fragments of every raw key with that
		// hash, the origin's own key included.
		List<List<SimulinkCloneFragment>> otherFragments = invertedFragmentIndex.getFragmentLists(hashes);

		SetMap<String, String> elementsByOriginKey = new SetMap<>();
		for (List<SimulinkCloneFragment> fragments : otherFragments) {
			for (SimulinkCloneFragment fragment : fragments) {
				// Block names are merged per raw key, so a key matched through several hashes
				// collects all of its cloned names in one set.
				elementsByOriginKey.addAll(fragment.getRawKey(), fragment.getBlockNames());
			}
		}
		return elementsByOriginKey;
	}

	/** Determines the size of the origin and collects the siblings. */
	private int calculateSizeAndSiblings(SetMap<String, String> elementsByOriginKey, String referenceRawKey,
			List<QualifiedNameLocation> siblingLocations) throws StorageException {
		int size = 0;
		for (String rawKey : elementsByOriginKey.getKeys()) {
			Set<String> names = elementsByOriginKey.getCollection(rawKey);
			// A raw key with fewer than two cloned block names is not counted as a clone.
			if (names.size() < 2) {
				continue;
			}
			// Each name is appended to the raw key with "/" to address a block. The sum of their
			// counts is the weight that is compared with the minimum size.
			List<String> rawQueryKeys = CollectionUtils.map(names, name -> rawKey + "/" + name);
			int weight = blockCountIndex.getCountSumForRawKeys(rawQueryKeys);
			if (weight < minCloneSize) {
				continue;
			}
			// Only the reference key sets the size; every other qualifying key can at most become
			// a sibling.
			if (rawKey.equals(referenceRawKey)) {
				size = weight;
			} else if (!rawKey.startsWith(referenceRawKey) && !referenceRawKey.startsWith(rawKey)) {
				Pair<String, String> uniformPathAndParentId = SimulinkCloneFragment.splitRawKey(rawKey);
				siblingLocations.add(new QualifiedNameLocation(uniformPathAndParentId.getSecond(),
						uniformPathAndParentId.getFirst()));
			}
		}
		return size;
	}

	/**
	 * Removes sibling locations that are not locations of other clone findings and drops findings without siblings,
	 * repeated until no more findings are removed.
	 */
	private static List<IndexFinding> filterFinding(List<IndexFinding> findings) {
		// start with a differing size to run at least one iteration
		int oldSize = findings.size() + 1;
		// Each round can empty further findings, because their siblings were removed findings. For
		// example, A has only sibling C, and C has no finding, so A is dropped. B, whose only
		// sibling was A, loses it in the next round, and the loop ends once a round removes
		// nothing.
		while (oldSize != findings.size()) {
			Set<String> allCloneLocations = new HashSet<>(
					CollectionUtils.map(findings, DetachedFinding::getLocationString));
			for (IndexFinding finding : findings) {
				finding.removeMatchingSiblingLocations(
						siblingLocation -> !allCloneLocations.contains(siblingLocation.toLocationString()));
			}
			// The size is recorded before removal, so the loop ends only after a round in which no
			// finding was dropped.
			oldSize = findings.size();
			findings.removeIf(finding -> finding.getSiblingLocations().isEmpty());
		}
		return findings;
	}

	/** Calculates and stores the metrics and findings based on the found clones. */
	private void calculateAndStoreMetricsAndFindings(List<IndexFinding> cloneFindings) throws StorageException {
		Map<String, List<IndexFinding>> findingsByUniformPath = cloneFindings.stream()
				.collect(Collectors.groupingBy(finding -> finding.getLocation().getUniformPath()));

		PairList<String, ArrayList<IndexFinding>> groupedFindings = new PairList<>();
		PairList<String, Double> coverableMetricValue = new PairList<>();
		PairList<String, Double> coveredMetricValue = new PairList<>();
		// Every changed path gets an entry, even one with no findings, which gets an empty list
		// and a covered value of 0.
		for (String uniformPath : cloneChangeDelta.getAddedOrChangedKeysAsStrings()) {
			// The coverable value comes from the root block count of the model.
			coverableMetricValue.add(uniformPath, (double) blockCountIndex.getRootCount(uniformPath));

			ArrayList<IndexFinding> findings = new ArrayList<>(
					findingsByUniformPath.getOrDefault(uniformPath, Collections.emptyList()));
			groupedFindings.add(uniformPath, findings);

			int coveredBlocks = 0;
			for (IndexFinding finding : findings) {
				// The size was stored as an int when the finding was created, so the cast unboxes
				// it. Nested clones were already suppressed, so a block under a reported parent ID
				// is not counted twice within a path.
				coveredBlocks += (int) finding.getProperties().get(SimulinkCloneDetector.SIZE_PROPERTY);
			}
			coveredMetricValue.add(uniformPath, (double) coveredBlocks);
		}

		findingsIndex.setFindings(FINDINGS_PARTITION, groupedFindings, findingsSchemaIndex.getFindingsSchema());
		metricsIndex.setMetricValues(coverableMetricValue, "non-trivial-blocks");
		metricsIndex.setMetricValues(coveredMetricValue, "cloned-blocks");
	}

	/** Creates a clone finding with the given properties. */
	private static IndexFinding createCloneFinding(String uniformPath, String parentId, int size,
			List<QualifiedNameLocation> siblingLocations) {
		IndexFinding finding = new IndexFinding("Model Clones", "Redundancy", "Clone with " + size + " blocks",
				new QualifiedNameLocation(parentId, uniformPath));
		siblingLocations.forEach(finding::addSiblingLocation);
		finding.setProperty(SIZE_PROPERTY, size);
		// Adding one counts the origin location along with its siblings, using the sibling count
		// at creation time.
		finding.setProperty("Instances", siblingLocations.size() + 1);
		return finding;
	}
}
