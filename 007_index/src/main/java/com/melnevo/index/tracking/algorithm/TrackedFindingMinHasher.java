package com.melnevo.index.tracking.algorithm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * This class provides methods to calculate a MinHash signature of a finding, which can be used to locally sensitively
 * find similar findings.
 */
public class TrackedFindingMinHasher {

	/**
	 * The seed that we use to generate our hashing coefficients.
	 */
	private static final int SEED = 7919;

	/**
	 * The number of hashes we wish to map each finding to.
	 */
	private static final int SIGNATURE_SIZE = 200;

	/**
	 * The number of tokens before and after a finding we wish to include in the hash.
	 */
	private static final int HASH_CONTENT_SIZE = 30;

	/**
	 * Generated from a fixed seed so signatures stay comparable across runs and stored hashes.
	 */
	private static final int[][] HASH_COEFFICIENTS = new int[SIGNATURE_SIZE][2];

	static {
		Random random = new Random(SEED);
		for (int i = 0; i < SIGNATURE_SIZE; i++) {
			HASH_COEFFICIENTS[i][0] = random.nextInt();
			HASH_COEFFICIENTS[i][1] = random.nextInt();
		}
	}

	/**
	 * Returns the MinHash signature of the finding in question.
	 */
	public static byte[] hashEncode(TrackedElement element, TrackedFinding finding) {
		List<TrackedUnit> relevantUnits;
		if (finding.getLocation() instanceof TextRegionLocation) {
			Optional<Pair<Integer, Integer>> startAndEndIndex;
			// Returns null when the finding's region cannot be mapped onto units of the element.
			startAndEndIndex = EFindingIdentificationCriterion.getStartAndEndIndex(finding, element);
			if (startAndEndIndex.isEmpty()) {
				return null;
			}
			// Widens the region by 30 units on each side; selectUnits clamps it to the element
			// bounds.
			relevantUnits = selectUnits(startAndEndIndex.get().getFirst() - HASH_CONTENT_SIZE,
					startAndEndIndex.get().getSecond() + HASH_CONTENT_SIZE, element.getUnits());
		} else {
			relevantUnits = element.getUnits();
		}

		return calculateMinHash(relevantUnits);
	}

	/**
	 * Returns the relative similarity of 2 encoded findings.
	 * <p>
	 * 1.0 means perfectly identical, and 0.0 means there is no similarity at all.
	 */
	public static double getSimilarity(byte[] hash1, byte[] hash2) {
		double similarity = 0;
		for (int i = 0; i < SIGNATURE_SIZE; i++) {
			// Each signature entry occupies 4 bytes; both arrays must hold at least
			// 4*SIGNATURE_SIZE bytes.
			int offset = i * 4;
			if (isSingleHashValueEqual(hash1, hash2, offset)) {
				similarity++;
			}
		}
		// Fraction of equal entries, e.g. 150 equal of 200 gives 0.75, approximating the Jaccard
		// similarity of the unit sets.
		return similarity / SIGNATURE_SIZE;
	}

	private static boolean isSingleHashValueEqual(byte[] hash1, byte[] hash2, int offset) {
		return hash1[offset] == hash2[offset]
				&& hash1[offset + 1] == hash2[offset + 1]
				&& hash1[offset + 2] == hash2[offset + 2]
				&& hash1[offset + 3] == hash2[offset + 3];
	}

	/**
	 * Returns the relevant units in the interval.
	 */
	private static List<TrackedUnit> selectUnits(int inclusiveStart, int exclusiveEnd, List<TrackedUnit> units) {
		inclusiveStart = Math.max(0, inclusiveStart);
		exclusiveEnd = Math.min(exclusiveEnd, units.size());
		// An empty selection yields a signature of all Integer.MAX_VALUE entries.
		if (inclusiveStart >= exclusiveEnd) {
			return new ArrayList<>();
		}
		// Returns a view backed by the element's units, not a copy.
		return units.subList(inclusiveStart, exclusiveEnd);
	}

	/**
	 * The actual logic converting the finding into a byte array representing the MinHash.
	 */
	static byte[] calculateMinHash(List<TrackedUnit> relevantUnits) {
		// Units are hashed by content only, so repeated tokens count once.
		Set<Integer> unitHashCodeSet = new HashSet<>();
		for (TrackedUnit relevantUnit : relevantUnits) {
			unitHashCodeSet.add(relevantUnit.hashCode());
		}
		List<Integer> unitHashCodeList = new ArrayList<>(unitHashCodeSet);

		int[] signature = calculateSignature(unitHashCodeList);

		// build the final byte[]
		byte[] result = new byte[4 * SIGNATURE_SIZE];
		for (int i = 0; i < SIGNATURE_SIZE; i++) {
			ByteArrayUtils.putIntIntoByteArray(result, i * 4, signature[i]);
		}
		return result;
	}

	/**
	 * Actual calculation of the signature.
	 */
	private static int[] calculateSignature(List<Integer> unitHashCodes) {
		int[] signature = new int[SIGNATURE_SIZE];
		for (int i = 0; i < SIGNATURE_SIZE; i++) {
			signature[i] = Integer.MAX_VALUE;
		}
		for (int unitHashCode : unitHashCodes) {
			for (int i = 0; i < SIGNATURE_SIZE; i++) {
				signature[i] = Math.min(signature[i], hashSingleUnit(i, unitHashCode));
			}
		}
		return signature;
	}

	/**
	 * Uses the <code>hashIndex</code>-th set of hashing coefficients to map a single <code>unit</code> into a hash
	 * value.
	 */
	private static int hashSingleUnit(int hashIndex, int unit) {
		// Integer overflow is intended wrap-around; each coefficient pair defines one hash
		// function.
		return unit * HASH_COEFFICIENTS[hashIndex][0] + HASH_COEFFICIENTS[hashIndex][1];
	}
}
