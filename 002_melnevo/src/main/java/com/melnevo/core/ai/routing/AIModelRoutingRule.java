/*
 * Pairs a model name with a list of routing preconditions and decides both whether that pairing is
 * usable and whether it applies to a task. validate first checks that the model name is not empty.
 * It then asks the caller's availability predicate about the model, and finally asks each
 * precondition in list order, returning the first non-null message. accepts combines the
 * preconditions with a logical AND.
 */
package com.melnevo.core.ai.routing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.ai.ModelParametersBase;

import java.io.Serializable;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public class AIModelRoutingRule implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * These property names are shared by the field annotations and the creator parameters, so
	 * serialized and deserialized JSON keys stay identical.
	 */
	private static final String MODEL_NAME_PROPERTY = "modelName";
	private static final String PRECONDITIONS_PROPERTY = "preconditions";

	@JsonProperty(MODEL_NAME_PROPERTY)
	private final String modelName;

	@JsonProperty(PRECONDITIONS_PROPERTY)
	private final List<AiModelRoutingPrecondition> preconditions;

	@JsonCreator
	public AIModelRoutingRule(
		@JsonProperty(MODEL_NAME_PROPERTY) String modelName,
		@JsonProperty(PRECONDITIONS_PROPERTY) List<AiModelRoutingPrecondition> preconditions
	) {
		this.modelName = modelName;
		this.preconditions = preconditions;
	}

	public String getModelName() {
		return modelName;
	}

	/**
	 * Validates this rule. Returns {@code null} if it is valid, otherwise returns a description of the first problem found.
	 */
	public @Nullable String validate(Predicate<String> isModelAvailable) {
		// The name checks come before the precondition loop, so a rule with an empty name reports
		// that problem even when its preconditions are also invalid.
		if (StringUtils.isEmpty(modelName)) {
			return "Model name is empty!";
		}
		if (!isModelAvailable.test(modelName)) {
			return "Model '" + modelName + "' is not available!";
		}
		for (AiModelRoutingPrecondition precondition : preconditions) {
			String validationResult = precondition.validate();
			if (validationResult != null) {
				return validationResult;
			}
		}
		return null;
	}

	/**
	 * Checks whether this rule accepts the given task. The rule fires only if ALL of its preconditions accept the task.
	 */
	public boolean accepts(ModelParametersBase parameters) {
		// Stops at the first rejecting precondition. A rule with an empty precondition list
		// reaches the final return and accepts every task.
		for (AiModelRoutingPrecondition precondition : preconditions) {
			if (!precondition.accepts(parameters)) {
				return false;
			}
		}
		return true;
	}
}
