package org.solmerio.engine.sourcecode.coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Probe measuring a decision (e.g. the condition of an if statement). A decision with a single condition is covered
 * by executing both of its outcomes; for a decision composed of several conditions (MC/DC) each condition has to be
 * shown to independently affect the outcome.
 */
public class DecisionProbe extends CoverageProbeBase {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Number of times the decision evaluated to true. */
	@JsonProperty("trueExecutionCount")
	private int trueExecutionCount;

	/** Number of times the decision evaluated to false. */
	@JsonProperty("falseExecutionCount")
	private int falseExecutionCount;

	/** The conditions of the decision, empty if it consists of a single condition. */
	@JsonProperty("conditions")
	private final ArrayList<McDcCondition> conditions = new ArrayList<>();

	/** Constructor. */
	public DecisionProbe(int line, int trueExecutionCount, int falseExecutionCount) {
		super(line);
		this.trueExecutionCount = trueExecutionCount;
		this.falseExecutionCount = falseExecutionCount;
	}

	/** Constructor for JSON deserialization. */
	@JsonCreator
	private DecisionProbe(@JsonProperty("line") int line, @JsonProperty("trueExecutionCount") int trueExecutionCount,
			@JsonProperty("falseExecutionCount") int falseExecutionCount,
			@JsonProperty("conditions") @Nullable List<McDcCondition> conditions) {
		this(line, trueExecutionCount, falseExecutionCount);
		if (conditions != null) {
			this.conditions.addAll(conditions);
		}
	}

	/** Adds a condition of the decision. */
	public void addCondition(McDcCondition condition) {
		conditions.add(condition);
	}

	@Override
	int getCoverableCount() {
		if (conditions.isEmpty()) {
			return 2;
		}
		return conditions.size();
	}

	@Override
	int getCoveredCount() {
		if (conditions.isEmpty()) {
			return countPositive(trueExecutionCount) + countPositive(falseExecutionCount);
		}
		return (int) conditions.stream().filter(McDcCondition::isFulfilled).count();
	}

	/** Returns 1 for a positive count, 0 otherwise. */
	private static int countPositive(int count) {
		if (count > 0) {
			return 1;
		}
		return 0;
	}

	@Override
	boolean measuresSameAs(CoverageProbeBase other) {
		return super.measuresSameAs(other) && conditions.size() == ((DecisionProbe) other).conditions.size();
	}

	@Override
	void addCoverage(CoverageProbeBase other) {
		DecisionProbe otherDecision = (DecisionProbe) other;
		trueExecutionCount += otherDecision.trueExecutionCount;
		falseExecutionCount += otherDecision.falseExecutionCount;
		for (int i = 0; i < conditions.size(); i++) {
			conditions.get(i).addCoverage(otherDecision.conditions.get(i));
		}
	}
}
