package org.solmerio.lib.commons.uniformpath;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CodeScopeName;

/**
 * An absolute path to an element of a project, consisting of a {@link EType type} and a list of path
 * segments. In its string form, the segments are separated by slashes and preceded by the prefix of the type
 * as first segment (e.g. {@code -test-execution-/com/example/MyTest}); code paths have no prefix (e.g.
 * {@code src/Main.java}) and the code root is the empty string. The root of any other type is just its
 * prefix.
 * <p>
 * Slashes within a segment are escaped with a backslash (see {@link #escapeSegment(String)}); segments are
 * stored and returned in escaped form. Instances are immutable and are created as the subclass matching their
 * type (e.g. {@link CodeUniformPath}, {@link TestExecutionUniformPath}). Paths are ordered by their string
 * form.
 */
public class UniformPath implements Comparable<UniformPath>, Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The separator of path segments. */
	/* package */ static final String SEPARATOR = "/";

	/** Matches a slash that is not escaped by a preceding backslash. */
	private static final Pattern UNESCAPED_SEPARATOR = Pattern.compile("(?<!\\\\)/");

	/** The type of the path. */
	private final EType type;

	/** The (escaped) segments below the root of the type. */
	private final List<String> segments;

	/** The types of uniform paths, each with the prefix that starts its string form. */
	public enum EType {

		/** Source code files and their contents. Code paths have no prefix. */
		CODE(""),

		/** Artifacts that are not code, such as process information. */
		NON_CODE("-non-code-"),

		/** Architecture files and the components in them. */
		ARCHITECTURE("-architectures-"),

		/** Code grouped by code scopes; the first segment is the name of the code scope. */
		CODE_SCOPES("-code-scopes-"),

		/** Test implementations, i.e. tests found in the code. */
		TEST_IMPLEMENTATION("-test-implementation-"),

		/** Test executions, i.e. tests found in test reports. */
		TEST_EXECUTION("-test-execution-"),

		/** Execution units, i.e. groups of executed tests found in test reports. */
		EXECUTION_UNIT("-execution-unit-"),

		/** Results of test queries. */
		TEST_QUERY("-test-query-"),

		/** Specification items (requirements). */
		SPEC_ITEM("-spec-item-"),

		/** Results of specification item queries. */
		SPEC_ITEM_QUERY("-spec-item-query-"),

		/** Results of issue queries. */
		ISSUE_QUERY("-issue-query-"),

		/** Issues of issue trackers. */
		ISSUE_ITEM("-issue-item-");

		/** The prefix of the string form of paths of this type. */
		private final String prefix;

		EType(String prefix) {
			this.prefix = prefix;
		}

		/** Returns the prefix of the string form of paths of this type, which also is the string form of its root. */
		public String getPrefix() {
			return prefix;
		}

		/** Returns the root path of this type. */
		public UniformPath root() {
			return create(this, List.of());
		}

		/** Returns the type with the given (non-empty) prefix, or {@code null} if there is none. */
		private static @Nullable EType fromPrefix(String prefix) {
			for (EType type : values()) {
				if (!type.prefix.isEmpty() && type.prefix.equals(prefix)) {
					return type;
				}
			}
			return null;
		}
	}

	/** Constructor for subclasses; use the static factories to create paths. */
	/* package */ UniformPath(EType type, List<String> segments) {
		this.type = type;
		this.segments = List.copyOf(segments);
	}

	/** Creates the path of the given type and (escaped, already validated) segments as matching subclass. */
	/* package */ static UniformPath create(EType type, List<String> segments) {
		return switch (type) {
			case CODE -> new CodeUniformPath(segments);
			case ARCHITECTURE -> new ArchitectureUniformPath(segments);
			case CODE_SCOPES -> new CodeScopeUniformPath(segments);
			case SPEC_ITEM -> new SpecItemUniformPath(segments);
			case TEST_EXECUTION -> new TestExecutionUniformPath(segments);
			default -> new UniformPath(type, segments);
		};
	}

	/**
	 * Parses the string form of a path. The type is determined by the first segment (code if it is no type
	 * prefix).
	 *
	 * @throws IllegalArgumentException
	 *             if the path is not valid, e.g. has empty segments or "." or ".." segments.
	 */
	@JsonCreator
	public static UniformPath parse(String path) {
		if (path.isEmpty()) {
			return codeRoot();
		}
		List<String> segments = new ArrayList<>(splitSegments(path));
		EType type = EType.fromPrefix(segments.getFirst());
		if (type == null) {
			type = EType.CODE;
		} else {
			segments.removeFirst();
		}
		for (String segment : segments) {
			checkSegment(segment, path);
		}
		return create(type, segments);
	}

	/** Returns whether the string is a valid path that {@link #parse(String)} accepts. */
	public static boolean isValidPath(String path) {
		try {
			parse(path);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** Splits the string at unescaped slashes. */
	/* package */ static List<String> splitSegments(String path) {
		return Arrays.asList(UNESCAPED_SEPARATOR.split(path, -1));
	}

	/** Throws if the (escaped) segment is empty or a relative "." or ".." segment. */
	/* package */ static void checkSegment(String segment, Object path) {
		if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment)) {
			throw new IllegalArgumentException("Invalid segment '" + segment + "' in uniform path: " + path);
		}
	}

	/** Creates a code path from the given (escaped) segments. */
	public static UniformPath ofSegments(String... segments) {
		return ofSegments(EType.CODE, Arrays.asList(segments));
	}

	/** Creates a path of the given type from the given (escaped) segments below its root. */
	public static UniformPath ofSegments(EType type, String... segments) {
		return ofSegments(type, Arrays.asList(segments));
	}

	/** Creates a path of the given type from the given (escaped) segments below its root. */
	public static UniformPath ofSegments(EType type, List<String> segments) {
		for (String segment : segments) {
			checkSegment(segment, segments);
		}
		return create(type, segments);
	}

	/** Returns the root of all code paths. */
	public static UniformPath codeRoot() {
		return EType.CODE.root();
	}

	/** Returns the root of all test implementation paths. */
	public static UniformPath testImplementationRoot() {
		return EType.TEST_IMPLEMENTATION.root();
	}

	/** Returns the root of all test execution paths. */
	public static UniformPath testExecutionRoot() {
		return EType.TEST_EXECUTION.root();
	}

	/** Returns the root of all spec item query paths. */
	public static UniformPath specItemQueryRoot() {
		return EType.SPEC_ITEM_QUERY.root();
	}

	/** Escapes the slashes in the name, so that it can be used as a single path segment. */
	public static String escapeSegment(String segment) {
		return segment.replace(SEPARATOR, "\\" + SEPARATOR);
	}

	/** Reverts {@link #escapeSegment(String)}. */
	public static String unescapeSegment(String segment) {
		return segment.replace("\\" + SEPARATOR, SEPARATOR);
	}

	/** Returns the type of the path. */
	public EType getType() {
		return type;
	}

	/** Returns the (escaped) segments below the root of the type. */
	public List<String> getPathSegments() {
		return segments;
	}

	/** Returns the segments below the root of the type joined by slashes, i.e. the path without type prefix. */
	public String getPathSegmentsString() {
		return String.join(SEPARATOR, segments);
	}

	/**
	 * Returns the last (escaped) segment.
	 *
	 * @throws IllegalStateException
	 *             for a root path.
	 */
	public String getLastSegment() {
		checkNotRoot();
		return segments.getLast();
	}

	/**
	 * Returns the path without its last segment.
	 *
	 * @throws IllegalStateException
	 *             for a root path.
	 */
	public UniformPath getParent() {
		checkNotRoot();
		return create(type, segments.subList(0, segments.size() - 1));
	}

	private void checkNotRoot() {
		if (isRoot()) {
			throw new IllegalStateException("The root path " + this + " has no segments");
		}
	}

	/** Returns whether this is the root of its type. */
	public boolean isRoot() {
		return segments.isEmpty();
	}

	/** Returns the relative path of the segments starting at the given index (0 for all segments). */
	public RelativeUniformPath getSubPath(int startIndex) {
		return new RelativeUniformPath(segments.subList(startIndex, segments.size()));
	}

	/**
	 * Returns the relative path of the segments after the first occurrence of the given segment.
	 *
	 * @throws IllegalArgumentException
	 *             if the path does not contain the segment.
	 */
	public RelativeUniformPath getSubPathAfter(String segment) {
		int index = segments.indexOf(segment);
		if (index < 0) {
			throw new IllegalArgumentException("Uniform path " + this + " does not contain segment " + segment);
		}
		return getSubPath(index + 1);
	}

	/**
	 * Returns the path of the relative path resolved against this path (of the same type). "." segments of the
	 * relative path are skipped and ".." segments remove the preceding segment.
	 *
	 * @throws IllegalArgumentException
	 *             if ".." segments lead above the root.
	 */
	public UniformPath resolve(RelativeUniformPath relativePath) {
		return create(type, RelativeUniformPath.normalize(segments, relativePath.getPathSegments(), false));
	}

	/** Returns whether this path lies (strictly) below the given path. */
	public boolean hasAncestor(UniformPath ancestor) {
		return ancestor.hasDescendant(this);
	}

	/** Returns whether the given path lies (strictly) below this path. */
	public boolean hasDescendant(UniformPath descendant) {
		return type == descendant.type && descendant.segments.size() > segments.size()
				&& descendant.segments.subList(0, segments.size()).equals(segments);
	}

	/** Returns whether this is a code path. */
	public boolean isCodePath() {
		return type == EType.CODE;
	}

	/** Returns whether this is a non-code path. */
	public boolean isNonCodePath() {
		return type == EType.NON_CODE;
	}

	/** Returns whether this is an architecture path. */
	public boolean isArchitecturePath() {
		return type == EType.ARCHITECTURE;
	}

	/** Returns whether this is a code-scopes path. */
	public boolean isCodeScopesPath() {
		return type == EType.CODE_SCOPES;
	}

	/** Returns whether this is a test implementation path. */
	public boolean isTestImplementationPath() {
		return type == EType.TEST_IMPLEMENTATION;
	}

	/** Returns whether this is a test execution path. */
	public boolean isTestExecutionPath() {
		return type == EType.TEST_EXECUTION;
	}

	/** Returns whether this is a test query path. */
	public boolean isTestQueryPath() {
		return type == EType.TEST_QUERY;
	}

	/** Returns whether this is a spec item path. */
	public boolean isSpecItemPath() {
		return type == EType.SPEC_ITEM;
	}

	/** Returns whether this is a spec item query path. */
	public boolean isSpecItemQueryPath() {
		return type == EType.SPEC_ITEM_QUERY;
	}

	/** Returns whether this is an issue query path. */
	public boolean isIssueQueryPath() {
		return type == EType.ISSUE_QUERY;
	}

	/** Returns whether this is an execution unit path. */
	public boolean isExecutionUnit() {
		return type == EType.EXECUTION_UNIT;
	}

	/**
	 * Returns the code path this path stands for: code paths themselves, and for code-scopes paths the code
	 * path below the code scope (the code root for the code-scopes root or a code scope itself).
	 *
	 * @throws IllegalStateException
	 *             for paths of other types.
	 */
	public UniformPath resolveToCodePath() {
		return switch (type) {
			case CODE -> this;
			case CODE_SCOPES -> create(EType.CODE, segments.subList(Math.min(1, segments.size()), segments.size()));
			default -> throw new IllegalStateException("Uniform path " + this + " cannot be resolved to a code path");
		};
	}

	/** Returns the code scope of a code-scopes path below the code-scopes root; empty for all other paths. */
	public Optional<CodeScopeName> getCodeScope() {
		if (type != EType.CODE_SCOPES || segments.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(new CodeScopeName(unescapeSegment(segments.getFirst())));
	}

	/**
	 * Returns the path in the given code scope of the code path this path stands for (see
	 * {@link #resolveToCodePath()}).
	 */
	public UniformPath asCodeScopePath(CodeScopeName codeScope) {
		List<String> codeScopeSegments = new ArrayList<>();
		codeScopeSegments.add(escapeSegment(codeScope.name()));
		codeScopeSegments.addAll(resolveToCodePath().segments);
		return create(EType.CODE_SCOPES, codeScopeSegments);
	}

	/**
	 * Returns the string form, like {@link #toString()}. Marks places that convert to the string form used by
	 * code still working with plain string paths (e.g. in stored data).
	 */
	public String toStringAsMigrationFrontier() {
		return toString();
	}

	@Override
	public int compareTo(UniformPath other) {
		return toString().compareTo(other.toString());
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof UniformPath path && type == path.type && segments.equals(path.segments);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type.name(), segments);
	}

	/** Returns the string form, which {@link #parse(String)} accepts. */
	@Override
	@JsonValue
	public String toString() {
		if (type == EType.CODE) {
			return getPathSegmentsString();
		}
		if (segments.isEmpty()) {
			return type.getPrefix();
		}
		return type.getPrefix() + SEPARATOR + getPathSegmentsString();
	}
}
