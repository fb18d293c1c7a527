package com.melnevo.index.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.configuration.LanguageAdjustmentConfiguration;
import com.melnevo.index.findings.clangtidy.ShallowCodeFileRepresentation;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.CompilationCommand;
import com.melnevo.index.resource.CompileCommandIndex;
import com.melnevo.index.resource.CppSystemIncludeDirectories;
import com.melnevo.index.resource.FileIncludeLookup;
import com.melnevo.index.resource.element_details.TargetTripleElementDetail;

import eu.galriro.check.framework.preprocessor.c.IncludeDirective;
import eu.galriro.check.framework.preprocessor.c.MacroDefinition;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Resolves {@code #include} directives in C/C++ source files and collects the corresponding file
 * contents so external analysis tools can analyze a self-contained copy of the current file plus
 * its includes - including transitively and, if needed, <a
 * href="https://en.cppreference.com/w/cpp/preprocessor/include#Header_search">using a heuristic
 * approximation of the compiler's include search logic</a>. Also determines the language
 * arguments and macro definitions needed to analyze a file.
 */
public class CppIncludeHandler {
	private final BasicTokenElementIndex basicTokenElementIndex;
	private final CompileCommandIndex compileCommandIndex;
	private final FileIncludeLookup includeLookup;
	/**
	 * This is a plain HashMap that can be read without a lock in loadIncludeElement. It also
	 * stores null for paths that are missing from the index, which records them as absent.
	 */
	private final Map<String, ShallowCodeFileRepresentation> cachedIncludeContent = new HashMap<>();
	private final ILockProvider lockProvider;
	/**
	 * This is keyed by uniform path, so a path's directives are computed once and reused for as
	 * long as the handler exists.
	 */
	private final ConcurrentHashMap<String, List<IncludeDirective>> includeDirectivesCache = new ConcurrentHashMap<>();

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * When defined empty, these nullability keywords are not passed on as -D arguments. See
	 * getArgumentsFromMacroDefinitions.
	 */
	private static final Set<String> NULL_ATTRIBUTES = Set
			.of("__nullable", "__nonnull", "__null_unspecified", "__nullable_result",
					"_Nullable", "_Nonnull", "_Null_unspecified", "_Nullable_result");

	/** @param basicTokenElementIndex the index providing management of {@link BasicTokenElementInfo}. */
	public CppIncludeHandler(BasicTokenElementIndex basicTokenElementIndex,
			CompileCommandIndex compileCommandIndex,
			FileIncludeLookup includeLookup, ILockProvider lockProvider) {
		this.basicTokenElementIndex = basicTokenElementIndex;
		this.compileCommandIndex = compileCommandIndex;
		this.includeLookup = includeLookup;
		this.lockProvider = lockProvider;
	}

	/**
	 * Determines the relevant {@link IncludeFile}s for the given file element (excluding the file element itself),
	 * following includes transitively. The set {@code seenIncludes} collects the included file names that were
	 * already visited; an include whose name is already in it is skipped, which guards against cycles.
	 */
	public Set<IncludeFile> determineRelevantIncludeFiles(BasicTokenElementInfo element,
			Set<String> seenIncludes, List<String> resolvedIncludeSearchPaths) throws StorageException {
		// The cache entry is filled from the element's own text and language, so the recursive
		// lookup by uniform path below hits the cache.
		cacheIncludeDirectivesFromElement(element);
		ShallowCodeFileRepresentation shallowCodeRepresentation = ShallowCodeFileRepresentation
				.fromBasicTokenElementInfo(element);
		return determineRelevantIncludeFiles(shallowCodeRepresentation, seenIncludes, resolvedIncludeSearchPaths);
	}

	/** Overloaded variant of {@link CppIncludeHandler#determineRelevantIncludeFiles}. */
	private Set<IncludeFile> determineRelevantIncludeFiles(ShallowCodeFileRepresentation element,
			Set<String> seenIncludes, List<String> resolvedIncludeSearchPaths) throws StorageException {
		Set<IncludeFile> relevantFiles = new HashSet<>();

		List<IncludeDirective> includeDirectives = getIncludeDirectivesFromElement(element);
		for (IncludeDirective includeDirective : includeDirectives) {
			// The key is the name as written in the directive, not the resolved path. Two
			// different files included under the same name are therefore followed only once across
			// the whole traversal.
			if (!seenIncludes.add(includeDirective.getIncludedFilePath())) {
				continue;
			}

			Optional<IncludeFile> includeFile = resolveIncludeFile(includeDirective, element.uniformPath(),
					resolvedIncludeSearchPaths, true);
			if (includeFile.isPresent()) {
				String includeUniformPath = includeFile.get().uniformPath;
				ShallowCodeFileRepresentation includeElement = loadIncludeElement(includeUniformPath);

				// Includes that resolve to a path but are missing from the index are left out and
				// not followed.
				if (includeElement != null) {
					relevantFiles.add(includeFile.get());
					relevantFiles.addAll(
							determineRelevantIncludeFiles(includeElement, seenIncludes, resolvedIncludeSearchPaths));
				}
			}
		}

		return relevantFiles;
	}

	/**
	 * If the include directives of {@code element} were cached before, retrieve them by uniform path. Otherwise
	 * create them from the element's tokens and cache them.
	 */
	private List<IncludeDirective> getIncludeDirectivesFromElement(ShallowCodeFileRepresentation element) {
		return includeDirectivesCache.computeIfAbsent(element.uniformPath(),
				k -> IncludeDirective.createFromTokens(getTokens(element)));
	}

	/** Caches all include directives from the element in the list of all include directives. */
	private void cacheIncludeDirectivesFromElement(BasicTokenElementInfo element) {
		includeDirectivesCache.computeIfAbsent(element.getUniformPath(),
				k -> IncludeDirective.createFromTokens(
						ScannerUtils.getTokens(element.getText(), element.getLanguage(), element.getUniformPath())));
	}

	/**
	 * Returns the {@link IncludeFile} for the given {@code includeDirective} at the {@code includingUniformPath}
	 * with the given {@code includeSearchPaths}. If the {@code includeDirective} is an {@code #include_next}
	 * directive, it will be resolved hierarchically if {@code ignoreIncludeNext} is set to false, and ignored
	 * otherwise.
	 */
	@VisibleForTesting
	Optional<IncludeFile> resolveIncludeFile(IncludeDirective includeDirective, String includingUniformPath,
			List<String> includeSearchPaths, boolean ignoreIncludeNext) {
		IncludeDirective finalIncludeDirective = includeDirective;
		if (ignoreIncludeNext && includeDirective.isIncludeNext()) {
			finalIncludeDirective = includeDirective.createCopyIgnoringIncludeNext();
		}

		String includeUniformPath;

		// The standard C lookup is tried first. Only its failure falls back to the heuristic, and
		// only heuristic hits carry an extra include path.
		includeUniformPath = includeLookup.resolveIncludeToUniformPathWithCStandardLookup(finalIncludeDirective,
				includingUniformPath, includeSearchPaths, false).orElse(null);
		if (includeUniformPath != null) {
			return Optional.of(new IncludeFile(includeUniformPath, null));
		}

		includeUniformPath = includeLookup.resolveIncludeToUniformPathWithHeuristic(finalIncludeDirective,
				includingUniformPath).orElse(null);
		if (includeUniformPath != null) {
			return Optional.of(new IncludeFile(includeUniformPath,
					determineNecessaryIncludePath(finalIncludeDirective.getIncludedFilePath(), includeUniformPath)));
		}
		return Optional.empty();
	}

	private static String determineNecessaryIncludePath(String includedName, String actualIncludedFilePath) {
		// This computes the prefix to put on the search path. For example, with "sub/x.h" found at
		// "lib/inc/sub/x.h", the result is "lib/inc/". If the suffix does not match, the parent
		// directory of the found file is used.
		String cleanIncludedName = UniformPathUtils.cleanPath(includedName);
		if (actualIncludedFilePath.endsWith(cleanIncludedName)) {
			return StringUtils.stripSuffix(actualIncludedFilePath, cleanIncludedName);
		}
		return UniformPathUtils.getParentPath(actualIncludedFilePath);
	}

	/** Scans the tokens of the given element. */
	private static List<IToken> getTokens(ShallowCodeFileRepresentation element) {
		return ScannerUtils.getTokens(element.textContent(), element.language(), element.uniformPath());
	}

	/** Loads the {@link ShallowCodeFileRepresentation} for a given {@code includeUniformPath} from the index. */
	ShallowCodeFileRepresentation loadIncludeElement(String includeUniformPath) throws StorageException {
		// This is the fast path without a lock. Null is returned both on a miss and for a cached
		// absent path, so both of those cases go on to take the lock.
		ShallowCodeFileRepresentation includeElement = cachedIncludeContent.get(includeUniformPath);
		if (includeElement != null) {
			return includeElement;
		}

		Lock lock = lockProvider.obtainLock(includeUniformPath);
		lock.lock();
		try {
			// The check is repeated under the lock because another thread may have loaded the same
			// path while this one was waiting.
			includeElement = cachedIncludeContent.get(includeUniformPath);
			if (includeElement != null) {
				return includeElement;
			}

			BasicTokenElementInfo includedElement = basicTokenElementIndex.getTokenElement(includeUniformPath);
			if (includedElement != null) {
				includeElement = ShallowCodeFileRepresentation.fromBasicTokenElementInfo(includedElement);
			}

			// Cache inside the lock so that the check at the beginning of the lock sees the loaded element.
			cachedIncludeContent.put(includeUniformPath, includeElement);
			return includeElement;
		} finally {
			lock.unlock();
		}
	}

	/** Determines all compiler flags (including the compiler name, -x &lt;language&gt;, etc.) needed to analyze the given file. */
	public List<String> determineCompilerCommands(BasicTokenElementInfo element, Set<IncludeFile> relevantIncludeFiles,
			CppTranslationUnitInputs inputs, List<MacroDefinition> macros) throws StorageException {
		List<String> localCompilerArguments = new ArrayList<>();
		String uniformPath = element.getUniformPath();

		// Only one command is used even if several exist for the path. If there are none, the
		// default command applies.
		CompilationCommand compilationCommand = compileCommandIndex.getCommands(List.of(uniformPath))
				.stream().filter(Objects::nonNull)
				.findAny()
				.orElse(CompilationCommand.getDefaultCompilationCommand());
		localCompilerArguments.add(compilationCommand.getCompilerCommand());
		localCompilerArguments.addAll(compilationCommand.getOtherOptions());

		// The target triple is added before the language and include arguments. It is skipped if
		// the compile command already sets a target.
		addTargetTripleIfMissing(localCompilerArguments, inputs.targetTripleDetail(), uniformPath);

		getLanguageArgument(element).ifPresent(localCompilerArguments::addLast);
		localCompilerArguments.addAll(inputs.buildExternalToolIncludePathOptions());
		localCompilerArguments.addAll(getArgumentsFromMacroDefinitions(macros));

		Set<String> heuristicResolutionIncludePaths = new HashSet<>();
		for (IncludeFile includeFile : relevantIncludeFiles) {
			if (includeFile.requiredIncludePathForHeuristicInclude != null) {
				heuristicResolutionIncludePaths.add(includeFile.requiredIncludePathForHeuristicInclude);
			}
		}
		for (String heuristicResolutionIncludePath : heuristicResolutionIncludePaths) {
			// For example, a required path "lib/inc/" becomes "-I./lib/inc/", which is relative to
			// the directory holding the copied files.
			String additionalIncludePath = "-I." + UniformPathUtils.SEPARATOR + heuristicResolutionIncludePath;
			// This avoids duplicates with arguments that already came from the compile command or
			// the external tool options.
			if (!localCompilerArguments.contains(additionalIncludePath)) {
				localCompilerArguments.add(additionalIncludePath);
			}
		}

		return localCompilerArguments;
	}

	private static void addTargetTripleIfMissing(List<String> args,
			@Nullable TargetTripleElementDetail targetTripleElementDetail, String uniformPath) {
		String targetTriple = null;
		if (targetTripleElementDetail != null) {
			targetTriple = targetTripleElementDetail.getTargetTriple();
		}

		if (targetTriple != null && !targetTriple.isEmpty()) {
			if (args.stream().anyMatch(arg -> arg.equals("-target") || arg.startsWith("--target="))) {
				LOGGER.warn("Skipping target defined in the profile/code scope, "
								+ "since there's a target argument already defined in the compilation database for uniform path {}",
						uniformPath);
			} else {
				// The triple value is appended exactly as stored, without any flag of its own, so
				// it must already be in the form of a complete argument.
				args.addLast(targetTriple);
			}
		}
	}

	private static Optional<String> getLanguageArgument(BasicTokenElementInfo element) {
		ELanguage detectedLanguage = element.getLanguage();
		if (!detectedLanguage.isCppOrC() && !detectedLanguage.isObjectiveCOrObjectiveCpp()) {
			LOGGER.error("Running cppcheck or clang-tidy "
					+ "on file that is not detected as C/C++/Objective-C/Objective-C++. " + "Uniform path: {}", element.getUniformPath());
			return Optional.empty();
		}
		// The language and flag form a single string here. writeCompilationDb later splits it at
		// whitespace into separate arguments.
		return Optional.of("-x " + detectedLanguage.getReadableName().toLowerCase());
	}

	/**
	 * Returns the compiler arguments for the given {@link MacroDefinition}s. The {@code __cplusplus} macro and
	 * Melnevo assert macros are skipped.
	 */
	private static List<String> getArgumentsFromMacroDefinitions(List<MacroDefinition> macroDefinitions) {
		// A null or empty list gives no arguments.
		if (macroDefinitions == null || macroDefinitions.isEmpty()) {
			return CollectionUtils.emptyList();
		}

		List<String> arguments = new ArrayList<>();
		for (MacroDefinition definition : macroDefinitions) {
			if ("__cplusplus".equals(definition.macroName)
					|| LanguageAdjustmentConfiguration.isMelnevoAssertMacro(definition)) {
				continue;
			}
			// Nullability attributes with an empty replacement list are skipped.
			if (!NULL_ATTRIBUTES.contains(definition.macroName) || !definition.replacementList.isEmpty()) {
				arguments.add(definition.formatAsDCompilerParameter());
			}
		}
		return arguments;
	}

	/** Writes a compilation DB to {@code compilationDatabase}. */
	public static void writeCompilationDb(File directory, File compilationDatabase,
			List<String> compilerCommandAndArguments, String mainFile, Charset encoding) throws IOException {
		JsonNodeFactory factory = new JsonNodeFactory(false);
		ArrayNode jsonRoot = factory.arrayNode();

		ObjectNode fileNode = factory.objectNode();
		jsonRoot.add(fileNode);
		fileNode.set("directory", factory.textNode(directory.getAbsolutePath()));

		ArrayNode argumentsNode = factory.arrayNode();
		for (String argument : compilerCommandAndArguments) {
			// Arguments may contain several space-separated words, such as "-x c++". Each word
			// becomes its own array entry, because the compilation database lists arguments one by
			// one.
			for (String argumentFragment : tokenizeShellArgument(argument)) {
				argumentsNode.add(factory.textNode(argumentFragment));
			}
		}
		// The main file comes last, after all options, and is also repeated in "file".
		argumentsNode.add(factory.textNode(mainFile));
		fileNode.set("arguments", argumentsNode);
		fileNode.set("file", factory.textNode(mainFile));

		FileSystemUtils.writeFile(compilationDatabase.toPath(), jsonRoot.toPrettyString(), encoding);
	}

	/**
	 * Splits a shell argument at whitespace outside of double quotes. The double quotes themselves are removed.
	 */
	@VisibleForTesting
	static List<String> tokenizeShellArgument(String input) {
		List<String> fragments = new ArrayList<>();
		StringBuilder fragment = new StringBuilder();
		boolean insideDoubleQuotes = false;

		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);

			// Quotes only toggle grouping and are dropped. There is no escaping, so a literal
			// quote character cannot be expressed.
			if (c == '"') {
				insideDoubleQuotes = !insideDoubleQuotes;
				continue;
			}

			// Whitespace runs collapse, and leading or trailing whitespace never produces empty
			// fragments. An empty or all-whitespace input returns an empty list.
			if (Character.isWhitespace(c) && !insideDoubleQuotes) {
				if (!fragment.isEmpty()) {
					fragments.add(fragment.toString());
					fragment.setLength(0);
				}
				continue;
			}

			fragment.append(c);
		}

		if (!fragment.isEmpty()) {
			fragments.add(fragment.toString());
		}

		return fragments;
	}

	/**
	 * Determines the compiler arguments defined in the {@link CppSystemIncludeDirectories} for processing later
	 * from the given {@link MetaIndex}.
	 */
	public static CodeScopeAware<List<String>> determineGlobalCompilerIncludeDirArguments(MetaIndex metaIndex,
			Set<CodeScopeName> relevantCodeScopeNames, boolean includeStandardLibraryPaths) throws StorageException {
		CodeScopeAware<List<String>> result = CodeScopeAware.empty();
		CppSystemIncludeDirectories includeDirectoriesByScope = metaIndex.getValue(CppSystemIncludeDirectories.class);

		for (CodeScopeName codeScopeName : relevantCodeScopeNames) {
			List<String> compilerArguments = determineCompilerIncludeDirArgumentsForScope(includeDirectoriesByScope,
					codeScopeName, includeStandardLibraryPaths);
			result.setValue(codeScopeName, compilerArguments);
		}
		return result;
	}

	private static List<String> determineCompilerIncludeDirArgumentsForScope(
			CppSystemIncludeDirectories includeDirectoriesByScope, CodeScopeName codeScopeName,
			boolean includeStandardLibraryPaths) throws StorageException {
		// A scope without configured directories still gets "-I.", so the working directory is
		// always searched.
		if (includeDirectoriesByScope != null && includeDirectoriesByScope.getDirectoriesForAllCodeScopes()
				.contains(codeScopeName)) {
			List<String> systemIncludeDirectories = includeDirectoriesByScope.getDirectoriesForAllCodeScopes()
					.getValue(codeScopeName);
			if (!includeStandardLibraryPaths) {
				// The standard library directories are removed unless they are requested. Their
				// order is kept.
				systemIncludeDirectories = systemIncludeDirectories.stream()
						.filter(Predicate.not(CppSystemIncludeDirectories.DEFAULT_DIRECTORIES::contains)).toList();
			}
			return toCompilerIncludeArguments(systemIncludeDirectories);
		} else {
			return Collections.singletonList("-I.");
		}
	}

	private static List<String> toCompilerIncludeArguments(List<String> directories) {
		List<String> compilerArguments = new ArrayList<>();
		// "-I." always comes first, so the working directory is searched before the configured
		// system directories.
		compilerArguments.add("-I.");

		for (String directory : directories) {
			compilerArguments.add("-I" + directory);
		}
		return compilerArguments;
	}

	/**
	 * Represents an include file that is relevant for the translation unit.
	 *
	 * @param uniformPath                            the uniform path of the include file.
	 * @param requiredIncludePathForHeuristicInclude the include search path (passed to {@code -I}) needed to compile
	 *                                               this file when it was found by the heuristic lookup. This is
	 *                                               {@code null} if no heuristic was applied.
	 */
	@IndexValueClass
	public record IncludeFile(@JsonProperty("uniformPath") String uniformPath,
							  @JsonProperty("requiredIncludePathForHeuristicInclude")
							  @Nullable String requiredIncludePathForHeuristicInclude) implements Serializable {
		@JsonCreator
		public IncludeFile {
		}
	}
}
