package com.melnevo.index.findings.abaplint;

import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.index.configuration.tools.ABAPLintConfiguration;
import com.melnevo.index.dependencies.DependencyListIndex;
import com.melnevo.index.findings.LintFindingsSynchronizerBase;
import com.melnevo.index.gitbridge.abap.metadata.AbapGitMetaDataWriterFactory;
import com.melnevo.index.gitbridge.abap.metadata.IAbapGitMetaDataWriter;
import com.melnevo.index.metadata.TokenElementMetadataIndex;
import com.melnevo.index.metadata.abap.AbapFileMetadata;
import com.melnevo.index.repository.sap.abapsystem.AbapProjectUtils;
import com.melnevo.index.repository.sap.abapsystem.importer.SapVersionIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.testgap.abap.AbapIncludeIndex;

import eu.galriro.check.framework.abap.ParsedAbapElementPath;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.ITypeTracker;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypeTrackerFactory;
import eu.galriro.check.framework.util.abap.AbapCheckUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.xml.stream.XMLStreamException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.util.NativeLibUtil;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileOnlyFilter;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * An indexer that executes <a href="https://github.com/abaplint/abaplint">ABAPLint</a> on a set of ABAP files and
 * parses the ABAPLint output to index {@link IndexFinding}s found by ABAPLint.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class ABAPLintFindingsSynchronizer extends LintFindingsSynchronizerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Return code of the linting process which indicates that the process had a generic error.
	 */
	private static final int ABAPLINT_GENERIC_ERROR_CODE = 2;

	/**
	 * These are the only file extensions handed to ABAPLint. The XML and JSON extensions cover
	 * AbapGit metadata files.
	 */
	private static final Set<String> SUPPORTED_FILE_EXTENSIONS = CollectionUtils.asHashSet("abap", "xml", "json",
			"abap_cds", "abap_ddlx");

	private static final String BUNDLED_ABAPLINT_PATH = "@abaplint/cli/abaplint";

	private static final String NODE_EXECUTABLE = "node";

	/** AbapLints configuration file. */
	public static final String ABAPLINT_CONFIGURATION_FILENAME = "abaplint.json";

	private static final String FINDINGS_RESULT_FILENAME = "abaplint_findings.json";

	/** Default number of files which are provided to a single AbapLint run. */
	private static final int ABAP_LINT_DEFAULT_BATCH_SIZE = 500;

	/**
	 * Result of {@link MelnevoSystemProperties#ABAPLINT_FILE_BATCH_SIZE}, controls how many files are passed to a
	 * single AbapLint process. See {@link MelnevoSystemProperties} for details.
	 */
	private static final Optional<Integer> ABAPLINT_BATCH_SIZE = MelnevoSystemProperties.ABAPLINT_FILE_BATCH_SIZE
			.getValue();

	/** See {@link MelnevoSystemProperties#ABAPLINT_NODE_MAX_OLD_SPACE_SIZE}. */
	private static final Optional<Integer> ABAPLINT_NODE_MAX_OLD_SPACE_SIZE = MelnevoSystemProperties.ABAPLINT_NODE_MAX_OLD_SPACE_SIZE
			.getValue();

	/** ID of the partition that stores internal ABAPLint findings which are normally not visible to users. */
	public static final String FINDING_PARTITION = "abaplint-internal";

	/** Name of the parameter for the default language. */
	public static final String DEFAULT_LANGUAGE_PARAMETER = "default-language";

	/** Name of the parameter for the executed checks. */
	public static final String CHECKS_PARAMETER = "checks";

	/** Name of the parameter for check options. */
	public static final String CHECK_OPTIONS_PARAMETER = "check-options";

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private SapVersionIndex sapVersionIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalAccountIndex externalAccountIndex;

	/** Index for getting metadata for project. Necessary for determining the SAP version. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex metaIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TokenElementMetadataIndex tokenElementMetadataIndex;

	/** The index that holds the include structure.*/
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private AbapIncludeIndex includeIndex;

	/** Index that holds generic dependencies between token elements. */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "dependencies")
	private DependencyListIndex dependencyIndex;

	/** Index that holds the inverse generic dependencies between token elements. */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "inverse-dependencies")
	private DependencyListIndex inverseDependencyIndex;

	/** Delta of the token element metadata index. */
	@DeltaSource(value = TokenElementMetadataIndex.class)
	protected KeyDelta metadataDelta;

	/** The checks to execute */
	@StepParameter(CHECKS_PARAMETER)
	private final CodeScopeAware<List<String>> selectedChecks = CodeScopeAware.empty();

	/** The version / language for the ABAPLint analysis */
	@StepParameter(value = DEFAULT_LANGUAGE_PARAMETER, optional = true)
	private final CodeScopeAware<String> defaultLanguage = CodeScopeAware.empty();

	/** The options of the checks to execute */
	@StepParameter(value = CHECK_OPTIONS_PARAMETER, optional = true)
	private final CodeScopeAware<List<ABAPLintConfiguration.AbapLintCheckOption>> selectedOptions = CodeScopeAware.empty();

	public ABAPLintFindingsSynchronizer() {
		super(FINDING_PARTITION, SUPPORTED_FILE_EXTENSIONS);
	}

	@Override
	protected Set<BasicTokenElementInfo> determineElementsToAnalyze() throws StorageException {
		Set<BasicTokenElementInfo> elementsToAnalyze = super.determineElementsToAnalyze();
		try {
			// Files whose ABAP metadata changed are re-linted even if their source did not change,
			// because the metadata is written as AbapGit XML and can change ABAPLint's results.
			List<String> pathsWithAddedOrChangedMetadata = new ArrayList<>(getPathsWithAddedOrChangedMetadata());
			if (!pathsWithAddedOrChangedMetadata.isEmpty()) {
				// The metadata-changed paths pass through the same element filter as the base
				// selection before the union, so no unsupported files are added.
				elementsToAnalyze = CollectionUtils.unionSet(elementsToAnalyze, CollectionUtils
						.filterWithException(basicTokenElementIndex.getTokenElements(pathsWithAddedOrChangedMetadata),
								tokenElementFilter));
			}
		} catch (StorageException e) {
			// we catch the exception here to not break the indexing of findings
			LOGGER.warn(
					"Could not read paths of ABAP files where the metadata has changed. This can cause ABAPLint to run on fewer files than expected leading to incomplete results.\n",
					e);
		}
		return elementsToAnalyze;
	}

	/** Returns the set of paths whose metadata was added or changed according to the metadata delta. */
	private Set<String> getPathsWithAddedOrChangedMetadata() throws StorageException {
		return tokenElementMetadataIndex.getMetadataForKeys(metadataDelta.getAddedOrChangedKeys()).getKeys();
	}

	@Override
	protected ListMap<String, IndexFinding> lintFiles(Collection<BasicTokenElementInfo> elementsInCodeScope,
			CodeScopeName codeScopeName) {
		ListMap<String, IndexFinding> findings = new ListMap<>();
		// A batch size set through the system property wins. Otherwise 500 files go to each
		// ABAPLint process.
		int abapLintBatchSize = ABAPLINT_BATCH_SIZE.orElse(ABAP_LINT_DEFAULT_BATCH_SIZE);
		try {
			// Batches run in parallel, but ListMap is written from several threads. This lock
			// serialises the merge into the shared result map.
			Lock lock = new ReentrantLock();
			executeInParallelBatches(new ArrayList<>(elementsInCodeScope), elementsBatch -> {
				// Each batch is a separate ABAPLint process with its own temporary directory. Its
				// findings are filtered against the batch's own elements before merging, so
				// findings reported for dependency files that belong to another batch are dropped.
				ListMap<String, IndexFinding> batchFindings = super.lintFiles(elementsBatch, codeScopeName);
				batchFindings = filterFindings(batchFindings, elementsBatch);
				try {
					lock.lock();
					findings.addAll(batchFindings);
				} finally {
					lock.unlock();
				}
			}, abapLintBatchSize);
		} catch (ExecutionException e) {
			// If parallel execution fails, the findings merged so far are still returned, so the
			// result may be partial rather than empty.
			LOGGER.error("Could not perform parallel execution", e);
		}
		return findings;
	}

	/**
	 * Filters out irrelevant findings. In particular: duplicate findings, findings for files that were not linted,
	 * findings that represent ABAPLint execution issues and known false positives will be removed here.
	 */
	private ListMap<String, IndexFinding> filterFindings(ListMap<String, IndexFinding> unfilteredFindings,
			List<BasicTokenElementInfo> lintedElements) throws StorageException {
		Set<String> relevantPaths = lintedElements.stream().map(BasicTokenElementInfo::getUniformPath)
				.collect(Collectors.toSet());
		// The order of these steps matters. The path and message filters run before the
		// false-positive check, because that check loads the content of each remaining file and
		// only the linted elements are in the lookup map.
		ListMap<String, IndexFinding> filteredFindings = filterDuplicates(unfilteredFindings);
		filteredFindings = filterFindingsForNonRelevantPaths(filteredFindings, relevantPaths);
		filteredFindings = filterFindingsRepresentingAbapLintExecutionIssues(filteredFindings);
		// filterFalsePositives looks up token element info by path. It depends on the previous
		// step having left only paths of linted elements, so the lookup never returns null here.
		filteredFindings = filterFalsePositives(filteredFindings, lintedElements);
		return filteredFindings;
	}

	@Override
	protected Optional<String> executeLint(Collection<BasicTokenElementInfo> tokenElements, CodeScopeName codeScopeName)
			throws SolmeRioException {
		try (TemporaryDirectory tmpDir = getTempDirectory("abaplintexecutor")) {
			CanonicalFile tempSrcDirectory = new CanonicalFile(tmpDir.getPath().toFile());
			CanonicalFile tempDepDirectory = new CanonicalFile(tempSrcDirectory, "deps");
			FileSystemUtils.ensureDirectoryExists(tempDepDirectory.toPath());

			List<String> temporaryFiles = createTemporaryFiles(tempSrcDirectory, tempDepDirectory, codeScopeName,
					tokenElements);
			// This guard has to stay ahead of the tool run. With no files written, ABAPLint would
			// scan everything in the temporary folder, including copied dependencies.
			if (temporaryFiles.isEmpty()) {
				// NOTE: if no files have been added abaplint would scan all files of the temporary folder. This
				// scenario should be handled independently to ensure if no files are provided no files are being
				// scanned.
				return Optional.empty();
			}

			File abapLintDir = NativeLibUtil.getNativeLib("abaplint");
			// Copies the built-in dependencies of ABAPLint into the dependency folder
			FileSystemUtils.copyFiles(new File(abapLintDir, "deps/src"), tempDepDirectory, new FileOnlyFilter());

			// The config must be written to the source root before execute. The process runs with
			// that directory as its working directory and picks up abaplint.json from there.
			generateAbapLintConfigFileAndStoreToTemp(tempSrcDirectory, tempDepDirectory, codeScopeName);
			String result = execute(tempSrcDirectory, abapLintDir, codeScopeName);
			// Paths are rewritten before parseReport runs, so that report paths resolve through
			// the path lookup index.
			result = postProcessFindingResults(result, tempSrcDirectory, tokenElements, temporaryFiles);
			return Optional.of(result);
		} catch (IOException | SecurityException e) {
			throw new SolmeRioException(e.getMessage(), e);
		}
	}

	/**
	 * We create the abaplint configuration by merging the base abaplint.json with the checks and other options the user has
	 * configured. We then persist it as an {@code abaplint.json} in the temporary source directory and pass it to abaplint.
	 */
	private void generateAbapLintConfigFileAndStoreToTemp(CanonicalFile tempSrcDirectory,
			CanonicalFile tempDepDirectory, CodeScopeName codeScopeName) throws JsonSerializationException, IOException {
		String jsonContent = Resource.of(getClass(), ABAPLINT_CONFIGURATION_FILENAME).getContent();
		ABAPLintConfigurationFile baseConfig = JsonUtils.deserializeFromJson(jsonContent,
				ABAPLintConfigurationFile.class);

		selectedChecks.getValue(codeScopeName).forEach(baseConfig::addRuleWithDefaultOptions);
		List<ABAPLintConfiguration.AbapLintCheckOption> checkOptions = selectedOptions.getValueOrNull(codeScopeName);
		if (checkOptions != null) {
			for (int i = 0; i < checkOptions.size(); i++) {
				ABAPLintConfiguration.AbapLintCheckOption option = checkOptions.get(i);
				baseConfig.addCheckOption(
						ABAPLintConfigurationFileUtils.extractCheckIdFromPrefixedCheckOption(option.optionName()),
						ABAPLintConfigurationFileUtils.extractOptionIdFromPrefixedCheckOption(option.optionName()),
						option.type(), option.value());
			}
		}

		baseConfig.setLanguageVersion(getLanguageVersion(defaultLanguage.getValueOrNull(codeScopeName)));
		baseConfig.addDependencyFolder(tempDepDirectory.getName());

		String configJsonContent = JsonUtils.serializeToJSON(baseConfig);
		File configFile = new File(tempSrcDirectory, ABAPLINT_CONFIGURATION_FILENAME);
		FileSystemUtils.writeFileUTF8(configFile.toPath(), configJsonContent);
	}

	/**
	 * Runs the ABAPLint process using the pre-computed ABAPLint tool dir
	 *
	 * @param tempDirectory     the directory all sources from the repository are in
	 * @param abapLintDirectory the directory the ABAP lint tool is located in
	 * @param codeScopeName     name of the code scope to lint
	 * @return the content of the ABAPLint result file
	 * @throws SolmeRioException if anything goes wrong at execution time of the tool (e.g. a generic error return code or
	 *                         a missing result file)
	 */
	private String execute(File tempDirectory, File abapLintDirectory, CodeScopeName codeScopeName)
			throws IOException, SolmeRioException, SecurityException {
		List<String> command = getAbapLintCommand(abapLintDirectory);
		String commandToLog = StringUtils.concat(command);
		LOGGER.info("Command: {}", commandToLog);
		ProcessBuilder builder = new ProcessBuilder(command).directory(tempDirectory);

		ProcessUtils.ExecutionResult result = ProcessUtils.execute(builder);
		String stdOut = result.getStdout();
		String stdErr = result.getStderr();

		if (!StringUtils.isEmpty(stdErr)) {
			LOGGER.info(stdErr);
		}

		// Exit code 2 means a generic failure. Other non-zero codes are treated as normal runs
		// with findings, and a missing result file is checked separately below.
		if (result.getReturnCode() == ABAPLINT_GENERIC_ERROR_CODE || result.terminatedByTimeoutOrInterruption()) {
			throwProcessFailure(commandToLog, stdOut, stdErr, result.getReturnCode(),
					defaultLanguage.getValueOrNull(codeScopeName));
		}

		File resultFile = new File(tempDirectory, FINDINGS_RESULT_FILENAME);
		// A run may exit without error and still write no result file. That is treated as a
		// failure so that an empty result never wipes existing findings.
		if (!resultFile.exists()) {
			throwProcessFailure("AbapLint result file " + resultFile.getPath() + " was not created.\n" + commandToLog,
					stdOut, stdErr, result.getReturnCode(), defaultLanguage.getValueOrNull(codeScopeName));
		}
		return FileSystemUtils.readFileUTF8(resultFile.toPath());
	}

	private void throwProcessFailure(String commandToLog, String stdOut, String stdErr, int exitValue,
			@Nullable String defaultLanguageInCodeScope) throws SolmeRioException {
		throw new SolmeRioException("Executing " + commandToLog + StringUtils.LINE_SEPARATOR + "Process failed with exit value "
				+ exitValue + StringUtils.LINE_SEPARATOR + "Used Language Version: "
				+ getLanguageVersion(defaultLanguageInCodeScope) + StringUtils.LINE_SEPARATOR + "Standard Error:"
				+ StringUtils.LINE_SEPARATOR + stdErr + StringUtils.LINE_SEPARATOR + "Standard Out:"
				+ StringUtils.LINE_SEPARATOR + stdOut);
	}

	/** Removes any potentially nested paths from the found results */
	private static String postProcessFindingResults(String result, CanonicalFile rootDirectory,
			Collection<BasicTokenElementInfo> tokenElementInfos, List<String> relativeFilePaths) {
		Map<String, String> replacements = new HashMap<>();
		// The exporter-path mapping is built only when at least one linted element uses exporter
		// format. Otherwise the AbapGit-style paths are kept as they are.
		boolean tokensUseExporterFormat = tokenElementInfos.stream().map(BasicTokenElementInfo::getUniformPath)
				.anyMatch(ParsedAbapElementPath::isExporterPathFormat);
		if (tokensUseExporterFormat) {
			// Only the files written for this run are mapped back. A file's AbapGit name is
			// replaced by its exporter-format path so that findings attach to the indexed element.
			for (String filePath : relativeFilePaths) {
				filePath = UniformPathUtils.normalizeAllSeparators(filePath);
				// Metadata and pseudo XML or JSON files have no exporter-format counterpart, so
				// they get no mapping.
				if (filePath.endsWith(".xml") || filePath.endsWith(".json")) {
					continue;
				}
				try {
					replacements.put(filePath, new ParsedAbapElementPath(filePath).convertToMelnevoExporterFormat());
				} catch (SolmeRioException e) {
					LOGGER.warn(
							"Could not convert file ({}) to Melnevo exporter format. AbapLint findings for it will not be available: {}\n",
							filePath, e.getMessage(), e);
				}
			}
		}
		// Stripping the canonical temp root plus a trailing slash turns the absolute paths
		// ABAPLint reports into paths relative to the source directory, which the replacement map
		// above and the report reader can then match. If the canonical form were not used, a temp
		// path reached through a symlink would not match and findings would keep absolute paths.
		replacements.put(UniformPathUtils.normalizeAllSeparators(rootDirectory.getCanonicalPath()) + "/", "");
		// Escaped double quotes inside ABAPLint messages are rewritten to backticks. This runs on
		// the raw JSON text, before it is parsed.
		replacements.put("\\\"", "`");

		return StringUtils.replaceFromMap(result, replacements);
	}

	@Override
	protected ListMap<String, IndexFinding> parseReport(String reportContent) throws SolmeRioException {
		ABAPLintReportReader reportReader = new ABAPLintReportReader(pathLookupIndex.createLoggingPreloadedLookup());
		return reportReader.parseReport(reportContent, getContentIndexCache());
	}

	private static ListMap<String, IndexFinding> filterDuplicates(ListMap<String, IndexFinding> unfilteredFindings) {
		ListMap<String, IndexFinding> filteredFindings = new ListMap<>();
		for (String file : unfilteredFindings.getKeys()) {
			List<IndexFinding> findings = unfilteredFindings.getCollection(file);
			// Null collections are skipped so that a file key without findings does not cause an
			// NPE.
			if (findings == null) {
				continue;
			}

			// Duplicates are judged by the stable finding comparator, not by equals. Findings that
			// compare equal collapse to one, and the surviving list comes out in comparator order.
			Set<IndexFinding> distinctFindings = new TreeSet<>(IndexFinding.STABLE_INDEX_FINDING_COMPARATOR);
			distinctFindings.addAll(findings);
			filteredFindings.addAll(file, new ArrayList<>(distinctFindings));
		}
		return filteredFindings;
	}

	/**
	 * We identify false positive findings created by ABAPLint by heuristics. The heuristics here filters specific checks by
	 * their message.
	 */
	private ListMap<String, IndexFinding> filterFalsePositives(ListMap<String, IndexFinding> unfilteredFindings,
			List<BasicTokenElementInfo> tokenElementInfos) throws StorageException {
		Map<String, BasicTokenElementInfo> tokenElementInfoMap = new HashMap<>();
		for (BasicTokenElementInfo tokenElementInfo : tokenElementInfos) {
			tokenElementInfoMap.put(tokenElementInfo.getUniformPath(), tokenElementInfo);
		}
		ListMap<String, IndexFinding> filteredFindings = new ListMap<>();
		for (Map.Entry<String, List<IndexFinding>> findingsForFile : unfilteredFindings.entrySet()) {
			String file = findingsForFile.getKey();
			List<IndexFinding> findings = findingsForFile.getValue();
			BasicTokenElementInfo tokenElementInfo = tokenElementInfoMap.get(file);
			for (IndexFinding finding : findings) {
				if (!shouldFilterOut(finding, tokenElementInfo)) {
					filteredFindings.add(file, finding);
				}
			}
		}

		return filteredFindings;
	}

	/**
	 * Returns {@code true} if the given finding is a false positive, that should not be displayed to the user
	 */
	private boolean shouldFilterOut(IndexFinding finding, BasicTokenElementInfo tokenElementInfo)
			throws StorageException {
		// Only the "Omit 'me->'" rule is checked for false positives. Every other finding is kept.
		if (finding.getMessage().startsWith("Omit 'me->'")) {
			return isMeReferenceRequired(finding, tokenElementInfo);
		}
		return false;
	}

	/**
	 * Returns {@code true} if the variable accessed via {@code me->} in the given finding is shadowed, i.e. the
	 * {@code me->} reference is required and the finding is a false positive.
	 */
	private boolean isMeReferenceRequired(IndexFinding finding, BasicTokenElementInfo basicTokenElementInfo)
			throws StorageException {
		// This assumes that ABAPLint findings carry text-region locations. Any other location type
		// would cause a ClassCastException here.
		TextRegionLocation location = (TextRegionLocation) finding.getLocation();
		TokenElementInfo tokenElementInfo = getContentIndexCache().getValue(basicTokenElementInfo.getUniformPath());
		Optional<ShallowEntity> findingEntity = ShallowEntityTraversalUtils
				.findEntityForLine(location.getRawStartLine(), tokenElementInfo.getShallowEntitiesWithPreprocessorTokens());
		if (findingEntity.isEmpty()) {
			return false;
		}

		List<IToken> statementTokens = findingEntity.get().includedTokens();
		// The end offset is inclusive, so one is added to get an exclusive bound. The tokens
		// expected are "me", "->" and then the accessed name, which means fewer than three tokens
		// cannot be checked.
		List<IToken> findingTokens = TokenStreamUtils.getTokensBetween(statementTokens, location.getRawStartOffset(),
				location.getRawEndOffset() + 1);
		if (findingTokens.size() < 3) {
			return false;
		}
		String identifierAccessedWithMe = findingTokens.get(2).getText();
		ITypeTracker typeTracker = TypeTrackerFactory.createTypeTracker(ELanguage.ABAP);
		ITypeResolution typeResolution = typeTracker
				.createTypeResolution(tokenElementInfo.getShallowEntitiesWithPreprocessorTokens());

		// Only plain identifiers that resolve to variables are considered. Method calls or other
		// names through me-> keep the finding.
		if (findingTokens.get(2).getType() != ETokenType.IDENTIFIER || !AbapCheckUtils
				.isVariable(identifierAccessedWithMe, findingEntity.get(), typeResolution)) {
			return false;
		}
		ScopedTypeLookup scopedTypeLookup = typeResolution.getTypeLookup(findingEntity.get());
		List<ShallowEntity> attributeDefinitions = ShallowEntityTraversalUtils.listEntitiesOfTypesWithSubtypes(
				tokenElementInfo.getShallowEntitiesWithPreprocessorTokens(), Set.of(EShallowEntityType.ATTRIBUTE),
				Set.of("data"));
		// The me-> prefix is treated as required when the name shadows any DATA attribute of the
		// file. In that case the finding is dropped.
		for (ShallowEntity attributeDefinition : attributeDefinitions) {
			if (scopedTypeLookup.isShadowingVariable(identifierAccessedWithMe, attributeDefinition)) {
				return true;
			}
		}
		return false;
	}

	/** Filters all findings for paths that are not accessible by the user */
	private static ListMap<String, IndexFinding> filterFindingsForNonRelevantPaths(
			ListMap<String, IndexFinding> unfilteredFindings, Set<String> relevantPaths) {
		ListMap<String, IndexFinding> filteredFindings = new ListMap<>();
		for (String relevantPath : relevantPaths) {
			// Iterating over the linted paths also drops findings that ABAPLint reports for
			// dependency files copied in only for resolution.
			if (unfilteredFindings.containsCollection(relevantPath)) {
				filteredFindings.addAll(relevantPath, unfilteredFindings.getCollection(relevantPath));
			}
		}
		return filteredFindings;
	}

	/**
	 * Filters findings generated by abaplint that describe errors during the execution (e.g. includes not found). We don't
	 * want to show these findings to users.
	 */
	private static ListMap<String, IndexFinding> filterFindingsRepresentingAbapLintExecutionIssues(
			ListMap<String, IndexFinding> unfilteredFindings) {
		ListMap<String, IndexFinding> filteredFindings = new ListMap<>();
		for (Map.Entry<String, List<IndexFinding>> findingsForFile : unfilteredFindings.entrySet()) {
			String file = findingsForFile.getKey();
			List<IndexFinding> findings = findingsForFile.getValue();
			for (IndexFinding finding : findings) {
				// Messages ending in "not found", such as unresolved includes, describe ABAPLint
				// setup problems rather than code problems, so they are only logged at debug
				// level.
				if (finding.getMessage().endsWith("not found")) {
					LOGGER.debug("Skipping finding representing execution issue: '{}'", finding);
				} else {
					filteredFindings.add(file, finding);
				}
			}
		}
		return filteredFindings;
	}

	/** Returns the ABAPLint command to execute. */
	private static List<String> getAbapLintCommand(File abapLintDirectory) {
		List<String> command = new ArrayList<>();
		command.add(NODE_EXECUTABLE);
		// The heap limit is passed as a Node option, so it has to come before the script path.
		ABAPLINT_NODE_MAX_OLD_SPACE_SIZE
				.ifPresent(nodeMaxOldSpace -> command.add("--max-old-space-size=" + nodeMaxOldSpace));
		command.add(new File(abapLintDirectory, BUNDLED_ABAPLINT_PATH).getAbsolutePath());
		command.add("--outformat");
		command.add("json");
		command.add("--outfile");
		// This is a relative name. It resolves against the process working directory, which
		// execute sets to the temporary source directory and then reads back from.
		command.add(FINDINGS_RESULT_FILENAME);
		return command;
	}

	/**
	 * Writes the given files and their dependencies, together with their AbapGit metadata files, into the temporary
	 * directories. We furthermore generate pseudo function group XML's.
	 *
	 * @param tempSrcDirectory   temporary src directory where all changed files must be present when executing ABAPLint
	 * @param tempDepDirectory   temporary dependency directory where dependencies and their metadata are stored
	 * @param codeScope          the code scope of the changed files
	 * @param tokenElementInfos  changed files
	 * @return list of all written temporary files, relative to their temporary directory.
	 */
	private List<String> createTemporaryFiles(CanonicalFile tempSrcDirectory, CanonicalFile tempDepDirectory,
			CodeScopeName codeScope, Collection<BasicTokenElementInfo> tokenElementInfos)
			throws SolmeRioException, IOException {
		// Dependencies are written alongside the linted files so that ABAPLint can resolve
		// references. They land in the deps folder, which the config lists as a dependency folder.
		Set<String> dependencies = getDependencies(tokenElementInfos);
		Set<BasicTokenElementInfo> dependenciesTokenElementInfos = getContentIndexCache().getValues(dependencies).stream()
				.filter(Objects::nonNull).collect(Collectors.toSet());
		// Dependencies outside the code scope are dropped, so that no files from other scopes are
		// mixed into this run.
		dependenciesTokenElementInfos = filterForElementsInSameScope(dependenciesTokenElementInfos, codeScope,
				UnmodifiableSet.of(new HashSet<>(tokenElementInfos)));

		Map<String, ParsedAbapElementPath> parsedPaths = new HashMap<>();
		parsedPaths.putAll(createParsedPaths(tokenElementInfos));
		// Both maps are merged so that the AbapGit converter can also resolve paths of
		// dependencies.
		parsedPaths.putAll(createParsedPaths(dependenciesTokenElementInfos));

		List<String> temporaryFiles = new ArrayList<>();
		temporaryFiles.addAll(createMetadataFiles(tempSrcDirectory, tokenElementInfos, parsedPaths));
		temporaryFiles.addAll(createMetadataFiles(tempDepDirectory, dependenciesTokenElementInfos, parsedPaths));
		temporaryFiles.addAll(createTemporaryFiles(tempSrcDirectory, tokenElementInfos, converterToAbapGit(parsedPaths)));
		temporaryFiles.addAll(
				createTemporaryFiles(tempDepDirectory, dependenciesTokenElementInfos, converterToAbapGit(parsedPaths)));

		// The function group XML is written only under the source directory, but from all parsed
		// paths, including those of dependencies.
		createFunctionGroupXmlFiles(tempSrcDirectory, parsedPaths);

		return temporaryFiles;
	}

	private Set<String> getDependencies(Collection<BasicTokenElementInfo> tokenElementInfos) throws StorageException {
		List<String> paths = tokenElementInfos.stream().map(BasicTokenElementInfo::getUniformPath).toList();
		Set<String> dependencies = new HashSet<>();

		// Files that transitively include the linted files, and everything those files include,
		// are added so that an include is analysed in the context of its main program.
		List<String> transitiveIncludingFiles = includeIndex.getInboundsTransitive(paths).getValues().stream()
				.filter(Objects::nonNull).toList();
		dependencies.addAll(transitiveIncludingFiles);

		includeIndex.getOutboundsTransitive(transitiveIncludingFiles).getValues().stream().filter(Objects::nonNull)
				.forEach(dependencies::add);

		includeIndex.getOutbounds(paths).stream().filter(Objects::nonNull).forEach(dependencies::addAll);
		dependencyIndex.getDependencies(paths).stream().filter(Objects::nonNull).forEach(dependencies::addAll);
		inverseDependencyIndex.getDependencies(paths).stream().filter(Objects::nonNull).forEach(dependencies::addAll);

		// The linted files are removed here so that none of them is also written as a dependency.
		paths.forEach(dependencies::remove);
		return dependencies;
	}

	/** Parses the paths into {@link ParsedAbapElementPath}. */
	private static Map<String, ParsedAbapElementPath> createParsedPaths(Collection<BasicTokenElementInfo> infos) {
		Map<String, ParsedAbapElementPath> parsedPaths = new HashMap<>();
		for (BasicTokenElementInfo info : infos) {
			String path = info.getUniformPath();
			createParsedPath(path).ifPresent(parsedPath -> parsedPaths.put(path, parsedPath));
		}
		return parsedPaths;
	}

	/** Parses the path into a {@link ParsedAbapElementPath}, or returns empty if it can't be parsed. */
	private static Optional<ParsedAbapElementPath> createParsedPath(String path) {
		try {
			return Optional.of(new ParsedAbapElementPath(path));
		} catch (SolmeRioException e) {
			LOGGER.warn(e);
			return Optional.empty();
		}
	}

	/** Returns a converter from uniform paths to AbapGit paths. */
	private static FunctionWithException<String, String, SolmeRioException> converterToAbapGit(
			Map<String, ParsedAbapElementPath> parsedPaths) {
		return path -> {
			ParsedAbapElementPath parsedPath = parsedPaths.get(path);
			if (parsedPath == null) {
				// Paths that could not be parsed are written under their uniform path unchanged.
				return path;
			}
			return parsedPath.convertToAbapGitFormat();
		};
	}

	/** Write metadata xml files. */
	private List<String> createMetadataFiles(CanonicalFile tempDirectory,
			Collection<BasicTokenElementInfo> tokenElementInfos, Map<String, ParsedAbapElementPath> parsedPaths) {
		List<String> uniformPaths = CollectionUtils.map(tokenElementInfos, BasicTokenElementInfo::getUniformPath);
		List<@Nullable AbapFileMetadata> metadataForFiles;
		try {
			metadataForFiles = tokenElementMetadataIndex.getMetadataOfTypeForFiles(uniformPaths, AbapFileMetadata.class);
		} catch (StorageException e) {
			LOGGER.error(e);
			return List.of();
		}

		List<String> addedFiles = new ArrayList<>();
		// This relies on the index returning metadata in the same order and size as uniformPaths.
		for (int i = 0; i < tokenElementInfos.size(); i++) {
			String uniformPath = uniformPaths.get(i);
			ParsedAbapElementPath path = parsedPaths.get(uniformPath);
			// parsedPaths has no entry for a path that failed to parse. For such a path, path is
			// null here, and getType would throw.
			Optional<IAbapGitMetaDataWriter> writer = AbapGitMetaDataWriterFactory.createWriter(path.getType());

			if (writer.isEmpty()) {
				LOGGER.debug("No writer known for {}", path.getType());
				continue;
			}

			AbapFileMetadata abapMetadata = metadataForFiles.get(i);
			if (abapMetadata == null) {
				LOGGER.debug("No abap metadata known for {}", uniformPath);
				continue;
			}

			// The metadata file sits next to the source, with the last extension replaced by xml.
			// For example, zcl_a.clas.abap becomes zcl_a.clas.xml.
			String metaDataPath = StringUtils.removeLastPart(path.convertToAbapGitFormat(), '.') + ".xml";

			if (writeMetadataFile(tempDirectory, metaDataPath, writer.get(), abapMetadata)) {
				addedFiles.add(metaDataPath);
			}
		}
		return addedFiles;
	}

	/** Writes a metadata file. */
	private static boolean writeMetadataFile(CanonicalFile tempDirectory, String metaDataFilePath,
			IAbapGitMetaDataWriter writer, AbapFileMetadata abapMetadata) {
		try {
			Path tempDirectoryPath = tempDirectory.toPath();
			Path metaDataPath = tempDirectoryPath.resolve(metaDataFilePath);
			Files.createDirectories(metaDataPath.getParent());
			try (FileOutputStream fileOutputStream = new FileOutputStream(metaDataPath.toFile())) {
				writer.write(abapMetadata, fileOutputStream);
			}
			return true;
		} catch (IOException | XMLStreamException e) {
			LOGGER.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Detects function group include files and creates corresponding pseudo-metadata XML files, so that the AbapLint parser
	 * associates the includes to their function group.
	 */
	@VisibleForTesting
	static void createFunctionGroupXmlFiles(CanonicalFile tempSrcDirectory,
			Map<String, ParsedAbapElementPath> parsedPaths) {

		ListMap<String, String> functionGroupIncludes = new ListMap<>();
		Map<String, String> functionGroupAbapGitPrefix = new HashMap<>();

		for (ParsedAbapElementPath path : parsedPaths.values()) {
			if (!path.isFunctionGroup()) {
				continue;
			}
			String functionGroupName = path.getFunctionGroup();
			String includeName = path.getElementName().getObjectName();
			functionGroupIncludes.add(functionGroupName, includeName);

			if (functionGroupAbapGitPrefix.containsKey(functionGroupName)) {
				continue;
			}
			String abapGitPath = path.convertToAbapGitFormat();
			// All includes of one group share the AbapGit prefix up to ".fugr.", so the first
			// include seen determines where the group XML is written.
			String prefix = StringUtils.getFirstPart(abapGitPath, ".fugr.");
			functionGroupAbapGitPrefix.put(functionGroupName, prefix);
		}

		for (String functionGroupName : functionGroupIncludes.getKeys()) {
			String prefix = functionGroupAbapGitPrefix.get(functionGroupName);
			String xmlPath = prefix + ".fugr.xml";
			List<String> includes = functionGroupIncludes.getCollection(functionGroupName);
			writeFunctionGroupXml(tempSrcDirectory, xmlPath, includes);
		}
	}

	private static void writeFunctionGroupXml(CanonicalFile tempDirectory, String xmlPath, List<String> includeNames) {
		try {
			Path filePath = tempDirectory.toPath().resolve(xmlPath);
			// An existing XML is never overwritten. A real function group metadata file written
			// earlier takes precedence.
			if (Files.exists(filePath)) {
				return;
			}
			Files.createDirectories(filePath.getParent());

			StringBuilder includes = new StringBuilder();
			for (String includeName : includeNames) {
				// Include names are upper-cased as they appear in the XML.
				includes.append("<SOBJ_NAME>").append(includeName.toUpperCase()).append("</SOBJ_NAME>");
			}

			// We create a fabricated function group XML, but as a static template, because for our use case, this is enough.
			// We don't need any information from the file.
			String xml = """
					<?xml version="1.0" encoding="utf-8"?><abapGit version="v1.0.0" serializer="LCL_OBJECT_FUGR" serializer_version="v1.0.0"><asx:abap xmlns:asx="http://www.sap.com/abapxml" version="1.0"><asx:values><AREAT/><INCLUDES>%s</INCLUDES></asx:values></asx:abap></abapGit>"""
					.formatted(includes);
			Files.writeString(filePath, xml);
		} catch (IOException e) {
			LOGGER.error("Could not write function group XML file {}: {}", xmlPath, e.getMessage(), e);
		}
	}

	/** Returns the language version for abaplint, either from the parameter or from the {@link #sapVersionIndex}. */
	private String getLanguageVersion(@Nullable String defaultLanguageInCodeScope) {
		// A non-empty code scope setting takes precedence over the version stored in the SAP
		// version index.
		if (!StringUtils.isEmpty(defaultLanguageInCodeScope)) {
			LOGGER.trace("Using default language: {}", defaultLanguageInCodeScope);
			return defaultLanguageInCodeScope;
		}
		try {
			Set<String> sapConfigurationIds = AbapProjectUtils.resolveSapConfigurationIdsForProject(externalAccountIndex,
					metaIndex);
			String version = AbapProjectUtils.getAbapVersionFromIndex(sapVersionIndex, sapConfigurationIds);
			LOGGER.trace("Using version from index: {}", version);
			return version;
		} catch (StorageException e) {
			LOGGER.warn(
					"Could not determine the used ABAP version automatically. Defaulting to abaplint syntax version {}.",
					"v740sp08", e);
			// When the index cannot be read, v740sp08 is used so that linting can still run.
			return "v740sp08";
		}
	}
}
