/*
 * Checked exception that keeps the commit that could not be resolved and builds its message from
 * the commit and its UI-formatted timestamp.
 */
package com.melnevo.index.repository;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.date.DateTimeUtils;

/** Thrown if a commit cannot be resolved. */
public class CommitResolutionException extends Exception {
	/** The commit. */
	public final CommitDescriptor commit;

	/**
	 * Constructor.
	 */
	public CommitResolutionException(CommitDescriptor commit, @Nullable Exception cause) {
		// The message reads commit.getTimestamp(), so the commit must be non-null even when no
		// cause is given.
		super("Failed to resolve commit '%s' at %s.".formatted(commit,
				DateTimeUtils.getUiFormattedDateString(commit.getTimestamp())), cause);
		this.commit = commit;
	}

	/**
	 * Constructor.
	 */
	public CommitResolutionException(CommitDescriptor commit) {
		this(commit, null);
	}
}
