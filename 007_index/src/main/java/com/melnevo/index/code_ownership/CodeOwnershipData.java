package com.melnevo.index.code_ownership;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Wrapper around code owners and mergers for a file.
 */
@IndexValueClass
public class CodeOwnershipData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<String, Long> committingAuthors = new HashMap<>();

	private final Map<String, Long> mergingAuthors = new HashMap<>();

	/**
	 * Merges the {@link CodeOwnershipData} of two committers.
	 * <p>
	 * Takes the later committing or merging timestamp for each author. Creates a new object and does not modify the
	 * input objects.
	 */
	public static CodeOwnershipData merge(CodeOwnershipData first, CodeOwnershipData second) {
		CodeOwnershipData result = new CodeOwnershipData();
		// Committing and merging timestamps are merged separately, so an author can appear in both
		// maps with different values.
		mergeCodeOwnershipData(first.committingAuthors, second.committingAuthors, result.committingAuthors);
		mergeCodeOwnershipData(first.mergingAuthors, second.mergingAuthors, result.mergingAuthors);
		return result;
	}

	private static void mergeCodeOwnershipData(Map<String, Long> fistMap, Map<String, Long> secondMap,
											   Map<String, Long> result) {
		result.putAll(fistMap);
		// For an author present in both maps the later timestamp wins, e.g. 100 and 250 give 250;
		// authors only in the second map are copied as they are.
		secondMap.forEach((username, timestamp) -> result.merge(username, timestamp, Math::max));
	}

	/** Creates {@link CodeOwnershipData} from a single code commit. */
	public static CodeOwnershipData fromAuthor(String author, long latestCommitTimestamp, boolean isMergeCommit) {
		CodeOwnershipData result = new CodeOwnershipData();
		if (isMergeCommit) {
			// A merge commit records the author only as a merger, never as a committer.
			result.mergingAuthors.put(author, latestCommitTimestamp);
		} else {
			result.committingAuthors.put(author, latestCommitTimestamp);
		}
		return result;
	}

	/** Returns the committing authors of a file. Do not mutate the result. */
	public Set<String> getCommitters() {
		// Returns a live view of the keys, so removing from it would also remove the author's
		// timestamp.
		return committingAuthors.keySet();
	}

	/** Returns a merging authors of a file. Do not mutate the result. */
	public Set<String> getMergers() {
		return mergingAuthors.keySet();
	}

	/**
	 * Returns both {@link #getCommitters()} and {@link #getMergers()}, combined, without duplicates.
	 */
	public Set<String> getCommittersAndMergers() {
		return CollectionUtils.unionSet(committingAuthors.keySet(), mergingAuthors.keySet());
	}

	/** Removes all authors who committed before the given timestamp. */
	public void removeAuthorsCommittedBefore(long timestamp) {
		// Entries with a timestamp equal to the cutoff are kept; only strictly older ones are
		// removed. Both maps are filtered independently.
		committingAuthors.entrySet().removeIf(entry -> entry.getValue().longValue() < timestamp);
		mergingAuthors.entrySet().removeIf(entry -> entry.getValue().longValue() < timestamp);
	}

}
