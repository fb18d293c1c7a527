package org.solmerio.lib.commons.uniformpath;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A path relative to a {@link UniformPath}, i.e. a list of (escaped) segments without type. Segments may be
 * "." (skipped when resolving) and ".." (removing the preceding segment when resolving). The string form joins
 * the segments with slashes; the empty path has the empty string as string form.
 */
public final class RelativeUniformPath implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The (escaped) segments. */
	private final List<String> segments;

	/** Constructor. */
	/* package */ RelativeUniformPath(List<String> segments) {
		this.segments = List.copyOf(segments);
	}

	/**
	 * Parses a relative path whose (escaped) segments are separated by slashes. Empty segments (e.g. from
	 * leading, trailing or doubled slashes) are ignored.
	 */
	public static RelativeUniformPath of(String path) {
		return new RelativeUniformPath(
				UniformPath.splitSegments(path).stream().filter(segment -> !segment.isEmpty()).toList());
	}

	/** Creates a relative path from the given (escaped) segments. */
	public static RelativeUniformPath of(List<String> segments) {
		for (String segment : segments) {
			if (segment.isEmpty()) {
				throw new IllegalArgumentException("Empty segment in relative uniform path: " + segments);
			}
		}
		return new RelativeUniformPath(segments);
	}

	/** Returns the (escaped) segments. */
	/* package */ List<String> getPathSegments() {
		return segments;
	}

	/** Returns this path with the given (escaped) segments appended. */
	public RelativeUniformPath addSuffix(String... suffixSegments) {
		List<String> newSegments = new ArrayList<>(segments);
		newSegments.addAll(of(Arrays.asList(suffixSegments)).segments);
		return new RelativeUniformPath(newSegments);
	}

	/**
	 * Returns the given relative path resolved against this one, with "." and ".." segments resolved as far
	 * as possible (leading ".." segments are kept).
	 */
	public RelativeUniformPath resolve(RelativeUniformPath relativePath) {
		return new RelativeUniformPath(normalize(segments, relativePath.segments, true));
	}

	/** Returns this path resolved against the given absolute path (like {@link UniformPath#resolve}). */
	public UniformPath resolveAgainstAbsolutePath(UniformPath basePath) {
		return basePath.resolve(this);
	}

	/**
	 * Appends the relative segments to the base segments, skipping "." segments and letting ".." segments
	 * remove the preceding segment. If a ".." segment has no preceding segment, it is kept if
	 * {@code keepLeadingParentSegments} is set (and must be a leading one), otherwise an exception is thrown.
	 */
	/* package */ static List<String> normalize(List<String> baseSegments, List<String> relativeSegments,
			boolean keepLeadingParentSegments) {
		List<String> result = new ArrayList<>();
		List<String> allSegments = new ArrayList<>(baseSegments);
		allSegments.addAll(relativeSegments);
		for (String segment : allSegments) {
			if (".".equals(segment)) {
				continue;
			}
			if ("..".equals(segment) && !result.isEmpty() && !"..".equals(result.getLast())) {
				result.removeLast();
			} else if ("..".equals(segment) && !keepLeadingParentSegments) {
				throw new IllegalArgumentException("Relative path " + relativeSegments + " leads above the root of "
						+ baseSegments);
			} else {
				result.add(segment);
			}
		}
		return result;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof RelativeUniformPath path && segments.equals(path.segments);
	}

	@Override
	public int hashCode() {
		return segments.hashCode();
	}

	/** Returns the segments joined by slashes. */
	@Override
	public String toString() {
		return String.join(UniformPath.SEPARATOR, segments);
	}
}
