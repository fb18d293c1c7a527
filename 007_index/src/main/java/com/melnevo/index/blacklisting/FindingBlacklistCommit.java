package com.melnevo.index.blacklisting;

import com.melnevo.core.index.CommitAssociatedObjectBase;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A {@link FindingBlacklistCommit} is a commit containing blacklist-related events for multiple findings.
 */
@IndexValueClass(containedInBackup = true)
public class FindingBlacklistCommit extends CommitAssociatedObjectBase {

	private static final long serialVersionUID = 1L;

	private final Set<FindingBlacklistEvent> blacklistEvents;

	/** Constructor. */
	public FindingBlacklistCommit(CommitDescriptor commit, Collection<FindingBlacklistEvent> blacklistEvents) {
		super(commit);
		// A defensive copy is taken, so later changes to the caller's collection do not affect the
		// commit, and duplicate events collapse into one.
		this.blacklistEvents = new HashSet<>(blacklistEvents);
	}

	/** Returns all blacklist events associated with this commit. */
	public UnmodifiableSet<FindingBlacklistEvent> getBlacklistEvents() {
		// Callers get a read-only view and cannot modify the events through it.
		return CollectionUtils.asUnmodifiable(blacklistEvents);
	}
}
