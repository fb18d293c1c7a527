/*
 * Turns flake8 results into index findings for the Python files that were added or changed. Each
 * file's text is written under a generated name into a temporary directory with a generated flake8
 * config. Flake8Runner runs flake8 there, and each reported line is mapped back to its file
 * through the generated name, then synchronized into the "flake8" finding partition. The step
 * parameters decide which checks are selected and which options go into the config.
 */
package com.melnevo.index.findings.flake8;

import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.index.configuration.tools.Flake8Configuration;
import com.melnevo.index.findings.FindingsSynchronizingAnalyzingStepBase;
import com.melnevo.index.findings.flake8.Flake8Runner.FindingInfo;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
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
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

public class Flake8Synchronizer extends FindingsSynchronizingAnalyzingStepBase {

    private static final String TEMP_DIR_NAME = "TeamscaleFlake8";

    public static final String CHECK_OPTIONS_PARAMETER = "check-options";

    public static final String MAX_LINE_LENGTH_OPTION = "max-line-length";

    public static final String INDENT_SIZE_OPTION = "indent-size";

    public static final String MAX_DOC_LINE_LENGTH_OPTION = "max-doc-line-length";

    public static final String CHECKS_PARAMETER = "checks";

    @VisibleForTesting
    public static final String FINDING_PARTITION = "flake8";

    /**
     * Free-form flake8 options; getCheckOptions applies them last, so they override the dedicated
     * length and indent parameters.
     */
    @StepParameter(value = CHECK_OPTIONS_PARAMETER, optional = true)
    private final PairList<String, String> checkOptions = new PairList<>();

    /**
     * Holds prefixed check IDs; the config gets the IDs stripped, and findings whose re-prefixed
     * ID is not in this set are dropped.
     */
    @StepParameter(CHECKS_PARAMETER)
    private final Set<String> selectedChecks = new HashSet<>();

    @StepParameter(MAX_LINE_LENGTH_OPTION)
    private int maxLineLength = 79;

    /**
     * The default of -1 keeps the option out of the config, because getCheckOptions writes only
     * positive values.
     */
    @StepParameter(MAX_DOC_LINE_LENGTH_OPTION)
    private int maxDocLineLength = -1;

    @StepParameter(INDENT_SIZE_OPTION)
    private int indentSize = 4;

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public void execute() throws Exception {
        // Only added or changed Python elements are analyzed, not the whole project.
        List<TokenElementInfo> elementsToAnalyze = getAddedOrChangedTokenElements(Collections.singleton(ELanguage.PYTHON));

        if (elementsToAnalyze.isEmpty()) {
            LOGGER.debug("No Python files in change set. Skipping Flake8 execution.");
            // Synchronization still runs with no findings, so the partition is updated for this
            // delta even when flake8 is not run.
            synchronizeFindingsForTokenElementIndexDelta(ListMap.emptyMap(), FINDING_PARTITION);
            return;
        }

        // The directory is closed when the try block ends, after processResults has read
        // everything it needs.
        try (TemporaryDirectory tmpDir = getTempDirectory(TEMP_DIR_NAME)) {
            CanonicalFile tempDirectory = new CanonicalFile(tmpDir.getPath().toFile());
            LOGGER.debug("Processing {} files with {} enabled checks in temporary directory {}",
                    elementsToAnalyze.size(), selectedChecks.size(), tempDirectory.getCanonicalPath());

            // The config file must exist before analysis, since the run refers to it only by name
            // inside this directory.
            Flake8Runner.prepareWorkingDirAndConfig(tempDirectory, selectedChecks, getCheckOptions());

            Map<String, TokenElementInfo> generatedFilenameToElement = prepareFilesForAnalysis(elementsToAnalyze,
                    tempDirectory);

            // Flake8 runs once over all generated files in the directory, not once per file.
            List<FindingInfo> reportedResults = Flake8Runner.executeAnalysis(tempDirectory);

            processResults(reportedResults, generatedFilenameToElement);

            LOGGER.debug("Cleaning up temporary directory: {}", tempDirectory);
        }
    }

    /** Builds the Flake8 options; explicit check options override the dedicated parameters. */
    private @NonNull Map<String,String> getCheckOptions() {
        Map<String, String> options = new HashMap<>();
        // Zero or negative values leave the option out of the config, and flake8 then applies its
        // own default.
        if (maxLineLength > 0) {
            options.put(MAX_LINE_LENGTH_OPTION, String.valueOf(maxLineLength));
        }
        if (maxDocLineLength > 0) {
            options.put( "max-doc-length", String.valueOf(maxDocLineLength));
        }
        if (indentSize > 0) {
            options.put(INDENT_SIZE_OPTION, String.valueOf(indentSize));
        }
        // Later puts replace earlier ones for the same key, so an explicit check option replaces a
        // dedicated parameter's value.
        checkOptions.forEach(options::put);
        return options;
    }

    private void processResults(@NonNull List<FindingInfo> reportedResults,
                                @NonNull Map<String, TokenElementInfo> generatedFilenameToElement) throws StorageException {

        // Grouping by path lets each file's line-offset table be built once, not once per finding.
        Map<String, List<FindingInfo>> groupedResults = reportedResults.stream().collect(Collectors.groupingBy(FindingInfo::path));

        ListMap<String, IndexFinding> indexFindings = new ListMap<>();

        for (Map.Entry<String, List<FindingInfo>> resultsPerFile : groupedResults.entrySet()) {
            CCSMAssert.isFalse(StringUtils.isEmpty(resultsPerFile.getKey()) || CollectionUtils.isNullOrEmpty(resultsPerFile.getValue()), "Result group must not be empty");

            // Flake8 reports the path as it found the file, for example with a leading "./", so
            // only the last segment is matched against the generated names.
            String fileName = FileSystemUtils.getLastPathSegment(resultsPerFile.getKey());

            TokenElementInfo tokenElement = generatedFilenameToElement.get(fileName);
            if (tokenElement == null) {
                LOGGER.error("Unmapped file '{}' in Flake8 results. Skipping file.", fileName);
                continue;
            }

            // The offsets come from the element text that was written to the file, so line numbers
            // from flake8 line up with it.
            LineOffsetConverter offsetConverter = new LineOffsetConverter(tokenElement.getText());

            List<FindingInfo> fileResults = resultsPerFile.getValue();
            convertResultsToIndexFindings(fileResults, offsetConverter, tokenElement, indexFindings);

        }
        // All files' findings go in one synchronization call after the loop.
        synchronizeFindingsForTokenElementIndexDelta(indexFindings, FINDING_PARTITION);
    }

    private void convertResultsToIndexFindings(@NonNull List<FindingInfo> fileResults,
                                               @NonNull LineOffsetConverter offsetConverter, @NonNull TokenElementInfo tokenElement,
                                               @NonNull ListMap<String, IndexFinding> indexFindings) {
        for (FindingInfo finding : fileResults) {
            // The config held stripped IDs, so the reported ID gets the prefix back before it is
            // compared with selectedChecks.
            String checkId = Flake8Configuration.addCheckIdPrefix(finding.checkId());

            if (!selectedChecks.contains(checkId)) {
                LOGGER.error("Flake8 result with unknown checkID '{}' in file '{}'. Skipping finding.", checkId,
                        tokenElement.getUniformPath());
                continue;
            }

            // Findings are reported on the whole line
            int lineNumber = finding.row();
            // The flake8 column is ignored; the region spans the whole reported line.
            int rawStartOffset = offsetConverter.getOffset(lineNumber);
            int rawEndOffset = offsetConverter.getOffset(lineNumber + 1) - 1;

            TextRegionLocation textLocation = new TextRegionLocation(tokenElement.getUniformPath(),
                    rawStartOffset, rawEndOffset, lineNumber, lineNumber);
            IndexFinding indexFinding = new IndexFinding(checkId, "Flake8",
                    Flake8Runner.shortenAndFilterFindingMessage(finding.message()), textLocation);
            IndexFindingUtils.setGuidelineMapping(indexFinding, checkId, EAnalysisTool.FLAKE8.getSupportedLanguages());
            indexFindings.add(tokenElement.getUniformPath(), indexFinding);
        }
    }

    /** Writes each element into a generated file and returns the mapping from file name to element. */
    private static @NonNull Map<String, TokenElementInfo> prepareFilesForAnalysis(
            @NonNull List<TokenElementInfo> tokenElements, @NonNull CanonicalFile tempDirectory)
            throws IOException {
        Map<String, TokenElementInfo> pathToElement = new HashMap<>();
        int fileId = 0;
        for (TokenElementInfo tokenElement : tokenElements) {

            // Sequential names (file0.py, file1.py, …) are unique within the run, so the mapping
            // can never collide; flake8 never sees the original paths.
            String fileName = "file" + (fileId++) + ".py";

            File file = new File(tempDirectory, fileName);
            FileSystemUtils.writeFileUTF8(file, tokenElement.getText());

            pathToElement.put(fileName, tokenElement);
        }

        return pathToElement;
    }

    /**
     * Public entry point for the version check, since Flake8Runner is package-private.
     */
    public static void verifyFlake8Version() throws SolmeRioException {
        Flake8Runner.verifyFlake8Version();
    }
}
