package com.melnevo.index.repository.git.github.data;

/**
 * Represents a job attached to a build from the GitHub API. A job is created
 * from a {@link CheckRun} or a {@link GitHubCommitStatus}.
 */
public record GitHubBuildJob(String name, String status) {

	public GitHubBuildJob(CheckRun checkRun) {
		// The enum constant name is lowercased, for example IN_PROGRESS becomes "in_progress",
		// matching the API's status strings.
		this(checkRun.name(), checkRun.status().name().toLowerCase());
	}

	public GitHubBuildJob(GitHubCommitStatus commitStatus) {
		this(commitStatus.context(), commitStatus.state());
	}
}
