package org.solmerio.engine.sourcecode.coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;

/**
 * A condition of the decision of a {@link DecisionProbe}. For MC/DC it is fulfilled if it was shown to independently
 * affect the outcome of the decision.
 */
public class McDcCondition implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Whether the condition was shown to independently affect the decision. */
	@JsonProperty("fulfilled")
	private boolean fulfilled;

	/** Textual description of the condition. */
	@JsonProperty("description")
	private final String description;

	/** Constructor. */
	@JsonCreator
	public McDcCondition(@JsonProperty("fulfilled") boolean fulfilled,
			@JsonProperty("description") String description) {
		this.fulfilled = fulfilled;
		this.description = description;
	}

	/** See {@link #fulfilled}. */
	boolean isFulfilled() {
		return fulfilled;
	}

	/** Marks the condition as fulfilled if the other one is. */
	void addCoverage(McDcCondition other) {
		fulfilled = fulfilled || other.fulfilled;
	}
}
