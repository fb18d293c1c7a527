/*
 * Serializable, JSON-mapped commit granularity settings: a list of age boundary strings and a list
 * of per-branch entries, each with a branch name pattern and a list of periods in seconds. Both
 * lists start empty, so a document that leaves them out yields empty lists.
 */
package com.melnevo.index.migration.v88_project_alias;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * V88 version of model class.
 */
public class V89CommitGranularityConfiguration implements Serializable {
	private static final long serialVersionUID = 1L;

	@JsonProperty("ageBoundaries")
	private List<String> ageBoundaries = new ArrayList<>();

	@JsonProperty("branchConfigurations")
	private final List<BranchCommitGranularityConfiguration> branchConfigurations = new ArrayList<>();

	public static class BranchCommitGranularityConfiguration implements Serializable {

		private static final long serialVersionUID = 1L;

		@JsonProperty("branchNamePattern")
		private final String branchNamePattern;

		@JsonProperty("periodicitySeconds")
		private List<Integer> periodicitySeconds = new ArrayList<>();

		/**
		 * Jackson builds each branch entry through this constructor with only the pattern;
		 * periodicitySeconds is then filled through its annotated field.
		 */
		@JsonCreator
		public BranchCommitGranularityConfiguration(@JsonProperty("branchNamePattern") String branchNamePattern) {
			this.branchNamePattern = branchNamePattern;
		}
	}
}
