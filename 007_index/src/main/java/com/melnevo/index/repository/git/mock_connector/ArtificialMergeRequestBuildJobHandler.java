package com.melnevo.index.repository.git.mock_connector;

import com.melnevo.index.merge_request.EMergeRequestBuildStatus;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.MergeRequestBuildJobHandler;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;

/**
 * Handler for retrieving build statuses for mock merge requests
 */
public class ArtificialMergeRequestBuildJobHandler extends MergeRequestBuildJobHandler<MergeRequestBuildJob> {

	private final List<String> artificialBuildJobs;

	/**
	 * Creates a handler that reports the given build job names as completed builds, filtered by the given
	 * include/exclude patterns.
	 */
	public ArtificialMergeRequestBuildJobHandler(IncludeExcludeRegexSupport buildIncludeExcludeRegexSupport,
			List<String> buildJobs) {
		super(buildIncludeExcludeRegexSupport);
		artificialBuildJobs = buildJobs;
	}

	@Override
	protected List<MergeRequestBuildJob> getPlatformMergeRequestBuildJobs(String mergeRequestSourceHead) {
		// Test Mode: Generate a fake list of build jobs
		var matchingBuildJobs = new ArrayList<MergeRequestBuildJob>();
		// Every configured name becomes a job on every call, whatever source head is asked about,
		// so all artificial merge requests share the same build list.
		for (String buildJob : artificialBuildJobs) {
			// Names come from a multiline option, so surrounding whitespace is dropped before
			// matching and in the reported name.
			var buildJobName = buildJob.trim();
			if (buildIncludeExcludeRegexSupport.isIncluded(buildJobName)) {
				// Every matching job is reported as completed; no other build status is ever
				// produced.
				matchingBuildJobs.add(new MergeRequestBuildJob(buildJobName, EMergeRequestBuildStatus.COMPLETED));
			}
		}
		return matchingBuildJobs;
	}

}
