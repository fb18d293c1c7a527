package com.melnevo.core.analysis.trigger;

import com.melnevo.core.runtime.api.rollback.RollbackRequest;
import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.jspecify.annotations.NullMarked;

/**
 * An action to be handled after an {@link IAnalysisStep} was executed. Should be added via the
 * {@link AnalysisStepContext} while executing an {@link IAnalysisStep}.
 */
@NullMarked
public sealed interface IPostTriggerAction {

	/** Marker for actions that must be handled on the server. */
	sealed interface IPrivilegedPostTriggerAction extends IPostTriggerAction permits DiscardScheduledJobs,
			SchedulePeriodicJobs, RequestRollback, AddStoreWritePreAnnouncement {}

	/** Marker for actions that are produced at the change retriever level. */
	sealed interface IChangeRetrieverPostTriggerAction extends IPostTriggerAction permits IgnoreOutputDelta,
			RunPostBuildCompletenessTriggers, RunPostRevisionTriggers, ScheduleChangeRetriever, RescheduleWith,
			AddPreAnnouncements, ApplyRateLimiting, ScheduleExternalDataTriggers, RequestRollback,
			ScheduleChangePersisterWith, ApplyRateLimitingToTriggerResource, AnnounceDeferredScan,
			RemoveStoreWritePreAnnouncement {}

	/** Marker for actions that are produced at the change synchronizer level. */
	sealed interface IChangeSynchronizerPostTriggerAction extends IPostTriggerAction {}

	/** Marker for actions that are produced at the change persister level. */
	sealed interface IChangePersisterPostTriggerAction extends IPostTriggerAction {}

	/** Marker for actions that are produced at the content updater level. */
	sealed interface IContentUpdaterPostTriggerAction extends IPostTriggerAction {}

	/**
	 * Indicates that the output delta of the change retriever should be ignored.
	 */
	record IgnoreOutputDelta() implements IChangeRetrieverPostTriggerAction {}

	/** Discards scheduled jobs per branch. */
	record DiscardScheduledJobs(
			/**
			 * Timestamp for each branch.
			 */
			Map<String, Long> timestampForBranch
	) implements IPrivilegedPostTriggerAction {

		/**
		 * The map is copied so later changes by the caller cannot alter the action; Map.copyOf
		 * also rejects null keys and values.
		 */
		public DiscardScheduledJobs {
			timestampForBranch = Map.copyOf(Objects.requireNonNull(timestampForBranch, "timestampForBranch"));
		}

	}

	/**
	 * Carries no data; its type alone is the instruction.
	 */
	record SchedulePeriodicJobs() implements IPrivilegedPostTriggerAction {}

	/**
	 * Indicates that build completeness triggers should also run after the triggers declared to run after this
	 * change retriever trigger.
	 */
	record RunPostBuildCompletenessTriggers() implements IChangeRetrieverPostTriggerAction,
			IChangeSynchronizerPostTriggerAction {}

	/**
	 * Indicates that post revision triggers should also run after the triggers declared to run after this change
	 * retriever trigger.
	 */
	record RunPostRevisionTriggers(CommitDescriptor schedulingCommit) implements IChangeRetrieverPostTriggerAction,
			IChangeSynchronizerPostTriggerAction {

		public RunPostRevisionTriggers {
			Objects.requireNonNull(schedulingCommit, "schedulingCommit");
		}

	}

	/**
	 * Indicates that another change retriever should also run after this change retriever.
	 */
	record ScheduleChangeRetriever(
			/**
			 * Name of the change retriever that should be triggered to run after the current one.
			 */
			String changeRetrieverName
	) implements IChangeRetrieverPostTriggerAction, IChangeSynchronizerPostTriggerAction,
			IChangePersisterPostTriggerAction {

		public ScheduleChangeRetriever {
			Objects.requireNonNull(changeRetrieverName, "changeRetrieverName");
		}

	}

	/**
	 * The provided commits will be used as scheduling hints to divide the remaining work into individual worker jobs.
	 */
	record RescheduleWith(
			/**
			 * Non-empty list of commits used as scheduling hints.
			 */
			List<ParentedCommitDescriptor> schedulingHints
	) implements IChangeRetrieverPostTriggerAction {

		public RescheduleWith {
			Objects.requireNonNull(schedulingHints, "schedulingHints");
			// An empty hint list would give no way to divide the work, so it is rejected.
			if (schedulingHints.isEmpty()) {
				throw new IllegalArgumentException();
			}
			// Copied to stay immutable; List.copyOf also rejects null elements.
			schedulingHints = List.copyOf(schedulingHints);
		}

	}

	/**
	 * Requests scheduling of the given {@link ChangePersisterAnalysisStep} of the given connector at the given
	 * scheduling commit.
	 */
	record ScheduleChangePersisterWith(
			Class<? extends ChangePersisterAnalysisStep> changePersisterClass,
			String connectorId,
			ParentedCommitDescriptor schedulingCommit
	) implements IChangeRetrieverPostTriggerAction, IChangePersisterPostTriggerAction {

		public ScheduleChangePersisterWith {
			Objects.requireNonNull(changePersisterClass, "changePersisterClass");
			Objects.requireNonNull(connectorId, "connectorId");
			Objects.requireNonNull(schedulingCommit, "schedulingCommit");
		}

	}

	/**
	 * Non-empty list of commits to pre-announce.
	 */
	record AddPreAnnouncements(List<CommitDescriptor> preAnnouncements) implements IChangeRetrieverPostTriggerAction,
			IChangePersisterPostTriggerAction {

		public AddPreAnnouncements {
			Objects.requireNonNull(preAnnouncements, "preAnnouncements");
			// An empty list would announce nothing, so it is rejected instead of being passed on.
			if (preAnnouncements.isEmpty()) {
				throw new IllegalArgumentException();
			}
			preAnnouncements = List.copyOf(preAnnouncements);
		}

	}

	/**
	 * Imposes a rate limit on future accesses to the given remote resource, allowing them only from the given instant
	 * on.
	 */
	record ApplyRateLimiting(
			RateLimitableResource remoteResource,
			Instant earliestAllowedAccess
	) implements IChangeRetrieverPostTriggerAction {

		public ApplyRateLimiting {
			Objects.requireNonNull(remoteResource, "remoteResource");
			Objects.requireNonNull(earliestAllowedAccess, "earliestAllowedAccess");
		}

	}

	/**
	 * Imposes a rate limit on future accesses to the remote resource of the current trigger, allowing them only from
	 * the given instant on.
	 */
	record ApplyRateLimitingToTriggerResource(Instant earliestAllowedAccess) implements
			IChangeRetrieverPostTriggerAction, IChangePersisterPostTriggerAction {

		public ApplyRateLimitingToTriggerResource {
			Objects.requireNonNull(earliestAllowedAccess, "earliestAllowedAccess");
		}

	}

	/**
	 * Indicates that the external data triggers should be scheduled.
	 */
	record ScheduleExternalDataTriggers() implements IChangeRetrieverPostTriggerAction,
			IChangePersisterPostTriggerAction {}

	/**
	 * Requests a rollback described by the given request.
	 */
	record RequestRollback(RollbackRequest request) implements IChangeRetrieverPostTriggerAction, IPrivilegedPostTriggerAction,
			IChangePersisterPostTriggerAction {

		/**
		 * Implements both markers, so it may come from a change retriever as well as from a
		 * privileged trigger.
		 */
		public RequestRollback {
			Objects.requireNonNull(request, "request");
		}

	}

	/**
	 * Announces that the content of the given revision is available.
	 */
	record AnnounceContentAvailable(String revision) implements IContentUpdaterPostTriggerAction {

		public AnnounceContentAvailable {
			Objects.requireNonNull(revision, "revision");
		}

	}

	/**
	 * Announces a deferred scan of the given artifact paths by the named artifact store change retriever of the given
	 * connector, to run once the content of their revisions is available.
	 */
	record AnnounceDeferredScan(
			String artifactStoreChangeRetrieverTriggerName,
			String artifactStoreConnectorId,
			ArtifactPathsByRevision paths
	) implements IChangeRetrieverPostTriggerAction {

		public AnnounceDeferredScan {
			Objects.requireNonNull(artifactStoreChangeRetrieverTriggerName, "artifactStoreChangeRetrieverTriggerName");
			Objects.requireNonNull(artifactStoreConnectorId, "artifactStoreConnectorId");
			Objects.requireNonNull(paths, "paths");
		}

	}

	/**
	 * Pre-announces a write to the given store on the given branch at the given timestamp: privileged jobs writing the
	 * store at or after it wait until the announcement is removed.
	 */
	record AddStoreWritePreAnnouncement(String branchName, String storeName, long timestamp)
			implements IPrivilegedPostTriggerAction {

		public AddStoreWritePreAnnouncement {
			Objects.requireNonNull(branchName, "branchName");
			Objects.requireNonNull(storeName, "storeName");
		}

	}

	/**
	 * Removes the pre-announced write to the given store on the given branch.
	 */
	record RemoveStoreWritePreAnnouncement(String branchName, String storeName)
			implements IChangePersisterPostTriggerAction, IChangeRetrieverPostTriggerAction {

		public RemoveStoreWritePreAnnouncement {
			Objects.requireNonNull(branchName, "branchName");
			Objects.requireNonNull(storeName, "storeName");
		}

	}

}
