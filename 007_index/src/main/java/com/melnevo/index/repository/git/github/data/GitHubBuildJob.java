package com.melnevo.index.repository.git.github.data;

import org.eclipse.egit.github.core.CommitStatus;

/**
 * Represents a job attached to a build from the GitHub API. A job is created
 * from a {@link CheckRun} or a {@link CommitStatus}.
 */
public record GitHubBuildJob(String name, String status) {

	public GitHubBuildJob(CheckRun checkRun) {
		// The enum constant name is lowercased, for example IN_PROGRESS becomes "in_progress",
		// matching the API's status strings.
		this(checkRun.name(), checkRun.status().name().toLowerCase());
	}

	public GitHubBuildJob(CommitStatus commitStatus) {
		this(commitStatus.getContext(), commitStatus.getState());
	}
}
