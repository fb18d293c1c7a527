package com.melnevo.index.code_clones;

import com.google.common.base.Verify;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.index.architecture.assessment.TypeToComponentMapper;
import com.melnevo.index.architecture.scope.ComponentNode;
import com.melnevo.index.code_clones.core.Clone;
import com.melnevo.index.code_clones.core.CloneClass;
import com.melnevo.wia.WiaUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.region.Region;
import org.solmerio.lib.commons.region.RegionSet;

/** Persists the results of clone detection into the index. Also contains the logic to partition the clone detection results into intra and cross component clones. */
public class CloneDetectionResultSynchronizer {
	private static final Logger LOGGER = LogManager.getLogger();
	public static final String CLONES_FINDING_GROUP = "Clones";
	public static final String CROSS_COMPONENT_CLONES_FINDING_GROUP = "Cross Component Clones";
	public static final String INTRA_COMPONENT_CLONES_FINDING_GROUP = "Intra Component Clones";
	public static final String SPECIFICATION_CLONES_FINDING_GROUP = "Specification Clones";
	private static final int MAX_CLONE_SIBLINGS = 16;
	public static final String INSTANCES_PROPERTY = "Instances";
	public static final String LENGTH_PROPERTY = "Length";
	public static final String GAPS_PROPERTY = "Gaps";
	private static final String COMPONENT_PROPERTY = "Components";
	static final String CLONE_FINDINGS_PARTITION = "clones";
	private static final String CROSS_COMPONENT_CLONE_FINDINGS_PARTITION = "cross-component-clones";
	private static final String INTRA_COMPONENT_CLONE_FINDINGS_PARTITION = "intra-component-clones";
	public static final String UNITS_PARTITION = "units";
	public static final String CLONED_UNITS_PARTITION = "cloned-units";
	public static final String CROSS_COMPONENT_CLONED_UNITS_PARTITION = "cross-component-cloned-units";
	public static final String INTRA_COMPONENT_CLONED_UNITS_PARTITION = "intra-component-cloned-units";

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CloneListIndex cloneListIndex;
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CloneClassIndex cloneClassIndex;
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsSchemaIndex findingsSchemaIndex;
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "metrics")
	private MetricsIndex metricsIndex;

	public static final String REPORT_CROSS_COMPONENT_CLONES_PARAMETER = "report-cross-component-clones";
	public static final String REPORT_INTRA_COMPONENT_CLONES_PARAMETER = "report-intra-component-clones";
	@StepParameter(value = REPORT_CROSS_COMPONENT_CLONES_PARAMETER, optional = true)
	private boolean reportCrossComponentClones = false;
	@StepParameter(value = REPORT_INTRA_COMPONENT_CLONES_PARAMETER, optional = true)
	private boolean reportIntraComponentClones = false;

	/** Path to the architecture file used for Intra/Cross Component Clones */
	public static final String CROSS_COMPONENT_CLONES_ARCHITECTURE_PARAMETER = "cross-component-clones-architecture";

	/**
	 * If {@code true}, Intra-Component clone detection is performed exclusively <em>per component</em>. If {@code
	 * false}, the clone classes are partitioned into cross-component and intra-component clones.
	 */
	public static final String EXCLUSIVE_INTRA_COMPONENT_DETECTION_PARAMETER = "exclusive-intra-component-detection";

	/** The default architecture file. */
	public static final String DEFAULT_CROSS_COMPONENT_CLONES_ARCHITECTURE = "clone_analysis_components.architecture";
	@StepParameter(value = CROSS_COMPONENT_CLONES_ARCHITECTURE_PARAMETER, optional = true)
	private String crossComponentClonesArchitecture = DEFAULT_CROSS_COMPONENT_CLONES_ARCHITECTURE;

	/** @see #EXCLUSIVE_INTRA_COMPONENT_DETECTION_PARAMETER */
	@StepParameter(value = EXCLUSIVE_INTRA_COMPONENT_DETECTION_PARAMETER, optional = true)
	private boolean exclusiveIntraComponentDetection = false;

	private CloneComponentHelper componentHelper = null;

	/** Values to be set on the {@link CloneClassIndex} that were not persisted yet. */
	private final Map<String, CloneClassInfo> newCloneClassValues = new HashMap<>();

	/** @see #REPORT_CROSS_COMPONENT_CLONES_PARAMETER */
	public boolean reportCrossOrIntraComponentClones() {
		return reportCrossComponentClones || reportIntraComponentClones;
	}

	public String getCrossComponentClonesArchitectureFile() {
		return this.crossComponentClonesArchitecture;
	}

	/** @see #EXCLUSIVE_INTRA_COMPONENT_DETECTION_PARAMETER */
	public boolean useExclusiveIntraComponentDetection() {
		return exclusiveIntraComponentDetection;
	}

	/**
	 * Computes and returns the list of uniform paths for which clones were removed.
	 *
	 * For each given uniform path, all the clone classes (and thus clones) associated with that uniform path are
	 * computed, and the affected uniform paths associated with these clones are retrieved.
	 */
	public List<String> getPathsOfChangedCloneClasses(List<String> inputPaths) throws StorageException {
		// The clone lists of all input paths yield their clone class ids; null lists are skipped
		// and each id is kept once.
		List<String> cloneClassIds =
				cloneListIndex.getCloneLists(inputPaths).stream().filter(Objects::nonNull).flatMap(Collection::stream)
						.map(CloneInfo::getCloneClassId).distinct().toList();

		// Collects the paths of every clone in those classes before the classes are removed below,
		// since afterwards they can no longer be read. Paths may repeat in the result.
		List<String> result = cloneClassIndex.getCloneClasses(cloneClassIds).stream().filter(Objects::nonNull)
				.flatMap(cloneClass -> cloneClass.getClones().stream()).map(CloneInfo::getUniformPath).toList();

		// The affected classes are removed here; callers are expected to rebuild them from fresh
		// detection results for the returned paths.
		cloneClassIndex.removeCloneClasses(cloneClassIds);
		return result;
	}

	/**
	 * Stores the given clone detection results in the appropriate indices. Depending on external configuration and the
	 * content of the clone, they will be persisted in different partitions.
	 * <ul>
	 *     <li>{@link #CLONES_FINDING_GROUP}: All clone findings that won't be persisted into the partitions below. Includes specification clones ({@link #SPECIFICATION_CLONES_FINDING_GROUP}).</li>
	 *     <li>{@link #INTRA_COMPONENT_CLONES_FINDING_GROUP}: If enabled via {@link #REPORT_INTRA_COMPONENT_CLONES_PARAMETER}, those clones that occur only within a single component.</li>
	 *     <li>{@link #CROSS_COMPONENT_CLONES_FINDING_GROUP}: If enabled via {@link #REPORT_CROSS_COMPONENT_CLONES_PARAMETER}, those clones that occur across multiple components.</li>
	 * </ul>
	 *
	 * @param uniformPaths                 the uniform paths that are being updated
	 * @param cloneClasses                 the results that should be persisted
	 * @param uniformPathToUnitCount       the number of units for each path
	 * @param componentHelper helper providing component mappings and architectures.
	 */
	public void persistDetectionResults(List<String> uniformPaths, Collection<CloneClass> cloneClasses,
								 Map<String, Integer> uniformPathToUnitCount, CloneComponentHelper componentHelper) throws StorageException {
		// Kept in a field because the finding conversion reads it later to look up cross-component
		// names.
		this.componentHelper = componentHelper;
		ListMap<String, Clone> uniformPathToIntraComponentClones = new ListMap<>();
		ListMap<String, Clone> uniformPathToCrossComponentClones = new ListMap<>();

		if (exclusiveIntraComponentDetection) {
			// All clones are intra-component; no extra processing required.
			cloneClasses.stream()
					.flatMap(cloneClass -> cloneClass.getClones().stream())
					.forEach(clone -> uniformPathToIntraComponentClones.add(clone.getUniformPath(), clone));
			persistClonesAndFindingsForExclusiveIntra(uniformPaths, uniformPathToIntraComponentClones);
		} else {
			// Default approach: Partition the clone classes into intra and cross component clones.
			Predicate<CloneClass> isCrossComponent = null;
			// Without a component helper the predicate stays null, and every clone class is then
			// treated as intra-component.
			if (componentHelper != null) {
				isCrossComponent = componentHelper.getCrossComponentPredicate(CloneAnalysisUtils.getCloneUniformPaths(cloneClasses));
			}

			partitionCrossAndIntraComponentClones(cloneClasses, isCrossComponent, uniformPathToCrossComponentClones, uniformPathToIntraComponentClones);
			persistClonesAndFindings(uniformPaths, uniformPathToIntraComponentClones, uniformPathToCrossComponentClones);
		}
		// Metrics are written in both modes; in exclusive mode the cross-component map is simply
		// empty.
		persistMetrics(uniformPaths, uniformPathToIntraComponentClones, uniformPathToCrossComponentClones, uniformPathToUnitCount);
	}

	/** Sorts the passed clones into two targets (checking the passed predicate). */
	private static void partitionCrossAndIntraComponentClones(@NonNull Collection<CloneClass> cloneClasses, @Nullable Predicate<CloneClass> isCrossComponent,
															 @NonNull ListMap<String, Clone> uniformPathToCrossComponentClones,
															 @NonNull ListMap<String, Clone> uniformPathToIntraComponentClones) {
		for (CloneClass cloneClass : cloneClasses) {
			if (isCrossComponent != null && isCrossComponent.test(cloneClass)) {
				cloneClass.getClones()
						.forEach(clone -> uniformPathToCrossComponentClones.add(clone.getUniformPath(), clone));
			} else {
				cloneClass.getClones()
						.forEach(clone -> uniformPathToIntraComponentClones.add(clone.getUniformPath(), clone));
			}
		}
	}

	/** Stores clone and finding information in the corresponding indices, depending on the configured partitions. */
	private void persistClonesAndFindings(List<String> uniformPaths,
										  ListMap<String, Clone> uniformPathToIntraComponentClones,
										  ListMap<String, Clone> uniformPathToCrossComponentClones) throws StorageException {
		PairList<String, ArrayList<CloneInfo>> newCloneListValues = new PairList<>();
		PairList<String, ArrayList<IndexFinding>> newCloneFindingValues = new PairList<>();
		PairList<String, ArrayList<IndexFinding>> newCrossComponentCloneFindingValues = new PairList<>();
		PairList<String, ArrayList<IndexFinding>> newIntraComponentCloneFindingValues = new PairList<>();

		collectValues(uniformPaths, uniformPathToIntraComponentClones, uniformPathToCrossComponentClones,
				newCloneListValues, newCloneFindingValues, newCrossComponentCloneFindingValues, newIntraComponentCloneFindingValues);

		if (!newCloneListValues.isEmpty()) {
			cloneListIndex.setCloneLists(newCloneListValues);
		}
		// Plain clone findings are written only when neither cross nor intra reporting is on; once
		// either is on, the component partitions take over and the generic partition is not
		// written at all.
		if (!reportCrossOrIntraComponentClones() && !newCloneFindingValues.isEmpty()) {
			findingsIndex.setFindings(CLONE_FINDINGS_PARTITION, newCloneFindingValues, findingsSchemaIndex.getFindingsSchema());
		}
		if (reportCrossComponentClones && !newCrossComponentCloneFindingValues.isEmpty()) {
			findingsIndex.setFindings(CROSS_COMPONENT_CLONE_FINDINGS_PARTITION, newCrossComponentCloneFindingValues, findingsSchemaIndex.getFindingsSchema());
		}
		if (reportIntraComponentClones && !newIntraComponentCloneFindingValues.isEmpty()) {
			findingsIndex.setFindings(INTRA_COMPONENT_CLONE_FINDINGS_PARTITION, newIntraComponentCloneFindingValues, findingsSchemaIndex.getFindingsSchema());
		}
	}

	/** Collects clones and findings to pass to the Indices in {@link #persistClonesAndFindings(List, ListMap, ListMap)}. */
	private void collectValues(List<String> uniformPaths, ListMap<String, Clone> uniformPathToIntraComponentClones,
							   ListMap<String, Clone> uniformPathToCrossComponentClones,
							   PairList<String, ArrayList<CloneInfo>> newCloneListValues,
							   PairList<String, ArrayList<IndexFinding>> newCloneFindingValues,
							   PairList<String, ArrayList<IndexFinding>> newCrossComponentCloneFindingValues,
							   PairList<String, ArrayList<IndexFinding>> newIntraComponentCloneFindingValues) {
		// The converter registers clone classes in the shared pending map, which is written out
		// only by persistCloneClasses.
		CloneToInfoConverter cloneToInfoConverter = new CloneToInfoConverter(newCloneClassValues);

		for (String uniformPath : uniformPaths) {
			// A copy is taken because cross-component clones are appended to this list further
			// down.
			List<Clone> clones = new ArrayList<>(uniformPathToIntraComponentClones.getCollectionOrEmpty(uniformPath));

			// Paths of work items get their findings in the specification clone group instead of
			// the generic one.
			if (WiaUtils.isWorkItemPath(uniformPath)) {
				newCloneFindingValues.add(uniformPath, convertToFindings(clones, SPECIFICATION_CLONES_FINDING_GROUP, ""));
			} else {
				newCloneFindingValues.add(uniformPath, convertToFindings(clones, CLONES_FINDING_GROUP, ""));
			}

			// Cross-component clones are appended only after the plain findings were built, so the
			// generic clone findings contain intra-component clones only, while the clone list
			// stores both kinds for the path.
			clones.addAll(uniformPathToCrossComponentClones.getCollectionOrEmpty(uniformPath));
			newCloneListValues.add(uniformPath, cloneToInfoConverter.convertClones(clones));

			if (reportCrossComponentClones) {
				newCrossComponentCloneFindingValues.add(uniformPath, convertToFindings(uniformPathToCrossComponentClones.getCollectionOrEmpty(uniformPath),
						CROSS_COMPONENT_CLONES_FINDING_GROUP, "Cross Component "));
			}
			if (reportIntraComponentClones) {
				newIntraComponentCloneFindingValues.add(uniformPath, convertToFindings(uniformPathToIntraComponentClones.getCollectionOrEmpty(uniformPath),
						INTRA_COMPONENT_CLONES_FINDING_GROUP, "Intra Component "));
			}
		}
	}

	/**
	 * Persisting for the {@link #exclusiveIntraComponentDetection} case.
	 * <p>Sets all (intra-component) clones obtained from clone detection to the {@link CloneListIndex} and {@link FindingsIndex}.
	 */
	private void persistClonesAndFindingsForExclusiveIntra(List<String> uniformPaths, ListMap<String, Clone> uniformPathToIntraComponentClones) throws StorageException {
		// This path requires exclusive detection with intra reporting on and cross reporting off,
		// and a component helper set by the caller; otherwise verification throws before anything
		// is written.
		Verify.verify(exclusiveIntraComponentDetection && reportIntraComponentClones && !reportCrossComponentClones);
		Verify.verifyNotNull(componentHelper);

		PairList<String, ArrayList<CloneInfo>> newCloneListValues = new PairList<>();
		PairList<String, ArrayList<IndexFinding>> newIntraComponentCloneFindingValues = new PairList<>();

		collectValuesIntra(uniformPaths, uniformPathToIntraComponentClones, newCloneListValues, newIntraComponentCloneFindingValues);

		if (!newCloneListValues.isEmpty()) {
			cloneListIndex.setCloneLists(newCloneListValues);
		}
		if (!newIntraComponentCloneFindingValues.isEmpty()) {
			findingsIndex.setFindings(INTRA_COMPONENT_CLONE_FINDINGS_PARTITION, newIntraComponentCloneFindingValues, findingsSchemaIndex.getFindingsSchema());
		}
	}

	/** Collects clones and findings to pass to the Indices in {@link #persistClonesAndFindingsForExclusiveIntra(List, ListMap)}. */
	private void collectValuesIntra(List<String> uniformPaths, ListMap<String, Clone> uniformPathToIntraComponentClones, PairList<String, ArrayList<CloneInfo>> newCloneListValues, PairList<String, ArrayList<IndexFinding>> newIntraComponentCloneFindingValues) {
		TypeToComponentMapper componentMapper = componentHelper.createComponentMapperForPaths(uniformPaths);
		CloneToInfoConverter cloneToInfoConverter = new CloneToInfoConverter(newCloneClassValues);

		for (String uniformPath : uniformPaths) {
			List<Clone> clones = uniformPathToIntraComponentClones.getCollection(uniformPath);
			UnmodifiableSet<ComponentNode> componentsForPath = componentMapper.getMappedComponentsForType(uniformPath);

			// A path mapped to a component but without clones still gets empty entries, so stale
			// clone lists and findings for it are overwritten; unmapped paths without clones are
			// left untouched.
			if (clones == null || clones.isEmpty()) {
				if (!componentsForPath.isEmpty()) {
					// The file does not contain any clones but we need to store an empty list for later use.
					newCloneListValues.add(uniformPath, new ArrayList<>(0));
					newIntraComponentCloneFindingValues.add(uniformPath, new ArrayList<>(0));
				}
				continue;
			}

			// Clones in a path mapped to no component are logged and dropped, so neither its clone
			// list nor its findings are updated in this run.
			if (componentsForPath.isEmpty()) {
				LOGGER.error("Encountered path that is not mapped to a component but contains clones. " +
						"Skipping.\npath='{}'\nclones={}", uniformPath, clones);
				continue;
			}
			newCloneListValues.add(uniformPath, cloneToInfoConverter.convertClones(clones));

			ArrayList<IndexFinding> findings = new ArrayList<>(clones.size());
			if (componentsForPath.size() > 1) {
				collectExclusiveIntraFindingsInSharedPath(clones, findings);
			} else {
				// The current file is only mapped to one component - the component where we found the clones. No need to check uniqueness when generating findings.
				collectExclusiveIntraFindingsInUnsharedPath(clones, findings);
			}
			newIntraComponentCloneFindingValues.add(uniformPath, findings);
		}
	}

	/** Collects findings reporting intra-component clones in a path that is mapped to a single component. */
	@SuppressWarnings("DataFlowIssue") // getCloneClass() definitely not null
	private static void collectExclusiveIntraFindingsInUnsharedPath(
			@NonNull Collection<Clone> clones, @NonNull ArrayList<IndexFinding> findings) {

		for (Clone clone : clones) {
			CloneClass cloneClass = clone.getCloneClass();
			TextRegionLocation cloneLocation = clone.getLocation();
			String message = "Intra-component Clone in '%s' with %d instances of length %d"
					.formatted(clone.getComponent(), cloneClass.size(), clone.getLengthInUnits());
			// Siblings exclude this clone's own location, and duplicates are removed because a
			// clone class may hold several clones at one location.
			List<TextRegionLocation> siblings = cloneClass.getClones().stream()
					.map(Clone::getLocation)
					.filter(location -> !location.equals(cloneLocation))
					.distinct() // this collection may contain duplicates
					.toList();

			IndexFinding finding = createExclusiveIntraFinding(message, cloneLocation, cloneClass.size(), clone.getLengthInUnits(), List.of(clone.getComponent()), siblings);
			findings.add(finding);
		}
	}

	/**
	 * Collects findings reporting intra-component clones in a path that is mapped to multiple components.
	 * <p>Clones at the same location are merged into a single finding listing all their components.
	 */
	private static void collectExclusiveIntraFindingsInSharedPath(
			@NonNull Collection<Clone> clones, @NonNull ArrayList<IndexFinding> findings) {

		ListMap<TextRegionLocation, Clone> locationToClones = new ListMap<>();
		clones.forEach(clone -> locationToClones.add(clone.getLocation(), clone));

		for (Map.Entry<TextRegionLocation, List<Clone>> entry : locationToClones.entrySet()) {
			List<Clone> locationClones = entry.getValue();
			TextRegionLocation location = entry.getKey();
			// A location held by a single clone needs no merging and gets the same finding as in a
			// path mapped to only one component.
			if (locationClones.size() < 2) {
				collectExclusiveIntraFindingsInUnsharedPath(Collections.singletonList(locationClones.getFirst()), findings);
				continue;
			}
			List<String> componentNames = locationClones.stream()
					.map(Clone::getComponent).distinct().sorted()
					.toList();
			List<Clone> totalClones = locationClones.stream()
					.flatMap(clone -> clone.getCloneClass().getClones().stream())
					.toList();
			List<TextRegionLocation> siblings = totalClones.stream()
					.map(Clone::getLocation)
					.filter(cloneLocation -> !cloneLocation.equals(location))
					.distinct() // this collection may contain duplicates
					.toList();
			// The instance count is the distinct sibling locations plus this location, not the
			// size of one clone class, because the clones at this location may come from several
			// clone classes (one per component). Example: two classes of 3 clones sharing this
			// location and one other location give 3 distinct siblings and 4 instances.
			int instanceCount = siblings.size() + 1;

			// All clones at one location are assumed to share the length of the first one; it is
			// taken from that clone only.
			int lengthInUnits = locationClones.getFirst().getLengthInUnits();
			String message = "Intra-component Clone for %d components with %d instances of length %d"
					.formatted(componentNames.size(), instanceCount, lengthInUnits);

			IndexFinding finding = createExclusiveIntraFinding(message, location,
					instanceCount, lengthInUnits,
					componentNames, siblings);
			findings.add(finding);
		}
	}

	private static @NonNull IndexFinding createExclusiveIntraFinding(String message, TextRegionLocation location, int instanceCount, int lengthInUnits, Collection<String> componentNames, Collection<TextRegionLocation> siblings) {
		IndexFinding finding = new IndexFinding(INTRA_COMPONENT_CLONES_FINDING_GROUP, "Redundancy", message, location);
		finding.setProperty(INSTANCES_PROPERTY, instanceCount);
		finding.setProperty(LENGTH_PROPERTY, lengthInUnits);
		finding.setProperty(COMPONENT_PROPERTY, String.join(", ", componentNames));
		// At most MAX_CLONE_SIBLINGS sibling locations are attached to keep findings bounded.
		siblings.stream()
				.limit(MAX_CLONE_SIBLINGS)
				.forEach(finding::addSiblingLocation);
		return finding;
	}

	private ArrayList<IndexFinding> convertToFindings(List<Clone> clones, String findingGroup, String messagePrefix) {
		return new ArrayList<>(CollectionUtils
				.map(clones, clone -> convertToFinding(clone, findingGroup, messagePrefix)));
	}

	private IndexFinding convertToFinding(Clone clone, String findingGroup, String messagePrefix) {
		String message = messagePrefix + "Clone with " + clone.getCloneClass().size() + " instances of length "
				+ clone.getLengthInUnits();
		IndexFinding finding = new IndexFinding(findingGroup, "Redundancy", message,
				CloneWiaUtils.getWorkItemCloneLocation(clone).orElse(clone.getLocation()));
		finding.setProperty(INSTANCES_PROPERTY, clone.getCloneClass().size());
		finding.setProperty(LENGTH_PROPERTY, clone.getLengthInUnits());
		finding.setProperty(GAPS_PROPERTY, clone.gapCount());

		int siblingCount = 0;
		for (Clone sibling : clone.getCloneClass().getClones()) {
			// The clone itself is skipped so that only other instances become siblings.
			if (sibling.equals(clone)) {
				continue;
			}

			finding.addSiblingLocation(
					CloneWiaUtils.getWorkItemCloneLocation(sibling).orElse(sibling.getLocation()));

			// Stops after MAX_CLONE_SIBLINGS siblings have been added; the instance count property
			// still reports the full class size.
			if (++siblingCount >= MAX_CLONE_SIBLINGS) {
				break;
			}
		}

		// Component names are attached only to cross-component findings; a clone without a cached
		// name gets the placeholder "-UNKNOWN-".
		if (componentHelper != null && findingGroup.equals(CROSS_COMPONENT_CLONES_FINDING_GROUP)) {
			finding.setProperty(COMPONENT_PROPERTY, componentHelper.getCachedCrossComponentNames(clone).orElse("-UNKNOWN-"));
		}
		return finding;
	}

	private void persistMetrics(List<String> uniformPaths, ListMap<String, Clone> uniformPathToIntraComponentClones,
								ListMap<String, Clone> uniformPathToCrossComponentClones,
								Map<String, Integer> uniformPathToUnitCount) throws StorageException {
		ListMap<String, Clone> uniformPathToAllClones = new ListMap<>(uniformPathToIntraComponentClones);
		uniformPathToAllClones.addAll(uniformPathToCrossComponentClones);

		PairList<String, Double> unitsValues = new PairList<>();
		PairList<String, Double> allClonedUnitsValues = new PairList<>();
		PairList<String, Double> crossComponentClonedUnitsValues = new PairList<>();
		PairList<String, Double> intraComponentClonedUnitsValues = new PairList<>();

		for (String uniformPath : uniformPaths) {
			// Paths without a known unit count get no metric values at all, not zero, and the
			// error is only logged.
			Integer unitCount = uniformPathToUnitCount.get(uniformPath);
			if (unitCount == null) {
				LOGGER.error("Missing unit count for {}. Cannot update metrics.", uniformPath);
				continue;
			}
			unitsValues.add(uniformPath, (double) unitCount);

			allClonedUnitsValues.add(uniformPath,
					(double) calculateCloneUnits(uniformPathToAllClones.getCollectionOrEmpty(uniformPath)));
			// Per-component cloned-unit metrics are computed only when at least one of the
			// component reports is on, matching the partitions written below.
			if (reportCrossOrIntraComponentClones()) {
				crossComponentClonedUnitsValues.add(uniformPath,
						(double) calculateCloneUnits(uniformPathToCrossComponentClones.getCollectionOrEmpty(uniformPath)));
				intraComponentClonedUnitsValues.add(uniformPath,
						(double) calculateCloneUnits(uniformPathToIntraComponentClones.getCollectionOrEmpty(uniformPath)));
			}
		}

		metricsIndex.setMetricValues(Arrays.asList(unitsValues, allClonedUnitsValues),
				Arrays.asList(UNITS_PARTITION, CLONED_UNITS_PARTITION));
		if (reportCrossOrIntraComponentClones()) {
			metricsIndex.setMetricValues(List.of(crossComponentClonedUnitsValues),
					List.of(CROSS_COMPONENT_CLONED_UNITS_PARTITION));
			metricsIndex.setMetricValues(List.of(intraComponentClonedUnitsValues),
					List.of(INTRA_COMPONENT_CLONED_UNITS_PARTITION));
		}
	}

	/** Returns how many different units are cloned according to the given clone list */
	private static int calculateCloneUnits(List<Clone> clones) {
		if (CollectionUtils.isNullOrEmpty(clones)) {
			return 0;
		}

		// Each clone becomes the inclusive unit range [start, start + length - 1]; the region set
		// merges overlaps, so units covered by several clones count once. Example: clones at 10
		// with length 5 and at 12 with length 5 cover units 10..16, giving 7.
		RegionSet regions = new RegionSet();
		for (Clone clone : clones) {
			regions.add(new Region(clone.getStartUnitIndexInElement(),
					clone.getStartUnitIndexInElement() + clone.getLengthInUnits() - 1));
		}
		return regions.getPositionCount();
	}

	/** Applies all changes to the clone class index. */
	public void persistCloneClasses() throws StorageException {
		// Access to the pending clone class map is synchronized here; the map is filled by the
		// converters during collection.
		synchronized (newCloneClassValues) {
			if (!newCloneClassValues.isEmpty()) {
				cloneClassIndex.setCloneClasses(PairList.fromMap(newCloneClassValues));
			}
		}
	}

	/** Deletes all affected clone/finding information for files that were removed. */
	public void persistDeletions(List<String> deletedPaths) throws StorageException {
		// An empty list of deleted paths causes no index calls.
		if (deletedPaths.isEmpty()) {
			return;
		}
		cloneListIndex.removeEntries(deletedPaths);
		findingsIndex.removeFindingsForPartitionsAndPaths(CLONE_FINDINGS_PARTITION, deletedPaths);
		metricsIndex.removeEntries(deletedPaths, UNITS_PARTITION, CLONED_UNITS_PARTITION);
		// Component partitions are cleared only when their reporting is on, since they are only
		// written then.
		if (reportCrossComponentClones) {
			findingsIndex.removeFindingsForPartitionsAndPaths(CROSS_COMPONENT_CLONE_FINDINGS_PARTITION, deletedPaths);
		}
		if (reportIntraComponentClones) {
			findingsIndex.removeFindingsForPartitionsAndPaths(INTRA_COMPONENT_CLONE_FINDINGS_PARTITION, deletedPaths);
		}
		if (reportCrossOrIntraComponentClones()) {
			metricsIndex.removeEntries(deletedPaths, CROSS_COMPONENT_CLONED_UNITS_PARTITION);
			metricsIndex.removeEntries(deletedPaths, INTRA_COMPONENT_CLONED_UNITS_PARTITION);
		}
	}
}
