package com.melnevo.index.findings.calculation;

import com.melnevo.index.blacklisting.EFindingBlacklistType;

import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * This helper class encapsulates filtering logic for excluding findings that were blacklisted by the user (i.e.
 * marked as tolerations and/or false positives).
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EBlacklistingOption {

	/**
	 * This option tries to return the set of findings that Melnevo usually shows within the web application (i.e.
	 * without flagged findings).
	 */
	EXCLUDED(true, false, false),

	/**
	 * This option returns all findings, regardless of whether they have been flagged.
	 */
	ALL(true, true, true),

	/**
	 * This option returns only flagged findings.
	 */
	ONLY_BLACKLISTED(false, true, true),

	/**
	 * This option returns only findings flagged as tolerations
	 */
	ONLY_TOLERATED(false, false, true),

	/**
	 * This option returns only findings flagged as false positives
	 */
	ONLY_FALSE_POSITIVES(false, true, false),

	/**
	 * This option returns all findings except the ones flagged as tolerations
	 */
	HIDE_TOLERATED(true, true, false),

	/**
	 * This option returns all findings except the ones flagged as false positives
	 */
	HIDE_FALSE_POSITIVES(true, false, true),

	/**
	 * This option returns no findings
	 */
	NONE(false, false, false);

	/**
	 * A predicate indicating for a given {@link EFindingBlacklistType} whether the findings of the given type shall be
	 * included in the result or excluded from the result. The blacklisting type may be {@code null}, which represents
	 * findings that have not been blacklisted by the user.
	 */
	public final Predicate<@Nullable EFindingBlacklistType> filter;

	private final boolean showNonFlagged;
	private final boolean showFalsePositives;
	private final boolean showTolerations;

	EBlacklistingOption(boolean showNonFlagged, boolean showFalsePositives, boolean showTolerations) {
		this.showNonFlagged = showNonFlagged;
		this.showFalsePositives = showFalsePositives;
		this.showTolerations = showTolerations;
		// The constructor arguments are, in order, non-flagged, false positives, tolerations. A
		// null type means not flagged, so for example ONLY_TOLERATED(false, false, true) accepts
		// only TOLERATION. Types other than these two are never accepted.
		filter = type -> (showNonFlagged && type == null)
				|| (showFalsePositives && type == EFindingBlacklistType.FALSE_POSITIVE)
				|| (showTolerations && type == EFindingBlacklistType.TOLERATION);
	}

}
