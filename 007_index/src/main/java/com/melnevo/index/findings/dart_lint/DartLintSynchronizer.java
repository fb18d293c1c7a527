/*
 * Runs the Dart analyzer over added or changed Dart token elements and stores what it reports as
 * index findings. execute writes every element into one temporary src directory under a generated
 * name and keeps a map from that name back to the element for each code scope. Then, for each code
 * scope, it writes a linter config built from that scope's selected checks, runs dart analyze, and
 * maps each reported file back to its element. Reported line ranges become text offsets before the
 * findings are synchronized under the DartLint partition.
 */
package com.melnevo.index.findings.dart_lint;

import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.index.findings.FindingsSynchronizingAnalyzingStepBase;
import com.melnevo.index.findings.bandit.FindingInfo;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.CodeScopeDetail;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.error.FormatException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.version.Version;

/**
 * Analyzing step executing the Dart lint.
 * <p>
 * Only files that have been changed or added since the last sync run are analyzed.
 * <p>
 * Files are prepared by writing each file into a temporary directory. This top-level directory is then used as source
 * code root on scan.
 */
public class DartLintSynchronizer extends FindingsSynchronizingAnalyzingStepBase {

	public static final String CHECKS_PARAMETER = "checks";

	/** The version of dart SDK that is expected. */
	public static final Version DART_SDK_VERSION = new Version(3, 5);

	private static final String TEMP_DIR_NAME = "MelnevoDartLint";
	private static final Logger LOGGER = LogManager.getLogger();

	/** The selected checks per code scope. */
	@StepParameter(CHECKS_PARAMETER)
	private final CodeScopeAware<List<String>> selectedChecks =
			CodeScopeAware.defaultCodeScopeWithValue(CollectionUtils.emptyList());

	/** Verify that the used Dart lint tool is of the expected version. */
	public static void verifyVersion() throws IOException, FormatException, ProjectConfigurationException {
		Version versionInfo = DartLintRunner.executeVersionInfo();

		// Any SDK version not equal to DART_SDK_VERSION is rejected as a configuration error
		// rather than analyzed with.
		if (!versionInfo.equals(DART_SDK_VERSION)) {
			throw new ProjectConfigurationException(
					"Dart lint version could not be verified. Expected: " + DART_SDK_VERSION + ", found: " + versionInfo);
		}
	}

	/**
	 * Returns, for each code scope, a map from generated file name to element; the whole text of
	 * each element is written, so lines in the report line up with the element's text.
	 */
	private static @NonNull CodeScopeAware<Map<String, TokenElementInfo>> prepareFilesForAnalysis(
			@NonNull List<TokenElementInfo> tokenElements, @NonNull File srcDir) throws IOException {
		CodeScopeAware<Map<String, TokenElementInfo>> elementToAnalyzePerCodeScope = CodeScopeAware.empty();
		// The counter runs across all code scopes, so the first element becomes file0.dart, the
		// second file1.dart, and so on; names never clash even though every scope shares one flat
		// directory.
		int fileId = 0;
		for (TokenElementInfo tokenElement : tokenElements) {
			String fileName = "file" + fileId++ + ".dart";
			FileSystemUtils.writeFileUTF8(Path.of(new File(srcDir, fileName).toString()), tokenElement.getText());

			CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(tokenElement);
			// The map for a scope is created when its first element is seen.
			if (!elementToAnalyzePerCodeScope.contains(codeScopeName)) {
				elementToAnalyzePerCodeScope.setValue(codeScopeName, new HashMap<>());
			}
			elementToAnalyzePerCodeScope.getValue(codeScopeName).put(fileName, tokenElement);
		}
		return elementToAnalyzePerCodeScope;
	}

	@Override
	public void execute() throws Exception {
		List<TokenElementInfo> elementsToAnalyze =
				getAddedOrChangedTokenElements(Collections.singleton(ELanguage.DART));

		// With no changed Dart elements the method returns before synchronizing, so no partition
		// update happens in this run.
		if (elementsToAnalyze.isEmpty()) {
			return;
		}
		try (TemporaryDirectory tmpDir = getTempDirectory(TEMP_DIR_NAME)) {
			CanonicalFile tempDirectory = new CanonicalFile(tmpDir.getPath().toFile());
			// The files go into the ANALYSIS_DIR subfolder, which is the folder that
			// executeAnalysis asks dart to analyze, while the config file is written to the temp
			// root.
			File srcDir = new File(tmpDir.getPath().toFile(), DartLintRunner.ANALYSIS_DIR);
			CodeScopeAware<Map<String, TokenElementInfo>> generatedFilenameToElement =
					prepareFilesForAnalysis(elementsToAnalyze, srcDir);

			CodeScopeAware<ListMap<String, IndexFinding>> findingsByPathPerCodeScope = CodeScopeAware.empty();
			for (CodeScopeName codeScopeName : generatedFilenameToElement.getCodeScopeNames()) {
				// we still want to omit previously existing findings
				findingsByPathPerCodeScope.setValue(codeScopeName, new ListMap<>());

				// A scope without selected checks gets no dart run, but it keeps the empty ListMap
				// set above.
				if (selectedChecks.getValue(codeScopeName).isEmpty()) {
					continue;
				}
				// The config file is overwritten for each scope, so each run uses only that
				// scope's checks.
				DartLintRunner.prepareWorkingDirAndConfig(tempDirectory, selectedChecks.getValue(codeScopeName),
						CollectionUtils.emptyList(), CollectionUtils.emptyList(), CollectionUtils.emptyList());
				// The analyzer scans the whole src folder, which holds the files of every scope,
				// not only this one.
				List<FindingInfo> reportedResults = DartLintRunner.executeAnalysis(tempDirectory);
				processResults(reportedResults, codeScopeName, generatedFilenameToElement, findingsByPathPerCodeScope);
			}

			synchronizeFindingsForTokenElementIndexDelta(findingsByPathPerCodeScope, "DartLint");
		}
	}

	private void processResults(@NonNull List<FindingInfo> reportedResults, CodeScopeName codeScopeName,
								CodeScopeAware<Map<String, TokenElementInfo>> generatedFilenameToElement,
								CodeScopeAware<ListMap<String, IndexFinding>> findingsByPathPerCodeScope) {
		// Dart reports a full path per diagnostic; grouping by it lets one converter serve all
		// findings of a file.
		Map<String, List<FindingInfo>> groupedResults =
				reportedResults.stream().collect(Collectors.groupingBy(FindingInfo::path));
		for (var resultsPerFile : groupedResults.entrySet()) {
			CCSMAssert.isFalse(StringUtils.isEmpty(resultsPerFile.getKey()) || CollectionUtils
					.isNullOrEmpty(resultsPerFile.getValue()), "Result group must not be empty");
			// Only the last segment is used, for example a path ending in src/file3.dart gives the
			// key file3.dart.
			String fileName = FileSystemUtils.getLastPathSegment(resultsPerFile.getKey());
			TokenElementInfo tokenElement = generatedFilenameToElement.getValue(codeScopeName).get(fileName);
			// The lookup uses only this scope's map, so a file written for another scope is not
			// found here; it is logged and skipped.
			if (tokenElement == null) {
				LOGGER.error("Unmapped file '{}' in Dart lint results. Skipping file.", fileName);
				continue;
			}
			// Built over the same text that was written to disk, so row numbers from the report
			// index into it directly.
			LineOffsetConverter offsetConverter = new LineOffsetConverter(tokenElement.getText());

			convertResultsToIndexFindings(resultsPerFile.getValue(), offsetConverter, tokenElement, codeScopeName,
					findingsByPathPerCodeScope);
		}
	}

	private void convertResultsToIndexFindings(@NonNull List<FindingInfo> fileResults,
											   @NonNull LineOffsetConverter offsetConverter,
											   @NonNull TokenElementInfo tokenElement, CodeScopeName codeScopeName,
											   CodeScopeAware<ListMap<String, IndexFinding>> indexFindings) {
		for (FindingInfo finding : fileResults) {
			// Columns and offsets from the report are not used; the region starts at the beginning
			// of the start row.
			int rawStartOffset = offsetConverter.getOffset(finding.rowStart());
			// The end is one before the start of the row after rowEnd, so for rows 4 to 6 the
			// region ends just before row 7 begins and covers all of row 6.
			int rawEndOffset = offsetConverter.getOffset(finding.rowEnd() + 1) - 1;

			TextRegionLocation textLocation = new TextRegionLocation(tokenElement.getUniformPath(), rawStartOffset,
					rawEndOffset, finding.rowStart(), finding.rowEnd());
			// The finding type matches the partition name passed to
			// synchronizeFindingsForTokenElementIndexDelta.
			IndexFinding indexFinding = new IndexFinding(finding.checkId(), "DartLint", finding.message(), textLocation);
			indexFindings.getValue(codeScopeName).add(tokenElement.getUniformPath(), indexFinding);
			// The mapping is set with the full check id, including the dart. prefix that the
			// parser adds.
			IndexFindingUtils.setGuidelineMapping(indexFinding, finding.checkId(), ELanguage.DART);
		}
	}
}
