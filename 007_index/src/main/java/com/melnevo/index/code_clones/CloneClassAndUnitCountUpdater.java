package com.melnevo.index.code_clones;

import com.melnevo.index.code_clones.align.CloneAstAligner;
import com.melnevo.index.code_clones.core.Clone;
import com.melnevo.index.code_clones.core.CloneClass;
import com.melnevo.index.code_clones.core.Unit;
import com.melnevo.index.code_clones.normalization.FastUnifiedNormalization;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.wia.WiaUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Helper class to determine how many {@link Unit}s each clone class contains at all occurrences. For
 * {@link WiaUtils#isWiaEnabledLanguage(String) WIA enabled languages} and when gaps are allowed, all {@link Unit}s of
 * the element are counted. For other languages, the clones are aligned and the unit counts are taken from the
 * alignment result.
 */
class CloneClassAndUnitCountUpdater {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Minimal clone length. */
	private final int minCloneLength;

	/**
	 * If true or clones are WIA-detected, no aligning is performed. All units will be counted instead.
	 */
	private final boolean allowGaps;

	/** Check that all clones in this clone class are inside the same component */
	private final boolean exclusiveIntraComponentDetection;

	/** All {@link TokenElementInfo} by uniform path. */
	private final Map<String, TokenElementInfo> uniformPathToElement;
	/** All elements that should be aligned. */
	private Map<String, TokenElementInfo> otherElements = null;
	/** All elements that should not be aligned, but for which we compute the {@link #uniformPathToUnitCount}. */
	private Set<Map.Entry<String, TokenElementInfo>> wiaElements = null;

	/**
	 * The clone classes. After alignment, the union of {@link #wiaCloneClasses} and the aligned
	 * {@link #otherCloneClasses}.
	 */
	private Collection<CloneClass> cloneClasses;

	/**
	 * The {@link CloneClass}es of {@link #otherElements}.
	 */
	private Collection<CloneClass> otherCloneClasses = null;

	/**
	 * The {@link CloneClass}es of {@link #wiaElements}.
	 */
	private Set<CloneClass> wiaCloneClasses = null;

	/**
	 * The actual number of units in a {@link Clone} for each uniform path. Can be null if no units were counted. Includes
	 * all uniform paths of {@link #wiaElements}.
	 */
	private Map<String, Integer> uniformPathToUnitCount = null;

	CloneClassAndUnitCountUpdater(int minCloneLength, boolean allowGaps, boolean exclusiveIntraComponentDetection,
	                              Collection<CloneClass> cloneClasses, Map<String, TokenElementInfo> uniformPathToElement) {
		this.minCloneLength = minCloneLength;
		this.allowGaps = allowGaps;
		this.exclusiveIntraComponentDetection = exclusiveIntraComponentDetection;
		this.cloneClasses = cloneClasses;
		this.uniformPathToElement = uniformPathToElement;
	}

	/**
	 * @return All clone classes, either aligned, non-aligned or both, depending on the value of
	 * {@link #allowGaps}.
	 */
	public Collection<CloneClass> getCloneClasses() {
		return cloneClasses;
	}

	/**
	 * @return The actual {@link Unit} count per file, or an empty map if no units were counted. Includes all uniform
	 * paths of {@link CloneClassAndUnitCountUpdater#wiaElements}
	 */
	public Map<String, Integer> getUniformPathToUnitCount() {
		if (uniformPathToUnitCount == null) {
			return CollectionUtils.emptyMap();
		}
		return uniformPathToUnitCount;
	}

	/**
	 * Handle the alignment or akin unit counting, given the previously set information.
	 */
	public void computeCloneClassesAndUnitCounts() throws StorageException {
		// With gaps allowed, no alignment happens and units of every element are counted, WIA or
		// not; cloneClasses then stays as passed in.
		if (!allowGaps) {
			doAstAlignmentIfNeeded();
		} else {
			computeUnitCounts(uniformPathToElement.values());
		}
	}

	private void doAstAlignmentIfNeeded() throws StorageException {
		// Must run before the has*Elements checks, which dereference fields that are null until
		// initialized.
		initializeFields();
		if (hasOtherElements()) {
			CloneAstAligner alignmentPerformer = new CloneAstAligner(minCloneLength, exclusiveIntraComponentDetection);
			CloneAstAligner.AstAlignmentResult astAlignmentResult =
					alignmentPerformer.performAlignment(otherCloneClasses, otherElements);
			otherCloneClasses = astAlignmentResult.getCloneClasses();
			// The alignment result replaces the map, so WIA counts are added afterwards into that
			// map rather than into a fresh one.
			uniformPathToUnitCount = astAlignmentResult.getUniformPathToUnitCount();
		}

		if (hasWiaElements()) {
			// Runs after alignment on purpose: computeUnitCounts only creates a map when none
			// exists, so it extends the aligned counts.
			computeUnitCounts(wiaElements.stream().map(Map.Entry::getValue).toList());
		}
		// A clone class touching any WIA path goes entirely to the WIA side and is not aligned.
		cloneClasses = CollectionUtils.unionSet(wiaCloneClasses, otherCloneClasses);
	}

	private boolean hasOtherElements() {
		return !otherElements.isEmpty();
	}

	private boolean hasWiaElements() {
		return !wiaElements.isEmpty();
	}

	/**
	 * Split the {@link #uniformPathToElement} into {@link #wiaElements} and {@link #otherElements} and their
	 * corresponding {@link #cloneClasses} into {@link #wiaCloneClasses} and {@link #otherCloneClasses}.
	 */
	private void initializeFields() {
		wiaElements = uniformPathToElement.entrySet().stream().filter(
				element -> WiaUtils.isWiaEnabledLanguage(element.getValue().getLanguage())).collect(Collectors.toSet());
		if (!hasWiaElements()) {
			// Without WIA elements, the full input is aligned and no splitting or verification is
			// needed.
			otherElements = uniformPathToElement;
			wiaCloneClasses = CollectionUtils.emptySet();
			otherCloneClasses = cloneClasses;
		} else {
			otherElements = CollectionUtils.differenceSet(uniformPathToElement.entrySet(), wiaElements).stream()
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
			Set<String> wiaUniformPaths = wiaElements.stream().map(Map.Entry::getKey).collect(Collectors.toSet());

			// A class counts as WIA as soon as one of its clones lies in a WIA file, even if
			// others lie in non-WIA files.
			wiaCloneClasses = cloneClasses.stream().filter(clazz -> clazz.getClones().stream()
					.anyMatch(clone -> wiaUniformPaths.contains(clone.getUniformPath()))).collect(Collectors.toSet());

			otherCloneClasses = CollectionUtils.differenceSet(cloneClasses, wiaCloneClasses);

			// Holds by construction since the two parts are a set difference of the same entry
			// set.
			CCSMAssert.isTrue(uniformPathToElement.size() == wiaElements.size() + otherElements.size(),
					() -> "Element decomposition failed: %d != %d + %d".formatted(uniformPathToElement.size(),
							wiaElements.size(), otherElements.size()));
			verifyCloneClassDecomposition();
		}
	}

	/**
	 * Logs an error with the clone classes sharing a hash code if {@link #cloneClasses} were not split exactly into
	 * {@link #wiaCloneClasses} and {@link #otherCloneClasses}.
	 */
	private void verifyCloneClassDecomposition() {
		// Sizes can differ when distinct clone classes compare equal, since the split uses sets;
		// the hash-code groups are logged to expose such collisions.
		if (cloneClasses.size() != wiaCloneClasses.size() + otherCloneClasses.size()) {
			Map<Integer, List<CloneClass>> hashToCloneClass = new HashMap<>();
			cloneClasses.forEach(cloneClass -> hashToCloneClass.computeIfAbsent(cloneClass.hashCode(),
					key -> new ArrayList<>()).add(cloneClass));
			String detailsString = hashToCloneClass.entrySet().stream()
					.filter(entry -> entry.getValue().size() != 1)
					.map(entry -> "hash=%d count=%d cloneDetails=%s"
							.formatted(entry.getKey(), entry.getValue().size(), entry.getValue().toString()))
					.collect(Collectors.joining("\n"));
			LOGGER.error("Clone classes decomposition failed: {} != {} + {}\n{}", cloneClasses.size(),
					wiaCloneClasses.size(), otherCloneClasses.size(), detailsString);
		}
	}

	/**
	 * Iterates all elements and counts their units by calling {@link FastUnifiedNormalization}.
	 */
	private void computeUnitCounts(@NonNull Collection<TokenElementInfo> elements) {
		if (uniformPathToUnitCount == null) {
			// Created only if absent so counts from an earlier alignment are kept; a later put for
			// the same path overwrites.
			uniformPathToUnitCount =
					new HashMap<>(CollectionUtils.computeHashMapCapacity(elements.size(), 0.75F));
		}

		for (TokenElementInfo element : elements) {
			List<Unit> units = FastUnifiedNormalization.getNormalizedUnits(element);
			uniformPathToUnitCount.put(element.getUniformPath(), units.size());
		}
	}

}
