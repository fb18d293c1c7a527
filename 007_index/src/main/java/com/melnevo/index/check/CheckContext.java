package com.melnevo.index.check;

import eu.galriro.check.framework.core.CheckFindingBuilderBase;
import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.ICheckContext;
import eu.galriro.check.framework.core.LocationBuilderBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ListMap;

/** {@link ICheckContext} implementation for the analysis engine framework used by checks. */
public class CheckContext extends TokenElementContext implements ICheckContext {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Findings are keyed by uniform path; storeFinding only ever adds under the current path.
	 */
	private final ListMap<String, IndexFinding> uniformPathToFindings = new ListMap<>();

	private final CheckPhaseResultIndex resultIndex;
	private final InvertedCheckPhaseResultIndex invertedResultIndex;
	/**
	 * Stays null until setCheckInfo is called; buildFinding and storeFinding dereference it, so a
	 * check must be set first.
	 */
	private CheckInfo checkInfo = null;

	public static final String CHECK_NAME_FINDING_PROPERTY_KEY = "Check";
	/**
	 * Dependencies recorded during one file's analysis; persisted and cleared per uniform path by
	 * persistAndResetPhaseQueryInformation.
	 */
	private final Map<Class<? extends IGlobalExtractionPhase<?, ?>>, Set<String>> queriedOtherUniformPaths = new HashMap<>();
	private final Map<Class<? extends IGlobalExtractionPhase<?, ?>>, Set<String>> queriedValues = new HashMap<>();

	public CheckContext(CheckPhaseResultIndex resultIndex, InvertedCheckPhaseResultIndex invertedResultIndex) {
		this.resultIndex = resultIndex;
		this.invertedResultIndex = invertedResultIndex;
	}


	/** Sets the current {@link CheckInfo} for the currently processed check. */
	public void setCheckInfo(CheckInfo checkInfo) {
		this.checkInfo = Objects.requireNonNull(checkInfo);
	}

	/** Returns the check id. */
	public String getCheckId() {
		if (checkInfo != null) {
			return checkInfo.getId();
		}
		return null;
	}

	private void storeFinding(IndexFinding finding) {
		// A check may only report findings for the file it is currently run on.
		CCSMAssert.isTrue(finding.getLocation().getUniformPath().equals(getUniformPath()),
				"Check " + checkInfo.getId() + " is executed for " + getUniformPath() + " but tries to generate " +
						"finding for " + finding.getLocation().getUniformPath());
		uniformPathToFindings.add(getUniformPath(), finding);
	}

	/** Creates a finding for the given offsets using the given code view. */
	public void createFindingForOffsets(String message, int startOffset, int endOffset, ECodeViewOption.ETextViewOption view) {
		Optional<TextRegionLocation> location = buildLocation().betweenOffsets(startOffset, endOffset, view);
		// An offset range that yields no location still creates a finding, with a null location.
		buildFinding(message, location.orElse(null)).createAndStore();
	}

	/** Returns all generated findings, mapped from file path to findings. */
	public ListMap<String, IndexFinding> getUniformPathToFindings() {
		return uniformPathToFindings;
	}

	/**
	 * Returns a function that can be used to access the result values of the phase with the given class, when called with
	 * the uniform path as argument. This implicitly creates a dependency between the current file being analyzed and the file
	 * that the result values are queried for. Those dependencies are persisted and used in incremental analysis to determine
	 * which uniform paths need to be re-analyzed.
	 */
	public <T extends IExtractedValue<D>, D extends Serializable> Function<String, List<T>> accessPhaseResult(
			Class<? extends IGlobalExtractionPhase<T, D>> phaseClass) {
		return uniformPath -> readPhaseValues(phaseClass, uniformPath);
	}


	@SuppressWarnings("unchecked")
	private <T extends IExtractedValue<D>, D extends Serializable> List<T> readPhaseValues(
			Class<? extends IGlobalExtractionPhase<T, D>> phaseClass, String uniformPath) {
		// Reads of the file's own values are not recorded, since a file never needs re-analysis
		// because of itself.
		if (!getUniformPath().equals(uniformPath)) {
			queriedOtherUniformPaths.computeIfAbsent(phaseClass, x -> new HashSet<>()).add(uniformPath);
		}
		try {
			// The index stores the values of the phase, so they are of the phase's value type.
			return (List<T>) (List<?>) resultIndex.getValuesCached(phaseClass, uniformPath);
		} catch (StorageException e) {
			LOGGER.error("Failed to read phase values for " + phaseClass.getSimpleName() + " and " + uniformPath, e);
			return Collections.emptyList();
		}
	}

	/**
	 * Similar to {@link #accessPhaseResult(Class)}, but returns a function that can be used to access the results of the
	 * inverted index for the given phase class, when called with the value as argument. This implicitly creates a dependency
	 * between the current file being analyzed and all files that contain the value being queried.
	 */
	public <T extends IExtractedValue<D>, D extends Serializable> Function<String, List<T>> accessPhaseInvertedResult(
			Class<? extends IGlobalExtractionPhase<T, D>> phaseClass) {
		return value -> readInvertedPhaseValues(phaseClass, value);
	}

	@SuppressWarnings("unchecked")
	private <T extends IExtractedValue<D>, D extends Serializable> List<T> readInvertedPhaseValues(
			Class<? extends IGlobalExtractionPhase<T, D>> phaseClass, String value) {
		// Every queried value is recorded, even when the read fails, so incremental analysis still
		// re-runs this file.
		queriedValues.computeIfAbsent(phaseClass, x -> new HashSet<>()).add(value);
		try {
			return (List<T>) (List<?>) invertedResultIndex.getValuesCached(phaseClass, value);
		} catch (StorageException e) {
			LOGGER.error("Failed to read inverted phase values for " + phaseClass.getSimpleName() + " and " + value, e);
			return Collections.emptyList();
		}
	}

	/**
	 * Returns a list of all values that were extracted for phase class. Use this method sparingly, it is accessed during
	 * incremental analysis. There, it needs to be assumed that every deletion of any file may cause a call to this method.
	 * Otherwise, the check may not be re-run for all affected files, leading to missed findings.
	 */
	public <T extends IExtractedValue<D>, D extends Serializable> List<String> listAllPhaseValues(
			Class<? extends IGlobalExtractionPhase<T, D>> phaseClass) {
		try {
			List<String> allKeys = invertedResultIndex.getAllKeysCached(phaseClass);
			// All keys become dependencies, so any change to any value of this phase re-triggers
			// this file.
			queriedValues.computeIfAbsent(phaseClass, x -> new HashSet<>()).addAll(allKeys);
			return allKeys;
		} catch (StorageException e) {
			LOGGER.error("Failed to read all phase values for " + phaseClass.getSimpleName(), e);
			return Collections.emptyList();
		}
	}

	/** Persists and removes all phase query information for the current uniform path. */
	void persistAndResetPhaseQueryInformation(CheckPhaseResultDependencyIndex phaseResultDependencyIndex) throws StorageException {
		// Must run before the uniform path changes, otherwise queries get attributed to the wrong
		// file.
		phaseResultDependencyIndex.updateDependencies(getUniformPath(), queriedOtherUniformPaths, queriedValues);
		queriedOtherUniformPaths.clear();
		queriedValues.clear();
	}

	@Override
	public CheckFindingBuilderBase buildFinding(String message, ElementLocation location) {
		CheckFindingBuilderBase findingBuilder = new CheckFindingBuilderBase(checkInfo.getId(),
				checkInfo.getGroupName(), message, location) {
			@Override
			public void storeFinding(IndexFinding finding) {
				CheckContext.this.storeFinding(finding);
			}
		};

		FindingPropertyList findingPropertyList = new FindingPropertyList();
		// Each finding carries the readable check name under the "Check" property.
		findingPropertyList.addProperty(CHECK_NAME_FINDING_PROPERTY_KEY, checkInfo.getReadableName());
		findingBuilder.addFindingProperties(findingPropertyList);
		findingBuilder.setGuidelineMapping(checkInfo.getGuidelineMappingForLanguage(getLanguage()));
		return findingBuilder;
	}

	@Override
	public LocationBuilderBase buildLocation() {
		return new LocationBuilderBase(getUniformPath(), offsetTransformer, unfilteredLineOffsetConverter,
				filteredLineOffsetConverter, getLanguage());
	}

}
