package com.melnevo.service.badge;

import com.melnevo.service.badge.velocity.BadgeData;

/**
 * Static helpers shared by the badge creators; not instantiable.
 */
public class StaticBadgeUtils {

	private StaticBadgeUtils() {
	}

	/**
	 * Appends a segment with respect to the incompleteBuildText. The incompleteBuildText indicates if the badge is
	 * based on incomplete data (i.e. missing one or more results from the latest build jobs), and how many build jobs
	 * we are still waiting for, e.g. "1/3". The input can also be "N/A" in case Melnevo hasn't received any build
	 * results yet. An empty text appends nothing.
	 */
	public static String appendBuildJobsSegment(BadgeData badgeData, String incompleteBuildText) {
		String buildJobsWarningText = "";
		// An empty text leaves badgeData unchanged and returns "". A null text throws.
		if (incompleteBuildText.isEmpty()) {
			return buildJobsWarningText;
		} else if (incompleteBuildText.equals("N/A")) {
			buildJobsWarningText = "Waiting for matching build jobs to start";
		} else {
			buildJobsWarningText = "Awaiting results from " +  incompleteBuildText + " build jobs";
		}

		// The returned string is the same text that was appended, so callers can reuse it, e.g.
		// "Awaiting results from 1/3 build jobs".
		badgeData.appendSegment(buildJobsWarningText, "#1f75cb");
		return buildJobsWarningText;
	}


}
