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
 * An action executed by the engine after triggers have executed. The action types are grouped by the kind of trigger
 * that may request them:
 * <ul>
 *     <li>{@link IPrivilegedPostTriggerAction} for privileged triggers.</li>
 *     <li>{@link IChangeRetrieverPostTriggerAction} for change retrievers.</li>
 *     <li>{@link IChangePersisterPostTriggerAction} for change persisters.</li>
 *     <li>{@link IContentUpdaterPostTriggerAction} for content updaters.</li>
 * </ul>
 */
@NullMarked
public sealed interface IPostTriggerAction permits
        IPostTriggerAction.IPrivilegedPostTriggerAction, IPostTriggerAction.IChangeRetrieverPostTriggerAction,
        IPostTriggerAction.IChangePersisterPostTriggerAction, IPostTriggerAction.IContentUpdaterPostTriggerAction,
        IPostTriggerAction.ApplyRateLimiting {

    /**
     * Post trigger actions that may be requested by privileged triggers.
     */
    sealed interface IPrivilegedPostTriggerAction extends IPostTriggerAction
            permits DiscardScheduledJobs, SchedulePeriodicJobs, PruneUnreachablePreAnnouncements, RequestRollback,
            AddStoreWritePreAnnouncement {
    }

    /**
     * Post trigger actions that may be requested by change retrievers.
     */
    sealed interface IChangeRetrieverPostTriggerAction extends IPostTriggerAction
            permits IgnoreOutputDelta, RunPostBuildCompletenessTriggers, RunPostRevisionTriggers,
            ScheduleChangeRetriever, ScheduleChangePersisterWith, AddPreAnnouncements,
            ApplyRateLimitingToTriggerResource, RequestRollback, AnnounceDeferredScan,
            RemoveStoreWritePreAnnouncement {
    }

    /**
     * Post trigger actions that may be requested by change persisters.
     */
    sealed interface IChangePersisterPostTriggerAction extends IPostTriggerAction
            permits ScheduleChangeRetriever, ScheduleChangePersisterWith, AddPreAnnouncements,
            ApplyRateLimitingToTriggerResource, ScheduleExternalDataTriggers, RequestRollback,
            RemoveStoreWritePreAnnouncement {
    }

    /**
     * Post trigger actions that may be requested by content updaters.
     */
    sealed interface IContentUpdaterPostTriggerAction extends IPostTriggerAction
            permits AnnounceContentAvailable {
    }

    /** Signals that the output delta of the change retriever should be ignored. */
    record IgnoreOutputDelta() implements IChangeRetrieverPostTriggerAction {
    }

    /**
     * Discards scheduled jobs for the given branches, based on the timestamp given for each branch.
     */
    record DiscardScheduledJobs(Map<String, Long> timestampForBranch) implements IPrivilegedPostTriggerAction {

        /**
         * The copy freezes the map and makes later caller changes invisible; Map.copyOf also
         * rejects null keys or values.
         */
        public DiscardScheduledJobs {
            timestampForBranch = Map.copyOf(Objects.requireNonNull(timestampForBranch, "timestampForBranch"));
        }
    }

    /**
     * Requests scheduling of periodic jobs.
     */
    record SchedulePeriodicJobs() implements IPrivilegedPostTriggerAction {
    }

    /**
     * Removes pre-announcements that can no longer be reached.
     */
    record PruneUnreachablePreAnnouncements() implements IPrivilegedPostTriggerAction {
    }

    /**
     * Requests running the post build completeness triggers.
     */
    record RunPostBuildCompletenessTriggers() implements IChangeRetrieverPostTriggerAction {
    }

    /**
     * Requests running the post revision triggers.
     *
     * @param schedulingCommit the commit at which the triggers are scheduled.
     */
    record RunPostRevisionTriggers(CommitDescriptor schedulingCommit) implements IChangeRetrieverPostTriggerAction {

        /**
         * Record components are final, so this only checks for null and keeps the given commit.
         */
        public RunPostRevisionTriggers {
            Objects.requireNonNull(schedulingCommit, "schedulingCommit");
        }
    }

    /**
     * Requests scheduling of the given {@link ChangeRetrieverAnalysisStep} for the given connector.
     */
    record ScheduleChangeRetriever(
            Class<? extends ChangeRetrieverAnalysisStep> changeRetrieverClass,
            String connectorId) implements IChangeRetrieverPostTriggerAction, IChangePersisterPostTriggerAction {

        /**
         * Both retriever and persister may request this, so either kind of step can chain to a
         * retriever for the connector.
         */
        public ScheduleChangeRetriever {
            Objects.requireNonNull(changeRetrieverClass, "changeRetrieverClass");
            Objects.requireNonNull(connectorId, "connectorId");
        }

    }

    /**
     * Requests scheduling of the given {@link ChangePersisterAnalysisStep} for the given connector.
     *
     * @param changePersisterClass the change persister to schedule
     * @param connectorId the connector the change persister is scheduled for
     * @param schedulingCommit the scheduling commit of the change persister
     */
    record ScheduleChangePersisterWith(
            Class<? extends ChangePersisterAnalysisStep> changePersisterClass,
            String connectorId,
            ParentedCommitDescriptor schedulingCommit) implements IChangeRetrieverPostTriggerAction, IChangePersisterPostTriggerAction {

        /**
         * The commit must be parented because the scheduled persister reads it through
         * getParentedSchedulingCommit and fails otherwise.
         */
        public ScheduleChangePersisterWith {
            Objects.requireNonNull(changePersisterClass, "changePersisterClass");
            Objects.requireNonNull(connectorId, "connectorId");
            Objects.requireNonNull(schedulingCommit, "schedulingCommit");
        }

    }

    /**
     * Requests adding of the given pre-announcements. The list must not be empty.
     */
    record AddPreAnnouncements(
            List<CommitDescriptor> preAnnouncements) implements IChangeRetrieverPostTriggerAction, IChangePersisterPostTriggerAction {

        /**
         * Order matters: the null check comes first, then an empty list is rejected, then an
         * immutable copy is stored, so later caller changes have no effect.
         */
        public AddPreAnnouncements {
            Objects.requireNonNull(preAnnouncements, "preAnnouncements");
            if (preAnnouncements.isEmpty()) {
                // An empty list is rejected here rather than being treated as a no-op.
                throw new IllegalArgumentException();
            }
            preAnnouncements = List.copyOf(preAnnouncements);
        }
    }

    /**
     * Applies rate limiting to the given resource until the earliest allowed access.
     */
    record ApplyRateLimiting(RateLimitableResource remoteResource, Instant earliestAllowedAccess) implements IPostTriggerAction {

        /**
         * This type sits directly under the root interface and none of the trigger groups permits
         * it, so no trigger base class here can register it through its typed add method.
         */
        public ApplyRateLimiting {
            Objects.requireNonNull(remoteResource, "remoteResource");
            Objects.requireNonNull(earliestAllowedAccess, "earliestAllowedAccess");
        }

    }

    /**
     * Applies rate limiting to the resource of the trigger until the earliest allowed access.
     */
    record ApplyRateLimitingToTriggerResource(Instant earliestAllowedAccess) implements IChangeRetrieverPostTriggerAction, IChangePersisterPostTriggerAction {

        /**
         * Unlike ApplyRateLimiting, no resource is named; the trigger's own resource is implied.
         */
        public ApplyRateLimitingToTriggerResource {
            Objects.requireNonNull(earliestAllowedAccess, "earliestAllowedAccess");
        }

    }

    /**
     * Schedules the external data triggers.
     */
    record ScheduleExternalDataTriggers() implements IChangePersisterPostTriggerAction {
    }

    /**
     * Requests a rollback as described by the given request.
     */
    record RequestRollback(RollbackRequest request) implements IChangeRetrieverPostTriggerAction, IChangePersisterPostTriggerAction, IPrivilegedPostTriggerAction {

        /**
         * Allowed for retrievers, persisters and privileged triggers alike, which is why it
         * implements all three interfaces.
         */
        public RequestRollback {
            Objects.requireNonNull(request, "request");
        }

    }

    /**
     * Announces that new content is available for the given revision.
     */
    record AnnounceContentAvailable(String revision) implements IContentUpdaterPostTriggerAction {

        /**
         * This is the only action content updaters may request.
         */
        public AnnounceContentAvailable {
            Objects.requireNonNull(revision, "revision");
        }

    }

    /** Announces a deferred scan of the given paths by the named artifact store change retriever for the given
     *  connector. */
    record AnnounceDeferredScan(
            String artifactStoreChangeRetrieverTriggerName,
            String artifactStoreConnectorId,
            ArtifactPathsByRevision paths) implements IChangeRetrieverPostTriggerAction {

        /**
         * The paths object is stored by reference, not copied, so later adds to it stay visible
         * through this record.
         */
        public AnnounceDeferredScan {
            Objects.requireNonNull(artifactStoreChangeRetrieverTriggerName, "artifactStoreChangeRetrieverTriggerName");
            Objects.requireNonNull(artifactStoreConnectorId, "artifactStoreConnectorId");
            Objects.requireNonNull(paths, "paths");
        }

    }

    /**
     * Requests adding a pre-announcement for a write to the given store on the given branch at the given timestamp.
     */
    record AddStoreWritePreAnnouncement(String branchName, String storeName, long timestamp) implements IPrivilegedPostTriggerAction {

        /**
         * Only the strings are checked for null; the timestamp is a primitive and any value is
         * accepted.
         */
        public AddStoreWritePreAnnouncement {
            Objects.requireNonNull(branchName, "branchName");
            Objects.requireNonNull(storeName, "storeName");
        }

    }

    /**
     * Requests removing a pre-announcement for a write to the given store on the given branch.
     */
    record RemoveStoreWritePreAnnouncement(String branchName, String storeName) implements IChangePersisterPostTriggerAction, IChangeRetrieverPostTriggerAction {

        /**
         * This is the counterpart to AddStoreWritePreAnnouncement, but only retrievers and
         * persisters may request it, not privileged triggers.
         */
        public RemoveStoreWritePreAnnouncement {
            Objects.requireNonNull(branchName, "branchName");
            Objects.requireNonNull(storeName, "storeName");
        }

    }

}
