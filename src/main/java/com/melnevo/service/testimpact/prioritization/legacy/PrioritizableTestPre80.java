package com.melnevo.service.testimpact.prioritization.legacy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.testimpact.prioritization.ETestSelectionReason;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Snapshot of a {@link PrioritizableTest} in the JSON layout used before 8.0, like
 * {@link com.melnevo.service.testimpact.legacy.PrioritizableTestClusterPre80} for clusters: the uniform path as a
 * string, the additionally covered methods under "additionallyCoveredMethodCount" and a duration that is 0 rather
 * than absent when unknown.
 */
public class PrioritizableTestPre80 {

	@JsonProperty("durationInMs")
	private final long durationInMs;

	@JsonProperty("currentScore")
	private final double currentScore;

	@JsonProperty("additionallyCoveredMethodCount")
	private final int numberOfAdditionallyCoveredMethods;

	@JsonProperty("rank")
	private final Integer rank;

	@JsonProperty("uniformPath")
	private final String uniformPath;

	@JsonProperty("selectionReason")
	private final ETestSelectionReason selectionReason;

	@JsonProperty("partition")
	private final String partition;

	@JsonProperty("coveredMethodCount")
	private final long numberOfCoveredMethods;

	private PrioritizableTestPre80(PrioritizableTest test) {
		this.durationInMs = test.getDurationInMs(0L);
		this.currentScore = test.getCurrentScore();
		this.numberOfAdditionallyCoveredMethods = test.getNumberOfAdditionallyCoveredMethods();
		this.rank = test.getRank();
		this.uniformPath = test.getUniformPathString();
		// A single test has exactly one selection reason.
		this.selectionReason = test.getSelectionReasons().iterator().next();
		this.partition = test.getPartition();
		this.numberOfCoveredMethods = test.getNumberOfCoveredMethods();
	}

	/** One Pre80 entry per input test, in the same order. */
	public static List<PrioritizableTestPre80> from(List<PrioritizableTest> tests) {
		return CollectionUtils.map(tests, PrioritizableTestPre80::new);
	}
}
