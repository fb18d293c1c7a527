/*
 * Static helpers for setup verification: preparing an empty target directory, building a version
 * and executable report, comparing line sets regardless of order, and rendering findings as
 * sorted, tab-indented text.
 */
package com.melnevo.service.findings;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

public class SetupVerificationServiceUtils {
    /**
     * Orders findings by location string and then by message, so the formatted output is stable no
     * matter what order the input list has.
     */
    private static final Comparator<? super IndexFinding> FINDING_COMPARATOR = Comparator
            .comparing(DetachedFinding::getLocationString).thenComparing(DetachedFinding::getMessage);

    /** returns the target directory, cleaned of previous contents */
    public static File setupCleanTargetDir(String directoryPath) throws IOException {
        File targetDir = new File(directoryPath);
        // A missing directory is created; an existing one keeps its own entry and only loses its
        // children.
        if (!targetDir.exists()) {
            FileSystemUtils.ensureDirectoryExists(targetDir);
        } else {
            /* clean old contents if directory already exists */
            File[] subFiles = targetDir.listFiles();
            // listFiles returns null when the path exists but is not a directory, which this
            // assertion rejects before the loop.
            CCSMAssert.isNotNull(subFiles, "target directory is not a directory");
            for (File subFile : subFiles) {
                FileSystemUtils.deleteRecursively(subFile);
            }
        }
        return targetDir;
    }

    /**
     * Appends the executable in use, the default, how to override it through the given JVM
     * property, and the required version; the text ends with "Verify version..." and no trailing
     * newline.
     */
    public static void printVersionInformation(StringBuilder resultMessage, String defaultExecutableName,
            String executableName, String expectedVersion, String vmPropertyName) {
        resultMessage.append("Using executable ").append(executableName);
        resultMessage.append("\n");
        resultMessage.append("The default executable is ").append(defaultExecutableName)
                .append(".\nIf Melnevo should use another executable, configure it via JVM parameter ")
                .append(vmPropertyName).append(".\nTo use this JVM option, add -D").append(vmPropertyName)
                .append("=\\\"C:\\path-to-linter\\linter.exe\\\" to config/jvm.properties in your Melnevo setup.\n");
        resultMessage.append("Required version ").append(expectedVersion);
        resultMessage.append("\n");
        resultMessage.append("Verify version...");
    }

    /**
     * Checks whether the content of the lines in two strings are the same, but the
     * order of lines may be different.
     */
    public static boolean linesAreEqualAnyOrder(String actualFindings, String expectedFindings) {
        List<String> actualLines = StringUtils.splitLinesAsList(actualFindings);
        List<String> expectedLines = StringUtils.splitLinesAsList(expectedFindings);

        // Lists of different lengths are never equal; this check also stands in for counting
        // duplicates.
        if (actualLines.size() != expectedLines.size()) {
            return false;
        }
        for (String line : expectedLines) {
            // Only membership is checked, so duplicates are not matched one to one: actual [a, a,
            // b] and expected [a, b, b] have equal sizes, and each expected line is contained in
            // actual, so the result is true.
            if (!actualLines.contains(line)) {
                return false;
            }
        }
        return true;
    }

    /** Formats a findings list as string for output. */
    public static String formatFindingsString(List<IndexFinding> findings) {
        StringBuilder formattedFindings = new StringBuilder();
        // Each finding becomes one line of the form tab, message, " at ", location, newline, in
        // comparator order.
        for (IndexFinding finding : CollectionUtils.sort(findings, FINDING_COMPARATOR)) {
            formattedFindings.append("\t").append(finding.getMessage()).append(" at ")
                    .append(finding.getLocation().toLocationString()).append("\n");
        }
        return formattedFindings.toString();
    }
}
