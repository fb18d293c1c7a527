package com.melnevo.index.binary_size.common_substrings;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.architecture.assessment.TypeToComponentMapper;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ArchitectureDefinitionParser;
import com.melnevo.index.architecture.scope.ComponentNode;
import com.melnevo.index.code_clones.CloneComponentHelper;
import com.melnevo.index.code_clones.core.Clone;
import com.melnevo.index.code_clones.suffixtree.CloneDetectingSuffixTree;
import com.melnevo.index.code_clones.suffixtree.ICloneReporter;
import com.melnevo.index.findings.FindingsSynchronizingAnalyzingStepBase;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.LanguageGroups;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/** Analyzing step that identifies common substrings in string literals as potential unnecessary cost to binary size */
@AnalysisStep(
		hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS
)
public class CommonSubstringsAnalysisStep extends FindingsSynchronizingAnalyzingStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Findings group identifier */
	public static final String FINDINGS_GROUP = "Substring clone";

	/** Finding category */
	public static final String FINDING_CATEGORY = "Efficiency";

	/** Name of the partition under which the clone findings are synchronized */
	@VisibleForTesting
	public static final String SUBSTRING_CLONE_FINDINGS_PARTITION = "substring-clones";

	public static final EnumSet<ELanguage> SUPPORTED_LANGUAGES = LanguageGroups.C_AND_DERIVATIVES;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private StringLiteralSubstringCloneIndex stringLiteralIndex;

	public static final String ARCHITECTURE_PATH_FOR_INTRA_COMPONENT_ANALYSIS_PARAMETER_NAME =
			"architecture-path-for-intra-component-analysis";
	public static final String ARCHITECTURE_PATH_FOR_INTRA_COMPONENT_ANALYSIS_PARAMETER_DESCRIPTION =
			"The path of a melnevo architecture in the project. If given, the analysis will report substring clones" +
					" only if all clones of the clone class are in the same architecture component.\n" +
					"Note that the analysis expects that each file is mapped to at most one component. If a file is " +
					"mapped to more than one component, the analysis ignores all but the alphabetically first component." +
					"\nNo findings are reported while no architecture exists at the given path, or while the architecture" +
					" there cannot be parsed. An uploaded architecture is committed after the first code commit, so the" +
					" findings of that commit appear with the upload.\n";
	@StepParameter(value = ARCHITECTURE_PATH_FOR_INTRA_COMPONENT_ANALYSIS_PARAMETER_NAME, optional = true)
	private String architecturePathForIntraComponentAnalysis = "";

	public static final String MINIMUM_SUBSTRING_CLONE_LENGTH_PARAMETER_NAME = "minimum-substring-clone-length";
	public static final String MINIMUM_SUBSTRING_CLONE_LENGTH_PARAMETER_DESCRIPTION =
			"Configures the minimum length of reported clones (in number of characters). Clones that are shorter than " +
					"the configured length are ignored.\n";

	@StepParameter(value = MINIMUM_SUBSTRING_CLONE_LENGTH_PARAMETER_NAME, optional = true)
	private int minimumSubstringCloneLength = 8;

	public static final String MINIMUM_POTENTIAL_SAVINGS_PARAMETER_NAME = "minimum-potential-savings";
	public static final String MINIMUM_POTENTIAL_SAVINGS_PARAMETER_DESCRIPTION =
			"Configures the minimum number of (estimated) bytes that can be saved per reported clone group. Groups " +
					"with less potential saving will not be reported.\n\nTo compute the saving, we assume that the common " +
					"substring will be extracted to one shared constant. Therefore, it will be stored only once in " +
					"the binary.\n" +
					"At the clone sites, the cost decreases by the length of the clone and increases for an additional " +
					"null terminator and string-concatenation operators.\n";

	@StepParameter(value = MINIMUM_POTENTIAL_SAVINGS_PARAMETER_NAME, optional = true)
	private int minimumPotentialSavings = 10;

	// We first split the string literal by all whitespace characters (whitespace).
	// Then, for the remaining sequences (of non-whitespace) we split all tokens after escape sequences (\\\w) and all
	// individual non-word characters (\W)
	private static final Pattern SUBSTRING_TOKEN_SPLIT_PATTERN = Pattern.compile("\\s+|(\\\\\\w|\\W)+");

	/** A fixed set of finding properties that we store alongside each clone detected from a clone class */
	public static final class FindingPropertyNames {
		public static final String CLONE_LENGTH = "Clone Length";
		public static final String NUMBER_OF_CLONES = "Number of Clones";
		public static final String POTENTIAL_SAVINGS = "Potential Savings";
		public static final String CLONED_CHARS = "Cloned Characters";
		public static final String ARCHITECTURE_COMPONENT = "Architecture Component";
	}

	/**
	 * Order matters: the literal index is updated before the paths are determined, and the clone
	 * index is updated before findings are synchronized, so each step sees the state of the
	 * current commit.
	 */
	@Override
	public void execute() throws Exception {
		// Deleted paths are passed on both to the literal index and to the clone index, so that no
		// stale literals or clone classes remain for them.
		List<String> deletedKeysAsStrings = contentDelta.getDeletedKeysAsStrings();

		List<String> addedOrChangedKeysAsStrings = contentDelta.getAddedOrChangedKeysAsStrings();
		// Only files in a supported language are loaded; changed files of other languages never
		// contribute literals.
		Map<String, TokenElementInfo> changedTokenElements =
				loadChangedTokenElements(addedOrChangedKeysAsStrings, contentIndex);

		Map<String, List<StringLiteralSequence>> allStringLiterals =
				collectAllStringLiteralsAndUpdateIndex(deletedKeysAsStrings, changedTokenElements);

		PathsToAnalyze pathsToAnalyze =
				determinePathsToAnalyze(changedTokenElements, addedOrChangedKeysAsStrings, deletedKeysAsStrings);
		AnalysisResults result = computeFindingsAndNewCloneClasses(allStringLiterals, pathsToAnalyze);

		// The set of analyzed files bounds the synchronization: findings of files outside it are
		// left untouched in the partition.
		Set<String> analyzedFiles = new HashSet<>();
		analyzedFiles.addAll(pathsToAnalyze.addedOrChangedPaths);
		analyzedFiles.addAll(pathsToAnalyze.pathsThatSharedCloneClassesWithChangedOrDeletedFiles);
		// not just the addedOrChanged files, because for intra-component analysis, we might also report findings in components
		// that have no changed files because of an architecture change.
		analyzedFiles.addAll(result.findings.keySet());

		// First, delete clones of changed and deleted elements from the index
		// Removing entries in the clone index for deleted elements is done automatically, so
		// we only have to make sure to give them to the index.
		List<String> pathsWithoutCloneClasses = new ArrayList<>(deletedKeysAsStrings);
		pathsWithoutCloneClasses.addAll(CollectionUtils.filter(analyzedFiles,
				path -> !result.cloneClasses.containsKey(path)));
		// Clone classes are stored per path, which is what lets the next run find the paths that
		// shared a class with a changed or deleted file.
		stringLiteralIndex.updateCloneClasses(result.cloneClasses, pathsWithoutCloneClasses);

		// Synchronize all findings
		synchronizeFindings(CodeScopeAware.defaultCodeScopeWithValue(result.buildFindingsAsListMap()),
				SUBSTRING_CLONE_FINDINGS_PARTITION, analyzedFiles);
	}

	/**
	 * Computes which files must be re-evaluated. Changed files are always included. Unchanged
	 * files are included only if they shared a clone class with a changed or deleted file. Their
	 * old findings may then have gone stale even though their own literals are the same.
	 */
	private PathsToAnalyze determinePathsToAnalyze(Map<String, TokenElementInfo> changedTokenElements,
												   List<String> addedOrChangedKeysAsStrings, List<String> deletedKeysAsStrings)
			throws StorageException {
		Set<String> addedOrChangedPaths = changedTokenElements.keySet();
		Set<String> changedOrDeletedPaths = CollectionUtils.unionSet(addedOrChangedKeysAsStrings, deletedKeysAsStrings);

		Set<String> pathsThatSharedCloneClassesWithChangedOrDeletedFiles =
				new HashSet<>(stringLiteralIndex.getPathsThatShareCloneClassesWithPaths(new ArrayList<>(changedOrDeletedPaths)));

		// A changed architecture can move files between components, so every file of a supported
		// language is treated as changed. The shared-class set is then redundant and is cleared.
		if (configuredArchitectureChangedInCurrentCommit()) {
			// if the architecture changed, we need to consider all literals
			addedOrChangedPaths = new HashSet<>(addedOrChangedPaths);
			for (Pair<String, TokenElementInfo> element : contentIndex.getAllTokenElements()) {
				if (SUPPORTED_LANGUAGES.contains(element.getSecond().getLanguage())) {
					addedOrChangedPaths.add(element.getFirst());
				}
			}
			changedOrDeletedPaths.addAll(addedOrChangedPaths);
			pathsThatSharedCloneClassesWithChangedOrDeletedFiles.clear();
		}
		// Files that are themselves changed or deleted are removed here so that the two sets in
		// the result do not overlap.
		pathsThatSharedCloneClassesWithChangedOrDeletedFiles.removeAll(changedOrDeletedPaths);
		return new PathsToAnalyze(addedOrChangedPaths, pathsThatSharedCloneClassesWithChangedOrDeletedFiles);
	}

	/**
	 * Holds the two disjoint groups of paths whose findings are recomputed in this run.
	 */
	private record PathsToAnalyze(Set<String> addedOrChangedPaths,
								  Set<String> pathsThatSharedCloneClassesWithChangedOrDeletedFiles) {

	}

	/**
	 * Returns the literals of every known file, after applying the delta. The stored literals are
	 * loaded after the deletions, so deleted files are absent. Changed files then overwrite their
	 * stored entry via putAll.
	 */
	private @NonNull Map<String, List<StringLiteralSequence>> collectAllStringLiteralsAndUpdateIndex(
			List<String> deletedKeysAsStrings, Map<String, TokenElementInfo> changedTokenElements) throws StorageException {
		// First, delete those deleted from the index
		stringLiteralIndex.removeStringLiteralsForUniformPaths(deletedKeysAsStrings);

		Map<String, List<StringLiteralSequence>> allStringLiterals =
				stringLiteralIndex.loadStoredStringLiterals().toMap();
		Map<String, List<StringLiteralSequence>> stringLiteralsInChangedFiles =
				collectStringLiterals(changedTokenElements.values());
		// The fresh literals are persisted before being merged, so the next run loads them from
		// the index instead of re-extracting unchanged files.
		stringLiteralIndex.storeStringLiteralsForUniformPaths(stringLiteralsInChangedFiles);
		allStringLiterals.putAll(stringLiteralsInChangedFiles);
		return allStringLiterals;
	}

	/**
	 * Returns true only when intra-component analysis is configured and the architecture file
	 * itself is part of the delta, whether added, changed or deleted.
	 */
	private boolean configuredArchitectureChangedInCurrentCommit() {
		if (!architecturePathForIntraComponentAnalysis.isEmpty()) {
			return contentDelta.getDeletedKeysAsStrings().contains(architecturePathForIntraComponentAnalysis) ||
					contentDelta.getAddedOrChangedKeysAsStrings().contains(architecturePathForIntraComponentAnalysis);
		}
		return false;
	}

	/**
	 * Without a configured architecture, all literals form a single pool and findings carry an
	 * empty component name. With one configured, each component is a separate pool, and clones
	 * across components are never reported.
	 */
	private AnalysisResults computeFindingsAndNewCloneClasses(
			Map<String, List<StringLiteralSequence>> allStringLiterals, PathsToAnalyze pathsToAnalyze)
			throws StorageException {
		if (architecturePathForIntraComponentAnalysis.isEmpty()) {
			return determineAndAddCloneClassesFromFiles(pathsToAnalyze.addedOrChangedPaths, allStringLiterals,
					pathsToAnalyze.pathsThatSharedCloneClassesWithChangedOrDeletedFiles, "");
		}
		Optional<ArchitectureDefinition> architecture =
				loadArchitecture(architecturePathForIntraComponentAnalysis);
		// A missing or unparsable architecture yields empty results. Since the analyzed files are
		// still synchronized, their findings are removed rather than kept.
		if (architecture.isEmpty()) {
			return new AnalysisResults();
		}

		AnalysisResults results = new AnalysisResults();
		CloneComponentHelper componentHelper =
				new CloneComponentHelper(architecture.get(), getParallelTaskExecutor());
		// Only files mapped to some component take part; files outside every component get no
		// findings in this mode.
		Map<ComponentNode, Set<String>> pathsPerComponents =
				splitPathsPerFirstContainingArchitectureComponent(componentHelper, allStringLiterals.keySet());

		// Each component is analyzed on its own, using only the literals of the files mapped to it.
		for (Map.Entry<ComponentNode, Set<String>> pathsInComponent : pathsPerComponents.entrySet()) {
			Map<String, List<StringLiteralSequence>> allStringLiteralsInComponent = new HashMap<>();
			Set<String> uniformPathsInComponent = pathsInComponent.getValue();
			// Every path here comes from the key set of allStringLiterals, so the lookup never
			// yields null.
			for (String uniformPath : uniformPathsInComponent) {
				List<StringLiteralSequence> literalsInUniformPath = allStringLiterals.get(uniformPath);
				allStringLiteralsInComponent.put(uniformPath, literalsInUniformPath);
			}
			results.addAll(determineAndAddCloneClassesFromFiles(uniformPathsInComponent,
					allStringLiteralsInComponent, pathsToAnalyze.pathsThatSharedCloneClassesWithChangedOrDeletedFiles,
					pathsInComponent.getKey().getName()
			));
		}
		return results;
	}

	/**
	 * Assigns each uniform path with string literals to the component that comes alphabetically first.
	 */
	private static Map<ComponentNode, Set<String>> splitPathsPerFirstContainingArchitectureComponent(
			CloneComponentHelper componentHelper, Set<String> pathsWithStringLiterals) {
		TypeToComponentMapper componentMapping =
				componentHelper.createComponentMapperForPaths(pathsWithStringLiterals);
		Map<ComponentNode, Set<String>> pathsPerComponents = new HashMap<>();
		Set<String> handledUniformPaths = new HashSet<>();
		SetMap<ComponentNode, String> componentsToTypes = componentMapping.getComponentsToTypes();

		var sortedComponents =
				CollectionUtils.sort(componentsToTypes.getKeys(), Comparator.comparing(ComponentNode::getName));
		for (ComponentNode componentNode : sortedComponents) {
			Set<String> uniformPathsInComponent = componentsToTypes.getCollection(componentNode);
			// This removes from the collection returned by the mapping and stores that same
			// collection as the result for the component.
			uniformPathsInComponent.removeAll(handledUniformPaths);
			handledUniformPaths.addAll(uniformPathsInComponent);
			pathsPerComponents.put(componentNode, uniformPathsInComponent);
		}
		return pathsPerComponents;
	}

	/**
	 * Returns empty and logs when the file is absent or does not parse. Callers treat both cases
	 * as "report nothing".
	 */
	private Optional<ArchitectureDefinition> loadArchitecture(String architecturePath) throws StorageException {
		TokenElementInfo architectureFile = contentIndex.getTokenElement(architecturePath);
		if (architectureFile == null) {
			LOGGER.warn(
					"Did not find architecture at path {}. Reporting no substring clone findings. Check the configured path if this persists.",
					architecturePath);
			return Optional.empty();
		}
		try {
			ArchitectureDefinition architecture = new ArchitectureDefinitionParser(
					architectureFile.getUniformPath(), architectureFile.getText()).parse();
			return Optional.of(architecture);
		} catch (SolmeRioException e) {
			LOGGER.error(
					"Could not parse architecture {}. Reporting no substring clone findings.", architecturePath, e
			);
		}
		return Optional.empty();
	}

	private static Map<String, TokenElementInfo> loadChangedTokenElements(List<String> changedUniformPaths,
																		 TokenElementIndex contentIndex) throws StorageException {
		Map<String, TokenElementInfo> relevantChangedTokenElements = new HashMap<>();
		for (TokenElementInfo element : contentIndex.getTokenElements(changedUniformPaths)) {
			if (SUPPORTED_LANGUAGES.contains(element.getLanguage())) {
				relevantChangedTokenElements.put(element.getUniformPath(), element);
			}
		}
		return relevantChangedTokenElements;
	}

	/**
	 * Add clone-classes for newly committed/changed elements. Only consider clones that have an
	 * occurrence in the given token elements.
	 */
	private AnalysisResults determineAndAddCloneClassesFromFiles(Set<String> contentChangedFiles,
																 Map<String, List<StringLiteralSequence>> allStringLiterals,
																 Set<String> pathsThatSharedCloneClassesWithChangedOrDeletedFiles,
																 String architectureComponentName) throws StorageException {
		List<SuffixTreeCloneClass> cloneClasses = findSubstringCloneClassesInLiterals(allStringLiterals);

		// Store all clones even if they have not start positions in the relevant files
		// add all files that already have an occurrence, but do not have one anymore
		// that means all files that have about to-be deleted findings
		Set<String> pathsWhereFindingsMightHaveChanged =
				new HashSet<>(pathsThatSharedCloneClassesWithChangedOrDeletedFiles);

		// we also require to check all paths of the clone-classes that have clones in files that were changed at this
		// point of time,
		// because their other clones may have gotten removed without ever shared occurrences with the current delta
		for (SuffixTreeCloneClass cloneClass : cloneClasses) {
			if (cloneClass.hasCloneInUniformPath(contentChangedFiles)) {
				pathsWhereFindingsMightHaveChanged.addAll(cloneClass.getUniformPathsOfClones());
			}
		}

		List<SuffixTreeCloneClass> relevantClonesClasses = new ArrayList<>();
		for (SuffixTreeCloneClass cloneClass : cloneClasses) {
			if (cloneClass.hasCloneInUniformPath(pathsWhereFindingsMightHaveChanged)) {
				relevantClonesClasses.add(cloneClass);
			}
		}

		AnalysisResults results = new AnalysisResults();
		for (SuffixTreeCloneClass cloneClass : relevantClonesClasses) {
			AnalysisResults resultsFromCloneClass =
					buildFindingsAndCloneClasses(cloneClass, pathsWhereFindingsMightHaveChanged, architectureComponentName);
			results.addAll(resultsFromCloneClass);
		}
		return results;
	}

	/**
	 * Builds one token sequence over all literals. A unique sentinel follows each literal, so no
	 * detected clone can span two literals.
	 */
	private List<SuffixTreeCloneClass> findSubstringCloneClassesInLiterals(
			Map<String, List<StringLiteralSequence>> allStringLiterals) throws StorageException {
		// Next up, we build the suffix tree of all string literals (tokenized) in the project
		// And find all its clones (while keeping the *identity* of clones in different subtrees/strings apart)
		List<SubstringToken> word = new ArrayList<>();
		for (List<StringLiteralSequence> stringLiterals : allStringLiterals.values()) {
			for (StringLiteralSequence stringLiteral : stringLiterals) {
				word.addAll(tokenizeStringLiteral(stringLiteral));
				word.add(SubstringToken.createSentinelToken());
			}
		}
		// An empty word would yield an empty suffix tree, so the search is skipped when no
		// literals exist.
		if (word.isEmpty()) {
			return List.of();
		}
		CloneDetectingSuffixTree cloneDetectingSuffixTree = new CloneDetectingSuffixTree(word);
		SubStringCloneReporter reporter = new SubStringCloneReporter(word);
		cloneDetectingSuffixTree.findClones(1, reporter);
		return reporter.clonesClasses;
	}

	/** Build both actual findings and the clone classes to store&load in the next analysis for the given clone class */
	private static AnalysisResults buildFindingsAndCloneClasses(SuffixTreeCloneClass suffixTreeCloneClass,
																Set<String> pathsWhereFindingsMightHaveChanged, String architectureComponentName) {
		AnalysisResults results = new AnalysisResults();
		String clonedString = suffixTreeCloneClass.clonedString;
		// The same clone-class object and property map are shared by all findings built from this
		// class.
		SubstringLiteralCloneClass cloneClass = new SubstringLiteralCloneClass(architectureComponentName, clonedString);

		Map<String, Object> findingProperties =
				new HashMap<>(Map.ofEntries(
						Map.entry(FindingPropertyNames.CLONE_LENGTH, clonedString.length()),
						Map.entry(FindingPropertyNames.NUMBER_OF_CLONES, suffixTreeCloneClass.startPositionsInWord.size()),
						Map.entry(FindingPropertyNames.POTENTIAL_SAVINGS,
								suffixTreeCloneClass.computePotentialSavingsOfCloneClass()),
						Map.entry(FindingPropertyNames.CLONED_CHARS, MarkupUtils.formatAsSourceCode(clonedString))
				));
		if (!architectureComponentName.isEmpty()) {
			findingProperties.put(FindingPropertyNames.ARCHITECTURE_COMPONENT, architectureComponentName);
		}
		// add clone findings
		List<TextRegionLocation> cloneSiblingLocations = suffixTreeCloneClass.computeLocationsForClones();
		for (TextRegionLocation location : cloneSiblingLocations) {
			String findingMessage = FINDINGS_GROUP + " " + MarkupUtils.formatAsSourceCode("\"" + clonedString + "\"");
			IndexFinding finding = new IndexFinding(FINDINGS_GROUP, FINDING_CATEGORY, findingMessage, location);
			finding.addSiblingLocations(cloneSiblingLocations);
			finding.addProperties(findingProperties);
			if (pathsWhereFindingsMightHaveChanged.contains(location.getUniformPath())) {
				results.addCloneClass(location.getUniformPath(), cloneClass);
				results.addFinding(location.getUniformPath(), finding);
			}
		}
		return results;
	}

	/**
	 * Accumulates per-path findings and clone classes. addAll merges lists, so results from
	 * several components can be combined for the same path.
	 */
	private static class AnalysisResults {
		/** The findings found in each uniform path */
		private final Map<String, ArrayList<IndexFinding>> findings = new HashMap<>();
		/** The clone classes the index should store alongside each uniform path */
		private final Map<String, ArrayList<SubstringLiteralCloneClass>> cloneClasses = new HashMap<>();

		private void addFinding(String uniformPath, IndexFinding finding) {
			findings.computeIfAbsent(uniformPath, path -> new ArrayList<>());
			findings.get(uniformPath).add(finding);
		}

		private void addCloneClass(String uniformPath, SubstringLiteralCloneClass cloneClass) {
			cloneClasses.computeIfAbsent(uniformPath, path -> new ArrayList<>());
			cloneClasses.get(uniformPath).add(cloneClass);
		}

		private void addAll(AnalysisResults results) {
			for (Map.Entry<String, ArrayList<IndexFinding>> findingsInPath : results.findings.entrySet()) {
				findings.computeIfAbsent(findingsInPath.getKey(), path -> new ArrayList<>());
				findings.get(findingsInPath.getKey()).addAll(findingsInPath.getValue());
			}
			for (Map.Entry<String, ArrayList<SubstringLiteralCloneClass>> cloneClassesInPath : results.cloneClasses.entrySet()) {
				cloneClasses.computeIfAbsent(cloneClassesInPath.getKey(), path -> new ArrayList<>());
				cloneClasses.get(cloneClassesInPath.getKey()).addAll(cloneClassesInPath.getValue());
			}
		}

		public ListMap<String, IndexFinding> buildFindingsAsListMap() {
			ListMap<String, IndexFinding> result = new ListMap<>();
			for (Map.Entry<String, ArrayList<IndexFinding>> findingsInPath : findings.entrySet()) {
				result.addAll(findingsInPath.getKey(), findingsInPath.getValue());
			}
			return result;
		}
	}

	/**
	 * For a clone-class that starts at the given start indexes and has clones of the given length in the given word,
	 * return the amount of chars that we could save by extracting the clone into one *shared constant*.
	 * Therefore, it will be stored only once in the binary.
	 * At the clone sites, the cost decreases by the length of the clone and increases for an additional null terminator
	 * and string-concatenation operators.
	 */
	private static int computePotentialSavingsOfCloneClass(String clonedString,
														   List<Integer> cloneStartingIndexes, int cloneLength, List<SubstringToken> word) {
		int potentialSavings = 0;
		boolean oneStringLiteralEqualToClone = false;
		boolean allStringLiteralsEqualToClone = true;
		for (int startPosition : cloneStartingIndexes) {
			int cost = 0;
			// A clone starts its literal when it is at the very start of the word or right after a
			// sentinel.
			boolean stringLiteralStartsWithClone = startPosition == 0 || word.get(startPosition - 1).isSentinel();
			int positionBehindClone = startPosition + cloneLength;
			// Ending at a sentinel means the clone runs to the end of its literal, so no further
			// concatenation is needed and a cost point is given back.
			boolean stringLiteralEndsWithClone =
					positionBehindClone == word.size() - 1 || word.get(positionBehindClone).isSentinel();
			if (stringLiteralStartsWithClone && stringLiteralEndsWithClone) {
				oneStringLiteralEqualToClone = true;
				continue;
			}
			allStringLiteralsEqualToClone = false;
			if (!stringLiteralStartsWithClone) {
				cost++;
			}
			if (stringLiteralEndsWithClone) {
				cost--;
			}
			// for null-terminator and possibly concatenation
			cost++;
			potentialSavings += (clonedString.length() - cost);
		}
		// remove the constant declaration, but not if one of the string literals is *equal* to the clone
		if (!oneStringLiteralEqualToClone) {
			potentialSavings -= (clonedString.length() + 1);
		}
		if (allStringLiteralsEqualToClone) {
			return 0;
		}
		return potentialSavings;
	}

	/**
	 * Collect all string literals in the files
	 */
	private static Map<String, List<StringLiteralSequence>> collectStringLiterals(
			Collection<TokenElementInfo> tokenElements) {
		Map<String, List<StringLiteralSequence>> stringLiteralsInChangedFiles = new HashMap<>();
		for (TokenElementInfo tokenElementInfo : tokenElements) {
			// Files of unsupported languages are stored with an empty list, which replaces any
			// literals previously stored for that path.
			if (!SUPPORTED_LANGUAGES.contains(tokenElementInfo.getLanguage())) {
				stringLiteralsInChangedFiles.put(tokenElementInfo.getUniformPath(), new ArrayList<>());
				continue;
			}
			List<StringLiteralSequence> literals =
					StringLiteralSequenceExtractor.collectStringLiteralSequencesFromTokenElement(tokenElementInfo);
			stringLiteralsInChangedFiles.put(tokenElementInfo.getUniformPath(), literals);
		}
		return stringLiteralsInChangedFiles;
	}

	/**
	 * Tokenizes a string literal into word tokens and separator tokens (whitespace, escape sequences and non-word
	 * characters). The results are stored together with the origin (uniform path and text position), so that we later
	 * can find all occurrences of common substrings in the source code
	 */
	private static List<SubstringToken> tokenizeStringLiteral(StringLiteralSequence stringLiteral) {
		String stringLiteralText = stringLiteral.literalText;
		List<SubstringToken> words = new ArrayList<>();

		int previousMatchEnd = 0;
		Matcher matcher = SUBSTRING_TOKEN_SPLIT_PATTERN.matcher(stringLiteralText);
		while (matcher.find()) {
			// if there is text between the end of the last match and the start of the current match,
			// we need to add it as a separate token
			if (matcher.start() > previousMatchEnd) {
				SubstringToken token =
						new SubstringToken(stringLiteralText.substring(previousMatchEnd, matcher.start()),
								previousMatchEnd, stringLiteral);
				words.add(token);
			}
			SubstringToken token = new SubstringToken(stringLiteralText.substring(matcher.start(), matcher.end()),
					matcher.start(), stringLiteral);
			words.add(token);
			previousMatchEnd = matcher.end();
		}
		// Trailing text after the last separator would otherwise be lost.
		if (previousMatchEnd < stringLiteralText.length()) {
			SubstringToken token =
					new SubstringToken(stringLiteralText.substring(previousMatchEnd), previousMatchEnd,
							stringLiteral);
			words.add(token);
		}
		return words;
	}

	@VisibleForTesting
	public static List<String> tokenizeStringLiteralForTesting(String text) {
		// Uses a single positioning entry that covers the whole text, so offsets map one to one.
		StringLiteralSequence stringLiteral = new StringLiteralSequence(text, "test_path.c",
				new StringLiteralSequence.StringLiteralPositioningInfo[]{
						new StringLiteralSequence.StringLiteralPositioningInfo(0, 0, text.length(), text.length(),
								false, 1)});
		List<SubstringToken> tokenList = CommonSubstringsAnalysisStep.tokenizeStringLiteral(stringLiteral);
		return CollectionUtils.map(tokenList, token -> token.tokenText);
	}


	/**
	 * The finder calls the {@link SubStringCloneReporter#addClone} methods for each clone of a found clone-class.
	 * It might also include clones from the same string literal, just at different offsets.
	 * We need to build the findings though only between different string-literals, so this class builds them while filtering
	 * the clones.
	 */
	private class SubStringCloneReporter implements ICloneReporter {

		private final List<SubstringToken> word;
		List<Integer> startPositionsInWord;
		int length;
		List<SuffixTreeCloneClass> clonesClasses = new ArrayList<>();

		/** @param word are the word from the root of the clone detecting suffix tree */
		public SubStringCloneReporter(List<SubstringToken> word) {
			this.word = word;
			startPositionsInWord = new ArrayList<>();
			length = 0;
		}

		@Override
		public boolean startCloneClass(int normalizedLength, int numberOfClones) {
			// The reporter keeps state for one clone class at a time. This resets it, and addClone
			// only records start positions.
			startPositionsInWord = new ArrayList<>(numberOfClones);
			length = normalizedLength;
			return true;
		}

		@Override
		public Clone addClone(int startPosition, int length) {
			startPositionsInWord.add(startPosition);
			return null;
		}

		@Override
		public boolean completeCloneClass() {
			startPositionsInWord = filterClonesFromSameLiterals(startPositionsInWord, word);
			if (startPositionsInWord.size() < 2) {
				// at least two occurrences in different strings
				return false;
			}
			// The minimum length is checked on characters of the joined tokens, since the suffix
			// tree measures length in tokens.
			String clonedString = SuffixTreeCloneClass.buildClonedString(startPositionsInWord, length, word);
			if (clonedString.length() < minimumSubstringCloneLength) {
				// do not report clones shorter than the configured minimum
				return false;
			}
			int potentialSavings =
					computePotentialSavingsOfCloneClass(clonedString, startPositionsInWord, length, word);
			if (potentialSavings < minimumPotentialSavings) {
				return false;
			}
			clonesClasses.add(new SuffixTreeCloneClass(startPositionsInWord, length, word));
			return true;
		}

		/**
		 * Starts are sorted, so occurrences in the same literal are adjacent in the word. Only the
		 * first occurrence per literal is kept. Example: starts 3, 5 and 20, with 3 and 5 in one
		 * literal, become 3 and 20.
		 */
		private static @NonNull List<Integer> filterClonesFromSameLiterals(List<Integer> startPositionsInWord,
																		   List<SubstringToken> word) {
			StringLiteralSequence lastSeenOriginLiteral = null;
			List<Integer> toKeepOriginLiterals = new ArrayList<>();
			for (int startPosition : CollectionUtils.sort(startPositionsInWord)) {
				StringLiteralSequence currentOriginLiteral = word.get(startPosition).originLiteral;
				if (lastSeenOriginLiteral != null && lastSeenOriginLiteral.equals(currentOriginLiteral)) {
					// we already have this literal
					continue;
				}
				toKeepOriginLiterals.add(startPosition);
				lastSeenOriginLiteral = currentOriginLiteral;
			}
			return toKeepOriginLiterals;
		}
	}

	/** A potential finding that is determined when the suffix finder execution is completed */
	private static class SuffixTreeCloneClass {
		private final List<SubstringToken> word;
		private final List<Integer> startPositionsInWord;
		private final int length;
		private final String clonedString;

		private SuffixTreeCloneClass(List<Integer> startPositionsInWord, int length, List<SubstringToken> word) {
			this.word = word;
			this.startPositionsInWord = startPositionsInWord;
			this.length = length;
			this.clonedString = buildClonedString(startPositionsInWord, length, word);
		}

		private Set<String> getUniformPathsOfClones() {
			Set<String> uniformPaths = new HashSet<>();
			for (int startPosition : startPositionsInWord) {
				SubstringToken firstTokenOfClone = word.get(startPosition);
				uniformPaths.add(firstTokenOfClone.originLiteral.uniformPath);
			}
			return uniformPaths;
		}

		public boolean hasCloneInUniformPath(Set<String> contentChangedFiles) {
			for (int startPosition : startPositionsInWord) {
				SubstringToken firstTokenOfClone = word.get(startPosition);
				if (contentChangedFiles.contains(firstTokenOfClone.originLiteral.uniformPath)) {
					return true;
				}
			}
			return false;
		}

		public List<TextRegionLocation> computeLocationsForClones() {
			List<TextRegionLocation> locations = new ArrayList<>();
			for (int startPosition : startPositionsInWord) {
				SubstringToken cloneStartToken = word.get(startPosition);
				// The location ends at the last character of the last token, which makes it
				// inclusive.
				SubstringToken cloneEndToken = word.get(startPosition + length - 1);
				TextRegionLocation location = StringLiteralSequenceExtractor.buildLocationForOffsetsInLiteral(
						cloneStartToken.originLiteral,
						cloneStartToken.offsetInLiteral, cloneEndToken.offsetInLiteral + cloneEndToken.tokenText.length() - 1);
				locations.add(location);
			}
			return locations;
		}

		/**
		 * All occurrences have equal token text, so building from the first start is enough.
		 */
		private static String buildClonedString(List<Integer> startPositionsInWord, int length,
												List<SubstringToken> word) {
			List<SubstringToken> tokens =
					word.subList(startPositionsInWord.get(0), startPositionsInWord.get(0) + length);
			return StringUtils.concat(CollectionUtils.map(tokens, token -> token.tokenText), "");
		}

		/**
		 * For a clone-class that starts at the given start indexes and has clones of the given length in the given word,
		 * return the amount of chars that we could save by extracting the clone into one *shared constant*.
		 * Therefore, it will be stored only once in the binary.
		 * At the clone sites, the cost decreases by the length of the clone and increases for an additional null terminator
		 * and string-concatenation operators.
		 */
		private int computePotentialSavingsOfCloneClass() {
			int potentialSavings = 0;
			boolean oneStringLiteralEqualToClone = false;
			boolean allStringLiteralsEqualToClone = true;
			for (int startPosition : startPositionsInWord) {
				int cost = 0;
				boolean stringLiteralStartsWithClone = startPosition == 0 || word.get(startPosition - 1).isSentinel();
				int positionBehindClone = startPosition + length;
				boolean stringLiteralEndsWithClone =
						positionBehindClone == word.size() - 1 || word.get(positionBehindClone).isSentinel();
				if (stringLiteralStartsWithClone && stringLiteralEndsWithClone) {
					oneStringLiteralEqualToClone = true;
					continue;
				}
				allStringLiteralsEqualToClone = false;
				if (!stringLiteralStartsWithClone) {
					cost++;
				}
				if (stringLiteralEndsWithClone) {
					cost--;
				}
				// for null-terminator and possibly concatenation
				cost++;
				potentialSavings += (clonedString.length() - cost);
			}
			// remove the constant declaration, but not if one of the string literals is *equal* to the clone
			if (!oneStringLiteralEqualToClone) {
				potentialSavings -= (clonedString.length() + 1);
			}
			if (allStringLiteralsEqualToClone) {
				return 0;
			}
			return potentialSavings;
		}

	}

	/**
	 * Stores a single token and ties it to its origin. This includes the character offset even though this is
	 * only needed when reporting findings. However, then all string literals not belonging to the tokens for
	 * the to-be-reported clone class are discarded, so discarding the offset will not lead to a memory problem.
	 */
	private static class SubstringToken {

		/** The text of the token (might be null for sentinel token */
		private final String tokenText;
		/** The string literal sequence we got the token from */
		private final StringLiteralSequence originLiteral;
		/** The offset where the token starts in the origin string literal */
		private final int offsetInLiteral;

		public SubstringToken(String tokenText, int offsetInLiteral, StringLiteralSequence originLiteral) {
			this.tokenText = tokenText;
			this.offsetInLiteral = offsetInLiteral;
			this.originLiteral = originLiteral;
		}

		/**
		 * Creates a pure sentinel token. Equality between sentinel tokens is given by object identity
		 */
		public static SubstringToken createSentinelToken() {
			return new SubstringToken(null, 0, null);
		}

		@Override
		public boolean equals(Object o) {
			// Non-sentinel tokens are compared by text, and comparing against a sentinel always
			// gives false.
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			if (isSentinel()) {
				return this == o;
			}
			return this.tokenText.equals(((SubstringToken) o).tokenText);
		}

		private boolean isSentinel() {
			return (tokenText == null);
		}

		@Override
		public int hashCode() {
			if (isSentinel()) {
				return System.identityHashCode(this);
			}
			return Objects.hashCode(tokenText);
		}
	}
}
