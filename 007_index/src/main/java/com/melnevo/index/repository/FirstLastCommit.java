package com.melnevo.index.repository;

import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Data object holding the first (oldest) and last (newest) commit in a set.
 */
@IndexValueClass
public class FirstLastCommit implements Serializable {

	/** Serial version id. */
	private static final long serialVersionUID = 1L;

	/** The first/oldest commit. */
	public final CommitDescriptor firstCommit;

	/** The last/newest commit. */
	public final CommitDescriptor lastCommit;

	/** Constructor. */
	public FirstLastCommit(@NonNull CommitDescriptor firstCommit, @NonNull CommitDescriptor lastCommit) {
		// Equal timestamps are allowed, e.g. a single commit serves as both first and last.
		CCSMAssert.isTrue(firstCommit.getTimestamp() <= lastCommit.getTimestamp(),
				"First commit cannot be older than last commit");
		this.firstCommit = firstCommit;
		this.lastCommit = lastCommit;
	}

	/**
	 * Extracts the first and last commit from a collection. An empty collection will result in a null data object.
	 */
	public static FirstLastCommit extractFromList(Collection<CommitDescriptor> commits) {
		if (commits.isEmpty()) {
			// Callers must handle null for an empty input.
			return null;
		}

		// Ordering comes from CommitDescriptor's natural ordering; commits equal under it collapse
		// into one entry.
		SortedSet<CommitDescriptor> sortedCommits = new TreeSet<>(commits);
		return new FirstLastCommit(sortedCommits.first(), sortedCommits.last());
	}

	@Override
	public int hashCode() {
		// Must stay consistent with equals, which compares the same two fields.
		return Objects.hash(firstCommit, lastCommit);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FirstLastCommit)) {
			return false;
		}

		FirstLastCommit other = (FirstLastCommit) obj;
		return Objects.equals(firstCommit, other.firstCommit)
				&& Objects.equals(lastCommit, other.lastCommit);
	}

	@Override
	public String toString() {
		return "[FirstLastCommit] First: " + firstCommit.toString() + ", last: " + lastCommit.toString();
	}
}
