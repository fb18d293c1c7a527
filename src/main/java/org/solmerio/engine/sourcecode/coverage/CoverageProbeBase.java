package org.solmerio.engine.sourcecode.coverage;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serial;
import java.io.Serializable;

/**
 * Base class of the coverage probes of a file: a probe measures whether a statement or a decision at a certain line
 * was executed. Each probe contributes coverable and covered items to the probe (e.g. MC/DC) coverage of the file.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(value = SimpleStatementCoverageProbe.class, name = "statement"),
		@JsonSubTypes.Type(value = DecisionProbe.class, name = "decision")})
public abstract class CoverageProbeBase implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** 1-based start line of this probe. */
	@JsonProperty("line")
	int line;

	/** Constructor. */
	protected CoverageProbeBase(int line) {
		this.line = line;
	}

	/** Returns the number of items this probe makes coverable. */
	abstract int getCoverableCount();

	/** Returns the number of items of this probe that were covered. */
	abstract int getCoveredCount();

	/**
	 * Returns whether the other probe measures the same item as this one, i.e. its coverage can be added to this probe
	 * with {@link #addCoverage(CoverageProbeBase)}.
	 */
	boolean measuresSameAs(CoverageProbeBase other) {
		return getClass() == other.getClass() && line == other.line;
	}

	/** Adds the coverage of the other probe, which {@link #measuresSameAs(CoverageProbeBase) measures the same}. */
	abstract void addCoverage(CoverageProbeBase other);
}
