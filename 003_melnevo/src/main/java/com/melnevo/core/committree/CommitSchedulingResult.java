package com.melnevo.core.committree;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NullMarked;

/** Specifies what results a simulation of the scheduling of new commits yields. */
@NullMarked
public record CommitSchedulingResult(
		/**
		 * Parented commit descriptors (for the given project / branch) that can be added to the persisted commit tree.
		 * They are added in this order.
		 */
		List<CommitTreeNode> schedulableNodes,

		/** New commits that should be pre-announced. */
		List<CommitDescriptor> schedulingPreAnnouncements,

		/** Commits that are skipped and not analyzed. */
		List<SkippedCommit> skippedCommits) {

	/**
	 * Details about a skipped commit.
	 */
	public record SkippedCommit(
			/** Revision of the skipped commit. */
			String revision,

			/** Commit descriptor of the skipped commit. */
			CommitDescriptor commitDescriptor) {
	}

	/** Returns whether there are neither commits to schedule nor commits to pre-announce for scheduling. */
	public boolean isEmpty() {
		return schedulableNodes.isEmpty() && schedulingPreAnnouncements.isEmpty();
	}

	/**
	 * Generates a list of Post-trigger actions suitable to execute the additionally described results. The actions do
	 * not contain any {@link IPostTriggerAction.AnnounceTriggerFinished}.
	 */
	public List<IPostTriggerAction.IChangeRetrieverPostTriggerAction> changeRetrieverActions(
			TriggerId<? extends ChangePersisterAnalysisStep> changePersister,
			Collection<? extends ICommitTreeNode> addedNodes) {
		List<IPostTriggerAction.IChangeRetrieverPostTriggerAction> actions = new ArrayList<>();
		postTriggerActions(changePersister, actions::add, actions::add, actions::add);
		if (!addedNodes.isEmpty()) {
			actions.add(new IPostTriggerAction.AnnounceRevisionsDetected(
					addedNodes.stream().map(node -> node.getRevision().getRevision())
							.collect(Collectors.toSet())));
		}
		return actions;
	}

	/**
	 * Generates a list of Post-trigger actions suitable to execute the actions described here.
	 */
	public List<IPostTriggerAction.IChangePersisterPostTriggerAction> changePersisterPostTriggerActions(
			TriggerId<? extends ChangePersisterAnalysisStep> changePersister) {
		List<IPostTriggerAction.IChangePersisterPostTriggerAction> actions = new ArrayList<>();
		postTriggerActions(changePersister, actions::add, actions::add, actions::add);
		return actions;
	}

	private void postTriggerActions(
			TriggerId<? extends ChangePersisterAnalysisStep> changePersister,
			Consumer<? super IPostTriggerAction.ScheduleChangePersisterWith> scheduleChangePersisterWith,
			Consumer<? super IPostTriggerAction.AddPreAnnouncements> addPreAnnouncements,
			Consumer<? super IPostTriggerAction.AnnounceContentSkipped> announceContentSkipped) {

		for (CommitTreeNode node : schedulableNodes) {
			scheduleChangePersisterWith.accept(new IPostTriggerAction.ScheduleChangePersisterWith(
					changePersister, node.getSchedulingCommitDescriptor(), node.getRequiredRevision()));
		}

		if (!schedulingPreAnnouncements.isEmpty()) {
			addPreAnnouncements.accept(
					new IPostTriggerAction.AddPreAnnouncements(this.schedulingPreAnnouncements));
		}

		if (!skippedCommits.isEmpty()) {
			announceContentSkipped.accept(new IPostTriggerAction.AnnounceContentSkipped(skippedCommits.stream()
					.collect(Collectors.toMap(SkippedCommit::revision,
							SkippedCommit::commitDescriptor
					))));
		}
	}

	/** List of all schedulable commits. */
	@TestOnly
	public List<ParentedCommitDescriptor> getSchedulableCommits() {
		return CollectionUtils.map(schedulableNodes, CommitTreeNode::getSchedulingCommitDescriptor);
	}
}
