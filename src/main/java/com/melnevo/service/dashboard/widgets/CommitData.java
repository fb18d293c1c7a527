package com.melnevo.service.dashboard.widgets;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The commits of the authors shown in the commit chart, together with the timestamps of the earliest and the latest
 * of these commits, which span the chart's time axis (both 0 if there are no authors).
 */
public class CommitData {

	/** The timestamp of the earliest commit. */
	@JsonProperty("minTimestamp")
	private final long minTimestamp;

	/** The timestamp of the latest commit. */
	@JsonProperty("maxTimestamp")
	private final long maxTimestamp;

	/** The authors with their commits, in the requested order. */
	@JsonProperty("authors")
	private final List<AuthorCommits> authors;

	/** Constructor. */
	public CommitData(long minTimestamp, long maxTimestamp, List<AuthorCommits> authors) {
		this.minTimestamp = minTimestamp;
		this.maxTimestamp = maxTimestamp;
		this.authors = authors;
	}
}
