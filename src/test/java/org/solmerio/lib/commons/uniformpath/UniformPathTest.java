/*
 * Tests UniformPath, whose string form is an optional type prefix as the first segment followed by
 * slash-separated segments. Parsing picks the type and the matching subclass from that prefix; a
 * string without a prefix is a code path. The nested groups cover validation and escaping, the
 * type queries, code scopes, navigation through relative paths, and equality, ancestry and
 * ordering.
 */
package org.solmerio.lib.commons.uniformpath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.uniformpath.UniformPath.EType;

/** Tests parsing, normalisation, types and comparison of {@link UniformPath}s. */
class UniformPathTest {

	/** Tests {@link UniformPath#parse(String)} and the string form. */
	@Nested
	class Parsing {

		@Test
		void pathWithoutPrefixIsCodePath() {
			UniformPath path = UniformPath.parse("src/main/Foo.java");
			assertEquals(EType.CODE, path.getType());
			assertInstanceOf(CodeUniformPath.class, path);
			assertEquals(List.of("src", "main", "Foo.java"), path.getPathSegments());
			// Without a prefix, toString gives back exactly the parsed string.
			assertEquals("src/main/Foo.java", path.toString());
		}

		@Test
		void emptyStringIsCodeRoot() {
			// The empty string is the code root, which prints as "" and is a root.
			assertEquals(UniformPath.codeRoot(), UniformPath.parse(""));
			assertEquals(CodeUniformPath.ROOT, UniformPath.codeRoot());
			assertEquals("", UniformPath.codeRoot().toString());
			assertTrue(UniformPath.codeRoot().isRoot());
		}

		@Test
		void prefixDeterminesTypeAndIsNoSegment() {
			// The prefix is kept in toString but is neither a segment nor part of
			// getPathSegmentsString.
			UniformPath path = UniformPath.parse("-test-execution-/unit/a/b");
			assertEquals(EType.TEST_EXECUTION, path.getType());
			assertInstanceOf(TestExecutionUniformPath.class, path);
			assertEquals(List.of("unit", "a", "b"), path.getPathSegments());
			assertEquals("unit/a/b", path.getPathSegmentsString());
			assertEquals("-test-execution-/unit/a/b", path.toString());
		}

		@Test
		void rootOfTypeIsItsPrefix() {
			// Checked for every EType: parsing the bare prefix gives that type's root, and the
			// root prints as the prefix alone.
			for (EType type : EType.values()) {
				UniformPath root = UniformPath.parse(type.getPrefix());
				assertEquals(type, root.getType());
				assertTrue(root.isRoot());
				assertEquals(type.root(), root);
				assertEquals(type.getPrefix(), root.toString());
			}
		}

		@Test
		void subclassesByType() {
			assertInstanceOf(ArchitectureUniformPath.class, UniformPath.parse("-architectures-/a.architecture"));
			assertInstanceOf(SpecItemUniformPath.class, UniformPath.parse("-spec-item-/ALM/TS-1"));
			assertInstanceOf(CodeScopeUniformPath.class, CodeScopeUniformPath.parse("-code-scopes-/scope/a"));
			// CodeScopeUniformPath.parse requires the code scope prefix, so a plain code path is
			// rejected.
			assertThrows(IllegalArgumentException.class, () -> CodeScopeUniformPath.parse("a/b"));
		}

		@Test
		void prefixOnlyCountsAsFirstSegment() {
			// A prefix counts only as the first segment; in second position it is an ordinary
			// segment, so this is a three-segment code path.
			UniformPath path = UniformPath.parse("a/-test-execution-/b");
			assertTrue(path.isCodePath());
			assertEquals(3, path.getPathSegments().size());
		}

		@Test
		void invalidPathsAreRejected() {
			// Leading or trailing slashes, empty segments, dot segments and a prefix followed by a
			// trailing slash are all invalid, and parse throws for the same strings that
			// isValidPath refuses.
			for (String invalid : List.of("/a", "a/", "a//b", "a/./b", "a/../b", "-non-code-/")) {
				assertFalse(UniformPath.isValidPath(invalid), invalid);
				assertThrows(IllegalArgumentException.class, () -> UniformPath.parse(invalid));
			}
			assertTrue(UniformPath.isValidPath("a/b.java"));
			assertTrue(UniformPath.isValidPath(""));
		}

		@Test
		void stringFormRoundTrips() {
			for (String path : List.of("a/b", "-architectures-/x.architecture/comp", "-non-code-/p",
					"-issue-query-/q", "a\\/b/c")) {
				assertEquals(path, UniformPath.parse(path).toString());
				assertEquals(path, UniformPathCompatibilityUtil.convert(path).toStringAsMigrationFrontier());
			}
		}
	}

	/** Tests escaping of slashes in segments. */
	@Nested
	class Escaping {

		@Test
		void escapedSlashStaysInSegment() {
			// Escaping lets a slash inside a name stay within one segment, so ofSegments yields
			// two segments and parsing toString gives the same path back.
			String segment = UniformPath.escapeSegment("a/b");
			UniformPath path = UniformPath.ofSegments("dir", segment);
			assertEquals(List.of("dir", segment), path.getPathSegments());
			assertEquals(path, UniformPath.parse(path.toString()));
			assertEquals("a/b", UniformPath.unescapeSegment(path.getLastSegment()));
		}

		@Test
		void nameWithoutSlashIsUnchanged() {
			// A name without a slash comes back unchanged, parentheses included.
			assertEquals("Foo(int)", UniformPath.escapeSegment("Foo(int)"));
		}
	}

	/** Tests the type queries. */
	@Nested
	class Types {

		@Test
		void typeQueries() {
			assertTrue(UniformPath.parse("a").isCodePath());
			assertTrue(UniformPath.parse("-non-code-/a").isNonCodePath());
			assertTrue(UniformPath.parse("-architectures-/a").isArchitecturePath());
			assertTrue(UniformPath.parse("-code-scopes-/s/a").isCodeScopesPath());
			assertTrue(UniformPath.testImplementationRoot().isTestImplementationPath());
			assertTrue(UniformPath.testExecutionRoot().isTestExecutionPath());
			assertTrue(UniformPath.parse("-execution-unit-/u").isExecutionUnit());
			assertTrue(UniformPath.parse("-test-query-/q").isTestQueryPath());
			assertTrue(UniformPath.parse("-spec-item-/i").isSpecItemPath());
			assertTrue(UniformPath.specItemQueryRoot().isSpecItemQueryPath());
			assertTrue(UniformPath.parse("-issue-query-/q").isIssueQueryPath());
			assertFalse(UniformPath.parse("-non-code-/a").isCodePath());
		}

		@Test
		void ofSegmentsWithType() {
			// The list and varargs forms of ofSegments give the same path, and toString adds the
			// type prefix.
			UniformPath path = UniformPath.ofSegments(EType.SPEC_ITEM, List.of("ALM", "TS-1"));
			assertEquals("-spec-item-/ALM/TS-1", path.toString());
			assertEquals(path, UniformPath.ofSegments(EType.SPEC_ITEM, "ALM", "TS-1"));
			// An empty segment is rejected here too.
			assertThrows(IllegalArgumentException.class, () -> UniformPath.ofSegments("a", ""));
		}

		@Test
		void codeScopePathResolvesToCodePath() {
			// Resolving drops the prefix and the scope name, so "-code-scopes-/scope/a/b" becomes
			// "a/b", and a bare scope becomes the code root.
			assertEquals(UniformPath.parse("a/b"), UniformPath.parse("-code-scopes-/scope/a/b").resolveToCodePath());
			assertEquals(UniformPath.codeRoot(), UniformPath.parse("-code-scopes-/scope").resolveToCodePath());
			UniformPath codePath = UniformPath.parse("a");
			assertEquals(codePath, codePath.resolveToCodePath());
			// A code path resolves to itself, while a test execution path has no code path and
			// throws.
			assertThrows(IllegalStateException.class, () -> UniformPath.testExecutionRoot().resolveToCodePath());
		}

		@Test
		void codePathMovesIntoCodeScope() {
			// asCodeScopePath puts the prefix and the scope name in front of the segments, and
			// getCodeScope reads the scope name back.
			UniformPath scoped = UniformPath.parse("a/b").asCodeScopePath(new CodeScopeName("scope"));
			assertEquals(UniformPath.parse("-code-scopes-/scope/a/b"), scoped);
			assertEquals(Optional.of(new CodeScopeName("scope")), scoped.getCodeScope());
			assertEquals(Optional.empty(), UniformPath.parse("a/b").getCodeScope());
			// Only a path that has a scope segment after the prefix reports a scope.
			assertEquals(Optional.empty(), UniformPath.parse("-code-scopes-").getCodeScope());
		}
	}

	/** Tests navigation and normalisation of relative paths. */
	@Nested
	class Navigation {

		@Test
		void parentAndLastSegment() {
			UniformPath path = UniformPath.parse("-test-execution-/a/b");
			assertEquals(UniformPath.parse("-test-execution-/a"), path.getParent());
			assertEquals("b", path.getLastSegment());
			assertEquals(UniformPath.testExecutionRoot(), path.getParent().getParent());
			// The parent of a root does not exist, so getParent throws.
			assertThrows(IllegalStateException.class, () -> UniformPath.codeRoot().getParent());
		}

		@Test
		void subPathsAreRelative() {
			UniformPath path = UniformPath.parse("-test-execution-/partition/a/b");
			// getSubPath(n) drops the first n segments and yields a relative path with no type
			// prefix, so resolving it against the empty root of the same type rebuilds the path
			// without "partition".
			assertEquals("a/b", path.getSubPath(1).toString());
			assertEquals("partition/a/b", path.getSubPath(0).toString());
			assertEquals(UniformPath.parse("-test-execution-/a/b"),
					UniformPath.ofSegments(path.getType()).resolve(path.getSubPath(1)));
			// getSubPathAfter takes the segments after the named segment, here "a/B.java" after
			// "-src-".
			UniformPath architecturePath = UniformPath.parse("-architectures-/x.architecture/comp/-src-/a/B.java");
			assertEquals(UniformPath.parse("a/B.java"),
					UniformPath.codeRoot().resolve(architecturePath.getSubPathAfter("-src-")));
		}

		@Test
		void resolveNormalisesDotSegments() {
			UniformPath base = UniformPath.parse("a/b");
			// From "a/b", the ".." leaves "a", then c is added, the "." is skipped and d is added,
			// giving "a/c/d".
			assertEquals(UniformPath.parse("a/c/d"), base.resolve(RelativeUniformPath.of("../c/./d")));
			assertEquals(base, base.resolve(RelativeUniformPath.of(".")));
			// Three ".." segments from two segments would climb above the root, so resolve throws.
			assertThrows(IllegalArgumentException.class, () -> base.resolve(RelativeUniformPath.of("../../..")));
			// Resolving against a typed root keeps that type's subclass.
			assertEquals(TestExecutionUniformPath.class,
					TestExecutionUniformPath.ROOT.resolve(RelativeUniformPath.of("x/y")).getClass());
		}

		@Test
		void relativePathsKeepLeadingParentSegments() {
			// The first ".." of "../../b" cancels "a", leaving "..", and the second cannot cancel
			// a "..", so it is kept, giving "../../b".
			RelativeUniformPath relative = RelativeUniformPath.of("../a").resolve(RelativeUniformPath.of("../../b"));
			assertEquals("../../b", relative.toString());
			// Unlike parse, RelativeUniformPath.of tolerates leading, doubled and trailing slashes
			// and drops the empty segments.
			assertEquals("a/b/c", RelativeUniformPath.of("/a//b/").addSuffix("c").toString());
			assertEquals(UniformPath.parse("-test-implementation-/a/T"),
					RelativeUniformPath.of("a").addSuffix("T").resolveAgainstAbsolutePath(
							UniformPath.testImplementationRoot()));
		}
	}

	/** Tests equality, ancestry and ordering. */
	@Nested
	class Comparison {

		@Test
		void equalityNeedsSameTypeAndSegments() {
			// Equal paths built by parse and by ofSegments also share a hash code.
			assertEquals(UniformPath.parse("a/b"), UniformPath.ofSegments("a", "b"));
			assertEquals(UniformPath.parse("a/b").hashCode(), UniformPath.ofSegments("a", "b").hashCode());
			// The same segments under a different type are not equal.
			assertFalse(UniformPath.parse("a").equals(UniformPath.parse("-non-code-/a")));
		}

		@Test
		void ancestryOnlyWithinType() {
			UniformPath parent = UniformPath.parse("a");
			UniformPath child = UniformPath.parse("a/b/c");
			assertTrue(parent.hasDescendant(child));
			assertTrue(child.hasAncestor(parent));
			assertTrue(UniformPath.codeRoot().hasDescendant(child));
			// Ancestry is strict, so a path is not its own descendant.
			assertFalse(parent.hasDescendant(parent));
			// Segment-wise matching means "ab" is not below "a", even though its string starts
			// with "a".
			assertFalse(UniformPath.parse("ab").hasAncestor(parent));
			assertFalse(UniformPath.parse("-non-code-/a/b").hasAncestor(parent));
		}

		@Test
		void orderedByStringForm() {
			// The order follows the string form: "-non-code-/x" comes first because '-' sorts
			// before the letters, then "a/z" before "b".
			List<UniformPath> sorted = List.of(UniformPath.parse("b"), UniformPath.parse("-non-code-/x"),
					UniformPath.parse("a/z")).stream().sorted().toList();
			assertEquals(List.of(UniformPath.parse("-non-code-/x"), UniformPath.parse("a/z"), UniformPath.parse("b")),
					sorted);
		}
	}
}
