package com.melnevo.service.system;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;

/**
 * Request body for canceling a running trigger through the {@link ExecutionStatusService}.
 *
 * @param project
 *            The project of the trigger.
 * @param taskName
 *            The name of the trigger.
 * @param commit
 *            The commit of the trigger.
 * @param interrupt
 *            Whether to interrupt the running trigger.
 */
public record CancelTriggerRequestBody(@JsonProperty("project") PublicProjectId project,
									   @JsonProperty("taskName") String taskName,
									   @JsonProperty("commit") @Nullable CommitDescriptor commit,
									   @JsonProperty("interrupt") boolean interrupt) {

	/**
	 * Lets Jackson build the record through its canonical constructor; a missing commit stays
	 * null, and a missing interrupt defaults to false.
	 */
	@JsonCreator
	public CancelTriggerRequestBody {
	}
}
