package com.melnevo.index.code_clones;

import com.google.common.base.Preconditions;
import com.melnevo.index.code_clones.core.Clone;
import com.melnevo.index.code_clones.core.CloneClass;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Converts a collection of {@link Clone}s into a collection of
 * {@link CloneInfo}s. This is not a simple map function, because {@link Clone}s
 * work with the {@link CloneClass} object which realizes an equivalence
 * relation over the clones. In the per-element indices we do not connect these
 * two classes directly and instead we store the identifier of the clone class
 * in which a clone is located. Therefore we can only convert the {@link Clone}
 * objects if we have a place to store the new clone classes. For this
 * conversion we pass the {@link CloneClassInfo} map in which we store this
 * information.
 * <p>
 * A single instance should be used for the conversion of all clones found in an
 * index. That way clone class ids are cached between invocations of the
 * conversion algorithms.
 */
class CloneToInfoConverter {

	private final Map<String, CloneClassInfo> newCloneClassValues;

	/*
	 * We use an IdentityHashMap here because we cannot rely on CloneClass
	 * implementing its equals method efficiently. For "big" clone classes (i.e.
	 * in the thousands of clones), it performs badly.
	 */
	private final Map<CloneClass, String> cachedCloneClassIds = new IdentityHashMap<>();

	/**
	 * Creates a new instance which stores new clone classes into the given
	 * map.
	 */
	CloneToInfoConverter(Map<String, CloneClassInfo> newCloneClassValues) {
		Preconditions.checkNotNull(newCloneClassValues);
		this.newCloneClassValues = newCloneClassValues;
	}

	/**
	 * Converts a collection of {@link Clone}s into a collection of
	 * {@link CloneInfo}s. Also new clone classes are stored in the provided
	 * map.
	 */
	public @NonNull ArrayList<CloneInfo> convertClones(@NonNull Collection<Clone> clones) {
		Preconditions.checkNotNull(clones);
		ArrayList<CloneInfo> result = new ArrayList<>(clones.size());
		for (Clone clone : clones) {
			result.add(convertClone(clone));
		}
		// sort by the natural order of the clone infos
		Collections.sort(result);
		return result;
	}

	private @NonNull CloneInfo convertClone(@NonNull Clone clone) {

		// The id is derived from the clone class as a whole, so every clone of the same class gets
		// the same id and the class info is written once.
		String cloneClassId = getOrCreateCloneClassId(Objects.requireNonNull(clone.getCloneClass()));
		updateCloneClassValues(clone.getCloneClass(), cloneClassId);

		return new CloneInfo(clone.getUniformPath(), clone.getLocation().getRawStartLine(),
				clone.getLocation().getRawEndLine(), clone.getLengthInUnits(), cloneClassId);
	}

	/**
	 * If the provided clone class already has an id, that id is returned.
	 * Otherwise a new id is computed. The computed id is cached for later
	 * invocations.
	 */
	private String getOrCreateCloneClassId(@NonNull CloneClass cloneClass) {
		// Keyed by object identity, so two distinct but equal clone class objects get their ids
		// computed separately; since the id is deterministic, both still map to the same id.
		return cachedCloneClassIds.computeIfAbsent(cloneClass, CloneToInfoConverter::computeCloneClassId);
	}

	/**
	 * Calculates the id for a clone class. That id is calculated in a
	 * deterministic fashion from the positions of the clones in the clone class
	 * using a hash function.
	 */
	private static @NonNull String computeCloneClassId(@NonNull CloneClass cloneClass) {
		// Each clone is described as "path:startLine:endLine", e.g. "a/B.java:10:25", and the list
		// is sorted so the hash does not depend on the iteration order of the clone class.
		List<String> cloneDescriptions = new ArrayList<>(cloneClass.size());
		for (Clone clone : cloneClass.getClones()) {
			cloneDescriptions.add(clone.getUniformPath() + ":" + clone.getLocation().getRawStartLine() + ":"
					+ clone.getLocation().getRawEndLine());
		}
		cloneDescriptions.sort(Comparator.naturalOrder());

		// Hashing with seed 0 keeps ids stable across runs; the 64-bit hash is rendered as
		// unsigned hex without leading zeros.
		return Long.toHexString(CloneChunkByPathIndex.HASH_FACTORY.hash64()
				.hash(ByteBuffer.wrap(StringUtils.stringToBytes(StringUtils.concat(cloneDescriptions))), 0L));
	}

	private void updateCloneClassValues(CloneClass cloneClass, String cloneClassId) {
		// Locks on the shared map so several converters writing into it cannot create the same
		// class info twice.
		synchronized (newCloneClassValues) {
			if (newCloneClassValues.containsKey(cloneClassId)) {
				return;
			}

			CloneClassInfo cloneClassInfo = new CloneClassInfo();
			// The info is registered before its clones are converted, so the recursive
			// convertClones call below finds the id already present and returns instead of
			// recursing forever.
			newCloneClassValues.put(cloneClassId, cloneClassInfo);

			// Converts the class's own clones; each of them reaches this method again with the
			// same id and stops at the containsKey check.
			convertClones(cloneClass.getClones()).forEach(cloneClassInfo::addClone);
			cloneClassInfo.sortClones();
		}
	}

}
