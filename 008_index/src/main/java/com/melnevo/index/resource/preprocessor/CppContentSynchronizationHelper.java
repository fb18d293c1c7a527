package com.melnevo.index.resource.preprocessor;

import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.CompilationCommand;
import com.melnevo.index.resource.CppSystemIncludeDirectories;
import com.melnevo.index.resource.FileIncludeLookup;
import com.melnevo.index.resource.IndexAwareCPreprocessor;
import com.melnevo.index.resource.SystemIncludeFileCacheIndex;
import com.melnevo.index.resource.SystemIncludeFileLookup;
import com.melnevo.index.resource.element_details.CodeScopeDetail;
import com.melnevo.index.resource.element_details.EIncludePathSearchType;
import com.melnevo.index.resource.element_details.IncludeSearchPathEntry;
import com.melnevo.index.resource.element_details.IncludeSearchPathUtils;
import com.melnevo.index.resource.element_details.TargetTripleElementDetail;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;
import com.melnevo.index.resource.preprocessor.CppAnalysisProfileReader.ProfilePrependTexts;
import com.melnevo.index.resource.preprocessor.CppCodeScopePreprocessorInputsIndex.CppCodeScopePreprocessorInputs;
import com.melnevo.index.resource.preprocessor.InitialDefinesBuilder.CompileCommandMacros;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.preprocessor.c.IncludedTokens;
import eu.galriro.check.framework.preprocessor.c.MacroDefinition;
import eu.galriro.check.framework.preprocessor.c.ParsedMacroProvider;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Bundles all data access necessary to build the preprocessor inputs (include search paths and initial defines) for a C/C++ translation unit.
 * This class is shared across multiple translation units in a single resource extraction, incrementally filling the in-memory caches of the underlying information for later use by other translation units.
 */
public class CppContentSynchronizationHelper {

	private final MetaIndex metaIndex;
	private final BasicTokenElementIndex basicTokenElementIndex;
	private final PathLookupIndex pathLookupIndex;
	private final SystemIncludeFileCacheIndex systemIncludeFileCacheIndex;
	private final CppCodeScopePreprocessorInputsIndex codeScopeInputsIndex;
	private final CppPathDependentProfileDefinesIndex pathDependentProfileDefinesIndex;

	// caches-by-reference that are shared with other translation units
	private final Set<String> nonExistingPaths;
	private final ConcurrentMap<String, IncludedTokens> cachedTokens;

	// per-run caches
	private final ConcurrentMap<CodeScopeName, ProfilePrependTexts> profilePrependTextsByCodeScope = new ConcurrentHashMap<>();
	private final ConcurrentMap<Pair<CodeScopeName, ELanguage>, CppCodeScopePreprocessorInputs> codeScopeInputsByKey = new ConcurrentHashMap<>();
	private final ConcurrentMap<CodeScopeName, String> targetTriplePerScope = new ConcurrentHashMap<>();
	private final ConcurrentMap<CodeScopeName, List<IncludeSearchPathEntry>> systemIncludePathsByCodeScope = new ConcurrentHashMap<>();

	private FileIncludeLookup includeLookup = null;
	private SystemIncludeFileLookup systemIncludeFileLookup = null;
	private InitialDefinesBuilder initialDefinesBuilder = null;

	public CppContentSynchronizationHelper(@NonNull MetaIndex metaIndex,
			@NonNull BasicTokenElementIndex basicTokenElementIndex,
			@NonNull PathLookupIndex pathLookupIndex, @NonNull SystemIncludeFileCacheIndex systemIncludeFileCacheIndex,
			@NonNull CppCodeScopePreprocessorInputsIndex codeScopeInputsIndex,
			@NonNull CppPathDependentProfileDefinesIndex pathDependentProfileDefinesIndex, Set<String> nonExistingPaths,
			ConcurrentMap<String, IncludedTokens> cachedTokens) {
		this.metaIndex = metaIndex;
		this.basicTokenElementIndex = basicTokenElementIndex;
		this.pathLookupIndex = pathLookupIndex;
		this.systemIncludeFileCacheIndex = systemIncludeFileCacheIndex;
		this.codeScopeInputsIndex = codeScopeInputsIndex;
		this.pathDependentProfileDefinesIndex = pathDependentProfileDefinesIndex;
		this.nonExistingPaths = nonExistingPaths;
		this.cachedTokens = cachedTokens;
	}

	/**
	 * Removes stored preprocessing information for deleted {@link BasicTokenElementInfo}s.
	 */
	public void onDeletedElements(@NonNull List<@NonNull String> deletedUniformPaths) throws StorageException {
		pathDependentProfileDefinesIndex.removeDefines(deletedUniformPaths);
	}

	/**
	 * Loads and computes the expensive-to-compute preprocessor inputs required for a given {@link BasicTokenElementInfo},
	 * persists and caches them for later usage and returns the corresponding {@link TargetTripleElementDetail}.
	 */
	public @Nullable TargetTripleElementDetail prepareElement(@NonNull BasicTokenElementInfo basicElement,
			@Nullable CompilationCommand compilationCommand) throws StorageException {
		// The code scope and language of the element form the cache key used by every later
		// lookup, including createPreprocessor, so both calls must derive it the same way.
		CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(basicElement);

		// The target triple is loaded before the inputs so that buildTargetTripleElementDetail at
		// the end can read it from the per-scope cache without another storage access.
		loadTargetTriple(codeScopeName);
		loadPreprocessingInputs(basicElement.getLanguage(), codeScopeName);

		// Must run after loadPreprocessingInputs, which creates initialDefinesBuilder and fills
		// the prepend texts this step reads; reversing the order fails on null.
		CppCodeScopePreprocessorInputs codeScopeInputs = ensureCodeScopeInputsComputed(basicElement.getLanguage(), codeScopeName);
		// This step runs for every element, so a translation unit whose profile stops being
		// path-dependent has its stale override removed here.
		writeTranslationUnitPreprocessorInputs(basicElement, codeScopeName, compilationCommand, codeScopeInputs);
		return buildTargetTripleElementDetail(codeScopeName, compilationCommand);
	}

	/**
	 * Returns the target triple for a code scope. Triggers a {@link CppAnalysisProfileReader#loadTargetTriple} read on miss.
	 */
	public @Nullable String getTargetTriple(@NonNull CodeScopeName codeScopeName) throws StorageException {
		loadTargetTriple(codeScopeName);
		return targetTriplePerScope.get(codeScopeName);
	}

	/**
	 * Creates a fully configured {@link IPreprocessor} for the translation unit <em>element</em>
	 * by reading the previously computed code-scope preprocessor inputs
	 * and composing the initial defines in the right order (profile target-triple defines, profile user defines,
	 * compile-command defines and compile-command undefines). See {@link #composeInitialMacros}.
	 * <p>
	 * This assumes <em>prepareElement()</em> was already called for that element, which writes all
	 * required artifacts to the index.
	 */
	public IPreprocessor createPreprocessor(@NonNull BasicTokenElementInfo element,
			@Nullable CompilationCommand compilationCommand) throws StorageException {
		CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(element);

		// should be computed in prepareElement()
		CppCodeScopePreprocessorInputs codeScopeInputs = codeScopeInputsByKey
				.get(Pair.createPair(codeScopeName, element.getLanguage()));

		// Calling createPreprocessor before prepareElement for the same code scope and language in
		// this run fails here, because the inputs exist only in the per-run cache.
		CCSMAssert.isNotNull(codeScopeInputs, "CppCodeScopePreprocessorInputs missing for " + codeScopeName + "/"
				+ element.getLanguage() + "; prepareElement should have populated it.");

		List<MacroDefinition> pathDependentOverride = null;
		// An override is looked up only for path-dependent prepend text; otherwise null is passed
		// and the code-scope-wide profile defines apply.
		if (codeScopeInputs.prependTextIsPathDependent()) {
			// should be computed in prepareElement()
			pathDependentOverride = pathDependentProfileDefinesIndex.getDefines(element.getUniformPath());
			CCSMAssert.isNotNull(pathDependentOverride,
					"path-dependent profile-defines override missing for " + element.getUniformPath()
							+ "; prepareElement should have populated it.");
		}

		List<MacroDefinition> initialMacros = composeInitialMacros(codeScopeInputs, pathDependentOverride,
				compilationCommand, element.getLanguage());

		List<String> includeSearchPaths = IncludeSearchPathUtils
				.resolveIncludeSearchPaths(codeScopeInputs.includeSearchPathEntries(compilationCommand));

		return buildPreprocessor(initialMacros, includeSearchPaths, includeLookup, nonExistingPaths, cachedTokens,
				basicTokenElementIndex);
	}

	/**
	 * Composes the initial defines for a preprocessor in the correct order:
	 * <ol>
	 * <li>profile defines that maintain base line target triple definitions: whether the profile global or the path-dependent override;</li>
	 * <li>profile defines that maintain user/system defines: whether the profile global or the path-dependent override;</li>
	 * <li>compilation command defines;</li>
	 * <li>compilation command undefines.</li>
	 * </ol>
	 */
	public static List<MacroDefinition> composeInitialMacros(CppCodeScopePreprocessorInputs codeScopeInputs,
			@Nullable List<MacroDefinition> pathDependentOverride, @Nullable CompilationCommand compilationCommand,
			ELanguage language) {

		CompileCommandMacros compileCommandMacros = InitialDefinesBuilder.buildCompileCommandMacros(language,
				compilationCommand);

		List<MacroDefinition> base = new ArrayList<>();
		// The order matters: later definitions of the same macro follow earlier ones, so
		// compile-command defines follow profile defines and can override them. Undefines are
		// applied last so they remove macros from any of the three sources.
		base.addAll(codeScopeInputs.effectiveProfileTargetTripleDefines(pathDependentOverride));
		base.addAll(codeScopeInputs.effectiveProfileUserDefines(pathDependentOverride));
		base.addAll(compileCommandMacros.defines());

		return CPreprocessingUtils.applyUndefines(base, compileCommandMacros.undefines());
	}

	/**
	 * Creates an {@link IndexAwareCPreprocessor} configured with the given initial defines and search paths.
	 */
	public static IndexAwareCPreprocessor buildPreprocessor(List<MacroDefinition> initialMacros,
			List<String> includeSearchPaths, FileIncludeLookup includeLookup, Set<String> nonExistingPaths,
			ConcurrentMap<String, IncludedTokens> includedTokensCache, BasicTokenElementIndex basicTokenElementIndex) {
		ParsedMacroProvider macroProvider = new ParsedMacroProvider();
		for (MacroDefinition macro : initialMacros) {
			macroProvider.define(macro);
		}
		return new IndexAwareCPreprocessor(macroProvider, includeSearchPaths, includeLookup, nonExistingPaths,
				includedTokensCache, basicTokenElementIndex, true, true);
	}

	/**
	 * Writes all inputs recorded during the extraction back to the persistent {@link CppCodeScopePreprocessorInputsIndex}.
	 */
	public void saveAtEndOfRun() throws StorageException {
		saveCodeScopeInputs();
		// The lookup is created lazily in loadPreprocessingInputs, so it stays null when no
		// element was prepared in this run and there is nothing to sync.
		if (systemIncludeFileLookup != null) {
			systemIncludeFileLookup.syncIndexWithLocalCache();
		}
	}

	/**
	 * Creates a {@link List} of {@link IncludeSearchPathEntry} for a given code scope, consisting of system include directories as determined by {@link CppSystemIncludeDirectories}.
	 * If no system include directories are stored for the code scope, an empty list is returned.
	 */
	public static @NonNull List<@NonNull IncludeSearchPathEntry> loadSystemIncludePaths(
			@NonNull MetaIndex metaIndex, @NonNull CodeScopeName codeScopeName) throws StorageException {
		CppSystemIncludeDirectories systemIncludeDirectories = metaIndex.getValue(CppSystemIncludeDirectories.class);
		// Scopes with no stored directories get an immutable empty list, so callers must not add
		// to the result.
		if (systemIncludeDirectories == null) {
			return List.of();
		}
		List<@NonNull String> directories = systemIncludeDirectories.getDirectoriesForAllCodeScopes()
				.parameter().get(codeScopeName);
		if (directories == null || directories.isEmpty()) {
			return List.of();
		}
		List<@NonNull IncludeSearchPathEntry> entries = new ArrayList<>(directories.size());
		for (@NonNull String directory : directories) {
			// Every stored directory becomes a plain GCC-style include entry, keeping the stored
			// order.
			entries.add(new IncludeSearchPathEntry(EIncludePathSearchType.I_GCC, directory));
		}
		return entries;
	}

	/**
	 * Loads, constructs and sets up interim data structures for all preprocessing inputs from arguments and storage.
	 */
	private void loadPreprocessingInputs(@NonNull ELanguage language, @NonNull CodeScopeName codeScopeName)
			throws StorageException {
		// These lazy fields are checked and assigned without synchronization, unlike the
		// concurrent maps, so concurrent first calls may each create an instance and the last one
		// wins.
		if (systemIncludeFileLookup == null) {
			systemIncludeFileLookup = SystemIncludeFileLookup.create(metaIndex, systemIncludeFileCacheIndex);
		}
		if (includeLookup == null) {
			includeLookup = new FileIncludeLookup(pathLookupIndex.createPreloadedLookup(), systemIncludeFileLookup);
		}
		if (initialDefinesBuilder == null) {
			// The builder calls back into preprocessTokens, which reads includeLookup, so
			// includeLookup has to be set up before the builder first runs.
			initialDefinesBuilder = new InitialDefinesBuilder(this::preprocessTokens);
		}
		// Check-then-put is not atomic; two threads may both load the texts, with the same result
		// for the same scope, so only redundant work is possible.
		if (!profilePrependTextsByCodeScope.containsKey(codeScopeName)) {
			profilePrependTextsByCodeScope.put(codeScopeName,
					CppAnalysisProfileReader.loadProfilePrependTexts(metaIndex, codeScopeName));
		}
		ProfilePrependTexts texts = profilePrependTextsByCodeScope.get(codeScopeName);
		// Runs on every call, even for a scope already seen; any repeat-suppression is up to
		// InitialDefinesBuilder.
		initialDefinesBuilder.precomputeFor(language, texts.userDefinesText(), texts.platformDefinesText());
	}

	/**
	 * Returns the {@link CppCodeScopePreprocessorInputs} for the given code scope and language, computing and storing it if not present yet.
	 */
	private CppCodeScopePreprocessorInputs ensureCodeScopeInputsComputed(@NonNull ELanguage language,
			@NonNull CodeScopeName codeScopeName) throws StorageException {
		Pair<CodeScopeName, ELanguage> trackingKey = Pair.createPair(codeScopeName, language);

		CppCodeScopePreprocessorInputs cached = codeScopeInputsByKey.get(trackingKey);
		if (cached != null) {
			return cached;
		}

		// Relies on loadPreprocessingInputs having stored texts for this scope first; otherwise
		// texts is null and the next call fails.
		ProfilePrependTexts texts = profilePrependTextsByCodeScope.get(codeScopeName);

		List<@NonNull IncludeSearchPathEntry> systemIncludePaths = systemIncludePathsForScope(codeScopeName);
		CppCodeScopePreprocessorInputs inputs = initialDefinesBuilder.buildCodeScopePreprocessorInputs(language,
				texts.userDefinesText(), texts.platformDefinesText(), systemIncludePaths);

		// putIfAbsent keeps the first value stored under the key, so concurrent callers all share
		// one instance even if several computed one.
		CppCodeScopePreprocessorInputs winner = codeScopeInputsByKey.putIfAbsent(trackingKey, inputs);
		return winner != null ? winner : inputs;
	}

	private void saveCodeScopeInputs() throws StorageException {
		for (Map.Entry<Pair<CodeScopeName, ELanguage>, CppCodeScopePreprocessorInputs> entry : codeScopeInputsByKey
				.entrySet()) {
			CodeScopeName codeScopeName = entry.getKey().getFirst();
			ELanguage language = entry.getKey().getSecond();
			CppCodeScopePreprocessorInputs computed = entry.getValue();
			// skip write-back if unchanged
			CppCodeScopePreprocessorInputs persisted = codeScopeInputsIndex.getInputs(codeScopeName, language);
			if (computed.equals(persisted)) {
				continue;
			}
			codeScopeInputsIndex.setInputs(codeScopeName, language, computed);
		}
	}

	/**
	 * Writes translation-unit-specific preprocessor inputs to the {@link CppPathDependentProfileDefinesIndex} if necessary.
	 * <p>
	 * Only when the prepend text is path-dependent, the {@link CppPathDependentProfileDefinesIndex} needs to be updated.
	 */
	private void writeTranslationUnitPreprocessorInputs(@NonNull BasicTokenElementInfo basicElement,
			@NonNull CodeScopeName codeScopeName, @Nullable CompilationCommand compilationCommand,
			CppCodeScopePreprocessorInputs codeScopeInputs) throws StorageException {
		if (!codeScopeInputs.prependTextIsPathDependent()) {
			// Removing the entry even when nothing path-dependent was stored keeps the index free
			// of overrides from earlier runs that no longer apply.
			pathDependentProfileDefinesIndex.removeDefines(List.of(basicElement.getUniformPath()));
			return;
		}

		// the path-dependent override can only be precomputed correctly within the context of the current translation unit
		List<MacroDefinition> override = computePathDependentProfileDefinesOverride(basicElement, codeScopeName,
				compilationCommand, codeScopeInputs);
		pathDependentProfileDefinesIndex.setDefines(basicElement.getUniformPath(), override);
	}

	/**
	 * Computes the path-dependent profile-defines override for a single translation unit.
	 */
	private List<MacroDefinition> computePathDependentProfileDefinesOverride(
			@NonNull BasicTokenElementInfo basicElement, @NonNull CodeScopeName codeScopeName,
			@Nullable CompilationCommand compilationCommand, CppCodeScopePreprocessorInputs codeScopeInputs) {
		ProfilePrependTexts texts = profilePrependTextsByCodeScope.get(codeScopeName);
		// The resolved search paths depend on the compilation command, so the override differs per
		// translation unit and cannot be cached per code scope.
		List<@NonNull String> includeSearchPaths = IncludeSearchPathUtils
				.resolveIncludeSearchPaths(codeScopeInputs.includeSearchPathEntries(compilationCommand));
		return initialDefinesBuilder.buildPathDependentProfileDefinesOverride(
				basicElement.getLanguage(), basicElement.getUniformPath(), includeSearchPaths,
				texts.userDefinesText(), texts.platformDefinesText());

	}

	private @Nullable TargetTripleElementDetail buildTargetTripleElementDetail(@NonNull CodeScopeName codeScopeName,
			@Nullable CompilationCommand compilationCommand) {
		String tripleFromScope = targetTriplePerScope.get(codeScopeName);

		// Without a compilation command only the profile triple is used; an empty triple counts as
		// absent.
		if (compilationCommand == null) {
			if (tripleFromScope == null || tripleFromScope.isEmpty()) {
				return null;
			}
			return new TargetTripleElementDetail("--target=" + tripleFromScope);
		}

		// use the last one if multiple are present
		String option = compilationCommand.getOtherOptions().reversed().stream()
				.filter(o -> o.startsWith("--target=") || o.startsWith("-target ")).findFirst().orElse(null);
		if (option != null) {
			return new TargetTripleElementDetail(option);
		}

		// The profile triple is the fallback only when the command has no target flag.
		if (tripleFromScope != null && !tripleFromScope.isEmpty()) {
			return new TargetTripleElementDetail("--target=" + tripleFromScope);
		}
		return null;
	}

	/**
	 * Returns the {@link CppSystemIncludeDirectories}-stored system include paths for a code scope, or an empty list if no system include directories are stored for that scope.
	 */
	private List<@NonNull IncludeSearchPathEntry> systemIncludePathsForScope(@NonNull CodeScopeName codeScopeName)
			throws StorageException {
		List<@NonNull IncludeSearchPathEntry> cached = systemIncludePathsByCodeScope.get(codeScopeName);
		if (cached != null) {
			return cached;
		}

		List<@NonNull IncludeSearchPathEntry> entries = loadSystemIncludePaths(metaIndex, codeScopeName);
		// putIfAbsent makes concurrent loaders agree on one cached list per scope.
		List<@NonNull IncludeSearchPathEntry> winner = systemIncludePathsByCodeScope.putIfAbsent(codeScopeName,
				entries);
		return winner != null ? winner : entries;
	}

	private void loadTargetTriple(@NonNull CodeScopeName codeScopeName) throws StorageException {
		// containsKey is used rather than a null check, and the read result is stored even when it
		// is null; if the map rejects null values, put fails there.
		if (targetTriplePerScope.containsKey(codeScopeName)) {
			return;
		}
		targetTriplePerScope.put(codeScopeName, CppAnalysisProfileReader.loadTargetTriple(metaIndex, codeScopeName));
	}

	/**
	 * Preprocesses the given tokens and returns the resulting defines.
	 */
	private List<MacroDefinition> preprocessTokens(String uniformPath, List<String> includePath, List<IToken> tokens) {
		// A fresh macro provider per call means the collected defines come only from these tokens
		// and their includes, while the include lookup and token caches are shared with other
		// translation units.
		IndexAwareCPreprocessor preprocessor = new IndexAwareCPreprocessor(new ParsedMacroProvider(), includePath,
				includeLookup, nonExistingPaths, cachedTokens, basicTokenElementIndex, true, true);
		preprocessor.preprocess(uniformPath, tokens);
		return preprocessor.getCurrentDefines().getAllDefines();
	}
}
