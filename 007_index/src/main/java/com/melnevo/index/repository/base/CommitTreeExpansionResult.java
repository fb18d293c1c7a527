/*
 * Holds the outcome of one commit tree expansion as an immutable value: two flags and the set of
 * nodes that were added. The constructor is private, so instances come only from the nested
 * builder. The builder collects values through chained with-calls, and build() refuses to produce
 * a result until both flags were set.
 */
package com.melnevo.index.repository.base;

import com.google.common.base.Preconditions;
import com.melnevo.core.committree.ICommitTreeNode;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

public class CommitTreeExpansionResult {

	/** Whether the full commit tree could be fully expanded. */
	public final boolean fullyExpanded;
	/** Whether we actually had to do work to expand the commit tree (which might result in no additional commits being found). */
	public final boolean performedActualWork;
	/** The nodes that were found as part of this expansion. */
	public final UnmodifiableSet<ICommitTreeNode> addedNodes;

	/**
	 * The node set is passed through CollectionUtils.asUnmodifiable before being exposed as the
	 * public addedNodes field.
	 */
	private CommitTreeExpansionResult(boolean fullyExpanded, boolean performedActualWork, Set<ICommitTreeNode> addedNodes) {
		this.fullyExpanded = fullyExpanded;
		this.performedActualWork = performedActualWork;
		this.addedNodes = CollectionUtils.asUnmodifiable(addedNodes);
	}

	public static CommitTreeExpansionResultBuilder builder() {
		return new CommitTreeExpansionResultBuilder();
	}

	@Override
	public String toString() {
		return "CommitTreeExpansionResult{" +
				"fullyExpanded=" + fullyExpanded +
				", performedActualWork=" + performedActualWork +
				", addedNodes=" + addedNodes +
				'}';
	}

	public static class CommitTreeExpansionResultBuilder {
		/**
		 * Boxed Booleans start as null, so build() can tell a flag that was never set apart from
		 * an explicit false.
		 */
		private Boolean performedActualWork = null;
		private Boolean fullyExpanded = null;
		/**
		 * Defaults to an empty set, so a result built without withAddedNodes reports no added
		 * nodes.
		 */
		private Set<ICommitTreeNode> addedNodes = new HashSet<>();

		public CommitTreeExpansionResultBuilder withFullyExpanded(boolean fullyExpanded) {
			this.fullyExpanded = fullyExpanded;
			return this;
		}

		public CommitTreeExpansionResultBuilder withPerformedActualWork(boolean performedActualWork) {
			this.performedActualWork = performedActualWork;
			return this;
		}

		public CommitTreeExpansionResultBuilder withAddedNodes(Set<ICommitTreeNode> addedNodes) {
			this.addedNodes = addedNodes;
			return this;
		}

		/**
		 * Throws a NullPointerException when withFullyExpanded or withPerformedActualWork was
		 * never called, so neither flag can silently default.
		 */
		public CommitTreeExpansionResult build() {
			Preconditions.checkNotNull(fullyExpanded);
			Preconditions.checkNotNull(performedActualWork);
			return new CommitTreeExpansionResult(fullyExpanded, performedActualWork, addedNodes);
		}

	}
}
