package com.melnevo.index.code_clones;

import com.melnevo.index.code_clones.core.Clone;
import com.melnevo.index.code_clones.core.Unit;
import com.melnevo.index.code_clones.core.WiaWordUnit;
import com.melnevo.wia.WiaUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.ManualTestCaseTextRegionLocation;
import org.solmerio.engine.commons.findings.location.MelnevoIssueFieldLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.reflect.TypeConversionException;
import org.solmerio.lib.commons.region.Region;

/** Utility methods for clones in WIA-enabled languages. */
public class CloneWiaUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The languages that are supported by the WIA clone detection.
	 * Note that setting this to an empty set enables to deactivate WIA.
	 */
	private static final Set<ELanguage> SUPPORTED_LANGUAGES = CollectionUtils.asUnmodifiable(EnumSet.of(ELanguage.NL_TESTS));

	/**
	 * Returns the clone location if the given clone is detected in WIA elements, empty otherwise.
	 * A clone may contain gaps, whose locations are included in the returned location.
	 * The clone locations also contain the respective offsets within the containing fields.
	 */
	public static Optional<TextRegionLocation> getWorkItemCloneLocation(Clone clone) {
		if (!WiaUtils.isWorkItemPath(clone.getUniformPath())) {
			return Optional.empty();
		}
		List<Unit> units = clone.getUnits();
		if (units.isEmpty()) {
			LOGGER.error("WIA clone with empty units: {}", clone);
			return Optional.empty();
		}
		try {
			// A clone's units are assumed to all be WIA word units; any other type ends up in the
			// catch below and yields an empty result.
			WiaWordUnit firstCloneUnit = toWiaWordUnit(units.get(0));
			WiaWordUnit lastCloneUnit = toWiaWordUnit(units.get(units.size() - 1));
			ArrayList<ManualTestCaseTextRegionLocation.GapLocation> gapLocations = new ArrayList<>();
			if (clone.containsGaps()) {
				int cloneStartElementIndex = firstCloneUnit.getIndexInElement();
				for (Region gap : clone.getGaps()) {
					// convert word unit indexes in element to indexes in the clone range [0,..]
					WiaWordUnit firstGapUnit = toWiaWordUnit(units.get(gap.getStart() - cloneStartElementIndex));
					WiaWordUnit lastGapUnit = toWiaWordUnit(units.get(gap.getEnd() - cloneStartElementIndex));
					gapLocations.add(buildCloneGapLocation(firstGapUnit, lastGapUnit));
				}
			}
			return buildWorkItemCloneLocation(firstCloneUnit, lastCloneUnit, gapLocations);
		} catch (TypeConversionException e) {
			LOGGER.error("Inconsistent unit types in WIA clone: {}", clone, e);
			return Optional.empty();
		}
	}

	/**
	 * Casts the given unit to the WIA unit type, throwing a {@link TypeConversionException} if it is of
	 * another type.
	 */
	private static WiaWordUnit toWiaWordUnit(Unit unit) throws TypeConversionException {
		if (unit instanceof WiaWordUnit) {
			return (WiaWordUnit) unit;
		} else {
			// Thrown as a checked exception so the caller can log the clone and return empty
			// instead of failing the whole conversion.
			throw new TypeConversionException("Inconsistent WIA unit type: `%s` should be `%s` for unit %s".formatted(
					unit.getClass().getSimpleName(), WiaWordUnit.class.getSimpleName(), unit
			));
		}
	}

	/**
	 * Constructs a clone gap location from the test step component locations of the gap bounds in the same
	 * order they appear in the containing clone.
	 */
	private static ManualTestCaseTextRegionLocation.GapLocation buildCloneGapLocation(WiaWordUnit firstGapUnit, WiaWordUnit lastGapUnit) {
		ManualTestCaseTextRegionLocation firstLocation = firstGapUnit.getLocation();
		ManualTestCaseTextRegionLocation lastLocation = lastGapUnit.getLocation();

		// The gap starts where its first word starts and ends where its last word ends, with
		// offsets taken from the containing fields.
		return new ManualTestCaseTextRegionLocation.GapLocation(
				new ManualTestCaseTextRegionLocation.TestStepCellIdentifier(firstLocation.getStartStepIndex(), firstLocation.startsInStepAction()),
				new ManualTestCaseTextRegionLocation.TestStepCellIdentifier(lastLocation.getEndStepIndex(), lastLocation.endsInStepAction()),
				firstLocation.getFieldStartOffset(), lastLocation.getFieldEndOffset()
		);
	}

	/**
	 * Builds the location of a clone in WIA fields using the first and last words of a clone.
	 * Ensures that the paths of the first and last units are not inconsistent.
	 * @return empty if the paths of the first and last clone units are inconsistent
	 */
	private static Optional<TextRegionLocation> buildWorkItemCloneLocation(
			WiaWordUnit firstCloneUnit, WiaWordUnit lastCloneUnit, List<ManualTestCaseTextRegionLocation.GapLocation> gapLocations) {
		ManualTestCaseTextRegionLocation firstLocation = firstCloneUnit.getLocation();
		ManualTestCaseTextRegionLocation lastLocation = lastCloneUnit.getLocation();
		// A location cannot span two work items, so a clone whose first and last words come from
		// different paths is dropped.
		if (!firstLocation.getUniformPath().equals(lastLocation.getUniformPath())) {
			LOGGER.error(
					"WIA clone with inconsistent unit paths: '{}' and '{}'", firstLocation.getUniformPath(),
					lastLocation.getUniformPath()
			);
			return Optional.empty();
		}

		// Start values come from the first word and end values from the last, so the location
		// covers every word in between, gaps included.
		ManualTestCaseTextRegionLocation location = new ManualTestCaseTextRegionLocation(
				firstLocation.getUniformPath(), firstLocation.getIssueId(), new MelnevoIssueFieldLocation.RawAndFieldSpecific(
				firstLocation.getRawStartOffset(), firstLocation.getFieldStartOffset()
		), new MelnevoIssueFieldLocation.RawAndFieldSpecific(
				lastLocation.getRawEndOffset(), lastLocation.getFieldEndOffset()
		), new MelnevoIssueFieldLocation.RawAndFieldSpecific(
				firstLocation.getRawStartLine(), firstLocation.getFieldStartLine()
		), new MelnevoIssueFieldLocation.RawAndFieldSpecific(
				lastLocation.getRawEndLine(), lastLocation.getFieldEndLine()
		), firstLocation.getStartStepIndex(), firstLocation.startsInStepAction(), lastLocation.getEndStepIndex(), lastLocation.endsInStepAction(),
				firstLocation.getAffectedField(), gapLocations
		);
		return Optional.of(location);
	}

	/**
	 * Checks whether the given language is WIA-enabled but not among the supported languages.
	 */
	public static boolean isUnsupportedWiaLanguage(@Nullable ELanguage language) {
		// Languages not WIA-enabled always yield false here, and so does null if
		// isWiaEnabledLanguage rejects it.
		return WiaUtils.isWiaEnabledLanguage(language) && !SUPPORTED_LANGUAGES.contains(language);
	}

	public static Set<ELanguage> getSupportedLanguages() {
		return SUPPORTED_LANGUAGES;
	}

	/**
	 * Returns true if at least one of the given languages is supported.
	 */
	public static boolean containsSupportedLanguage(Set<ELanguage> languages) {
		// An empty input set yields false, as does an empty supported set.
		return SUPPORTED_LANGUAGES.stream().anyMatch(languages::contains);
	}

}
