/*
 * Holds per-code-scope C/C++ options: directives prepended to main files, system include
 * directories and a target triple. The target triple option is also offered to Rust projects.
 * During project configuration, each scope's directive text is scanned and preprocessed only to
 * log warnings. The target triple is checked for shape, which throws on a bad part count or an
 * empty part and only warns on unrecognized parts. After both checks pass, the include directories
 * are added as a meta index entry. registerQualityIndicators decides which options are shown from
 * the configured languages, and drops the directives value for the scope when no C-preprocessor
 * language is present. A static helper recognizes the special assert macro by matching its
 * replacement list against a fixed token pattern.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.index.resource.CppSystemIncludeDirectories;

import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.preprocessor.c.MacroDefinition;
import eu.galriro.check.framework.preprocessor.c.ParsedMacroProvider;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Contains configuration options that are common for specific languages.
 */
public class LanguageAdjustmentConfiguration extends AnalysisConfigurationBase {

	// ===============================================================================================================
	// C/C++
	// ===============================================================================================================

	/** Option name. */
	public static final String PREDEFINED_PREPROCESSOR_MACROS_OPTION_NAME = "Predefined Preprocessor Macros";

	/** Preprocessor directives that could be defined to be prepended to files. */
	@ConfigExposed(name = PREDEFINED_PREPROCESSOR_MACROS_OPTION_NAME, description =
			"Preprocessor directives that are inserted at the beginning of each file when that file is the main file " +
					"(i.e., it is not inserted when the file is included somewhere else). This option is typically " +
					"used to define macros that would be given to the compiler in a normal build step. This field can " +
					"contain any C code, but we process only preprocessor directives " +
					"(#define, #undef, #if, #include, ...). Include directives are resolved relative to each source file.",
			multilineText = true)
	public CodeScopeAware<String> prependDirectivesTextByCodeScope =
			CodeScopeAware.defaultCodeScopeWithValue("");

	/**
	 * Finds a macro replacement list that matches the following pattern. Macros in directive files are not evaluated
	 * normally, so we need to check the replacement list directly to recognize the special "assert" macro.
	 */
	private static final TokenPattern ASSERT_MACRO_REPLACEMENT_LIST_MATCHER = new TokenPattern().beginningOfStream()
			.sequence(ETokenType.DO, ETokenType.LBRACE, ETokenType.IF, ETokenType.LPAREN, ETokenType.NOT,
					ETokenType.LPAREN, TokenPattern.text("x"), ETokenType.RPAREN, ETokenType.RPAREN,
					ETokenType.LBRACE, TokenPattern.text("exit"), ETokenType.LPAREN, TokenPattern.text("127"),
					ETokenType.RPAREN, ETokenType.SEMICOLON, ETokenType.RBRACE, ETokenType.RBRACE, ETokenType.WHILE,
					ETokenType.LPAREN, TokenPattern.text("0"), ETokenType.RPAREN).endOfStream();

	/**
	 * Checks if the given macro definition is considered by Melnevo to be the special "assert" macro, i.e. a function
	 * macro named "assert" with the single parameter "x" whose replacement list matches the expected pattern.
	 */
	public static boolean isMelnevoAssertMacro(MacroDefinition definition) {
		// The cheap structural checks run before any token matching. A non-function macro, a
		// different name, or a parameter list other than exactly ["x"] rejects the definition. For
		// example, assert(y) or assert(x, msg) returns false here.
		if (!definition.isFunctionMacro || !definition.macroName.equals("assert")
				|| definition.parameterNames.size() != 1 || !definition.parameterNames.getFirst().equals("x")) {
			return false;
		}
		// The pattern is anchored at both the beginning and the end of the stream, so the
		// replacement list must be exactly do { if (!(x)) { exit(127); } } while (0) with no extra
		// tokens. A null match means the list differs.
		TokenPatternMatch match = ASSERT_MACRO_REPLACEMENT_LIST_MATCHER.matchFully(definition.replacementList);
		return match != null;
	}

	/** Option name. */
	public static final String SYSTEM_INCLUDE_DIRECTORIES_OPTION_NAME = "System Include Directories";

	/** Path to system include directories containing system-specific header files. */
	@ConfigExposed(name = SYSTEM_INCLUDE_DIRECTORIES_OPTION_NAME, description =
			"Include directories for system headers, one per line.", multilineText = true)
	public CodeScopeAware<String> systemIncludeDirectoriesByCodeScope =
			CodeScopeAware.defaultCodeScopeWithValue(CppSystemIncludeDirectories.DEFAULT_DIRECTORIES);

	/** Option name. */
	public static final String TARGET_TRIPLE_OPTION_NAME = "Target Triple";

	/** Target triple for which the project will be compiled. */
	@ConfigExposed(name = TARGET_TRIPLE_OPTION_NAME, description =
			"Target triple that should be in the canonical form of architecture-vendor-os (most common) or " +
					"architecture-vendor-os-environment or architecture-vendor-os-environment-format (least common). " +
					"For example, arm64-apple-ios, x86-pc-win32, x86_64-unknown-linux-gnu. " +
					"For Rust projects, the 'Rust cfg flags for this target' link shows the cfg flags that will be " +
					"applied for the specified target.", multilineText = false, previewUrlTemplate =
			"/api/rust/target-cfg?target={value}")
	public CodeScopeAware<String> targetTripleByCodeScope =
			CodeScopeAware.defaultCodeScopeWithValue("x86_64-unknown-linux-gnu");

	/**
	 * Both validations run before the meta index entry is added. If either one throws a
	 * ProjectConfigurationException, for an invalid triple or for directives in a scope without a
	 * C-family language, the include directories are never registered. Directive parse errors only
	 * produce warnings and do not stop configuration.
	 */
	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		validateCppDefinedDirectives(proxy);
		validateTargetTriple(proxy);
		// The entry receives the whole code-scope-aware value, not the directories of a single
		// scope.
		proxy.addMetaIndexEntry(new CppSystemIncludeDirectories(systemIncludeDirectoriesByCodeScope));
	}

	/**
	 * A scope is skipped when it has no directives value, an empty text, or an empty language set.
	 * Only the remaining scopes are scanned. A value removed in registerQualityIndicators makes
	 * contains() false, so that scope is skipped here as well.
	 */
	private void validateCppDefinedDirectives(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		for (CodeScope codeScope : proxy.getCodeScopes()) {
			if (!prependDirectivesTextByCodeScope.contains(codeScope.getName())) {
				continue;
			}

			String prependDirectivesText = prependDirectivesTextByCodeScope.getValue(codeScope.getName());

			if (StringUtils.isEmpty(prependDirectivesText)) {
				continue;
			}

			// An empty set, not null, marks a scope without languages. A non-empty set without any
			// C-family language still reaches determineLanguageForDefaultDirectives and makes it
			// throw. For example, a Java-only scope with non-empty directives fails configuration.
			@NonNull
			Set<ELanguage> languagesInCurrentCodeScope = proxy.getConfiguredLanguages().getValue(codeScope.getName());

			if (languagesInCurrentCodeScope.isEmpty()) {
				continue;
			}

			// Prepend directives do not contain file specifiers, so a C/C++-like language
			// has to be chosen for scanning them.

			ELanguage directivesLanguage =
					determineLanguageForDefaultDirectives(languagesInCurrentCodeScope, proxy.getPublicIds().get(0));

			// parsing errors are only logged as warnings and do not prevent the project from being configured
			readDefaultMacroDefines(prependDirectivesText, directivesLanguage);
		}
	}

	/**
	 * This uses the same skip rules as the directive validation: no value, an empty triple, or no
	 * configured languages. Each remaining scope's triple is checked on its own, so one bad scope
	 * stops the whole configuration.
	 */
	private void validateTargetTriple(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		for (CodeScope codeScope : proxy.getCodeScopes()) {
			if (!targetTripleByCodeScope.contains(codeScope.getName())) {
				continue;
			}

			String targetTriple = targetTripleByCodeScope.getValue(codeScope.getName());

			if (StringUtils.isEmpty(targetTriple)) {
				continue;
			}

			@NonNull
			Set<ELanguage> languagesInCurrentCodeScope = proxy.getConfiguredLanguages().getValue(codeScope.getName());

			if (languagesInCurrentCodeScope.isEmpty()) {
				continue;
			}

			checkTargetTripleContent(targetTriple);
		}
	}

	/**
	 * An empty triple is accepted, so the field can be left blank. Otherwise the part count of 3
	 * to 5 is enforced first, then every part must be non-empty, and then each part is looked up
	 * in its component enum. For example, "x86_64--linux" splits into ["x86_64", "", "linux"].
	 * That passes the count check but throws at index 1.
	 */
	private static void checkTargetTripleContent(String targetTriple) throws ProjectConfigurationException {
		if (StringUtils.isEmpty(targetTriple)) {
			return;
		}

		// split with -1 to keep empty trailing strings,
		// target triple should minimally have 3 parts: architecture-vendor-os
		String[] targetTripleParts = checkLengthAndGetTripleParts(targetTriple);

		for (int i = 0; i < targetTripleParts.length; i++) {
			String part = targetTripleParts[i];
			if (StringUtils.isEmpty(part)) {
				throw new ProjectConfigurationException(
						"Invalid format for target triple: " + targetTriple + ". Target triple should have at least " +
								"three parts in the canonical form of <architecture>-<vendor>-<os>. Replace empty parts " +
								"with 'unknown', for example, x86_64-unknown-linux.");
			}

			// The position selects the parser: 0 architecture, 1 vendor, 2 operating system, 3
			// environment, 4 object format. No default branch is needed because
			// checkLengthAndGetTripleParts caps the length at 5.
			switch (i) {
				case 0:
					// An unrecognized value only logs a warning with the full triple. Validation
					// continues and the method does not throw.
					if (TargetTriple.Architecture.fromString(part) == TargetTriple.Architecture.UNKNOWN) {
						LogManager.getLogger()
								.warn("Architecture will be mapped to unknown in target triple: {}", targetTriple);
					}
					break;
				case 1:
					if (TargetTriple.Vendor.fromString(part) == TargetTriple.Vendor.UNKNOWN) {
						LogManager.getLogger()
								.warn("Vendor will be mapped to unknown in target triple: {}", targetTriple);
					}
					break;
				case 2:
					if (TargetTriple.OperatingSystem.fromString(part) == TargetTriple.OperatingSystem.UNKNOWN) {
						LogManager.getLogger()
								.warn("Operating system will be mapped to unknown in target triple: {}", targetTriple);
					}
					break;
				case 3:
					if (TargetTriple.Environment.fromString(part) == TargetTriple.Environment.UNKNOWN) {
						LogManager.getLogger()
								.warn("Environment will be mapped to unknown in target triple: {}", targetTriple);
					}
					break;
				case 4:
					if (TargetTriple.ObjectFormat.fromString(part) == TargetTriple.ObjectFormat.UNKNOWN) {
						LogManager.getLogger()
								.warn("Object format will be mapped to unknown in target triple: {}", targetTriple);
					}
					break;
			}
		}
	}

	private static String @NonNull [] checkLengthAndGetTripleParts(@NonNull String targetTriple)
			throws ProjectConfigurationException {
		// The limit of -1 keeps trailing empty strings. "x86_64-unknown-" becomes three parts with
		// an empty last part, and the empty-part check then rejects it with the 'unknown' hint.
		// "a-b-c-" becomes four parts and is rejected, whereas a default split would yield three
		// parts and pass.
		String[] targetTripleParts = targetTriple.split("-", -1);

		// For example, "x86_64-linux" yields two parts and throws.
		if (targetTripleParts.length < 3) {
			throw new ProjectConfigurationException(
					"Invalid format for target triple: " + targetTriple + ". Target triple should be in the canonical " +
							"form of <architecture>-<vendor>-<os>. If architecture can't be determined, leave the " +
							"whole field empty. Vendor and OS can have value \"unknown\" if you can't determine them. " +
							"For instance, arm64-unknown-unknown, but it's not common.");
		}

		// For example, "a-b-c-d-e-f" yields six parts and throws.
		if (targetTripleParts.length > 5) {
			throw new ProjectConfigurationException(
					"Invalid format for target triple: " + targetTriple + ". Target triple is not expected to have " +
							"more than 5 parts.");
		}

		return targetTripleParts;
	}

	/**
	 * Could be any C/C++ language which does not matter.
	 */
	private static ELanguage determineLanguageForDefaultDirectives(
			Set<ELanguage> configuredLanguages, PublicProjectId projectId) throws ProjectConfigurationException {
		// Languages are tried in a fixed priority: Objective-C++, C++, C++/CLI, C, then
		// Objective-C. The first one present wins, so {C, CPP} scans the directives as CPP.
		if (configuredLanguages.contains(ELanguage.OBJECTIVE_CPP)) {
			return ELanguage.OBJECTIVE_CPP;
		}

		if (configuredLanguages.contains(ELanguage.CPP)) {
			return ELanguage.CPP;
		}

		if (configuredLanguages.contains(ELanguage.CPP_MS_CLI)) {
			return ELanguage.CPP_MS_CLI;
		}

		if (configuredLanguages.contains(ELanguage.C)) {
			return ELanguage.C;
		}

		if (configuredLanguages.contains(ELanguage.OBJECTIVE_C)) {
			return ELanguage.OBJECTIVE_C;
		}

		// This is reached when the set holds none of the five languages, such as a set containing
		// only Java. The project id in the message is the first of the proxy's public ids.
		throw new ProjectConfigurationException(
				"Found default preprocessor directives in AnalysisProfile without C/C++-like language. " +
						"Project: " + projectId);
	}

	/**
	 * The directives are scanned with the chosen language and run through a new CPreprocessor
	 * backed by a fresh ParsedMacroProvider. The computed replacements are used only to find
	 * errors and are not kept. The file name "defaultDefines.h" serves only as the translation
	 * unit name for this pass.
	 */
	private static void readDefaultMacroDefines(String prependDirectives, ELanguage directivesLanguage) {
		List<IToken> directiveTokens =
				ScannerUtils.getTokens(prependDirectives, directivesLanguage, "default defines (analysis profile)");
		List<PreprocessorTokenReplacement> replacementList =
				new CPreprocessor(new ParsedMacroProvider(), true, true).computeReplacementsForTranslationUnit(
						"defaultDefines.h", directiveTokens);

		for (PreprocessorTokenReplacement replacement : replacementList) {
			// originalTokensStartIndex points back into directiveTokens, which provides the
			// directive type and its line number. Errors on #include directives are not logged,
			// because includes are resolved relative to each source file and cannot be resolved
			// here.
			if (replacement.errorMessage != null &&
					directiveTokens.get(replacement.originalTokensStartIndex).getType() !=
							ETokenType.PREPROCESSOR_INCLUDE) {
				LogManager.getLogger().warn("Could not process directive in line " +
						directiveTokens.get(replacement.originalTokensStartIndex).getLineNumber() +
						" (could be caused by an include that is not resolved at this time): " +
						replacement.errorMessage);
			}
		}
	}

	/**
	 * autoExpose and registerConfiguration run for every language set. Only the option
	 * registration depends on the languages: C-preprocessor languages get all three options, and
	 * Rust alone gets only the target triple.
	 */
	@Override
	public void registerQualityIndicators(
			ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		autoExpose(template.getCodeScope());

		template.registerConfiguration(this);

		Set<ELanguage> cPreprocessorLanguages = CPreprocessingUtils.C_PREPROCESSOR_LANGUAGES;

		boolean hasCPreprocessorLanguage = languages.stream().anyMatch(cPreprocessorLanguages::contains);

		// hide options based on configured languages
		if (hasCPreprocessorLanguage) {
			template.registerGlobalOptionCodeScopeAware(
					getOptionForField("prependDirectivesTextByCodeScope", template.getCodeScope()));

			template.registerGlobalOptionCodeScopeAware(
					getOptionForField("systemIncludeDirectoriesByCodeScope", template.getCodeScope()));

			template.registerGlobalOptionCodeScopeAware(
					getOptionForField("targetTripleByCodeScope", template.getCodeScope()));
		} else {
			// Removing the value for this scope makes validateCppDefinedDirectives skip it later.
			// The include-directory and target-triple values are left in place.
			prependDirectivesTextByCodeScope.removeValue(template.getCodeScope());
		}

		// Rust projects also support configuring target triples.
		if (!hasCPreprocessorLanguage && languages.contains(ELanguage.RUST)) {
			// The !hasCPreprocessorLanguage guard stops the triple option from being registered
			// twice for projects with both Rust and a C-family language, since the first branch
			// already registered it.
			template.registerGlobalOptionCodeScopeAware(
					getOptionForField("targetTripleByCodeScope", template.getCodeScope()));
		}
	}
}
