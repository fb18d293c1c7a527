/*
 * Turns the scheduling outcome for a set of repository changes into post-trigger actions. The
 * change-retriever and change-persister entry points share one private builder, which feeds each
 * action type to its own consumer. Actions come out in a fixed order: one schedule action per
 * schedulable node, then at most one pre-announcement action, then at most one skipped-content
 * action. The retriever variant may append a revisions-detected action last.
 */
package com.melnevo.core.committree;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.analysis.trigger.IPostTriggerAction.AddPreAnnouncements;
import com.melnevo.core.analysis.trigger.IPostTriggerAction.AnnounceContentSkipped;
import com.melnevo.core.analysis.trigger.IPostTriggerAction.AnnounceRevisionsDetected;
import com.melnevo.core.analysis.trigger.IPostTriggerAction.IChangePersisterPostTriggerAction;
import com.melnevo.core.analysis.trigger.IPostTriggerAction.IChangeRetrieverPostTriggerAction;
import com.melnevo.core.analysis.trigger.IPostTriggerAction.ScheduleChangePersisterWith;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NullMarked;

/** The scheduling result for a set of repository changes. */
@NullMarked
public record CommitSchedulingResult(List<CommitTreeNode> schedulableNodes,
									 List<CommitDescriptor> schedulingPreAnnouncements, List<CommitSchedulingResult.SkippedCommit> skippedCommits) {

	/** Data about commits that are skipped. */
	public record SkippedCommit(String revision, CommitDescriptor commitDescriptor) {
	}

	/** True if this result does not schedule anything. */
	public boolean isEmpty() {
		// Skipped commits are not checked, so a result holding only skipped commits still counts
		// as empty.
		return schedulableNodes.isEmpty() && schedulingPreAnnouncements.isEmpty();
	}

	/** The {@link IPostTriggerAction}s that this result describes for a ChangeRetriever. */
	public List<IChangeRetrieverPostTriggerAction> changeRetrieverActions(TriggerId<? extends ChangePersisterAnalysisStep> changePersister, Collection<? extends ICommitTreeNode> addedNodes) {
		List<IChangeRetrieverPostTriggerAction> actions = new ArrayList<>();
		// Each action type is a subtype of the list's element type, so the same list's add method
		// can serve all three consumers.
		postTriggerActions(changePersister, actions::add, actions::add, actions::add);
		if (!addedNodes.isEmpty()) {
			// Collecting into a set removes duplicates: two added nodes with the same revision
			// yield a single entry.
			Set<String> revisions = addedNodes.stream().map(node -> node.getRevision().getRevision()).collect(Collectors.toSet());
			actions.add(new AnnounceRevisionsDetected(revisions));
		}
		return actions;
	}


	/** The {@link IPostTriggerAction}s that this result describes for a ChangePersister. */
	public List<IChangePersisterPostTriggerAction> changePersisterPostTriggerActions(TriggerId<? extends ChangePersisterAnalysisStep> changePersister) {
		List<IChangePersisterPostTriggerAction> actions = new ArrayList<>();
		postTriggerActions(changePersister, actions::add, actions::add, actions::add);
		return actions;
	}

	private void postTriggerActions(TriggerId<? extends ChangePersisterAnalysisStep> changePersister, Consumer<? super ScheduleChangePersisterWith> scheduleChangePersisterWith, Consumer<? super AddPreAnnouncements> addPreAnnouncements, Consumer<? super AnnounceContentSkipped> announceContentSkipped) {
		for (CommitTreeNode node : schedulableNodes) {
			// The configured change persister is scheduled once for each node, in list order, with
			// that node's descriptor and required revision.
			scheduleChangePersisterWith.accept(new ScheduleChangePersisterWith(changePersister, node.getSchedulingCommitDescriptor(), node.getRequiredRevision()));
		}

		// An empty pre-announcement list produces no action at all rather than an action with an
		// empty list.
		if (!schedulingPreAnnouncements.isEmpty()) {
			addPreAnnouncements.accept(new AddPreAnnouncements(schedulingPreAnnouncements));
		}

		if (!skippedCommits.isEmpty()) {
			// On a duplicate revision the later entry wins: entries (a, d1) then (a, d2) give a
			// map with a mapped to d2. The resulting map does not keep the list's order.
			Map<String, CommitDescriptor> commitsToSkip = skippedCommits.stream().collect(Collectors.toMap(SkippedCommit::revision, SkippedCommit::commitDescriptor, (descriptor, second) -> second));
			announceContentSkipped.accept(new AnnounceContentSkipped(commitsToSkip));
		}
	}


	/**
	 * For tests only: Get a list of commits and parents from the resulting {@link #schedulableNodes()}.
	 */
	@TestOnly
	public List<ParentedCommitDescriptor> getSchedulableCommits() {
		// Keeps the order of the schedulable nodes and yields one descriptor per node.
		return CollectionUtils.map(this.schedulableNodes, CommitTreeNode::getSchedulingCommitDescriptor);
	}


}
