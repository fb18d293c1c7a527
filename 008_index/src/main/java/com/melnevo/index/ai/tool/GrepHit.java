package com.melnevo.index.ai.tool;

import java.util.List;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A single entry returned by a grep search; the shape depends on the {@link EGrepOutputMode}.
 *
 * <ul>
 *   <li>{@code FILES_WITH_MATCHES}: only {@code path} is set.</li>
 *   <li>{@code COUNT}: {@code path} and {@code matchCount} are set.</li>
 *   <li>{@code CONTENT}: {@code path}, {@code lineNumber}, {@code lineText}, and context lines are set.</li>
 * </ul>
 */
@NullMarked
public record GrepHit(String path, @Nullable Integer lineNumber, @Nullable String lineText, @Nullable Integer matchCount,
		List<String> contextBefore, List<String> contextAfter) {

	/**
	 * FILES_WITH_MATCHES shape: only the path is set, every other optional field is null and the
	 * context lists are empty.
	 */
	public static GrepHit fileMatch(String path) {
		return new GrepHit(path, null, null, null, List.of(), List.of());
	}

	/**
	 * COUNT shape: the count is boxed into matchCount; the line fields stay null.
	 */
	public static GrepHit count(String path, int matchCount) {
		return new GrepHit(path, null, null, matchCount, List.of(), List.of());
	}

	/**
	 * CONTENT shape: lineNumber is 1-based and matchCount stays null.
	 */
	public static GrepHit content(String path, int lineNumber, String lineText, List<String> contextBefore,
			List<String> contextAfter) {
		return new GrepHit(path, lineNumber, lineText, null, contextBefore, contextAfter);
	}

	/**
	 * Written by hand, so fields added to the record must be added here as well.
	 */
	@Override
	public String toString() {
		return "GrepHit{" +
				"path='" + path + '\'' +
				", lineNumber=" + lineNumber +
				", lineText='" + lineText + '\'' +
				", matchCount=" + matchCount +
				", contextBefore=" + contextBefore +
				", contextAfter=" + contextAfter +
				'}';
	}
}
