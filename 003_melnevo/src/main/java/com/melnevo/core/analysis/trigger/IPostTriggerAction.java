package com.melnevo.core.analysis.trigger;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;
import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * The actions that are executed at the end of an {@link AnalysisStepBase}.
 * These are 'dry', side-effect free descriptions; the framework code will execute the described actions.
 */
@NullMarked
public sealed interface IPostTriggerAction {

	/**
	 * Actions that are available to privileged automatic triggers.
	 */
	sealed interface IPrivilegedPostTriggerAction extends IPostTriggerAction permits
			DiscardScheduledJobs, ScheduleChangeRetrievers, PruneUnreachablePreAnnouncements, RequestRollback, AddStoreWritePreAnnouncement {
	}

	/**
	 * The sealed permits lists define which actions each step kind may return; adding an action to
	 * a list widens what that step kind can trigger.
	 */
	sealed interface IChangeSynchronizerPostTriggerAction extends IPostTriggerAction permits
			RunPostBuildCompletenessTriggers, RunPostRevisionTriggers, ScheduleChangeRetriever, MarkTriggerExhausted, ScheduleChangeSynchronizer,
			ApplyRateLimitingToTriggerResource {
	}

	/**
	 * Shares ScheduleChangePersisterWith, AddPreAnnouncements and rate limiting with persisters,
	 * so a retriever can chain straight into a persister.
	 */
	sealed interface IChangeRetrieverPostTriggerAction extends IPostTriggerAction permits ScheduleChangePersisterWith, AddPreAnnouncements,
			ApplyRateLimitingToTriggerResource, RequestRollback, AnnounceRevisionsDetected, AnnounceContentSkipped, AnnounceDeferredScan,
			RemoveStoreWritePreAnnouncement {
	}

	/**
	 * A persister may schedule further persisters, which lets persisting continue in successive
	 * steps.
	 */
	sealed interface IChangePersisterPostTriggerAction extends IPostTriggerAction permits ScheduleChangePersisterWith, AddPreAnnouncements,
			ApplyRateLimitingToTriggerResource, ScheduleExternalDataTriggers, RequestRollback, AnnounceContentSkipped, RemoveStoreWritePreAnnouncement {
	}

	/**
	 * Its only action is not part of any step kind's list defined in this file.
	 */
	sealed interface IContentUpdaterPostTriggerAction extends IPostTriggerAction permits AnnounceContentAvailable {
	}

	/**
	 * Discards scheduled jobs for the listed branches, using the timestamp given for each branch.
	 * <p>
	 * <strong>Use this only if you know what you are doing!</strong>
	 */
	record DiscardScheduledJobs(Map<String, Long> timestampForBranch) implements IPrivilegedPostTriggerAction {
		/**
		 * Rejects a null map and copies it, so later changes to the caller's map do not alter the
		 * action; Map.copyOf also rejects null keys and values.
		 */
		public DiscardScheduledJobs {
			timestampForBranch = Map.copyOf(Objects.requireNonNull(timestampForBranch, "timestampForBranch"));
		}
	}

	/**
	 * Schedules the configured change retrievers.
	 */
	record ScheduleChangeRetrievers() implements IPrivilegedPostTriggerAction {
	}

	/**
	 * Deletes pre-announcements for changes that are no longer reachable.
	 */
	record PruneUnreachablePreAnnouncements() implements IPrivilegedPostTriggerAction {
	}

	/**
	 * Runs the triggers that wait for build completeness.
	 */
	record RunPostBuildCompletenessTriggers() implements IChangeSynchronizerPostTriggerAction {
	}

	/**
	 * Runs the post-revision triggers for the given scheduling commit.
	 */
	record RunPostRevisionTriggers(CommitDescriptor schedulingCommit) implements IChangeSynchronizerPostTriggerAction {
		/**
		 * Validates in the compact constructor so an invalid action can never exist.
		 */
		public RunPostRevisionTriggers {
			Objects.requireNonNull(schedulingCommit, "schedulingCommit");
		}
	}

	/**
	 * Schedules the given change retriever.
	 */
	record ScheduleChangeRetriever(TriggerId<? extends ChangeRetrieverAnalysisStep> changeRetriever) implements IChangeSynchronizerPostTriggerAction {
		public ScheduleChangeRetriever {
			Objects.requireNonNull(changeRetriever, "changeRetriever");
		}
	}

	/**
	 * Marks the synchronizer trigger as exhausted.
	 */
	record MarkTriggerExhausted() implements IChangeSynchronizerPostTriggerAction {
	}

	/**
	 * Schedules the given change synchronizer.
	 * <p>
	 * If {@code earliestExecution} is specified, the scheduled trigger will not be eligible for execution
	 * until the specified time has passed.
	 */
	record ScheduleChangeSynchronizer(TriggerId<? extends ChangeSynchronizerAnalysisStep> changeSynchronizer, @Nullable Instant earliestExecution)
			implements IChangeSynchronizerPostTriggerAction {
		public ScheduleChangeSynchronizer {
			// A null earliestExecution is allowed and means no delay.
			Objects.requireNonNull(changeSynchronizer, "changeSynchronizer");
		}
	}

	/**
	 * Schedules the given change persister with the given scheduling commit and an optional required revision.
	 */
	record ScheduleChangePersisterWith(TriggerId<? extends ChangePersisterAnalysisStep> changePersister,
										  ParentedCommitDescriptor schedulingCommit, @Nullable String requiredRevision) implements IChangeRetrieverPostTriggerAction,
			IChangePersisterPostTriggerAction {

		/**
		 * requiredRevision may be null; the commit must be parented because
		 * ChangePersisterAnalysisStep throws on any other form.
		 */
		public ScheduleChangePersisterWith {
			Objects.requireNonNull(changePersister, "changePersister");
			Objects.requireNonNull(schedulingCommit, "schedulingCommit");
		}
	}

	/**
	 * Pre-announces the given commits, i.e. announces changes that will be persisted later. The list must not be
	 * empty.
	 */
	record AddPreAnnouncements(java.util.List<CommitDescriptor> preAnnouncements) implements IChangeRetrieverPostTriggerAction,
			IChangePersisterPostTriggerAction {
		/**
		 * An empty list is rejected, and the copy freezes the contents; List.copyOf also rejects
		 * null elements.
		 */
		public AddPreAnnouncements {
			Objects.requireNonNull(preAnnouncements, "preAnnouncements");
			if (preAnnouncements.isEmpty()) {
				throw new IllegalArgumentException();
			}
			preAnnouncements = List.copyOf(preAnnouncements);
		}
	}

	/**
	 * Pauses access to the given `remoteResource` until `earliestAllowedAccess`.
	 *
	 * @see ApplyRateLimitingToTriggerResource
	 */
	record ApplyRateLimiting(RateLimitableResource remoteResource, Instant earliestAllowedAccess) implements IPostTriggerAction {

		/**
		 * Usable for any resource but belongs to none of the step-kind lists, so no step kind here
		 * can return it.
		 */
		public ApplyRateLimiting {
			Objects.requireNonNull(remoteResource, "remoteResource");
			Objects.requireNonNull(earliestAllowedAccess, "earliestAllowedAccess");
		}
	}

	/**
	 * Pauses access to the {@link RateLimitableResource} of the current trigger until `earliestAllowedAccess`.
	 *
	 * @see ApplyRateLimiting
	 */
	record ApplyRateLimitingToTriggerResource(Instant earliestAllowedAccess) implements IChangeSynchronizerPostTriggerAction,
			IChangeRetrieverPostTriggerAction,
			IChangePersisterPostTriggerAction {

		/**
		 * The resource is implied by the current trigger, so only the time is carried.
		 */
		public ApplyRateLimitingToTriggerResource {
			Objects.requireNonNull(earliestAllowedAccess, "earliestAllowedAccess");
		}
	}

	/**
	 * Schedules the externally available data triggers.
	 */
	record ScheduleExternalDataTriggers() implements IChangePersisterPostTriggerAction {
	}

	/**
	 * Requests a rollback as described by the given request.
	 */
	record RequestRollback(RollbackRequest request) implements IChangeRetrieverPostTriggerAction,
			IChangePersisterPostTriggerAction,
			IPrivilegedPostTriggerAction {

		public RequestRollback {
			Objects.requireNonNull(request, "request");
		}
	}

	/**
	 * Announces the revisions of the changes that were detected by the {@link ChangeRetrieverAnalysisStep}. The set
	 * must not be empty.
	 */
	record AnnounceRevisionsDetected(Set<String> revisions) implements IChangeRetrieverPostTriggerAction {
		/**
		 * An empty set is rejected; Set.copyOf also rejects null elements and removes duplicates.
		 */
		public AnnounceRevisionsDetected {
			Objects.requireNonNull(revisions, "revisions");
			if (revisions.isEmpty()) {
				throw new IllegalArgumentException("revisions must not be empty");
			}
			revisions = Set.copyOf(revisions);
		}

	}

	/**
	 * Announces that the content for the given revision is available.
	 */
	record AnnounceContentAvailable(String revision) implements IContentUpdaterPostTriggerAction {
		public AnnounceContentAvailable {
			Objects.requireNonNull(revision, "revision");
		}
	}

	/**
	 * Announces that the content for the given revisions was skipped. The map must not be empty.
	 */
	record AnnounceContentSkipped(Map<String, CommitDescriptor> revisions) implements IChangeRetrieverPostTriggerAction,
			IChangePersisterPostTriggerAction {
		/**
		 * An empty map is rejected and the copy is immutable; null keys or values throw.
		 */
		public AnnounceContentSkipped {
			Objects.requireNonNull(revisions, "revisions");
			if (revisions.isEmpty()) {
				throw new IllegalArgumentException("revisions must not be empty");
			}
			revisions = Map.copyOf(revisions);
		}
	}

	/**
	 * Announces a deferred scan of the given revisions by the given artifact store change retriever.
	 */
	record AnnounceDeferredScan(TriggerId<? extends ChangeRetrieverAnalysisStep> artifactStoreChangeRetriever,
									Set<String> revisions) implements IChangeRetrieverPostTriggerAction {
		/**
		 * Unlike the other announcements, an empty revision set is accepted here.
		 */
		public AnnounceDeferredScan {
			Objects.requireNonNull(artifactStoreChangeRetriever, "artifactStoreChangeRetriever");
			Objects.requireNonNull(revisions, "revisions");
			revisions = Set.copyOf(revisions);
		}
	}

	/**
	 * Adds a store write pre-announcement for the given branch and store at the given timestamp.
	 */
	record AddStoreWritePreAnnouncement(String branchName, String storeName, long timestamp) implements IPrivilegedPostTriggerAction {
		/**
		 * The timestamp is a primitive, so unlike the names it needs no null check.
		 */
		public AddStoreWritePreAnnouncement {
			Objects.requireNonNull(branchName, "branchName");
			Objects.requireNonNull(storeName, "storeName");
		}
	}

	/**
	 * Removes the store write pre-announcement for the given branch and store.
	 */
	record RemoveStoreWritePreAnnouncement(String branchName, String storeName) implements IChangePersisterPostTriggerAction,
			IChangeRetrieverPostTriggerAction {
		public RemoveStoreWritePreAnnouncement {
			Objects.requireNonNull(branchName, "branchName");
			Objects.requireNonNull(storeName, "storeName");
		}
	}
}
