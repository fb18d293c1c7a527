package eu.galriro.check.framework.preprocessor.rust;

import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Parses Rust {@code use} declarations with local paths ({@code crate::}, {@code self::},
 * {@code super::}), including nested groups ({@code use crate::m::{a, b as c}}) and globs
 * ({@code use crate::m::*}), into the single names they import, so that imported macros can be
 * resolved.
 */
public class RustUseImportParser {

	/** The path separator. */
	private static final String SEPARATOR = "::";

	/** The registered name of a glob import. */
	private static final String GLOB = "*";

	/** Constructor. */
	private RustUseImportParser() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the token type is a local path prefix ({@code crate}, {@code self} or {@code super}). */
	public static boolean isLocalPathPrefix(ETokenType type) {
		return type == ETokenType.CRATE || type == ETokenType.SELF || type == ETokenType.SUPER;
	}

	/**
	 * Returns the single imports of all {@code use} declarations with a local path in the given
	 * tokens, skipping declarations in ranges replaced by cfg evaluation.
	 */
	public static List<UseImport> findLocalUseImports(List<IToken> tokens,
			List<PreprocessorTokenReplacement> cfgReplacements) {
		List<UseImport> imports = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			i = RustPreprocessor.skipPastCfgReplacements(i, cfgReplacements);
			if (i >= tokens.size()) {
				break;
			}
			if (tokens.get(i).getType() == ETokenType.USE) {
				List<IToken> declaration = collectDeclaration(tokens, i + 1);
				new TreeParser(declaration, imports).parseTree(new ArrayList<>(), 0);
			}
		}
		return imports;
	}

	/** Returns the non-comment tokens from the given index up to the terminating ';' (exclusive). */
	private static List<IToken> collectDeclaration(List<IToken> tokens, int start) {
		List<IToken> declaration = new ArrayList<>();
		for (int i = start; i < tokens.size() && tokens.get(i).getType() != ETokenType.SEMICOLON; i++) {
			if (!RustAttributeUtils.isComment(tokens.get(i))) {
				declaration.add(tokens.get(i));
			}
		}
		return declaration;
	}

	/** Parses the use tree of one declaration. */
	private static final class TreeParser {

		/** The non-comment tokens of the declaration after {@code use}. */
		private final List<IToken> tokens;

		/** The found imports. */
		private final List<UseImport> imports;

		/** Constructor. */
		private TreeParser(List<IToken> tokens, List<UseImport> imports) {
			this.tokens = tokens;
			this.imports = imports;
		}

		/**
		 * Parses the use tree starting at the given index below the given path segments and
		 * returns the index after it.
		 */
		private int parseTree(List<String> segments, int start) {
			int i = start;
			while (i < tokens.size()) {
				String text = tokens.get(i).getText();
				if ("{".equals(text)) {
					return parseGroup(segments, i + 1);
				}
				if (GLOB.equals(text)) {
					addImport(segments, GLOB, GLOB);
					return i + 1;
				}
				if (SEPARATOR.equals(text)) {
					i++;
					continue;
				}
				if (!isWord(tokens.get(i))) {
					return i;
				}
				segments.add(text);
				i++;
				if (i < tokens.size() && SEPARATOR.equals(tokens.get(i).getText())) {
					continue;
				}
				String registeredName = text;
				if (i + 1 < tokens.size() && tokens.get(i).getType() == ETokenType.AS) {
					registeredName = tokens.get(i + 1).getText();
					i += 2;
				}
				segments.remove(segments.size() - 1);
				addImport(segments, text, registeredName);
				return i;
			}
			return i;
		}

		/** Parses the trees of a group after its '{' and returns the index after its '}'. */
		private int parseGroup(List<String> segments, int start) {
			int i = start;
			while (i < tokens.size() && !"}".equals(tokens.get(i).getText())) {
				int end = parseTree(new ArrayList<>(segments), i);
				if (end < tokens.size() && ",".equals(tokens.get(end).getText())) {
					end++;
				} else if (end == i) {
					// unexpected token, skip it
					end++;
				}
				i = end;
			}
			return i + 1;
		}

		/**
		 * Adds the import of the given name below the given module segments if they start with a
		 * local path prefix. Imports of a module itself ({@code self}) and anonymous imports are
		 * skipped.
		 */
		private void addImport(List<String> moduleSegments, String name, String registeredName) {
			if (moduleSegments.isEmpty() || !isLocalPathPrefix(moduleSegments.get(0)) || "self".equals(name)
					|| "_".equals(registeredName)) {
				return;
			}
			String modulePath = null;
			if (moduleSegments.size() > 1) {
				modulePath = String.join(SEPARATOR, moduleSegments.subList(1, moduleSegments.size()));
			}
			imports.add(new UseImport(moduleSegments.get(0), modulePath, name, registeredName));
		}

		/** Returns whether the path segment is a local path prefix. */
		private static boolean isLocalPathPrefix(String segment) {
			return "crate".equals(segment) || "self".equals(segment) || "super".equals(segment);
		}

		/** Returns whether the token is an identifier or keyword usable as path segment. */
		private static boolean isWord(IToken token) {
			return token.getType() == ETokenType.IDENTIFIER || RustUseImportParser.isLocalPathPrefix(token.getType());
		}
	}

	/**
	 * A single name imported by a {@code use} declaration with a local path.
	 *
	 * @param pathPrefix
	 *            the local path prefix: "crate", "self" or "super"
	 * @param modulePath
	 *            the "::"-separated module path between the prefix and the imported name, or null
	 *            if the name is imported directly from the prefix (e.g. {@code use crate::name})
	 * @param resolvedMacroName
	 *            the imported name as defined ("*" for a glob import)
	 * @param registeredName
	 *            the name under which the import is visible: the alias of {@code as}, otherwise
	 *            the imported name ("*" for a glob import)
	 */
	public record UseImport(String pathPrefix, @Nullable String modulePath, String resolvedMacroName,
			String registeredName) {
	}
}
