package com.melnevo.index.resource.preprocessor;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.melnevo.index.resource.CompilationCommand;
import com.melnevo.index.resource.element_details.IncludeSearchPathEntry;
import com.melnevo.index.resource.preprocessor.CppCodeScopePreprocessorInputsIndex.CppCodeScopePreprocessorInputs;

import eu.galriro.check.framework.preprocessor.c.IncludeDirectiveMatcher;
import eu.galriro.check.framework.preprocessor.c.MacroDefinition;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * Builds the "##initial defines" synthetic preprocession input from the per-file analysis profile
 * markers (defaultDefines + platformSpecificDefines) plus optional per-file compilation-command
 * macros.
 */
public class InitialDefinesBuilder {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Cache for profile marker macros keyed by ({@link ELanguage}, defaultDefines,
	 * platformSpecificDefines). Only contains
	 * entries for path-independent text - see {@link #KNOWN_PATH_DEPENDENT_TEXTS}.
	 *
	 * Size-bounded.
	 */
	private static final Cache<PrependTextKey, ProfileMacros> PROFILE_MACRO_CACHE = Caffeine.newBuilder()
			.maximumSize(100)
			.build();

	/**
	 * (defaultDefines, platformSpecificDefines) pairs that have been observed to be path-dependent (use <code>#include</code>,
	 * <code>__has_include</code> or <code>__MELNEVO_FILE_MATCHES</code>), so they are not scanned and checked again.
	 *
	 * Once an entry is added, that pair stays "path-dependent" forever in this set.
	 */
	private static final Set<PathDependenceKey> KNOWN_PATH_DEPENDENT_TEXTS = ConcurrentHashMap.newKeySet();

	/** Matches any {@code #<ident>define} directive. */
	private static final Pattern MACRO_DEFINITION_DIRECTIVE_PATTERN = Pattern.compile("^\\s*#\\s*\\w*define\\b");

	/** Matches a call of {@code __has_include}. */
	private static final Pattern HAS_INCLUDE_CALL_PATTERN = Pattern.compile("\\b__has_include\\s*\\(");

	/** Matches a call of {@code __MELNEVO_FILE_MATCHES}. */
	private static final Pattern FILE_MATCHES_CALL_PATTERN = Pattern.compile("\\b__TEAMSCALE_FILE_MATCHES\\s*\\(");

	/**
	 * Uniform path to use when preprocessing the profile macros on a synthetic initial-defines file.
	 */
	private static final String SYNTHETIC_UNIFORM_PATH = "<initial-defines-cache>";

	/**
	 * Location given to synthetic macros produced for compile-command arguments, so consumers that render diagnostics can attribute them sensibly.
	 */
	private static final TextRegionLocation COMPILE_COMMAND_DEFINE_LOCATION = new TextRegionLocation("##compilation database compile command argument##", 0, 0, 1, 1);

	private final TokenPreprocessor preprocessor;

	/**
	 * Builds the language-specific structured definitions from a file's compile command (if any). Resolves conflicts last-wins: a later {@code -D} overrides an earlier one of the
	 * same name, or an earlier {@code -U}; a later {@code -U} overrides an earlier {@code -D}. Since only the final state is returned, both {@code -D}s removed by a later
	 * {@code -U} and conflicting duplicate {@code -D}s collapse to a single entry.
	 */
	public static CompileCommandMacros buildCompileCommandMacros(ELanguage language, CompilationCommand compilationCommand) {
		// A file without a compile command contributes no defines or undefines; the shared empty
		// instance is returned.
		if (compilationCommand == null) {
			return CompileCommandMacros.empty();
		}
		// LinkedHashMap keyed by macro name so the order of first appearance is kept
		// and re-defines overwrite the definition in place.
		LinkedHashMap<String, MacroDefinition> definedByName = new LinkedHashMap<>();
		LinkedHashSet<String> currentlyUndefined = new LinkedHashSet<>();

		for (String definition : compilationCommand.getDefinitions()) {
			// Undefine is checked first, so an argument starting with "-U" or "/U" is never parsed
			// as a define; anything with neither prefix is ignored.
			if (isUndefineArgument(definition)) {
				// Drops the two-character prefix, so "-UFOO" yields the name "FOO"; an attached
				// space or value stays part of the name.
				String name = definition.substring(2);
				definedByName.remove(name);
				currentlyUndefined.add(name);
				continue;
			}
			if (!isDefineArgument(definition)) {
				continue;
			}

			// Names are compared after parsing, so "-DX" and "-DX=2" share the key X and the later
			// one wins.
			MacroDefinition macro = parseDefineArgument(definition.substring(2), language);
			definedByName.put(macro.macroName, macro);
			currentlyUndefined.remove(macro.macroName);
		}

		// Copies are returned so later changes to the builder's maps cannot reach the result.
		return new CompileCommandMacros(new ArrayList<>(definedByName.values()), new ArrayList<>(currentlyUndefined));
	}

	/**
	 * Token preprocessor used to resolve the profile's macros into real {@link MacroDefinition}s.
	 */
	@FunctionalInterface
	public interface TokenPreprocessor {
		/**
		 * Runs the preprocessor over the given tokens and returns the generated macro
		 * definitions.
		 *
		 * @param uniformPath   uniform path of the unit being preprocessed
		 * @param includePath   include path used to resolve includes
		 * @param scannedTokens tokens scanned from the synthetic concatenated prepend text
		 */
		List<MacroDefinition> preprocess(String uniformPath, List<String> includePath, List<IToken> scannedTokens);
	}

	/**
	 * @param preprocessor preprocessor used to extract profile markers. Must not be {@code null}.
	 */
	public InitialDefinesBuilder(TokenPreprocessor preprocessor) {
		this.preprocessor = Objects.requireNonNull(preprocessor);
	}

	/**
	 * Precomputes and caches the per-(language, prepend-text) entry that {@link #buildCodeScopePreprocessorInputs} would otherwise compute on demand. No-op if
	 * the entry is already cached or the text is known to be path-dependent.
	 */
	public void precomputeFor(ELanguage language, String userDefinesText, String platformDefinesText) {
		PathDependenceKey pathKey = new PathDependenceKey(userDefinesText, platformDefinesText);
		if (KNOWN_PATH_DEPENDENT_TEXTS.contains(pathKey)) {
			return;
		}

		PrependTextKey key = new PrependTextKey(language, userDefinesText, platformDefinesText);
		// A concurrent caller may compute and put the same entry in between; both results come
		// from the same tokens, so the later put only replaces an equal-content value.
		if (PROFILE_MACRO_CACHE.getIfPresent(key) != null) {
			return;
		}

		List<IToken> scannedTokens = scanPrependTokens(language, userDefinesText, platformDefinesText);
		// Path-dependent text is recorded without the language, so one detection in any language
		// skips scanning for every language with the same two texts.
		if (isPathDependent(scannedTokens)) {
			KNOWN_PATH_DEPENDENT_TEXTS.add(pathKey);
			return;
		}

		LOGGER.debug("Caching profile macros for language={} ({} tokens)", language, scannedTokens.size());
		// The synthetic path and empty include path are only valid because the text was just shown
		// not to depend on the file path or on includes.
		PROFILE_MACRO_CACHE.put(key, preprocessAndPartition(SYNTHETIC_UNIFORM_PATH, List.of(), scannedTokens));
	}

	/**
	 * Builds the language-specific preprocessor inputs (parsed profile-marker macros plus system include
	 * paths) from the prepend-text components. Cheap when the entry is already cached;
	 * otherwise scans + preprocesses the synthetic input inline. Returns empty profile lists and marks
	 * the inputs as path-dependent if the text is path-dependent.
	 */
	public CppCodeScopePreprocessorInputs buildCodeScopePreprocessorInputs(
			ELanguage language,
			String userDefinesText,
			String platformDefinesText,
			List<IncludeSearchPathEntry> systemIncludePaths) {
		PrependTextKey key = new PrependTextKey(language, userDefinesText, platformDefinesText);

		ProfileMacros cached = PROFILE_MACRO_CACHE.getIfPresent(key);
		// A hit is always path-independent, since only path-independent results are ever put into
		// the cache.
		if (cached != null) {
			return new CppCodeScopePreprocessorInputs(
					cached.profileUserDefines(),
					cached.profileTargetTripleDefines(),
					systemIncludePaths,
					false);
		}

		// Cache miss - either the entry was not precomputed, was evicted, or
		// the text is path-dependent.
		PathDependenceKey pathKey = new PathDependenceKey(userDefinesText, platformDefinesText);
		if (KNOWN_PATH_DEPENDENT_TEXTS.contains(pathKey)) {
			// Empty profile lists with the flag set tell callers to preprocess each file
			// themselves through buildPathDependentProfileDefinesOverride.
			return new CppCodeScopePreprocessorInputs(List.of(), List.of(), systemIncludePaths, true);
		}

		List<IToken> scannedTokens = scanPrependTokens(language, userDefinesText, platformDefinesText);
		if (isPathDependent(scannedTokens)) {
			KNOWN_PATH_DEPENDENT_TEXTS.add(pathKey);
			return new CppCodeScopePreprocessorInputs(List.of(), List.of(), systemIncludePaths, true);
		}

		// Compute and store in cache.
		ProfileMacros macros = preprocessAndPartition(SYNTHETIC_UNIFORM_PATH, List.of(), scannedTokens);
		// Eviction only costs a rescan; an entry is never stale because the key holds the full
		// input texts.
		PROFILE_MACRO_CACHE.put(key, macros);
		return new CppCodeScopePreprocessorInputs(
				macros.profileUserDefines(),
				macros.profileTargetTripleDefines(),
				systemIncludePaths,
				false);
	}

	/**
	 * Preprocesses the profile defines for an individual path and include path, as needed
	 * when the profile defines are path-dependent.
	 */
	public List<MacroDefinition> buildPathDependentProfileDefinesOverride(
			ELanguage language,
			String uniformPath,
			List<String> includePath,
			String userDefinesText,
			String platformDefinesText) {
		List<IToken> scannedTokens = scanPrependTokens(language, userDefinesText, platformDefinesText);
		// Unlike the cached path, no partition by origin is done here; the caller gets every
		// produced macro in one list.
		return preprocessor.preprocess(uniformPath, includePath, scannedTokens);
	}

	private ProfileMacros preprocessAndPartition(String uniformPath, List<String> includePath, List<IToken> scannedTokens) {
		List<MacroDefinition> all = preprocessor.preprocess(uniformPath, includePath, scannedTokens);
		List<MacroDefinition> userDefines = new ArrayList<>();
		List<MacroDefinition> targetTripleDefines = new ArrayList<>();
		for (MacroDefinition macro : all) {
			String origin = macro.macroDeclarationLocation.getUniformPath();
			// This string must match the origin id passed to scanWithOrigin for platform text; if
			// the two differ, every macro lands in the user list.
			if ("platform specific defines".equals(origin)) {
				targetTripleDefines.add(macro);
			} else {
				userDefines.add(macro);
			}
		}
		return new ProfileMacros(userDefines, targetTripleDefines);
	}

	/**
	 * @return a {@link MacroDefinition} for one {@code -D} argument (given without prefix), with the macro name and the value split apart at the first {@code =}.
	 */
	private static MacroDefinition parseDefineArgument(String defineWithoutPrefix, ELanguage language) {
		int firstEqualsIndex = defineWithoutPrefix.indexOf('=');

		String defineText;
		if (firstEqualsIndex != -1) {
			// Splits at the first "=" only, so "A=B=C" becomes "A B=C", meaning macro A with value
			// "B=C"; "A=" becomes "A " with an empty value.
			defineText = defineWithoutPrefix.substring(0, firstEqualsIndex) + " " + defineWithoutPrefix.substring(firstEqualsIndex + 1);
		} else {
			// A define without explicit value gets the value 1.
			defineText = defineWithoutPrefix + " 1";
		}

		return MacroDefinition.parseMacroDefinition(defineText, COMPILE_COMMAND_DEFINE_LOCATION, language);
	}

	/**
	 * Concatenates platform-specific + default macro text into a token list with origin markers set (so the preprocessor knows which tokens come from "platform specific defines"
	 * vs "default defines"). Default macros come last so the user's defaults override platform specific defaults.
	 *
	 * <p>
	 * Returns an empty list if both inputs scan to no tokens.
	 */
	private static List<IToken> scanPrependTokens(ELanguage language, String userDefinesText, String platformDefinesText) {
		List<IToken> platformTokens = scanWithOrigin(language, platformDefinesText,
				"platform specific defines");
		List<IToken> userTokens = scanWithOrigin(language, userDefinesText,
				"default defines (analysis profile)");
		if (platformTokens.isEmpty()) {
			// Returns the scanned list itself and skips copying when one side is empty.
			return userTokens;
		}
		if (userTokens.isEmpty()) {
			return platformTokens;
		}
		List<IToken> combined = new ArrayList<>(platformTokens.size() + userTokens.size());
		// Platform tokens go first so later user definitions of the same name replace them during
		// preprocessing.
		combined.addAll(platformTokens);
		combined.addAll(userTokens);
		return combined;
	}

	private static List<IToken> scanWithOrigin(ELanguage language, String text, String originId) {
		// Empty text gives no tokens without calling the scanner; null text is rejected earlier by
		// the key constructors.
		if (text.isEmpty()) {
			return Collections.emptyList();
		}
		return ScannerUtils.getTokens(text, language, originId);
	}

	/**
	 * Returns {@code true} if preprocessing the given prepend text would produce a path-dependent profile table. Detected via
	 * {@code #include} (token-based), {@code __has_include(...)} (regex), and {@code __MELNEVO_FILE_MATCHES(...)} (regex); macro definition directives are skipped.
	 * Path-dependent text cannot be cached as a single shared entry - every distinct file path may resolve these macros differently - so callers must preprocess each file
	 * with its own uniform path instead.
	 */
	static boolean isPathDependent(List<IToken> tokens) {
		for (IToken token : tokens) {
			String text = token.getText();
			// Skipping define lines means a macro whose body merely mentions __has_include or
			// __MELNEVO_FILE_MATCHES does not count; only a use outside a definition does.
			if (MACRO_DEFINITION_DIRECTIVE_PATTERN.matcher(text).find()) {
				continue;
			}
			// The checks run per token, so a call is only found when its name and opening
			// parenthesis lie within one token's text.
			if (new IncludeDirectiveMatcher(token).match()
					|| HAS_INCLUDE_CALL_PATTERN.matcher(text).find()
					|| FILE_MATCHES_CALL_PATTERN.matcher(text).find()) {
				return true;
			}
		}
		return false;
	}

	private static boolean isDefineArgument(String definition) {
		return definition.startsWith("-D") || definition.startsWith("/D");
	}

	private static boolean isUndefineArgument(String definition) {
		return definition.startsWith("-U") || definition.startsWith("/U");
	}

	/**
	 * Cache key for the {@link #PROFILE_MACRO_CACHE}.
	 */
	private record PrependTextKey(ELanguage language, String userDefinesText, String platformDefinesText) {
		PrependTextKey {
			Objects.requireNonNull(language);
			Objects.requireNonNull(userDefinesText);
			Objects.requireNonNull(platformDefinesText);
		}
	}

	/**
	 * Key for {@link #KNOWN_PATH_DEPENDENT_TEXTS}; it does not include the language.
	 */
	private record PathDependenceKey(String userDefinesText, String platformDefinesText) {
		PathDependenceKey {
			Objects.requireNonNull(userDefinesText);
			Objects.requireNonNull(platformDefinesText);
		}
	}

	/**
	 * The two halves of a path-independent profile macro result, partitioned by their defining origin.
	 */
	private record ProfileMacros(
			List<MacroDefinition> profileUserDefines,
			List<MacroDefinition> profileTargetTripleDefines) {
	}

	/**
	 * The {@code -D}/{@code -U} arguments of a compile command already converted to a preprocessor-friendly form. Each macro name appears at most once;
	 * a {@code -U} is kept even if no matching {@code -D} precedes it.
	 *
	 * @param defines the definitions in order of first appearance, as {@link MacroDefinition}s
	 *
	 * @param undefines the undefined macro names, in order
	 */
	public record CompileCommandMacros(List<MacroDefinition> defines, List<String> undefines) {
		private static final CompileCommandMacros EMPTY = new CompileCommandMacros(List.of(), List.of());

		static CompileCommandMacros empty() {
			return EMPTY;
		}
	}
}
