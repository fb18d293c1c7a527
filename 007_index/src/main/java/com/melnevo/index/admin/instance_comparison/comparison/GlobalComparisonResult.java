/*
 * Comparison result for data that belongs to no single project, reporting entries found only
 * locally, only remotely, and differing between the two instances.
 */
package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public final class GlobalComparisonResult extends InstanceComparisonResultBase {

	private static final long serialVersionUID = 1L;

	@JsonCreator
	public GlobalComparisonResult(
			@JsonProperty("contributor") String contributor,
			@JsonProperty("onlyInLocalInstance") List<InstanceComparisonDiffEntryBase<?>> onlyInLocalInstance,
			@JsonProperty("onlyInRemoteInstance") List<InstanceComparisonDiffEntryBase<?>> onlyInRemoteInstance,
			@JsonProperty("diffs") List<InstanceComparisonDiffEntryBase<?>> diffs) {
		super(contributor, onlyInLocalInstance, onlyInRemoteInstance, diffs);
	}

	@Override
	public String getProject() {
		// This fixed value becomes the project segment of the result key in
		// InstanceComparisonComputationIndex and the project entry under which registerResult
		// records the contributor.
		return "##maintenance##";
	}

	@Override
	public String toString() {
		// The contributor is not part of this text.
		return "GlobalComparisonResult{" + "onlyInLocalInstance=" + onlyInLocalInstance + ", onlyInRemoteInstance="
				+ onlyInRemoteInstance + ", diffs="
				+ diffs + '}';
	}
}
