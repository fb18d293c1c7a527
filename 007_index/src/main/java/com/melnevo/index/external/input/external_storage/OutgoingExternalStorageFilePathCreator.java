package com.melnevo.index.external.input.external_storage;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility class for creating paths for files stored in external storage.
 */
/* package */ class OutgoingExternalStorageFilePathCreator {

	/**
	 * In contrast to {@link java.io.File#separator} this is using forward slash as paths are in unix format on the external storage.
	 */
	private static final String PATH_SEPARATOR = "/";

	/**
	 * Concatenates the given path elements into a single path string.
	 *
	 * @param pathElements elements of the path to concatenate
	 * @param sessionId    session ID, used for logging in case of warnings
	 * @param logger       logger to use for warnings
	 * @return concatenated path string
	 */
	static String concatenatePathElements(List<String> pathElements, String sessionId, Consumer<String> logger) {
		// Empty elements are skipped with a warning instead of producing "//" in the path.
		return pathElements.stream()
				.filter(element -> {
					if (StringUtils.isEmpty(element)) {
						logger.accept(
								"Upload path with elements [%s] for session '%s' contained empty element! Skipping empty element.".formatted(
										String.join(" | ", pathElements), sessionId));
						return false;
					} else {
						return true;
					}
				})
				.map(element -> StringUtils.strip(element, PATH_SEPARATOR))
				.collect(Collectors.joining(PATH_SEPARATOR));
	}

}
