/*
 * Describes a GitLab webhook read from or written as JSON. Jackson builds it through the annotated
 * five-argument constructor and fills id straight from its field annotation. Code that creates a
 * hook itself uses the same constructor, which leaves id at 0. The three signals methods report
 * which event kinds the hook is subscribed to.
 */
package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A GitLab Webhook object.
 */
public class GitLabHook {

	/**
	 * Neither constructor sets this, so it stays 0 unless it comes from JSON input.
	 */
	@JsonProperty("id")
	private int id;

	@JsonProperty("url")
	private String url;

	@JsonProperty("push_events")
	private boolean pushEvents;

	/**
	 * The JSON key reads merge_requests_events, with plural requests; the constructor parameter
	 * uses the same key, so both must change together.
	 */
	@JsonProperty("merge_requests_events")
	private boolean mergeRequestEvents;

	@JsonProperty("job_events")
	private boolean jobEvents;

	/**
	 * No getter reads this; it only appears in JSON and in toString.
	 */
	@JsonProperty("enable_ssl_verification")
	private boolean enableSslVerification;

	public GitLabHook() {
	}

	@JsonCreator
	public GitLabHook(@JsonProperty("url") String url, @JsonProperty("push_events") boolean pushEvents,
			@JsonProperty("merge_requests_events") boolean mergeRequestEvents,
			@JsonProperty("job_events") boolean jobEvents,
			@JsonProperty("enable_ssl_verification") boolean enableSslVerification) {
		this.url = url;
		this.pushEvents = pushEvents;
		this.mergeRequestEvents = mergeRequestEvents;
		this.jobEvents = jobEvents;
		this.enableSslVerification = enableSslVerification;
	}

	public int getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Whether this hook signals merge request events.
	 */
	public boolean signalsMergeRequestEvents() {
		return mergeRequestEvents;
	}

	/**
	 * Whether this hook signals push events.
	 */
	public boolean signalsPushEvents() {
		return pushEvents;
	}

	/**
	 * Whether this hook signals build job events.
	 */
	public boolean signalsBuildJobEvents() {
		return jobEvents;
	}

	@Override
	public String toString() {
		return "GitLabHook{" + "url='" + url + '\'' + ", pushEvents=" + pushEvents + ", mergeRequestEvents="
				+ mergeRequestEvents + ", jobEvents=" + jobEvents + ", enableSslVerification=" + enableSslVerification
				+ '}';
	}
}
