package org.solmerio.engine.sourcecode.coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;

/** Probe measuring how often a simple statement was executed. It is covered if it was executed at all. */
public class SimpleStatementCoverageProbe extends CoverageProbeBase {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Number of times the statement was executed. */
	@JsonProperty("executionCount")
	private int executionCount;

	/** Constructor. */
	@JsonCreator
	public SimpleStatementCoverageProbe(@JsonProperty("line") int line,
			@JsonProperty("executionCount") int executionCount) {
		super(line);
		this.executionCount = executionCount;
	}

	@Override
	int getCoverableCount() {
		return 1;
	}

	@Override
	int getCoveredCount() {
		if (executionCount > 0) {
			return 1;
		}
		return 0;
	}

	@Override
	void addCoverage(CoverageProbeBase other) {
		executionCount += ((SimpleStatementCoverageProbe) other).executionCount;
	}
}
