/*
 * Summarizes one AI interaction as a short log entry: the interaction, task, model and user, token
 * usage, cost and finish time, plus log-level counts and an optional project. Two constructors
 * fill the same fields. The public one takes an internal project id; the test-only one is the
 * Jackson creator and reads a public project id from the projectName property. The fields then
 * feed toString, the text filter criteria and appendFields, and each of these picks a different
 * subset.
 */
package com.melnevo.core.log.ai;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.ai.EAiTask;
import com.melnevo.core.ai.pricing.TokenUsage;
import com.melnevo.core.log.LogCount;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.log.ShortLogEntryBase;

import java.io.Serial;
import java.util.Arrays;
import java.util.stream.Stream;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.Nullable;

/**
 * Short AI log representation.
 */
@IndexValueClass
public class ShortAiLog extends ShortLogEntryBase {

	@Serial
	private static final long serialVersionUID = 1L;


	@JsonProperty
	public final String interactionId;

	@JsonProperty
	public final EAiTask task;

	@JsonProperty
	public final @Nullable String taskDetails;

	@JsonProperty
	public final @Nullable String username;

	@JsonProperty
	public final String model;

	@JsonProperty
	public final TokenUsage tokenUsage;

	@JsonProperty
	public final double cost;

	@JsonProperty
	public final long finishTime;

	/**
	 * The LogCount is split into separate debug, fatal, error and warning counts, in that order,
	 * for the base class.
	 */
	public ShortAiLog(LogEntryIdentifier id, String interactionId, EAiTask task, @Nullable String taskDetails, @Nullable String username, String model, TokenUsage tokenUsage, double cost, long finishTime, LogCount logCount, @Nullable InternalProjectId projectId) {
		super(id, logCount.debug(), logCount.fatal(), logCount.error(), logCount.warning(), projectId);
		this.interactionId = interactionId;
		this.task = task;
		this.taskDetails = taskDetails;
		this.username = username;
		this.model = model;
		this.tokenUsage = tokenUsage;
		this.cost = cost;
		this.finishTime = finishTime;
	}

	/**
	 * Only id, logCount and projectName carry explicit property names in this constructor. Unlike
	 * the public constructor, it takes a PublicProjectId.
	 */
	@JsonCreator
	@TestOnly
	protected ShortAiLog(@JsonProperty("id") LogEntryIdentifier id,
						 String interactionId,
						 EAiTask task,
						 @Nullable String taskDetails,
						 String username,
						 String model,
						 TokenUsage tokenUsage,
						 double cost,
						 long finishTime,
						 @JsonProperty("logCount") LogCount logCount,
						 @JsonProperty("projectName") @Nullable PublicProjectId projectId) {
		super(id, logCount.debug(), logCount.fatal(), logCount.error(), logCount.warning(), projectId);
		this.interactionId = interactionId;
		this.task = task;
		this.taskDetails = taskDetails;
		this.username = username;
		this.model = model;
		this.tokenUsage = tokenUsage;
		this.cost = cost;
		this.finishTime = finishTime;
	}

	@Override
	public String toString() {
		// Cost, finish time and task details are left out of this string; username and the project
		// id may be null.
		return StringUtils.concat(Arrays.asList(model, getProjectId(), interactionId, task.name(), username, tokenUsage.toString()));
	}

	@Override
	protected Stream<String> getFilterCriteria() {
		// Adds the interaction id, task name, model and username to the base criteria. A null
		// username goes into the stream as a null element.
		return Stream.concat(super.getFilterCriteria(),
				Stream.of(interactionId, task.name(), model, username));
	}

	@Override
	protected void appendFields(StringBuilder builder) {
		super.appendFields(builder);
		// Each field is followed by a space. Task details, cost and finish time are not appended.
		builder.append(interactionId).append(" ");
		builder.append(task).append(" ");
		builder.append(model).append(" ");
		builder.append(username).append(" ");
		builder.append(tokenUsage).append(" ");
	}

}
