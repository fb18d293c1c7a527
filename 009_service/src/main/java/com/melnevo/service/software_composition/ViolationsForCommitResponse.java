/*
 * Result of a violations lookup: the resolved commits, the violations with any ignore rule, all
 * builds found, and the builds per commit.
 */
package com.melnevo.service.software_composition;

import com.melnevo.index.repository.sca.NameWithVersion;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;

public record ViolationsForCommitResponse(
		List<CommitDescriptor> commits,
		List<ViolationWithIgnoreRule> violations,
		List<NameWithVersion> buildsFound,
		List<BuildsForCommit> buildsPerCommit
) {
	/**
	 * For when there is nothing to report; all four lists are empty.
	 */
	public static ViolationsForCommitResponse empty() {
		return new ViolationsForCommitResponse(Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
				Collections.emptyList()
		);
	}
}
