package com.melnevo.index.code_clones.detection;

import com.melnevo.index.code_clones.core.Clone;
import com.melnevo.index.code_clones.report.ICloneClassReporter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.region.Region;

/**
 * Finds the clones of one element in the clone chunk index, allowing gaps: runs of matching chunks between the element
 * and a partner region (at the same distance in units) are joined if they are separated by at most
 * {@link #MAX_GAP_LENGTH} units that no matching chunk covers, e.g. a modified statement. Those units become gaps of
 * both clones. The partner regions of one region with the same length and gaps form a clone class with it.
 */
public class CloneIndexGappedCloneSearcher extends CloneIndexSearcherBase {

	/** The maximal number of consecutive units of a gap. */
	private static final int MAX_GAP_LENGTH = 3;

	/** The element whose clones are searched. */
	private final String uniformPath;

	/**
	 * Per index of the element's units, the chunks with the hash of the element's chunk at that index (the element's
	 * own chunk included), or an empty list if that chunk has no clone.
	 */
	private final List<CloneChunkList> orderedChunks;

	/**
	 * Constructor.
	 *
	 * @param uniformPath
	 *            the element whose clones are searched
	 * @param reporter
	 *            receives the found clone classes
	 * @param minLength
	 *            the minimal clone length in units
	 * @param orderedChunks
	 *            per unit index of the element, the chunks with the hash of the element's chunk there
	 * @param chunkLength
	 *            the number of units per chunk
	 */
	public CloneIndexGappedCloneSearcher(String uniformPath, ICloneClassReporter reporter, int minLength,
			List<CloneChunkList> orderedChunks, int chunkLength) {
		super(reporter, minLength, chunkLength, null);
		this.uniformPath = uniformPath;
		this.orderedChunks = orderedChunks;
	}

	@Override
	public void reportClones() throws StorageException {
		// the matching origin positions per partner element and distance, each list ascending
		Map<PartnerKey, List<Integer>> matchesByPartner = new LinkedHashMap<>();
		for (int index = 0; index < orderedChunks.size(); index++) {
			for (CloneChunk chunk : orderedChunks.get(index)) {
				if (isOriginChunk(chunk, index)) {
					continue;
				}
				matchesByPartner.computeIfAbsent(
						new PartnerKey(chunk.getOriginId(), chunk.getFirstUnitIndex() - index),
						key -> new ArrayList<>()).add(index);
			}
		}

		Map<ClonePosition, List<Clone>> partnerClones = new TreeMap<>();
		for (Map.Entry<PartnerKey, List<Integer>> entry : matchesByPartner.entrySet()) {
			for (List<Integer> run : joinRuns(entry.getValue())) {
				int start = run.getFirst();
				int end = run.getLast();
				int length = unitLength(end - start + 1);
				if (length < minLength) {
					continue;
				}
				List<Region> gaps = computeGaps(run);
				PartnerKey partner = entry.getKey();
				Clone clone = createClone(findChunk(start, partner.uniformPath, start + partner.distance),
						findChunk(end, partner.uniformPath, end + partner.distance));
				gaps.forEach(gap -> clone
						.addGap(new Region(gap.getStart() + partner.distance, gap.getEnd() + partner.distance)));
				partnerClones.computeIfAbsent(new ClonePosition(start, end, gaps), key -> new ArrayList<>())
						.add(clone);
			}
		}

		for (Map.Entry<ClonePosition, List<Clone>> entry : partnerClones.entrySet()) {
			ClonePosition position = entry.getKey();
			Clone originClone = createClone(findChunk(position.start, uniformPath, position.start),
					findChunk(position.end, uniformPath, position.end));
			position.gaps.forEach(originClone::addGap);
			List<Clone> clones = new ArrayList<>();
			clones.add(originClone);
			clones.addAll(entry.getValue());
			reportCloneClass(unitLength(position.end - position.start + 1), clones);
		}
	}

	/** Returns whether the chunk is the element's own chunk at the given index. */
	private boolean isOriginChunk(CloneChunk chunk, int index) {
		return chunk.getFirstUnitIndex() == index && chunk.getOriginId().equals(uniformPath);
	}

	/**
	 * Splits the ascending matching positions into runs of consecutive positions and joins neighboring runs whose
	 * units in between, not covered by a matching chunk, are at most {@link #MAX_GAP_LENGTH}.
	 */
	private List<List<Integer>> joinRuns(List<Integer> positions) {
		List<List<Integer>> runs = new ArrayList<>();
		List<Integer> current = new ArrayList<>();
		for (int position : positions) {
			if (!current.isEmpty()) {
				int uncoveredUnits = position - current.getLast() - chunkLength;
				if (uncoveredUnits > MAX_GAP_LENGTH) {
					runs.add(current);
					current = new ArrayList<>();
				}
			}
			current.add(position);
		}
		if (!current.isEmpty()) {
			runs.add(current);
		}
		return runs;
	}

	/** Returns the unit ranges between the matching positions of the run that no matching chunk covers. */
	private List<Region> computeGaps(List<Integer> run) {
		List<Region> gaps = new ArrayList<>();
		for (int i = 1; i < run.size(); i++) {
			int firstUncovered = run.get(i - 1) + chunkLength;
			int lastUncovered = run.get(i) - 1;
			if (firstUncovered <= lastUncovered) {
				gaps.add(new Region(firstUncovered, lastUncovered));
			}
		}
		return gaps;
	}

	/** Returns the chunk of the given element and first unit index among the chunks at the given origin index. */
	private CloneChunk findChunk(int originIndex, String path, int firstUnitIndex) {
		for (CloneChunk chunk : orderedChunks.get(originIndex)) {
			if (chunk.getFirstUnitIndex() == firstUnitIndex && chunk.getOriginId().equals(path)) {
				return chunk;
			}
		}
		throw new IllegalStateException("No chunk of " + path + " at unit " + firstUnitIndex);
	}

	/** A partner element and the distance (in units) of the partner region to the origin region. */
	private record PartnerKey(String uniformPath, int distance) {
	}

	/** The position of a clone in the origin element: first and last matching chunk index and the gaps. */
	private record ClonePosition(int start, int end, List<Region> gaps) implements Comparable<ClonePosition> {

		@Override
		public int compareTo(ClonePosition other) {
			int result = Integer.compare(start, other.start);
			if (result == 0) {
				result = Integer.compare(end, other.end);
			}
			if (result == 0) {
				result = gaps.toString().compareTo(other.gaps.toString());
			}
			return result;
		}

		@Override
		public boolean equals(@Nullable Object other) {
			return other instanceof ClonePosition position && start == position.start && end == position.end
					&& gaps.equals(position.gaps);
		}

		@Override
		public int hashCode() {
			return Objects.hash(start, end, gaps);
		}
	}
}
