/*
 * Turns a jQAssistant XML report into line or file findings for the constraints and concepts that
 * the project's jQAssistant options mark as relevant. parseStringReportInternal loads those
 * options, decides whether the repository prefix applies, derives the file for global findings,
 * deserializes the XML and hands it to processReport, which adds findings immediately;
 * collectFindings therefore does nothing. For each result row the source file is resolved to a
 * uniform path, and rows without a usable file fall back to the global findings file or are
 * dropped when none is configured. The fields repository, fileForGlobalFindings and
 * jqAssistantOptions are set per report before any finding is built.
 */
package com.melnevo.index.report.parser;

import com.melnevo.core.utils.XmlSerializationUtils;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.configuration.tools.JQAssistantConfiguration;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.melnevo.reportparser.parser.ReportParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parses Jqassistant reports into the Melnevo report format.
 */
public class JQAssistantReportParser extends FindingCollectingReportParserBase {

	private static final Logger LOGGER = LogManager.getLogger();

	public static final String JQASSISTANT_GROUP_NAME = "Architecture Guidelines";
	private static final String WARNING_GROUP_NAME = "jqassistant.warning";
	private static final String FAILURE_GROUP_NAME = "jqassistant.failure";
	private static final String CONSTRAINT_ID_FINDING_PROPERTY = "jQAssistant Constraint ID";

	/**
	 * Receives its value in parseStringReportInternal, prefixed with the repository when one
	 * applies; null means rows without a resolvable file produce no finding.
	 */
	private String fileForGlobalFindings = null;
	private JQAssistantConfiguration.JQAssistantOptions jqAssistantOptions = null;

	@Override
	protected void parseStringReportInternal(String report, String reportPath) throws ReportParserException {
		try {
			// Must be loaded before processReport, because getElements filters constraints and
			// concepts by the warning and failure switches in these options.
			this.jqAssistantOptions = projectMetaIndex.getValue(JQAssistantConfiguration.JQAssistantOptions.class);
			if (repositoryParameterShouldBeIgnored()) {
				// In a single-repository setup, the repository parameter is ignored unless the connector is
				// configured to prepend the repository identifier.
				this.repository = null;
			}
			this.fileForGlobalFindings = jqAssistantOptions.globalFindingsFile();
			if (StringUtils.isEmpty(fileForGlobalFindings)) {
				LOGGER.warn(
						"No file for attaching global jQAssistant findings specified in analysis profile. Global findings will be ignored.");
			} else if (repository != null) {
				// For example, repository "repoA" and a configured file "docs/arch.md" give
				// "repoA/docs/arch.md", so global findings land inside the same repository as the
				// others.
				fileForGlobalFindings = repository + "/" + fileForGlobalFindings;
			}

			LOGGER.debug("JQAssistant repository parameter: {}", repository);
			LOGGER.debug("JQAssistant report file: {}", fileForGlobalFindings);
			JQAssistantReport transformedReport = XmlSerializationUtils.deserializeFromXML(report, JQAssistantReport.class);
			processReport(transformedReport);
		} catch (IOException | StorageException e) {
			throw new ReportParserException(e);
		}
	}

	/**
	 * Returns true if the project has exactly one repository connector and that connector is not configured to
	 * prepend the repository identifier.
	 */
	private boolean repositoryParameterShouldBeIgnored() throws StorageException {
		String optionName = "Prepend repository identifier";
		List<ConnectorConfiguration> repositoryConnectors = ConnectorUtils.getRepositoryConnectors(projectMetaIndex);
		// Boolean.parseBoolean yields false for a missing or non-"true" option value, so a single
		// connector without that option counts as not prepending.
		return repositoryConnectors.size() == 1 && !Boolean.parseBoolean(repositoryConnectors.getFirst().getOptionValue(optionName));
	}

	private void processReport(JQAssistantReport report) throws StorageException {
		// The returned set holds only elements whose status is enabled in the options and whose
		// result is present, so getResult is non-null in addFindings.
		for (JQAssistantReport.Element element : report.getElements(jqAssistantOptions)) {
			if (element.isFailure()) {
				addFindings(element, FAILURE_GROUP_NAME);
			} else if (element.isWarning()) {
				addFindings(element, WARNING_GROUP_NAME);
			}
		}
	}

	@Override
	protected void collectFindings() throws StorageException {
		// There's nothing to do here. We add our findings in processReport() already
	}

	private void addFindings(JQAssistantReport.Element element, String group) throws StorageException {
		// getRows keeps only rows that have an entry at the primary column index and returns an
		// empty set when the result has no columns.
		for (JQAssistantReport.Row row : element.getResult().getRows()) {
			int primaryColumnIndex = element.getResult().getPrimaryColumnIndex();
			JQAssistantReport.Source source = row.getSource(primaryColumnIndex);
			String findingMessage = element.getDescription();

			// A null location means the row has no usable file and no global findings file is set,
			// so the row is skipped.
			ElementLocation location = getElementLocationFromSource(source, findingMessage);
			if (location == null) {
				continue;
			}

			// TreeMap keeps the properties sorted by key; the constraint ID entry replaces any row
			// column that happens to share its name.
			Map<String, String> properties = new TreeMap<>(row.getProperties());
			properties.put(CONSTRAINT_ID_FINDING_PROPERTY, element.getId());

			if (!(location instanceof TextRegionLocation)) {
				// Only non-text-region locations get the hash, since rows mapped to the same
				// file-level location would otherwise carry identical messages.
				findingMessage += " <!-- hash: " + calculateShortHash(properties) + " -->";
				// we append a hash of the finding properties to the message, so that multiple findings reported
				// for the same element location get distinct messages. Text region locations keep the plain message.
			}

			DetachedFinding finding = new DetachedFinding(group, JQASSISTANT_GROUP_NAME, findingMessage, location);
			properties.forEach(finding::setProperty);
			addFindingForPath(location.getUniformPath(), finding);
		}
	}

	/**
	 * Checks run in order: no file name, unresolvable path, or a path in another repository each
	 * fall back to the global file; a source without both start and end line gives a whole-file
	 * location. Integer.parseInt throws NumberFormatException for non-numeric line attributes,
	 * which is not caught here.
	 */
	private @Nullable ElementLocation getElementLocationFromSource(JQAssistantReport.@Nullable Source source,
															 String findingMessage) throws StorageException {
		Optional<String> fileName = Optional.ofNullable(source).map(JQAssistantReport.Source::getFileName);
		if (fileName.isEmpty()) {
			LOGGER.debug(
					"Create finding for global finding file because finding has no file name: {}", findingMessage);
			return createLocationForGlobalFinding();
		}

		Optional<String> uniformPath = resolvePath(fileName.get());
		if (uniformPath.isEmpty()) {
			LOGGER.debug(
					"Create finding for global finding file because uniform path could not be found: {}",
					fileName.get());
			return createLocationForGlobalFinding();
		}

		if (isPathOfDifferentRepo(uniformPath.get())) {
			LOGGER.debug(
					"Create finding for global finding file because matched file is from a different repository: {}",
					uniformPath.get()
			);
			return createLocationForGlobalFinding();
		}

		if (source.getStartLine() == null || source.getEndLine() == null) {
			return new ElementLocation(uniformPath.get());
		} else {
			return createLineLocation(uniformPath.get(), Integer.parseInt(source.getStartLine()),
					Integer.parseInt(source.getEndLine()));
		}
	}

	/**
	 * With repository "repoA", "repoA/src/X.java" stays while "repoB/src/X.java" is rejected; when
	 * repository is null no path is rejected.
	 */
	private boolean isPathOfDifferentRepo(String uniformPath) {
		// We ensure that findings are not assigned to files in other repositories
		return repository != null && !uniformPath.startsWith(repository + "/");
	}

	private @Nullable ElementLocation createLocationForGlobalFinding() {
		if (fileForGlobalFindings != null) {
			return new ElementLocation(fileForGlobalFindings);
		}
		return null;
	}

	/**
	 * Keys and values are merged into one list and sorted, so the digest input does not depend on
	 * map order. For {"id": "c1", "a": "x"} the list [id, a, c1, x] sorts to [a, c1, id, x] and
	 * concatenates to "ac1idx" before hashing; only the first five characters of the digest are
	 * used.
	 */
	private static String calculateShortHash(Map<String, String> properties) {
		List<String> propertyKeysAndValues = new ArrayList<>(properties.keySet());
		propertyKeysAndValues.addAll(properties.values());
		propertyKeysAndValues.sort(Comparator.naturalOrder());
		String propertiesHash = Digester.createMD5Digest(StringUtils.concat(propertyKeysAndValues, ""));
		return propertiesHash.substring(0, 5);
	}
}
