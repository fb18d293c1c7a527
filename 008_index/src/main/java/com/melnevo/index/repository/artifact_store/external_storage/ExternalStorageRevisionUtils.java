package com.melnevo.index.repository.artifact_store.external_storage;

import java.util.regex.Pattern;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Checks whether a revision string may be used in ids or upload paths.
 */
public final class ExternalStorageRevisionUtils {

	/**
	 * Path-safe revision identifiers used by external upload metadata. Git commit hashes and
	 * timestamp-derived identifiers match this character set.
	 */
	private static final Pattern UPLOAD_PATH_SAFE_REVISION_PATTERN =
			Pattern.compile("[A-Za-z0-9._-]{1,128}");

	/**
	 * Checks whether this revision is safe to use as part of an internal timestamp id for change
	 * collision detection.
	 *
	 * <p>
	 * Numeric revisions are not considered safe.
	 */
	public static boolean isCollisionSafeRevision(String revision) {
		// Any revision that StringUtils treats as an integer is rejected. All other strings pass,
		// including the empty string.
		return !StringUtils.isInteger(revision);
	}

	/**
	 * Checks whether this revision is safe to use as an upload path segment in external-storage
	 * artifact ids.
	 *
	 * <p>
	 * Only letters, digits, dots, underscores and hyphens (at most 128 characters) are allowed, and
	 * names of marker directories such as {@code __branches__} are rejected.
	 */
	public static boolean isUploadPathSafeRevision(String revision) {
		// The regex bounds the length to 1 to 128 characters, so the empty string is rejected.
		// Characters such as "/" cannot appear, so a revision cannot add path segments.
		return UPLOAD_PATH_SAFE_REVISION_PATTERN.matcher(revision).matches()
				&& !isMarkerDirectoryName(revision);
	}

	private static boolean isMarkerDirectoryName(String name) {
		// "__" alone also counts as a marker, because it both starts and ends with "__".
		return name.startsWith("__") && name.endsWith("__");
	}

	private ExternalStorageRevisionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
