package com.melnevo.index.tracking.algorithm;

import com.melnevo.index.tracking.FindingDeltaUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Criteria for identifying a finding in an element.
 */
public enum EFindingIdentificationCriterion {
	/**
	 * Each constant's character becomes the one-byte database key prefix, so the characters must
	 * stay distinct and unchanged for stored keys.
	 */
	MESSAGE('m') {
		@Override
		public Optional<String> calculateCriterion(IndexFinding finding, TrackedElement element) {
			return Optional.of(FindingDeltaUtils.getNormalizedFindingMessage(finding));
		}
	},

	CONTENT('c') {
		@Override
		public Optional<String> calculateCriterion(IndexFinding finding, TrackedElement element) {
			// Findings with a qualified-name location are identified by that name, not by their
			// text.
			if (finding.getLocation() instanceof QualifiedNameLocation) {
				return Optional.of(((QualifiedNameLocation) finding.getLocation()).getQualifiedName());
			}

			List<TrackedUnit> units = element.getUnits();

			if (!(finding.getLocation() instanceof TextRegionLocation)) {
				// Locations that are neither a qualified name nor a text region use the whole
				// element's content.
				return Optional.of(joinUnits(units));
			}

			Optional<Pair<Integer, Integer>> startAndEndIndex = getStartAndEndIndex(finding, element);

			if (startAndEndIndex.isEmpty()) {
				return Optional.empty();
			}

			return Optional.of(joinUnits(units, startAndEndIndex.get().getFirst(),
					startAndEndIndex.get().getSecond() + 1));
		}
	},

	NARROW_CONTEXT('n') {
		@Override
		public Optional<String> calculateCriterion(IndexFinding finding, TrackedElement element) {
			// Context uses five units on each side of the finding; WIDE_CONTEXT uses fifty.
			return calculateContextCriterion(finding, element, 5);
		}
	},

	WIDE_CONTEXT('w') {
		@Override
		public Optional<String> calculateCriterion(IndexFinding finding, TrackedElement element) {
			return calculateContextCriterion(finding, element, 50);
		}
	},

	FILE_NAME('f') {
		@Override
		public Optional<String> calculateCriterion(IndexFinding finding, TrackedElement element) {
			return Optional.of(element.getUniformPath());
		}
	};

	/**
	 * Number of elements in this enum.
	 */
	public static final int SIZE = values().length;

	/**
	 * Prefix of the database key for this criterion.
	 */
	private final byte[] keyPrefix;

	/**
	 * Built in the static block, which runs after every constant exists, so values() is complete.
	 */
	private static final Map<Byte, EFindingIdentificationCriterion> CRITERION_BY_PREFIX = new HashMap<>(20);

	static {
		for (EFindingIdentificationCriterion criterion : values()) {
			CRITERION_BY_PREFIX.put(criterion.keyPrefix[0], criterion);
		}
	}

	EFindingIdentificationCriterion(char keyPrefix) {
		this.keyPrefix = new byte[] { (byte) keyPrefix };
	}

	/**
	 * @param finding  finding to calculate criterion for
	 * @param element  the finding's element
	 * @return criterion corresponding to finding. The resulting string may be empty.
	 */
	public abstract Optional<String> calculateCriterion(IndexFinding finding, TrackedElement element);

	private static Optional<String> calculateContextCriterion(IndexFinding finding, TrackedElement element,
															  int tokenCount) {
		// Context criteria exist only for text-region findings; others get an empty result.
		if (!(finding.getLocation() instanceof TextRegionLocation)) {
			return Optional.empty();
		}

		Optional<Pair<Integer, Integer>> startAndEndIndex = getStartAndEndIndex(finding, element);

		if (startAndEndIndex.isEmpty()) {
			return Optional.empty();
		}

		List<TrackedUnit> units = element.getUnits();
		return Optional.of(
				joinUnits(units, startAndEndIndex.get().getFirst() - tokenCount, startAndEndIndex.get().getFirst()) +
						"--" + joinUnits(units, startAndEndIndex.get().getSecond() + 1,
						startAndEndIndex.get().getSecond() + 1 + tokenCount));
	}

	static Optional<Pair<Integer, Integer>> getStartAndEndIndex(IndexFinding finding, TrackedElement element) {
		List<TrackedUnit> units = element.getUnits();

		TextRegionLocation location = (TextRegionLocation) finding.getLocation();

		int startIndex = element.getUnitIndexForOffset(location.getRawStartOffset());
		int endIndex = element.getUnitIndexForOffset(location.getRawEndOffset());

		// If a finding is whitespace-only, no token will be found here
		if (endIndex < startIndex || startIndex >= units.size()) {
			return Optional.empty();
		}

		// if finding ends on whitespace, the end index will be the end index of the next non whitespace unit
		if (endIndex == units.size() || location.getRawEndOffset() < units.get(endIndex).getStartOffset()) {
			// decrease end index if the finding doesn't cover the whole unit
			endIndex--;
		}

		return Optional.of(new Pair<>(startIndex, endIndex));
	}

	/**
	 * Joins all units between the given start (inclusive) and end (exclusive). If start or end are not valid indices,
	 * they will be restricted such that they are instead, e.g. by setting exclusiveEnd to {@link List#size()}.
	 */
	private static String joinUnits(List<TrackedUnit> units, int inclusiveStart, int exclusiveEnd) {
		inclusiveStart = Math.max(0, inclusiveStart);
		exclusiveEnd = Math.min(exclusiveEnd, units.size());

		if (inclusiveStart >= exclusiveEnd) {
			return "";
		}

		return joinUnits(units.subList(inclusiveStart, exclusiveEnd));
	}

	private static String joinUnits(List<TrackedUnit> units) {
		return units.stream().map(TrackedUnit::getContent).collect(Collectors.joining());
	}

	/**
	 * Returns the prefix for keys of this criterion in the database.
	 */
	public byte[] getKeyPrefix() {
		return keyPrefix;
	}

	/**
	 * Extracts a criterion from a database key. Returns <code>null</code> if prefix isn't valid (should not happen, but
	 * it still can be)
	 */
	public static EFindingIdentificationCriterion extractCriterion(byte[] key) {
		// Only the first byte of the key is read; the key must not be empty.
		return CRITERION_BY_PREFIX.get(key[0]);
	}
}
