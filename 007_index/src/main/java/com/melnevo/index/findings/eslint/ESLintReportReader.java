package com.melnevo.index.findings.eslint;

import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.index.findings.ECheckstyleReportAttributes;
import com.melnevo.index.findings.ECheckstyleReportElements;
import com.melnevo.index.findings.FindingReportAnalyzerBase;
import com.melnevo.index.resource.path_lookup.IMatchingPathsLookup;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.util.XMLReaderBase;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.xml.IXMLElementProcessor;

public class ESLintReportReader extends FindingReportAnalyzerBase {
    private static final Logger LOGGER = LogManager.getLogger();

    public ESLintReportReader(IMatchingPathsLookup matchingPathsLookup) {
        super(matchingPathsLookup);
    }

    public ListMap<String, IndexFinding> parseReport(String content) throws SolmeRioException {
        return new CheckstyleReportReader(content).load();
    }

    private static String getCategory() {
        return "ESLint";
    }

    /**
     * Takes the text between the last '(' and the next ')': for "Unexpected var (no-var)" the '('
     * sits at index 15, so typeBegin is 16 and the result is "no-var". With no '(' typeBegin
     * becomes 0, so a message with no ')' is returned whole, while one like "a) b" yields "a".
     */
    private static String getCheckID(String message) {
        int typeBegin = message.lastIndexOf('(') + 1;
        int typeEnd = message.indexOf(')', typeBegin);
        if (typeEnd < 0) {
            return message;
        }
        return message.substring(typeBegin, typeEnd);
    }

    /**
     * Keeps everything before the last '(', including the trailing space, so "Unexpected var
     * (no-var)" becomes "Unexpected var ". A message without '(' is returned unchanged.
     */
    private static String getMessageForFinding(String message) {
        int parenthesisStart = message.lastIndexOf('(');
        if (parenthesisStart < 0) {
            return message;
        }
        return message.substring(0, parenthesisStart);
    }

    /**
     * Parses a checkstyle XML report
     */
    private final class CheckstyleReportReader
            extends XMLReaderBase<ECheckstyleReportElements, ECheckstyleReportAttributes, SolmeRioException> {

        /**
         * Collects findings per uniform path; one path can collect several findings, one per
         * reported error.
         */
        private final ListMap<String, IndexFinding> findings = new ListMap<>();

        /**
         * @param content Report content.
         */
        private CheckstyleReportReader(String content) {
            super(content, ECheckstyleReportAttributes.class);
        }

        /**
         * Parses the report and returns the findings per uniform path.
         */
        public ListMap<String, IndexFinding> load() throws SolmeRioException {
            // The content must be parsed first, because processChildElements walks the parsed
            // tree.
            parseAndWrapExceptions();
            processChildElements(new FileInstanceProcessor());
            return findings;
        }

        private final class FileInstanceProcessor
                implements IXMLElementProcessor<ECheckstyleReportElements, SolmeRioException> {

            /**
             * {@inheritDoc}
             */
            @Override
            public ECheckstyleReportElements getTargetElement() {
                return ECheckstyleReportElements.file;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void process() throws SolmeRioException {
                String fileName = getStringAttribute(ECheckstyleReportAttributes.name);

                processChildElements(new ErrorInstanceProcessor(fileName));
            }
        }

        /**
         * Processes a violation entry in a checkstyle XML report.
         */
        private final class ErrorInstanceProcessor
                implements IXMLElementProcessor<ECheckstyleReportElements, SolmeRioException> {

            private final String fileName;

            public ErrorInstanceProcessor(String fileName) {
                this.fileName = fileName;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public ECheckstyleReportElements getTargetElement() {
                return ECheckstyleReportElements.error;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void process() {
                String message = getStringAttribute(ECheckstyleReportAttributes.message);
                String lineStr = getStringAttribute(ECheckstyleReportAttributes.line);
                // The raw string is checked before the line is read as an integer, and entries
                // with an "undefined" line produce no finding.
                if ("undefined".equals(lineStr)) {
                    // ignore this one!
                    return;
                }

                int line = getIntAttribute(ECheckstyleReportAttributes.line);
                // A line of 0 cannot be placed in the file, so the message is only logged as an
                // error and not stored.
                if (line == 0) {
                    LOGGER.error(message);
                    return;
                }
                // Absolute report paths under the JVM working directory, or the temp directory in
                // dev mode, are made relative so they can match uniform paths. Any other path goes
                // to the lookup unchanged.
                Path workingDir = FileSystemUtils.getJvmWorkingDirOrTempForDevMode().toPath();
                Path reportPath = Paths.get(fileName);

                if (reportPath.startsWith(workingDir)) {
                    reportPath = workingDir.relativize(reportPath);
                }
                Optional<String> uniformPath = matchingPathsLookup.lookupBestPath(reportPath.toString());
                // Report files that the lookup cannot map to a uniform path are dropped without a
                // finding or a log entry.
                if (uniformPath.isEmpty()) {
                    return;
                }
                String checkID = getCheckID(message);
                IndexFinding finding =
                        new IndexFinding(checkID, getCategory(), getMessageForFinding(message), new TextRegionLocation(uniformPath.get(),
                                -1, -1, line, line));
                IndexFindingUtils.setGuidelineMapping(finding, checkID, EAnalysisTool.ESLINT.getSupportedLanguages());
                findings.add(uniformPath.get(), finding);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected String getLocation() {
            return "report";
        }
    }
}
