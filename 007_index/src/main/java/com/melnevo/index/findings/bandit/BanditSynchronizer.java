package com.melnevo.index.findings.bandit;

import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.index.findings.FindingsSynchronizingAnalyzingStepBase;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Runs a Bandit analysis and converts the results to {@link IndexFinding IndexFindings}.
 */
public class BanditSynchronizer extends FindingsSynchronizingAnalyzingStepBase {

	/** The name of the temporary directory containing the final check configuration. */
	private static final String TEMP_DIR_NAME = "MelnevoBandit";

	/** The name of the structural storage parameter for enabled checks. */
	public static final String CHECKS_PARAMETER = "checks";

	/**
	 * The name of the parameter for selected check options.
	 */
	public static final String CHECK_OPTIONS_PARAMETER = "check-options";

	/** Parameter for the value selected in the {@link BanditSynchronizer#CHECK_OPTIONS_PARAMETER}. */
	public static final String CHECK_OPTIONS_VALUES_PARAMETER = "check-option-values";

	/** Parameter for the type selected in the {@link BanditSynchronizer#CHECK_OPTIONS_PARAMETER}. */
	public static final String CHECK_OPTIONS_TYPES_PARAMETER = "check-option-types";

	/** The partition used to store all findings from Bandit executions. */
	@VisibleForTesting
	public static final String FINDING_PARTITION = "bandit";

	/**
	 * The check options the user selected for the current project.
	 */
	@StepParameter(value = CHECK_OPTIONS_PARAMETER, optional = true)
	private final List<String> selectedOptions = new ArrayList<>();

	/**
	 * The value for the option selected by the user.
	 */
	@StepParameter(value = CHECK_OPTIONS_VALUES_PARAMETER, optional = true)
	private final List<String> checkOptionValues = new ArrayList<>();

	/**
	 * The type of check option selected by the user.
	 */
	@StepParameter(value = CHECK_OPTIONS_TYPES_PARAMETER, optional = true)
	private final List<String> checkOptionTypes = new ArrayList<>();

	/** The check IDs the user selected for the current project. */
	@StepParameter(CHECKS_PARAMETER)
	private final List<String> selectedChecks = new ArrayList<>();

	/** The selected check IDs as a set for lookup. */
	private final Set<String> selectedChecksSet = new HashSet<>();

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Runs a Bandit analysis on the files in the filtered change set and appends the results to this step output
	 * storage.
	 */
	@Override
	public void execute() throws Exception {
		List<TokenElementInfo> elementsToAnalyze = getAddedOrChangedTokenElements(Collections.singleton(ELanguage.PYTHON));
		if (elementsToAnalyze.isEmpty()) {
			// don't run bandit if there are no python files
			LOGGER.debug("No Python files in change set. Skipping Bandit execution.");
			// An empty delta is still synchronized so findings from earlier runs on now-removed or
			// non-Python files are cleared from the partition.
			synchronizeFindingsForTokenElementIndexDelta(ListMap.emptyMap(), FINDING_PARTITION);
			return;
		}

		// The temporary directory is deleted when the try block closes, after all results are
		// processed, so nothing read from it may be used later.
		try (TemporaryDirectory tmpDir = getTempDirectory(TEMP_DIR_NAME)) {
			CanonicalFile tempDirectory = new CanonicalFile(tmpDir.getPath().toFile());
			LOGGER.debug("Processing {} files with {} enabled checks in temporary directory {}",
					elementsToAnalyze.size(), selectedChecks.size(), tempDirectory.getCanonicalPath());

			BanditRunner.prepareWorkingDirAndConfig(tempDirectory, selectedChecks, selectedOptions, checkOptionValues,
					checkOptionTypes);
			// Files are written under generated names, so the returned map is the only way to
			// trace a reported path back to its element.
			Map<String, TokenElementInfo> generatedFilenameToElement = prepareFilesForAnalysis(elementsToAnalyze, tempDirectory);

			List<FindingInfo> reportedResults = BanditRunner.executeAnalysis(tempDirectory);

			processResults(reportedResults, generatedFilenameToElement);

			LOGGER.debug("Cleaning up temporary directory: {}", tempDirectory);
		}
	}

	private void processResults(@NonNull List<FindingInfo> reportedResults,
								@NonNull Map<String, TokenElementInfo> generatedFilenameToElement) throws StorageException {
		// Bandit reports one entry per finding, so results are grouped by path to convert each
		// file with a single offset converter.
		Map<String, List<FindingInfo>> groupedResults = reportedResults.stream()
				.collect(Collectors.groupingBy(FindingInfo::path));

		var indexFindings = new ListMap<String, IndexFinding>();

		// add all already selected checks
		selectedChecksSet.addAll(selectedChecks);

		for (Map.Entry<String, List<FindingInfo>> resultsPerFile : groupedResults.entrySet()) {

			CCSMAssert.isFalse(StringUtils.isEmpty(resultsPerFile.getKey())
							|| CollectionUtils.isNullOrEmpty(resultsPerFile.getValue()),
					"Result group must not be empty");

			// Only the last path segment is matched, because the map keys are bare generated names
			// like "file0.py" while Bandit may report a longer path.
			String fileName = FileSystemUtils.getLastPathSegment(resultsPerFile.getKey());
			TokenElementInfo tokenElement = generatedFilenameToElement.get(fileName);
			// A path with no generated file behind it cannot be placed in any element, so its
			// findings are dropped, not guessed.
			if (tokenElement == null) {
				LOGGER.error("Unmapped file '{}' in Bandit results. Skipping file.", fileName);
				continue;
			}

			// Offsets are computed on the element text itself, which is the same text written to
			// disk for Bandit to scan.
			LineOffsetConverter offsetConverter = new LineOffsetConverter(tokenElement.getText());

			List<FindingInfo> fileResults = resultsPerFile.getValue();

			this.convertResultsToIndexFindings(fileResults, offsetConverter, tokenElement, indexFindings);
		}

		// Passing every file's findings at once lets the base class replace the partition contents
		// for the whole delta in one step.
		this.synchronizeFindingsForTokenElementIndexDelta(indexFindings, FINDING_PARTITION);
	}

	private void convertResultsToIndexFindings(@NonNull List<FindingInfo> fileResults,
											   @NonNull LineOffsetConverter offsetConverter,
											   @NonNull TokenElementInfo tokenElement,
											   @NonNull ListMap<String, IndexFinding> indexFindings) {
		for (FindingInfo finding : fileResults) {
			// Findings for checks the user did not enable are dropped so only selected checks
			// produce findings.
			if (!selectedChecksSet.contains(finding.checkId())) {
				LOGGER.error("Bandit result with unknown checkID '{}' in file '{}'. Skipping finding.",
						finding.checkId(), tokenElement.getUniformPath());
				continue;
			}
			int lineNumberStart = finding.rowStart();
			int lineNumberEnd = finding.rowEnd();

			int rawStartOffset = offsetConverter.getOffset(lineNumberStart);
			// the end offset is the last character before the start of the line following the end line
			int rawEndOffset = offsetConverter.getOffset(lineNumberEnd + 1) - 1;
			TextRegionLocation textLocation = new TextRegionLocation(
					tokenElement.getUniformPath(),
					rawStartOffset, rawEndOffset,
					lineNumberStart, lineNumberEnd);

			IndexFinding indexFinding = new IndexFinding(finding.checkId(), "Bandit", finding.message(), textLocation);
			indexFindings.add(tokenElement.getUniformPath(), indexFinding);

			// The mapping is set after the finding is added; it changes the same object already
			// held in the map.
			IndexFindingUtils.setGuidelineMapping(indexFinding, finding.checkId(), ELanguage.PYTHON);
		}
	}

	/**
	 * Writes all TokenElements to a temporary folder for bandit to scan.
	 *
	 * @return A mapping from generated file names to the corresponding TokenElements.
	 */
	private static @NonNull Map<String, TokenElementInfo> prepareFilesForAnalysis(@NonNull List<TokenElementInfo> tokenElements,
																				  @NonNull CanonicalFile tempDirectory) throws IOException {
		// Keys are unique because the counter grows for every element, even when two elements
		// share a file name.
		Map<String, TokenElementInfo> pathToElement = new HashMap<>();

		int fileId = 0;
		for (TokenElementInfo tokenElement : tokenElements) {
			// Gives "file0.py", "file1.py" and so on; the ".py" suffix keeps Bandit treating each
			// file as Python.
			String fileName = "file" + fileId++ + ".py";
			File file = new File(tempDirectory, fileName);
			FileSystemUtils.writeFileUTF8(file, tokenElement.getText());
			pathToElement.put(fileName, tokenElement);
		}

		return pathToElement;
	}

	/** Verify that the correct version of bandit is installed. */
	public static void verifyVersion() throws SolmeRioException {
		BanditRunner.verifyVersion();
	}
}
