package com.melnevo.core.runtime.impl.analysis;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.analysis.trigger.AnalysisTrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.ETriggerType;
import com.melnevo.core.runtime.impl.analysis.trigger.ITrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.PrivilegedTrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.rollback.IRollbackTrigger;

import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Describes a single job to execute an analysis trigger for a project at a given target commit.
 *
 * It is serializable and provides a custom hash code.
 */
@IndexValueClass
public final class JobDescriptor implements Serializable {

	/**
	 * Serialized descriptors are persisted as index values, so incompatible field changes need
	 * this version to be raised.
	 */
	@Serial
	private static final long serialVersionUID = 1;

	@JsonProperty
	private final InternalProjectId internalProjectId;

	@JsonProperty
	private final TriggerId<?> triggerId;

	/** Signal commit to use for analysis. This may differ from the commit being analyzed. */
	@JsonProperty
	private final @Nullable ISchedulingCommit schedulingCommit;

	/** Opaque parameter string or {@code null}. */
	@JsonProperty
	private final @Nullable String parameter;

	/** Flag if this job is rollback relevant. */
	@JsonProperty
	private final boolean rollbackRelevant;

	/** Whether this job is critical and should be prioritized in queuing. */
	@JsonProperty
	private final boolean isCritical;

	/** Reason this JobDescriptor was scheduled. May be an empty string. */
	@JsonProperty
	private final String schedulingReason;

	@JsonProperty
	private final @Nullable UUID rollbackId;

	/** Flag if this job is cancelable by users. */
	@JsonProperty
	private final boolean cancelable;

	/** The remote API on which the trigger that caused this job acts. */
	@JsonProperty
	private final @Nullable RateLimitableResource remoteResource;

	/** Revision that the job has to execute at as part of a rollback, for example for post-revision analysis. */
	@JsonProperty
	private final @Nullable String requiredRevision;

	public static JobDescriptor forRollback(InternalProjectId internalProjectId, RollbackRequest rollbackRequest,
			Class<? extends IRollbackTrigger> rollbackTriggerClass) {
		// Rollback jobs are always critical and rollback relevant, use the rollback request itself
		// as the JSON parameter, and carry the request's ID so the job can be matched to its
		// rollback.
		return forProject(internalProjectId).withPrivilegedTrigger(rollbackTriggerClass.asSubclass(PrivilegedTriggerBase.class))
				.withSchedulingReason(rollbackRequest.reason()).withCommit(ISchedulingCommit.plain(rollbackRequest.schedulingCommit()))
				.markRollbackRelevant().markCritical().withParameter(rollbackRequest).withRollbackId(rollbackRequest.id())
				.build();

	}

	/**
	 * Creates a new job descriptor.
	 *
	 * @param parameter
	 *            Opaque parameter for the executed trigger as JSON string. If the parameter is not a String, it is
	 *            serialized to JSON via Jackson. This causes Strings not to be implicitly escaped even though they are
	 *            meant as parameter objects and will later be deserialized. If a String needs to be sent implicitly
	 *            escaped, it should be put in a wrapper object first.
	 */
	private JobDescriptor(InternalProjectId internalProjectId, TriggerId<?> triggerId, @Nullable ISchedulingCommit schedulingCommit,
			boolean rollbackRelevant, @Nullable Object parameter, boolean isCritical, String schedulingReason,
			@Nullable UUID rollbackId, boolean cancelable, @Nullable RateLimitableResource remoteResource,
			@Nullable String requiredRevision) {
		super();
		this.internalProjectId = Objects.requireNonNull(internalProjectId, "internalProjectId");
		this.triggerId = Objects.requireNonNull(triggerId, "triggerId");
		this.schedulingCommit = schedulingCommit;
		this.rollbackRelevant = rollbackRelevant;
		// A non-String parameter is serialized to JSON here, but a String is stored as it is, so a
		// String meant as a JSON value must be passed already encoded or wrapped in an object
		// first.
		if (parameter != null && !(parameter instanceof String)) {
			this.parameter = JsonUtils.serializeToJSON(parameter);
		} else {
			this.parameter = (String) parameter;
		}
		this.isCritical = isCritical;
		// This fails if the builder reached build without a scheduling reason; the staged
		// interfaces only allow that through a withSchedulingReason or withoutSchedulingReason
		// call.
		this.schedulingReason = Objects.requireNonNull(schedulingReason, "schedulingReason");
		this.rollbackId = rollbackId;
		this.cancelable = cancelable;
		this.remoteResource = remoteResource;
		this.requiredRevision = requiredRevision;
	}

	/** Returns the internal project ID associated with the queued job. */
	public InternalProjectId getInternalProjectId() {
		return internalProjectId;
	}

	/** Returns the trigger id of the queued job. */
	public TriggerId<?> getTriggerId() {
		return triggerId;
	}

	/** Returns the signal commit used for analysis trigger execution. This may differ from the commit being analyzed. */
	public @Nullable ISchedulingCommit getSchedulingCommit() {
		return schedulingCommit;
	}

	/** Returns the signal commit used for analysis trigger execution. This may differ from the commit being analyzed. */
	public @Nullable CommitDescriptor getSchedulingCommitDescriptor() {
		// Returns null when no scheduling commit was set, and otherwise the plain commit of the
		// scheduling commit.
		return Optional.ofNullable(schedulingCommit).map(ISchedulingCommit::commit).orElse(null);
	}

	/** Returns the opaque parameter string for the job to process. */
	public @Nullable String getParameter() {
		return parameter;
	}

	/**
	 * Returns the parameter string as the given object.
	 *
	 * @see JsonUtils#deserializeFromJson(String, Class)
	 */
	public <T> T getParameterObject(Class<T> expectedClass) throws JsonSerializationException {
		// The parameter may be null, and then the result depends on how JsonUtils handles a null
		// input.
		return JsonUtils.deserializeFromJson(parameter, expectedClass);
	}

	/** Indicates if this job is designated as rollback relevant. */
	public boolean isRollbackRelevant() {
		return rollbackRelevant;
	}

	/** Indicates if this job is designated as critical (should be prioritized). */
	public boolean isCritical() {
		return isCritical;
	}

	/** The optional ID of the rollback this job is associated with. */
	public @Nullable UUID getRollbackId() {
		return rollbackId;
	}

	/** Returns whether the given privileged trigger is cancelable. */
	private static boolean isTriggerCancelable(Class<? extends PrivilegedTriggerBase> privilegedTriggerClass) {
		try {
			return PrivilegedTrigger.createTrigger(privilegedTriggerClass).isCancelable();
		} catch (TriggerCompilationException e) {
			// With a failed compilation there is no trigger implementation so we cannot cancel its run.
			return false;
		}
	}

	/**
	 * Returns the reason for why this {@link JobDescriptor} was scheduled. The reason may be an empty string.
	 */
	public String getSchedulingReason() {
		return schedulingReason;
	}

	@Override
	public String toString() {
		return internalProjectId + "/" + triggerId + " (@" + getSchedulingCommitDescriptor() + ")";
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Comparing by exact class is possible because the class is final; every field, including
		// the derived flags and the serialized parameter string, takes part in equality.
		if (obj == null || getClass() != obj.getClass()) {
			return false;

		}
		JobDescriptor other = (JobDescriptor) obj;
		return rollbackRelevant == other.rollbackRelevant && isCritical == other.isCritical
				&& internalProjectId.equals(other.internalProjectId) && triggerId.equals(other.triggerId)
				&& Objects.equals(schedulingCommit, other.schedulingCommit) && Objects.equals(parameter, other.parameter)
				&& Objects.equals(schedulingReason, other.schedulingReason) && Objects.equals(rollbackId, other.rollbackId)
				&& Objects.equals(cancelable, other.cancelable) && Objects.equals(remoteResource, other.remoteResource)
				&& Objects.equals(requiredRevision, other.requiredRevision);
	}

	@Override
	public int hashCode() {
		// This must hash the same fields that equals compares, so a field added to one also needs
		// to be added to the other.
		return Objects.hash(internalProjectId, triggerId, schedulingCommit, parameter, rollbackRelevant, isCritical, schedulingReason, rollbackId, cancelable,
				remoteResource, requiredRevision);
	}

	/** Returns {@code true} if this job is cancelable by the user. */
	public boolean isCancelable() {
		return cancelable;
	}

	/** Returns the remote API on which the trigger that caused this job acts. */
	public @Nullable RateLimitableResource getRemoteResource() {
		return remoteResource;
	}

	/** Returns the revision that the job has to execute at as part of a rollback, for example for post-revision analysis. */
	public @Nullable String getRequiredRevision() {
		return requiredRevision;
	}

	/**
	 * Returns this JobDescriptor as a builder to create a new JobDescriptor like this one.
	 */
	public IRequireSchedulingReason toBuilder() {
		// The scheduling reason is deliberately not copied, so the returned builder starts at the
		// reason step and the caller must supply a new reason or withoutSchedulingReason.
		JobDescriptorBuilder builder = new JobDescriptorBuilder(internalProjectId);
		// The trigger is copied directly, which skips the trigger step and keeps the cancelability
		// and rollback relevance that were already resolved.
		builder.triggerId = triggerId;
		builder.rollbackRelevant = rollbackRelevant;
		builder.cancelable = cancelable;
		builder.schedulingCommit = schedulingCommit;
		builder.parameter = parameter;
		builder.isCritical = isCritical;
		builder.rollbackId = rollbackId;
		builder.remoteResource = remoteResource;
		builder.requiredRevision = requiredRevision;
		return builder;
	}

	/**
	 * The returned builder requires a trigger as the next step.
	 */
	public static IRequireTrigger forProject(InternalProjectId internalProjectId) {
		return new JobDescriptorBuilder(internalProjectId);
	}

	public static IRequireTrigger forMaintenanceProject() {
		return new JobDescriptorBuilder(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID);
	}

	/**
	 * The staged builder interfaces enforce the call order: first the trigger, then the scheduling
	 * reason, and after that any optional parameters and build.
	 */
	public interface IRequireTrigger {
		IRequireSchedulingReason withTrigger(TriggerId<?> triggerId);

		default IRequireSchedulingReason withPrivilegedTrigger(Class<? extends PrivilegedTriggerBase> privilegedTrigger) {
			return withTrigger(TriggerId.ofPrivilegedTrigger(privilegedTrigger));
		}

		IRequireSchedulingReason withTrigger(ITrigger trigger);
	}

	public interface IRequireSchedulingReason {
		IOptionalParameters withSchedulingReason(String reason);

		IOptionalParameters withoutSchedulingReason();
	}

	public interface IOptionalParameters {
		IOptionalParameters withCommit(@Nullable ISchedulingCommit commit);

		IOptionalParameters withCommit(@Nullable CommitDescriptor commit);

		IOptionalParameters withParameter(@Nullable String parameter);

		IOptionalParameters withParameter(@Nullable Object parameter);

		IOptionalParameters markCritical();

		IOptionalParameters markRollbackRelevant();

		IOptionalParameters withRollbackRelevant(boolean rollbackRelevant);

		IOptionalParameters withCancelable(boolean cancelable);

		IOptionalParameters withRollbackId(UUID rollbackId);

		IOptionalParameters withRemoteResource(@Nullable RateLimitableResource remoteResource);

		/** Sets the revision that the job has to execute at as part of a rollback, for example for post-revision analysis. */
		IOptionalParameters withRequiredRevision(@Nullable String requiredRevision);

		/**
		 * Builds the {@link JobDescriptor} taking into account the given optional parameters.
		 * <p>
		 * If rollback relevance or cancelability were not set explicitly, they are derived from the
		 * {@link ETriggerType} of the trigger.
		 */
		JobDescriptor build();
	}

	/**
	 * Builder state is mutable and not thread safe, and each call returns the same instance; build
	 * can be called again and uses the values current at that time.
	 */
	static class JobDescriptorBuilder implements IRequireTrigger, IRequireSchedulingReason, IOptionalParameters {

		private final InternalProjectId internalProjectId;
		private TriggerId<?> triggerId;
		private @Nullable String schedulingReason;
		private @Nullable ISchedulingCommit schedulingCommit = null;
		private @Nullable Object parameter = null;
		private boolean isCritical = false;
		private @Nullable UUID rollbackId = null;
		/**
		 * Boxed Booleans keep "not set" separate from false, so build can tell whether to derive
		 * the value from the trigger.
		 */
		private @Nullable Boolean rollbackRelevant = null;
		private @Nullable Boolean cancelable = null;
		private @Nullable RateLimitableResource remoteResource = null;
		private @Nullable String requiredRevision = null;

		JobDescriptorBuilder(InternalProjectId internalProjectId) {
			this.internalProjectId = internalProjectId;
		}

		@Override
		public IRequireSchedulingReason withTrigger(TriggerId<?> triggerId) {
			this.triggerId = triggerId;
			return this;
		}

		/**
		 * Sets the given trigger, taking over its ID and cancelability. For an {@link AnalysisTrigger}, its rollback
		 * relevance and {@link RateLimitableResource} are used as well.
		 * <p>
		 * If the given trigger is a privileged trigger, the job will be set as rollbackRelevant.
		 * <p>
		 * {@link JobDescriptorBuilder#withCancelable(boolean)} can be used to overwrite the {@link JobDescriptor#cancelable}.
		 */
		@Override
		public IRequireSchedulingReason withTrigger(ITrigger trigger) {
			triggerId = trigger.getId();
			cancelable = trigger.isCancelable();

			// The switch has no default branch, so every subtype of ITrigger must appear as a
			// case; adding a new trigger subtype requires a case here.
			switch (trigger) {
			case AnalysisTrigger analysisTrigger -> {
				rollbackRelevant = analysisTrigger.isRollbackRelevant();
				remoteResource = analysisTrigger.getRemoteResource();
			}
			// Privileged triggers are always rollback relevant when set this way;
			// withRollbackRelevant can still override this later in the chain.
			case PrivilegedTrigger ignored -> rollbackRelevant = true;
			}
			return this;
		}

		@Override
		public IOptionalParameters withSchedulingReason(String schedulingReason) {
			this.schedulingReason = schedulingReason;
			return this;
		}

		@Override
		public IOptionalParameters withoutSchedulingReason() {
			// An empty string marks a job that has no reason, because the descriptor itself never
			// holds null here.
			this.schedulingReason = "";
			return this;
		}

		@Override
		public IOptionalParameters withCommit(@Nullable ISchedulingCommit schedulingCommit) {
			this.schedulingCommit = schedulingCommit;
			return this;
		}

		@Override
		public IOptionalParameters withCommit(@Nullable CommitDescriptor schedulingCommit) {
			// A null commit stays null and is not wrapped in a scheduling commit.
			this.schedulingCommit = Optional.ofNullable(schedulingCommit).map(ISchedulingCommit::plain).orElse(null);
			return this;
		}

		@Override
		public IOptionalParameters withParameter(@Nullable String parameter) {
			this.parameter = parameter;
			return this;
		}

		@Override
		public IOptionalParameters withParameter(@Nullable Object parameter) {
			this.parameter = parameter;
			return this;
		}

		@Override
		public IOptionalParameters markCritical() {
			this.isCritical = true;
			return this;
		}

		@Override
		public IOptionalParameters markRollbackRelevant() {
			this.rollbackRelevant = true;
			return this;
		}

		@Override
		public IOptionalParameters withRollbackRelevant(boolean rollbackRelevant) {
			this.rollbackRelevant = rollbackRelevant;
			return this;
		}

		@Override
		public IOptionalParameters withCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		@Override
		public IOptionalParameters withRollbackId(UUID rollbackId) {
			this.rollbackId = rollbackId;
			return this;
		}

		@Override
		public IOptionalParameters withRemoteResource(@Nullable RateLimitableResource remoteResource) {
			this.remoteResource = remoteResource;
			return this;
		}

		@Override
		public IOptionalParameters withRequiredRevision(String requiredRevision) {
			this.requiredRevision = requiredRevision;
			return this;
		}

		@Override
		public JobDescriptor build() {
			// Flags left unset in the builder are derived here: rollback relevance defaults to
			// true only for privileged triggers, and cancelability is computed from the trigger
			// type only when no explicit value was given.
			boolean finalRollbackRelevant = Objects.requireNonNullElseGet(rollbackRelevant,
					() -> triggerId.getTriggerType() == ETriggerType.PRIVILEGED);
			// requireNonNullElseGet calls the supplier only when cancelable is null, so the
			// privileged trigger is created only if neither withTrigger(ITrigger) nor
			// withCancelable set the value.
			boolean finalCancelable = Objects.requireNonNullElseGet(cancelable, this::computeCancelableFromTrigger);

			return new JobDescriptor(internalProjectId, triggerId, schedulingCommit, finalRollbackRelevant, parameter,
					isCritical, schedulingReason, rollbackId, finalCancelable, remoteResource, requiredRevision);
		}

		private boolean computeCancelableFromTrigger() {
			return switch (triggerId.getTriggerType()) {
			case BLOCK -> true;
			// A privileged trigger is instantiated just to ask whether it is cancelable; if its
			// compilation fails, the job is treated as not cancelable.
			case PRIVILEGED -> isTriggerCancelable(triggerId.getStepClass().asSubclass(PrivilegedTriggerBase.class));
			};
		}
	}

}
