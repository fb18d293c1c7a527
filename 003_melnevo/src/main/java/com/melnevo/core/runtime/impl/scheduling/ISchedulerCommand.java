package com.melnevo.core.runtime.impl.scheduling;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.core.analysis.configuration.TriggerId;

import java.util.Objects;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.jspecify.annotations.Nullable;

/**
 * Commands passed to partition-aware schedulers, serialized as JSON.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "type")
public sealed interface ISchedulerCommand permits ISchedulerCommand.Reload, ISchedulerCommand.JobReady {

	/**
	 * The type property written by the JSON type annotation lets deserialize restore the concrete
	 * record.
	 */
	default String serialize() {
		return JsonUtils.serializeToJSON(this);
	}

	/**
	 * Malformed JSON is rethrown as an unchecked IllegalArgumentException, so callers need no
	 * checked handling.
	 */
	static ISchedulerCommand deserialize(String value) {
		try {
			return JsonUtils.deserializeFromJson(value, ISchedulerCommand.class);
		} catch (JsonSerializationException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Passed to a scheduler to start the reloading
	 *
	 * @param projectId Specifies the project to reload or reload all if null.
	 */
	record Reload(@JsonProperty @Nullable InternalProjectId projectId) implements ISchedulerCommand {
	}

	/** Indicates that a partition-aware trigger has notified the scheduler that a revision is ready. */
	record JobReady(
			@JsonProperty InternalProjectId projectId, @JsonProperty TriggerId<?> triggerId, @JsonProperty @Nullable CommitDescriptor commit
	) implements ISchedulerCommand {
		/**
		 * The commit may be null, but the project and trigger must always be set.
		 */
		public JobReady {
			Objects.requireNonNull(projectId, "projectId");
			Objects.requireNonNull(triggerId, "triggerId");
		}
	}
}
