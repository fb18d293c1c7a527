package com.melnevo.core.runtime.impl.analysis;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.analysis.trigger.ETriggerType;
import com.melnevo.core.runtime.impl.analysis.trigger.PrivilegedTrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A job descriptor describes a trigger execution.
 */
@IndexValueClass
public class JobDescriptor implements Serializable {

	/** Serialization id. */
	private static final long serialVersionUID = 1L;

	/** The internal project id. */
	@JsonProperty("internalProjectId")
	private final InternalProjectId internalProjectId;

	/** The public project id. */
	@JsonProperty("projectName")
	private final PublicProjectId publicProjectId;

	/** The trigger type. */
	@JsonIgnore
	private final ETriggerType triggerType;

	/** The trigger qualified name. */
	@JsonProperty("triggerName")
	private final String triggerName;

	/** The commit that was the reason for scheduling this trigger execution. */
	@JsonProperty("schedulingCommit")
	private final @Nullable CommitDescriptor schedulingCommit;

	/** The serialized parameter object if available, otherwise <code>null</code>. */
	@JsonProperty("parameter")
	private final @Nullable String parameter;

	/** Whether the execution is considered "rollback relevant". */
	@JsonIgnore
	private final boolean rollbackRelevant;

	/** Whether the job is critical. */
	@JsonIgnore
	private final boolean isCritical;

	/**
	 * The reason that led to scheduling this job. E.g "file updated", "rollback requested",...
	 */
	@JsonIgnore
	private final String schedulingReason;

	/**
	 * The id of the rollback that resulted in scheduling this trigger.
	 */
	@JsonIgnore
	private final @Nullable UUID rollbackId;

	/** Whether the job should be cancelable. */
	@JsonIgnore
	private final boolean cancelable;

	/** The timestamp describing the earliest moment, when the job is allowed to be executed. */
	@JsonProperty("earliestExecutionTimestamp")
	private final long earliestExecutionTimestamp;

	/** Creates a job descriptor for system triggers. */
	public JobDescriptor(InternalProjectId internalProjectId, PublicProjectId publicProjectId, ETriggerType triggerType,
						 String triggerName, CommitDescriptor schedulingCommit, boolean rollbackRelevant,
						 String schedulingReason, boolean cancelable) {
		// System triggers are never critical, have no parameter or rollback id, and can run at
		// once (earliest timestamp 0).
		this(internalProjectId, publicProjectId, triggerType, triggerName, schedulingCommit, rollbackRelevant, null,
				false, schedulingReason, null, cancelable, 0);
	}

	public JobDescriptor(InternalProjectId internalProjectId, PublicProjectId publicProjectId,
						 Class<? extends PrivilegedTriggerBase> triggerClass, @Nullable CommitDescriptor schedulingCommit, String schedulingReason) {
		// A privileged trigger without a parameter that is not critical.
		this(internalProjectId, publicProjectId, triggerClass, schedulingCommit, null, false, schedulingReason, null);
	}

	/** Creates a critical job descriptor scheduled by the given rollback. */
	public JobDescriptor(InternalProjectId internalProjectId, PublicProjectId publicProjectId,
						 Class<? extends PrivilegedTriggerBase> triggerClass, @Nullable CommitDescriptor schedulingCommit,
						 String schedulingReason, UUID rollbackId) {
		// Jobs scheduled by a rollback are always critical and keep the rollback id.
		this(internalProjectId, publicProjectId, triggerClass, schedulingCommit, null, true, schedulingReason, rollbackId);
	}

	/** Creates a job descriptor with the specific privileged trigger parameter. */
	public JobDescriptor(InternalProjectId internalProjectId, PublicProjectId publicProjectId,
						 Class<? extends PrivilegedTriggerBase> triggerClass, @Nullable CommitDescriptor schedulingCommit,
						 @Nullable Object parameter, String schedulingReason) {
		// Privileged jobs are always rollback relevant; whether they can be canceled comes from
		// the trigger class itself.
		this(internalProjectId, publicProjectId, ETriggerType.PRIVILEGED, triggerClass.getName(), schedulingCommit,
				true, parameter, false,
				schedulingReason, null, isTriggerCancelable(triggerClass), 0);
	}

	private JobDescriptor(InternalProjectId internalProjectId, PublicProjectId publicProjectId,
						  Class<? extends PrivilegedTriggerBase> triggerClass, CommitDescriptor schedulingCommit,
						  String parameter, boolean isCritical, String schedulingReason, UUID rollbackId) {
		// The parameter here is already a string, so the main constructor stores it unchanged.
		this(internalProjectId, publicProjectId, ETriggerType.PRIVILEGED, triggerClass.getName(), schedulingCommit,
				true, parameter, isCritical,
				schedulingReason, rollbackId, isTriggerCancelable(triggerClass), 0);
	}

	private JobDescriptor(InternalProjectId internalProjectId, PublicProjectId publicProjectId,
						  ETriggerType triggerType, String triggerName, @Nullable CommitDescriptor schedulingCommit,
						  boolean rollbackRelevant, @Nullable Object parameter, boolean isCritical, String schedulingReason,
						  @Nullable UUID rollbackId, boolean cancelable, long earliestExecutionTimestamp) {
		this.internalProjectId = internalProjectId;
		this.publicProjectId = publicProjectId;
		this.triggerType = triggerType;
		this.triggerName = triggerName;
		this.schedulingCommit = schedulingCommit;
		this.rollbackRelevant = rollbackRelevant;
		// Strings are taken as JSON that is already serialized; any other object is converted to
		// JSON. Because of this, a plain string parameter is never wrapped in quotes.
		if (parameter == null || parameter instanceof String) {
			this.parameter = (String) parameter;
		} else {
			this.parameter = JsonUtils.serializeToJSON(parameter);
		}
		this.isCritical = isCritical;
		this.schedulingReason = schedulingReason;
		this.rollbackId = rollbackId;
		this.cancelable = cancelable;
		this.earliestExecutionTimestamp = earliestExecutionTimestamp;
	}


	/**
	 * Keeps the internal project id and changes only the public id and the earliest run time, so
	 * the same internal project can show up under a new public id.
	 */
	public JobDescriptor copyWithProjectIdAndScheduleTimestamp(PublicProjectId publicProjectId, long earliestExecutionTimestamp) {
		return new JobDescriptor(this.internalProjectId,
				publicProjectId,
				this.triggerType,
				this.triggerName,
				this.schedulingCommit,
				this.rollbackRelevant,
				this.parameter,
				this.isCritical,
				this.schedulingReason,
				this.rollbackId,
				this.cancelable,
				earliestExecutionTimestamp);
	}

	/**
	 * Creates a copy of this job descriptor with a new scheduling reason
	 */
	public JobDescriptor copyWithNewSchedulingReason(String schedulingReason) {
		return new JobDescriptor(this.internalProjectId,
				this.publicProjectId,
				this.triggerType,
				this.triggerName,
				this.schedulingCommit,
				this.rollbackRelevant,
				this.parameter,
				this.isCritical,
				schedulingReason,
				this.rollbackId,
				this.cancelable,
				this.earliestExecutionTimestamp);
	}


	/** Returns the internal project id. */
	public InternalProjectId getInternalProjectId() {
		return internalProjectId;
	}

	/** Returns the public project id. */
	public PublicProjectId getPublicProjectId() {
		return publicProjectId;
	}

	/** Returns the trigger type. */
	public ETriggerType getTriggerType() {
		return triggerType;
	}

	/**
	 * Returns the actual name of the trigger depending on the trigger type. This is either the qualified name of the
	 * trigger class (if it is a {@link PrivilegedTrigger}) or the name of the trigger description (if it a
	 * regular trigger).
	 */
	public String getTriggerName() {
		return triggerName;
	}

	/**
	 * Returns the last dot-separated part of the trigger name, i.e. the simple name of the trigger class for
	 * privileged triggers.
	 */
	@JsonGetter("simpleName")
	public String getSimpleName() {
		// For "a.b.MyTrigger" this gives "MyTrigger"; a name without dots is returned as it is.
		return StringUtils.getLastPart(triggerName, ".");
	}

	/** Returns the scheduling commit or null if no specific commit was involved. */
	public @Nullable CommitDescriptor getSchedulingCommit() {
		return schedulingCommit;
	}

	/**
	 * Returns the parameter as JSON string to pass into the trigger or <code>null</code> if no parameter should be
	 * passed.
	 */
	public @Nullable String getParameter() {
		return parameter;
	}

	/**
	 * @return the parameter deserialized from JSON into the expected class.
	 * @param expectedClass expected class for serialization
	 */
	public <T> T getParameterObject(Class<T> expectedClass) throws JsonSerializationException {
		// The stored parameter may be null; the result then depends on JsonUtils.
		return JsonUtils.deserializeFromJson(parameter, expectedClass);
	}

	/** Whether the trigger is to be considered rollback relevant. */
	public boolean isRollbackRelevant() {
		return rollbackRelevant;
	}

	/** Whether the trigger is to be considered critical. */
	public boolean isCritical() {
		return isCritical;
	}

	/** Returns the rollback id. */
	public @Nullable UUID getRollbackId() {
		return rollbackId;
	}

	/** Creates a new JobDescriptor for maintenance tasks. */
	public static JobDescriptor createMaintenanceTriggerWithParameter(
			Class<? extends PrivilegedTriggerBase> triggerClass, String parameter, String schedulingReason) {
		// Maintenance jobs run under the fixed maintenance project ids and have no scheduling
		// commit.
		return new JobDescriptor(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID,
				SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_ID, triggerClass, null, parameter, schedulingReason);
	}

	private static boolean isTriggerCancelable(Class<? extends PrivilegedTriggerBase> triggerClass) {
		try {
			// This builds a trigger instance only to ask whether it can be canceled.
			return PrivilegedTrigger.createTrigger(triggerClass.getName()).isCancelable();
		} catch (TriggerCompilationException e) {
			// A trigger that cannot be built is treated as not cancelable.
			return false;
		}
	}

	/**
	 * Returns the reason that led to this job being scheduled.
	 */
	public String getSchedulingReason() {
		return this.schedulingReason;
	}

	@Override
	public String toString() {
		return publicProjectId + "/" + triggerName + " (@" + schedulingCommit + ")";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		JobDescriptor that = (JobDescriptor) o;
		// The public project id is left out, so copies that differ only in it are equal; the
		// earliest time counts.
		return rollbackRelevant == that.rollbackRelevant && isCritical == that.isCritical && internalProjectId.equals(
				that.internalProjectId) && triggerType == that.triggerType && triggerName.equals(that.triggerName) &&
				Objects.equals(schedulingCommit, that.schedulingCommit) && Objects.equals(parameter, that.parameter) &&
				Objects.equals(schedulingReason, that.schedulingReason) && Objects.equals(rollbackId, that.rollbackId) &&
				Objects.equals(cancelable, that.cancelable) && Objects.equals(earliestExecutionTimestamp, that.earliestExecutionTimestamp);
	}

	@Override
	public int hashCode() {
		// This uses the same fields as equals, so the public project id is left out here too.
		return Objects.hash(internalProjectId, triggerType, triggerName, schedulingCommit, parameter,
				rollbackRelevant, isCritical, schedulingReason, rollbackId, cancelable, earliestExecutionTimestamp);
	}

	public boolean isCancelable() {
		return cancelable;
	}

}
