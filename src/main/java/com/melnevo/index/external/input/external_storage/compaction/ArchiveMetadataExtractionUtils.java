package com.melnevo.index.external.input.external_storage.compaction;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Extracts metadata (partition, branch, timestamp, revision) of an archive on external storage from its path.
 */
public class ArchiveMetadataExtractionUtils {

	private ArchiveMetadataExtractionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the first capturing group of the first match of the pattern in the path, or an empty result if the
	 * pattern does not occur in the path.
	 */
	public static Optional<String> extractFirstGroup(Pattern pattern, String path) {
		Matcher matcher = pattern.matcher(path);
		if (!matcher.find()) {
			return Optional.empty();
		}
		return Optional.ofNullable(matcher.group(1));
	}
}
