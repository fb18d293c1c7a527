package com.melnevo.index.findings.phpstan;

import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.index.findings.FindingReportAnalyzerBase;
import com.melnevo.index.resource.path_lookup.IMatchingPathsLookup;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Turns a {@link PHPStanReport} instance into a set of {@link IndexFinding findings} usable to be indexed by the
 * Melnevo Index service.
 *
 * @see PHPStanReport
 */
public class PHPStanReportReader extends FindingReportAnalyzerBase {

    /** Identifier prefix to uniquely identify the findings parsed by this reader. */
    static final String FINDINGS_ID_PREFIX = "phpstan.";

    /** Constructor. */
    public PHPStanReportReader(IMatchingPathsLookup matchingPathsLookup) {
        super(matchingPathsLookup);
    }

    /**
     * Builds the {@link IndexFinding findings} out of the given {@link PHPStanReport} input, grouped by uniform path.
     */
    ListMap<String, IndexFinding> parseReport(PHPStanReport analysisResult) {
        ListMap<String, IndexFinding> findings = new ListMap<>();

        for (Map.Entry<Path, PHPStanReport.FileErrors> entry : analysisResult.fileErrors().entrySet()) {
            PHPStanReport.FileErrors fileErrors = entry.getValue();

            // Files reported with zero errors add nothing, so the path lookup is skipped for them.
            if (fileErrors.errorCount() == 0) {
                continue;
            }

            // The path is cut after ".php" before matching. A file with no match in the repository
            // is dropped silently, together with all its findings.
            Optional<String> bestMatch = this.matchingPathsLookup.lookupBestPath(sanitizePath(entry.getKey()));
            if (bestMatch.isEmpty()) {
                continue;
            }

            for (PHPStanReport.FileErrors.FileError error : fileErrors.errors()) {
                IndexFinding finding = createFinding(error, bestMatch.get());

                // All findings of one file share the matched uniform path as their key.
                findings.add(bestMatch.get(), finding);
            }
        }

        return findings;
    }

    /** Translates a single entry in the {@link PHPStanReport#fileErrors()} to a {@link IndexFinding}. */
    private static IndexFinding createFinding(PHPStanReport.FileErrors.FileError error, String uniformPath) {
        // The finding ID is "phpstan." plus the PHPStan identifier, e.g. "phpstan.argument.type".
        // The -1 offsets mark the location as line-based only, with start line equal to end line.
        IndexFinding finding = new IndexFinding(FINDINGS_ID_PREFIX + error.identifier(), "PHPStan", error.message(),
                new TextRegionLocation(uniformPath, -1, -1, error.line(), error.line()));

        // The bare identifier, without the prefix, is used to look up the guideline mapping.
        IndexFindingUtils.setGuidelineMapping(finding, error.identifier(),
                EAnalysisTool.PHPSTAN.getSupportedLanguages());

        // Stored as the text "true" or "false", because finding properties are set as strings
        // here.
        finding.setProperty("Ignorable", String.valueOf(error.ignorable()));

        error.getTip().ifPresent(tip -> finding.setProperty("Tip", tip));

        return finding;
    }

    /** Cuts off everything following the first ".php" in the given path. */
    private static String sanitizePath(Path path) {
        // Keeps the first ".php" itself. For example, "src/A.php:12" becomes "src/A.php".
        return StringUtils.removeEverythingAfter(path.toString(), ".php");
    }
}
