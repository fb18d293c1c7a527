package com.melnevo.index.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.log.parse.EParseLogOrigin;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.CompilationCommand;
import com.melnevo.index.resource.CompileCommandIndex;
import com.melnevo.index.resource.CppSystemIncludeDirectories;
import com.melnevo.index.resource.FileIncludeLookup;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.IncludePathDetail;
import com.melnevo.index.resource.element_details.InitialMacroDefinitionsDetail;

import eu.galriro.check.framework.preprocessor.c.IncludeDirective;
import eu.galriro.check.framework.preprocessor.c.MacroDefinition;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.util.ParseLogMessage;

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

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Handles logic concerning includes.<br>
 * Input for this class is a {@link BasicTokenElementInfo}, which may have
 * {@link IncludeDirective}s. The included files are resolved and their content is
 * loaded from the token element indexes.
 */
public class CppIncludeHandler {

	/**
	 * Source of TokenElementInfo for all C and C++ files.
	 */
	private final TokenElementIndexCache tokenElementIndexCache;

	private final BasicTokenElementIndex basicTokenElementIndex;

	private final CompileCommandIndex compileCommandIndex;

	private final FileIncludeLookup includeLookup;

	/**
	 * Cache of already loaded include content. May be used by multiple threads and hence needs to be thread-safe.
	 * Loading an entry is guarded by a lock from the {@link #lockProvider}.
	 */
	private final Map<String, BasicTokenElementInfo> cachedIncludeContent = Collections.synchronizedMap(new HashMap<>());
	private final ILockProvider lockProvider;

	/**
	 * Keyed by uniform path, so directives are parsed once per path regardless of which element
	 * object is passed in.
	 */
	private final ConcurrentHashMap<String, List<IncludeDirective>> includeDirectivesCache = new ConcurrentHashMap<>();

	public CppIncludeHandler(TokenElementIndexCache tokenElementCache, BasicTokenElementIndex basicTokenElementIndex,
							 CompileCommandIndex compileCommandIndex, FileIncludeLookup includeLookup,
							 ILockProvider lockProvider) {
		this.tokenElementIndexCache = tokenElementCache;
		this.basicTokenElementIndex = basicTokenElementIndex;
		this.compileCommandIndex = compileCommandIndex;
		this.includeLookup = includeLookup;
		this.lockProvider = lockProvider;
	}

	/**
	 * Finds all {@link IncludeFile}s pointed at by other {@link IncludeFile}s by recursively resolving them using a
	 * cycle detection.
	 *
	 * @param element            The element.
	 * @param seenIncludes       Previously encountered includes to avoid infinite loops.
	 * @param includePathDetail  Paths determining how includes should be resolved.
	 * @return A set of relevant {@link IncludeFile}s.
	 */
	public Set<IncludeFile> determineRelevantIncludeFiles(BasicTokenElementInfo element, Set<String> seenIncludes,
														  @Nullable IncludePathDetail includePathDetail) throws StorageException {
		Set<IncludeFile> relevantFiles = new HashSet<>();
		List<IncludeDirective> includeDirectives = getIncludeDirectivesFromElement(element);

		for (IncludeDirective includeDirective : includeDirectives) {
            // The seen set is keyed by the written include name, not the resolved path, and is
            // shared across the whole recursion; the same name is therefore resolved only once,
            // even when it would resolve to different files from different includers.
            if (!seenIncludes.add(includeDirective.getIncludedFilePath())) {
                continue;
            }
			List<String> includePaths = Collections.emptyList();
			if (includePathDetail != null) {
				includePaths = includePathDetail.getResolvedIncludeSearchPaths();
			}
			Optional<IncludeFile> includeFile = resolveIncludeFile(includeDirective, element.getUniformPath(),
					includePaths, true);
			if (includeFile.isPresent()) {
				String includeUniformPath = includeFile.get().uniformPath;
				BasicTokenElementInfo includeElement = loadIncludeElement(includeUniformPath);
				// Includes whose content cannot be loaded are dropped and not descended into.
				if (includeElement != null) {
					relevantFiles.add(includeFile.get());
					relevantFiles
							.addAll(determineRelevantIncludeFiles(includeElement, seenIncludes, includePathDetail));
				}
			}
		}
		return relevantFiles;
	}

	private List<IncludeDirective> getIncludeDirectivesFromElement(BasicTokenElementInfo element) {
		return includeDirectivesCache.computeIfAbsent(element.getUniformPath(),
				path -> IncludeDirective.createFromTokens(getTokens(element)));
	}

	/**
	 * Tries to resolve the {@link IncludeDirective} to a {@link IncludeFile}. First attempts the C standard lookup
	 * with the given include search paths and falls back to a heuristic based approach.
	 *
	 * @param includeDirective   The {@link IncludeDirective} to be resolved.
	 * @param includingUniformPath The uniform path of the file where the include is written in.
	 * @param includeSearchPaths Alternate paths to look for includes.
	 * @param ignoreIncludeNext  If set, an include-next directive is resolved like a plain include directive.
	 * @return The matching {@link IncludeFile} or empty if no matching {@link IncludeFile} can be found.
	 */
	@VisibleForTesting
	Optional<IncludeFile> resolveIncludeFile(IncludeDirective includeDirective, String includingUniformPath,
											 List<String> includeSearchPaths, boolean ignoreIncludeNext) {
		IncludeDirective finalIncludeDirective = includeDirective;
		// A copy is used so the caller's directive is not changed.
		if (ignoreIncludeNext && includeDirective.isIncludeNext()) {
			finalIncludeDirective = includeDirective.createCopyIgnoringIncludeNext();
		}

		String includeUniformPath = includeLookup
				.resolveIncludeToUniformPathWithCStandardLookup(finalIncludeDirective, includingUniformPath,
						includeSearchPaths, false).orElse(null);
		if (includeUniformPath != null) {
			return Optional.of(new IncludeFile(includeUniformPath, null));
		}
		includeUniformPath = includeLookup
				.resolveIncludeToUniformPathWithHeuristic(finalIncludeDirective, includingUniformPath)
				.orElse(null);
		if (includeUniformPath != null) {
			// A heuristic match may not be found by the compiler, so the include path it needs is
			// recorded for a -I option.
			return Optional.of(new IncludeFile(includeUniformPath,
					determineNecessaryIncludePath(finalIncludeDirective.getIncludedFilePath(), includeUniformPath)));
		}
		return Optional.empty();
	}

	/**
	 * Returns the path that needs to be added to the include path to ensure the given
	 * {@code actualIncludedFilePath} is included when {@code includedName} is found in an include directive.
	 * This is the part of {@code actualIncludedFilePath} before the cleaned {@code includedName}, or its parent path
	 * if it does not end with that name.
	 */
	private static String determineNecessaryIncludePath(String includedName, String actualIncludedFilePath) {
		String cleanIncludedName = UniformPathUtils.cleanPath(includedName);
		// Example: includedName "foo/bar.h" resolved to "lib/foo/bar.h" gives "lib/"; resolved to
		// "lib/baz.h" it falls back to "lib".
		if (actualIncludedFilePath.endsWith(cleanIncludedName)) {
			return StringUtils.stripSuffix(actualIncludedFilePath, cleanIncludedName);
		} else {
			return UniformPathUtils.getParentPath(actualIncludedFilePath); // fallback
		}
	}

	/**
	 * Safe retrieve of Tokens, scanning the element's text if the element is not a TokenElementInfo (
	 * BasicTokenElementInfo does not provide the tokens)
	 */
	private List<IToken> getTokens(BasicTokenElementInfo element) {
		if (element instanceof TokenElementInfo) {
			return ((TokenElementInfo) element).getTokens();
		}
		return ScannerUtils.getTokens(element.getText(), element.getLanguage(), element.getUniformPath());
	}

	BasicTokenElementInfo loadIncludeElement(String includeUniformPath) throws StorageException {
		// Fast path without a lock; the map itself is synchronized.
		BasicTokenElementInfo includeElement = cachedIncludeContent.get(includeUniformPath);
		if (includeElement != null) {
			return includeElement;
		}

		// Ensure that only one thread loads the content of this path at the same time.
		Lock lock = lockProvider.obtainLock(includeUniformPath);
		lock.lock();
		try {
			// Check if the (now locked) include file exists in the cache. If
			// so, another thread, which had the lock before created the cache
			// entry and up-to-date content can be returned. Otherwise, read the element from the token element
			// index cache or, as fallback, from the basic token element index.
			includeElement = cachedIncludeContent.get(includeUniformPath);
			if (includeElement != null) {
				return includeElement;
			}
			// The token element index cache is tried first and the basic index only if it has no
			// element.
			includeElement = tokenElementIndexCache
					.getTokenElementInfo(UniformPathCompatibilityUtil.convert(includeUniformPath));
			if (includeElement == null) {
				includeElement = basicTokenElementIndex.getTokenElement(includeUniformPath);
			}
			cachedIncludeContent.put(includeUniformPath, includeElement);

			return includeElement;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Get all included file paths and options in the specified file.
	 */
	public List<String> determineCompilerCommands(TokenElementInfo element, List<ParseLogMessage> parseLogMessages,
												  Set<IncludeFile> relevantIncludeFiles, EParseLogOrigin origin) throws StorageException {
		List<String> localCompilerArguments = new ArrayList<>();

		// compiler command and include options
		CompilationCommand compilationCommand = compileCommandIndex.getCommands(List.of(element.getUniformPath()))
				.stream().filter(Objects::nonNull).findAny()
				.orElse(CompilationCommand.getDefaultCompilationCommand(element));
		localCompilerArguments.add(compilationCommand.getCompilerCommand());
		localCompilerArguments.addAll(compilationCommand.getOtherOptions());

		// other includes resolved from compile commands database
		localCompilerArguments.addAll(getArgumentsFromCompilationDatabase(element));

		localCompilerArguments.addAll(getArgumentsFromMacroDefinitions(element, parseLogMessages, origin));

		// A set so that files sharing the same heuristic include path produce one option.
		Set<String> heuristicResolutionIncludePaths = new HashSet<>();
		for (IncludeFile includeFile : relevantIncludeFiles) {
			if (includeFile.requiredIncludePathForHeuristicInclude != null) {
				heuristicResolutionIncludePaths.add(includeFile.requiredIncludePathForHeuristicInclude);
			}
		}

		for (String heuristicResolutionIncludePath : heuristicResolutionIncludePaths) {
			// Example: a required path "lib/" yields "-I./lib/"; it is relative to the execution
			// directory.
			String additionalIncludePath = "-I." + UniformPathUtils.SEPARATOR + heuristicResolutionIncludePath;
			if (!localCompilerArguments.contains(additionalIncludePath)) {
				localCompilerArguments.add(additionalIncludePath);
			}
		}
		return localCompilerArguments;
	}

	/**
	 * Returns the include path options of the element's {@link IncludePathDetail}, if present.
	 */
	private static List<String> getArgumentsFromCompilationDatabase(TokenElementInfo element) {
		IncludePathDetail includePathDetail =
				getIncludePathDetail(element).orElse(null);
		if (includePathDetail != null) {
			return includePathDetail.getIncludePathOptions();
		}
		return Collections.emptyList();
	}

	/**
	 * Returns the {@link IncludePathDetail} for the given element if present.
	 */
	public static Optional<IncludePathDetail> getIncludePathDetail(TokenElementInfo element) {
		return element.getFirstDetailOfType(IncludePathDetail.class);
	}

	/**
	 * Generates -D compiler arguments for the element's initial object-macro definitions, stopping at the
	 * definition of {@code __cplusplus}. Object macros with more than one replacement token and function macros
	 * cannot be passed this way and are reported as parse log messages instead.
	 */
	private static List<String> getArgumentsFromMacroDefinitions(TokenElementInfo element,
																 List<ParseLogMessage> parseLogMessages, EParseLogOrigin origin) {
		Optional<InitialMacroDefinitionsDetail> globalMacroDefinitions =
				element.getFirstDetailOfType(InitialMacroDefinitionsDetail.class);
		if (globalMacroDefinitions.isEmpty()) {
			return CollectionUtils.emptyList();
		}

		List<String> arguments = new ArrayList<>();
		for (MacroDefinition definition : globalMacroDefinitions.get().getObjectMacroDefinitions()) {
			// Definitions after __cplusplus are ignored, so the list order matters.
			if ("__cplusplus".equals(definition.macroName)) {
				break;
			}

			List<IToken> replacementList = definition.replacementList;

			// An empty replacement becomes "-DNAME", one token "-DNAME=token"; longer replacements
			// cannot be written as a single -D value.
			if (replacementList.isEmpty()) {
				arguments.add("-D" + definition.macroName);
			} else if (replacementList.size() == 1) {
				arguments.add("-D" + definition.macroName + "=" + definition.replacementList.get(0).getText());
			} else {
				parseLogMessages.add(new ParseLogMessage(origin.name(),
						"Could not pass the definition of object macro " + definition.macroName + " to " + origin.name() + " via " +
								"-D.. since it contains multiple tokens",
						element.getUniformPath(), 0));
			}
		}

		if (!globalMacroDefinitions.get().getFunctionMacroDefinitions().isEmpty()) {
			parseLogMessages.add(new ParseLogMessage(origin.name(),
					"Could not pass the definition of function macros to " + origin.name() + " via -D..", element.getUniformPath(), 0));
		}

		return arguments;
	}

	/**
	 * Writes a compilation database file.
	 *
	 * @param directory                  The execution directory.
	 * @param compilationDatabase        The compilation database which should be written.
	 * @param compilerCommandAndArguments The compiler command and its arguments
	 * @param mainFile                   The main file to be analyzed within the compile unit.
	 * @param encoding                   Encoding used when writing the resulting file.
	 * @throws IOException If an error occurs while writing the file.
	 */
	public static void writeCompilationDb(File directory, File compilationDatabase, List<String> compilerCommandAndArguments,
										  String mainFile, Charset encoding) throws IOException {
		JsonNodeFactory factory = new JsonNodeFactory(false);
		ArrayNode jsonRoot = factory.arrayNode();
		ObjectNode fileNode = factory.objectNode();
		jsonRoot.add(fileNode);
		fileNode.set("directory", factory.textNode(directory.getAbsolutePath()));
		// Arguments are joined with single spaces without quoting, so arguments containing spaces
		// split into several words; the main file is appended last.
		String command = StringUtils.concat(compilerCommandAndArguments, " ") + " " + mainFile;
		fileNode.set("command", factory.textNode(command));
		fileNode.set("file", factory.textNode(mainFile));

		FileSystemUtils.writeFile(compilationDatabase, jsonRoot.toPrettyString(), encoding);
	}

	/**
	 * Returns the -I compiler arguments per code scope: the current directory plus the known system include
	 * directories of the code scope.
	 */
	public static CodeScopeAware<List<String>> determineGlobalCompilerIncludeDirArguments(MetaIndex metaIndex,
																						  Set<CodeScopeName> relevantCodeScopeNames) throws StorageException {
		CodeScopeAware<List<String>> compilerArgumentsPerCodeScope = CodeScopeAware.empty();

		CppSystemIncludeDirectories systemIncludeDirectoriesForAllCodeScopes = (CppSystemIncludeDirectories) metaIndex
				.getValue(CppSystemIncludeDirectories.class);

		for (CodeScopeName codeScopeName : relevantCodeScopeNames) {
			// Without stored system directories, or for a scope not listed, only the current
			// directory is added.
			if (systemIncludeDirectoriesForAllCodeScopes != null && systemIncludeDirectoriesForAllCodeScopes
					.getDirectoriesForAllCodeScopes()
					.contains(codeScopeName)) {
				List<String> systemIncludeDirectories = systemIncludeDirectoriesForAllCodeScopes
						.getDirectoriesForAllCodeScopes()
						.getValue(codeScopeName);
				List<String> compilerArguments = new ArrayList<>();
				// The current directory is always first, ahead of the system include directories.
				compilerArguments.add("-I.");
				for (String directory : systemIncludeDirectories) {
					compilerArguments.add("-I" + directory);
				}

				compilerArgumentsPerCodeScope.setValue(codeScopeName, compilerArguments);
			} else {
				compilerArgumentsPerCodeScope.setValue(codeScopeName, Collections.singletonList("-I."));
			}
		}

		return compilerArgumentsPerCodeScope;
	}

	/**
	 * Represents an include, i.e. the file to be included.
	 */
	@IndexValueClass
	public record IncludeFile(@JsonProperty("uniformPath") String uniformPath,
							 @JsonProperty("requiredIncludePathForHeuristicInclude") @Nullable String requiredIncludePathForHeuristicInclude)
			implements Serializable {

		/**
		 * Lets Jackson build the record from the two annotated properties when reading the index
		 * value.
		 */
		@JsonCreator
		public IncludeFile {
		}

		/**
		 * Returns the path that must be added to the include paths to ensure this include is picked up if it was
		 * resolved heuristically. Can be a sub-path of {@link #uniformPath}.
		 */
		@JsonProperty("requiredIncludePathForHeuristicInclude")
		public @Nullable String requiredIncludePathForHeuristicInclude() {
			return requiredIncludePathForHeuristicInclude;
		}
	}
}
