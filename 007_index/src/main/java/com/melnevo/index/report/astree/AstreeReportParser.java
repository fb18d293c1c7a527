/*
 * Parses an Astree XML report into findings in two steps. parseStringReportInternal runs a fresh
 * AstreeReportHandler over the report text and keeps it. collectFindings then joins each alarm
 * message to its location and file by id and records a finding under the resolved path. The parse
 * must run first, since collectFindings reads the stored handler.
 */
package com.melnevo.index.report.astree;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.index.configuration.tools.message.AstreeMessageManager;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.melnevo.reportparser.parser.ReportParserException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * An {@link FindingCollectingReportParserBase} that parses AstreeReports.
 */
public class AstreeReportParser extends FindingCollectingReportParserBase {

	private AstreeReportHandler handler;
	private AstreeMessageManager manager;

	@Override
	public void parseStringReportInternal(String report,
			@Nullable String reportPath) throws ReportParserException {
		try {
			// A new handler per report keeps lists from an earlier report from carrying over.
			handler = new AstreeReportHandler();
			XMLUtils.parseSAX(report, handler);

			// The message manager is fetched on the first parse and reused afterwards.
			if (manager == null) {
				manager = AstreeMessageManager.getInstance();
			}
		} catch (IOException e) {
			throw new ReportParserException("Error when parsing report.", e);
		} catch (SAXException e) {
			throw new ReportParserException(e);
		} catch (ProjectConfigurationException e) {
			throw new ReportParserException(
					"Could not initialize message manager: " + e.getMessage(),
					e);
		}
	}

	@Override
	protected void collectFindings() throws StorageException {
		// Id lookups for the joins below; Collectors.toMap throws IllegalStateException if two
		// files or two locations share an id.
		Map<String, AstreeFile> fileIdToFileMapping = handler.getFiles()
				.stream()
				.collect(Collectors.toMap(AstreeElementBase::getId,
						file -> file));
		Map<String, AstreeLocation> locationIdToLocationMapping = handler
				.getLocations().stream()
				.collect(Collectors.toMap(AstreeElementBase::getId,
						location -> location));

		List<AstreeAlarmMessage> alarmMessages = handler.getAlarmMessages();
		// A message is skipped when its location or file can't be found, with an error logged. It
		// is skipped silently when its path doesn't resolve.
		for (AstreeAlarmMessage astreeAlarmMessage : alarmMessages) {
			AstreeLocation location = locationIdToLocationMapping
					.get(astreeAlarmMessage.getLocationId());
			if (location == null) {
				LOGGER.error(
						"Alarm references location with id {} which is not present in locations.",
						astreeAlarmMessage.getLocationId());
				continue;
			}

			// getFileId prefers the o_file id and falls back to p_file.
			AstreeFile file = fileIdToFileMapping
					.get(location.getFileId());
			if (file == null) {
				LOGGER.error(
						"Location references file with id {} which is not present in files.",
						location.getFileId());
				continue;
			}
			Optional<String> uniformPath = resolvePath(file.getName());
			if (!uniformPath.isPresent()) {
				continue;
			}
			ElementLocation elementLocation;
			if (location.getoStartLine().isPresent()) {
				Integer startLine = location.getoStartLine().get();
				elementLocation = createLineLocation(uniformPath.get(), startLine,
						location.getoEndLine().orElse(startLine));
			} else {
				elementLocation = new ElementLocation(uniformPath.get());
			}

			// The alarm type is both the finding's type and the key for the manager's group name.
			// The message joins the message's text lines with spaces.
			DetachedFinding finding = createFindingWithLocation(
					astreeAlarmMessage.getType(),
					manager.getFindingsGroupNameFor(
							astreeAlarmMessage.getType()),
					manager.getFindingCategoryName(),
					astreeAlarmMessage.getMessage(), elementLocation);
			addFindingForPath(uniformPath.get(), finding);
		}
	}

}
