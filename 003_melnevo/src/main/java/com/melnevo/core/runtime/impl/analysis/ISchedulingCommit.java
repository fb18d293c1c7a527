/*
 * Represents a commit handed to scheduling as one of two records. PlainCommit wraps a
 * CommitDescriptor; ParentedCommit wraps a ParentedCommitDescriptor and answers commit() from it,
 * so callers can read the descriptor without checking the variant. The sealed interface permits
 * only these two, so a switch over it can be exhaustive. The plain and parented factories require
 * non-null input, while the test-only of overloads and getCommit pass null through unchanged.
 */
package com.melnevo.core.runtime.impl.analysis;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A commit used for scheduling, wrapping either a plain {@link CommitDescriptor} or a
 * {@link ParentedCommitDescriptor}.
 */
@NullMarked
@Schema(oneOf = {ISchedulingCommit.PlainCommit.class, ISchedulingCommit.ParentedCommit.class})
@IndexValueClass
public sealed interface ISchedulingCommit extends Serializable
		permits ISchedulingCommit.PlainCommit, ISchedulingCommit.ParentedCommit {
	/** For {@link PlainCommit}, this returns the commit; for a {@link ParentedCommit}, this returns the commit of the parented commit descriptor. */
	CommitDescriptor commit();

	// A null commit fails in the record's constructor with a NullPointerException.
	static PlainCommit plain(CommitDescriptor commit) {
		return new PlainCommit(commit);
	}

	static ParentedCommit parented(ParentedCommitDescriptor commit) {
		return new ParentedCommit(commit);
	}

	// Unlike plain, null yields null instead of an exception.
	@TestOnly
	@Contract(value = "null -> null; !null -> !null", pure = true)
	static @Nullable PlainCommit of(@Nullable CommitDescriptor commit) {
		if (commit == null) {
			return null;
		}
		return new PlainCommit(commit);
	}

	@TestOnly
	@Contract(value = "null -> null; !null -> !null", pure = true)
	static @Nullable ParentedCommit of(@Nullable ParentedCommitDescriptor commit) {
		if (commit == null) {
			return null;
		}
		return new ParentedCommit(commit);
	}

	// Lets callers holding a possibly-null scheduling commit get its descriptor without a separate
	// null check.
	@Contract(value = "null -> null; !null -> !null", pure = true)
	static @Nullable CommitDescriptor getCommit(@Nullable ISchedulingCommit schedulingCommit) {
		if (schedulingCommit == null) {
			return null;
		}
		return schedulingCommit.commit();
	}

	@IndexValueClass
	record PlainCommit(@JsonProperty CommitDescriptor commit) implements ISchedulingCommit {

		/**
		 * The compact constructor rejects null, so commit() never returns null for a built
		 * instance.
		 */
		public PlainCommit {
			Objects.requireNonNull(commit, "commit");
		}

		@Override
		@JsonProperty
		public CommitDescriptor commit() {
			return commit;
		}

	}

	@IndexValueClass
	record ParentedCommit(@JsonProperty ParentedCommitDescriptor parentedCommit) implements ISchedulingCommit {
		public ParentedCommit {
			Objects.requireNonNull(parentedCommit, "parentedCommit");
		}

		@Override
		public CommitDescriptor commit() {
			// Derived from the wrapped descriptor on each call; no separate commit is stored, so
			// the two cannot disagree.
			return parentedCommit.getCommit();
		}

		@JsonProperty
		public ParentedCommitDescriptor parentedCommit() {
			return parentedCommit;
		}
	}
}
