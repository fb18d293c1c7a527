package com.melnevo.core.ai.usage;

import com.melnevo.core.ai.EAiTask;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/** Dimensions by which AI usage is recorded and summed; rows are aggregated per unique criteria. */
@IndexValueClass(containedInBackup = true)
public record AiUsageCriteria(
		@Nullable String username,
		@Nullable String project,
		String model,
		EAiTask task,
		@Nullable String taskDetails) implements Serializable {

	/**
	 * Part of backups; keep in step with the component list, which also defines grouping equality.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Convenience constructor that takes the project as a {@link PublicProjectId} and stores its string representation.
	 */
	public AiUsageCriteria(
			@Nullable String username,
			@Nullable PublicProjectId project,
			String model,
			EAiTask task,
			@Nullable String taskDetails) {
		// A null project stays null rather than becoming the string "null", so calls without a
		// project group together.
		this(username, Objects.toString(project, null), model, task, taskDetails);
	}
}
