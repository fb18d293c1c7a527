package com.melnevo.index.repository.git.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

/*
List of check runs as returned by the GitHub API.
 */
public class CheckRuns {

	@SerializedName("total_count")
	@JsonProperty("total_count")
	private int totalCount;

	@SerializedName("check_runs")
	@JsonProperty("check_runs")
	private CheckRun[] checkRuns;

	/**
	 * The returned list is a fixed-size view backed by the array; throws NullPointerException if
	 * the response had no "check_runs" field.
	 */
	public List<CheckRun> getCheckRuns() {
		return Arrays.asList(checkRuns);
	}
}
