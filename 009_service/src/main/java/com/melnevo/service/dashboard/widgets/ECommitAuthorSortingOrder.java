package com.melnevo.service.dashboard.widgets;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * This represents the sorting order of the autors displayed in the Commit Tracking widget.
 */
@ExportToTypeScript
public enum ECommitAuthorSortingOrder {

	/**
	 * Sort by the time of the commit, leading to the earliest commit being the leftmost author.
	 */
	TIME,

	/**
	 * Sort by the number of commits of the username, leading to the author with the least number of commits being the leftmost user.
	 */
	NUMBER_OF_COMMITS,

	/**
	 * Sort alphabetically by the full name of the author.
	 */
	ALPHABETICALLY;

}
