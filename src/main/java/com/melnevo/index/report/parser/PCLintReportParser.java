package com.melnevo.index.report.parser;

import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.index.configuration.tools.PCLintConfiguration;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.melnevo.reportparser.parser.ReportParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for PC-lint messages in XML form (as written with the XML environment option {@code env-xml.lnt}): a
 * {@code message} element per message with its {@code file}, {@code line}, {@code type}, message number
 * ({@code code}) and text ({@code desc}). The message number is the rule of the finding; messages without a file in
 * the project (e.g. global wrap-up messages) are skipped.
 */
public class PCLintReportParser extends FindingCollectingReportParserBase {

	/** The messages of the report, each as its child element texts by element name. */
	private List<Map<String, String>> messages = new ArrayList<>();

	@Override
	protected void resetState() {
		super.resetState();
		messages = new ArrayList<>();
	}

	@Override
	protected void parseStringReportInternal(String report, @Nullable String reportPath) throws ReportParserException {
		try {
			XMLUtils.parseSAX(report, new MessageHandler());
		} catch (SAXException | IOException e) {
			throw new ReportParserException("Invalid PC-lint report: " + e.getMessage(), e);
		}
	}

	@Override
	protected void collectFindings() throws StorageException {
		for (Map<String, String> message : messages) {
			String file = message.get("file");
			String code = message.get("code");
			if (file == null || file.isBlank() || code == null || code.isBlank()) {
				continue;
			}
			Optional<String> uniformPath = resolvePath(file.trim());
			if (uniformPath.isEmpty()) {
				continue;
			}
			int line = parseLine(message.get("line"));
			addFindingForPath(uniformPath.get(), createLineFinding(line, uniformPath.get(), code.trim(),
					PCLintConfiguration.CATEGORY_NAME, message.getOrDefault("desc", "").trim()));
		}
	}

	/** Parses the line of a message; a missing or invalid line places the finding at the first line. */
	private static int parseLine(@Nullable String line) {
		if (line == null) {
			return 1;
		}
		try {
			return Integer.parseInt(line.trim());
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	@Override
	public void checkEnabledAnalysesAndTools(List<AnalysisProfile> analysisProfiles, PublicProjectId projectId)
			throws SolmeRioException {
		checkEnabledAnalysisTool(EAnalysisTool.PC_LINT, analysisProfiles, projectId);
	}

	/** SAX handler collecting the child texts of the {@code message} elements. */
	private class MessageHandler extends DefaultHandler {

		private @Nullable Map<String, String> currentMessage;

		private final StringBuilder text = new StringBuilder();

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			text.setLength(0);
			if (qName.equals("message")) {
				currentMessage = new HashMap<>();
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if (currentMessage == null) {
				return;
			}
			if (qName.equals("message")) {
				messages.add(currentMessage);
				currentMessage = null;
			} else {
				currentMessage.put(qName, text.toString());
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			text.append(ch, start, length);
		}
	}
}
