package com.melnevo.index.report.base;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoFindings;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.report.parser.ReportParserBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for findings imports that collects all found {@link DetachedFinding}s and then converts them to import
 * infos.
 */
public abstract class FindingCollectingReportParserBase extends ReportParserBase {

	/** Maps uniform paths to list of findings in that file. */
	private final Map<String, List<DetachedFinding>> findingsByPath = new HashMap<>();

	/**
	 * Raw report text as passed to initializeState; only used to show a truncated excerpt when the
	 * parse yields no findings.
	 */
	private String reportContent;

	/**
	 * Initialize the internal findings list for the given uniform path, so it will show up in the import results, even
	 * if it does not actually contain any findings.
	 */
	protected final void initializeFindingsListForPath(String uniformPath) {
		// Registers the path with an empty list so the path still produces an import info, which
		// lets an empty file replace earlier findings for it.
		findingsByPath.computeIfAbsent(uniformPath, k -> new ArrayList<>());
	}

	/** Adds a finding to the internal findings list for the given uniformPath. */
	protected final void addFindingForPath(String path, DetachedFinding finding) {
		// Creates the list on first use, so callers need not call initializeFindingsListForPath
		// beforehand.
		findingsByPath.computeIfAbsent(path, k -> new ArrayList<>()).add(finding);
	}

	@Override
	public void initializeState(String report) {
		this.reportContent = report;
	}

	@Override
	protected final ExternalAnalysisImportInfos convertToImportInfos() throws StorageException {
		collectFindings();
		// Warns only if nothing at all was collected, the parser does not expect that, and the
		// report had content; a path registered without findings counts as non-empty and
		// suppresses the warning.
		if (findingsByPath.isEmpty() && !expectEmptyFindings() && !StringUtils.isEmpty(reportContent)) {
			LOGGER.warn("No findings found. Please check report format: {}",
					StringUtils.truncateWithEllipsis(reportContent, 200));
		}

		// One import info per collected path, including paths whose list stayed empty.
		return new ExternalAnalysisImportInfos(
				CollectionUtils.map(findingsByPath.entrySet(), entry -> new ExternalAnalysisImportInfoFindings(
						entry.getKey(),
						entry.getValue()
				)));
	}

	/**
	 * Returns whether it is expected for the report to contain no findings. By default, a warning is logged when the
	 * import returns no findings, but subclasses can override this method to ensure that no warning is logged.
	 */
	protected boolean expectEmptyFindings() {
		return false;
	}

	/**
	 * Creates a line-based finding from the given parameters.
	 *
	 * @param lineNumber   the line number of this finding. If a value {@code <1} is given, {@code 1} is assumed.
	 * @param ruleId       the id of the rule that produced the finding.
	 * @param categoryName the category of the finding.
	 * @param message      the finding text.
	 */
	public static DetachedFinding createLineFinding(int lineNumber, String uniformPath, String ruleId,
													String categoryName, String message) {
		// Clamps zero and negative line numbers to the first line, so a report entry without a
		// usable line still lands in the file.
		if (lineNumber < 1) {
			lineNumber = 1;
		}
		ElementLocation location = createLineLocation(uniformPath, lineNumber);
		// The rule id is passed twice, once as the finding's group and once as its rule.
		return createFindingWithLocation(ruleId, ruleId, categoryName, message, location);
	}

	/**
	 * Creates a file-based finding from the given parameters.
	 */
	protected static DetachedFinding createFileFinding(String uniformPath, String ruleId, String categoryName,
													   String message) {
		return createFindingWithLocation(ruleId, ruleId, categoryName, message,
				new ElementLocation(uniformPath));
	}

	/**
	 * Creates {@link TextRegionLocation} that spans a line
	 */
	protected static TextRegionLocation createLineLocation(String uniformPath, int lineNumber) {
		return createLineLocation(uniformPath, lineNumber, lineNumber);
	}

	/**
	 * Creates {@link TextRegionLocation} that spans multiple lines
	 */
	protected static TextRegionLocation createLineLocation(String uniformPath, int startLineNumber, int endLineNumber) {
		// Offsets of -1 mark the region as line-based only; no character offsets are known here.
		return new TextRegionLocation(uniformPath, -1, -1, startLineNumber, endLineNumber);
	}

	/**
	 * Subclasses override this method with their parsing / conversion logic, calling
	 * {@link #addFindingForPath(String, DetachedFinding)} for each {@link DetachedFinding}. This base class will then
	 * automatically generate the corresponding {@link ExternalAnalysisImportInfoFindings} from that internal state.
	 */
	protected abstract void collectFindings() throws StorageException;
}
