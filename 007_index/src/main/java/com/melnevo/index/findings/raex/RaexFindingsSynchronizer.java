/*
 * Runs the external RAËX tool over C# token elements and turns its text report into index findings
 * grouped by uniform path. executeLint writes a rules file listing the enabled RAËX rule ids from
 * the findings schema, runs RaexExecutor with temp files and returns the report content.
 * parseReport feeds a report string to a RaexWarningsParser wired to the inherited indexes and the
 * injected typeIndex. It then attaches a C# guideline mapping to each resulting finding.
 */
package com.melnevo.index.findings.raex;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.findings.FindingsSchema;
import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.core.utils.TempFileFactory;
import com.melnevo.index.dependencies.TypeIndex;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoFindings;
import com.melnevo.index.findings.FileToDiskWriter;
import com.melnevo.index.findings.LintFindingsSynchronizerBase;
import com.melnevo.index.findings.RaexExecutor;
import com.melnevo.index.report.parser.RaexWarningsParser;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.reportparser.parser.ReportParserException;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A findings synchronizer for {@link ELanguage#CS} via the RAËX tool.
 */
public class RaexFindingsSynchronizer extends LintFindingsSynchronizerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Encoding used when writing the RAËX rules file
	 */
	public static final Charset ENCODING = StandardCharsets.UTF_8;

	/**
	 * Read-only index, used only as one of the collaborators handed to the report parser in
	 * parseReport.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TypeIndex typeIndex;

	/**
	 * Derived from the C# language definition and passed to the base constructor together with the
	 * tool name.
	 */
	private static final Set<String> SUPPORTED_FILE_EXTENSIONS = Set.of(ELanguage.CS.getFileExtensions());

	public RaexFindingsSynchronizer() {
		super("RAËX", SUPPORTED_FILE_EXTENSIONS);
	}

	/**
	 * Wraps both I/O and tool failures in one SolmeRioException whose message lists the uniform
	 * paths of every analyzed element.
	 */
	@Override
	protected Optional<String> executeLint(List<TokenElementInfo> tokenElements,
										   CodeScopeName codeScopeName) throws SolmeRioException {
		try {
			// Optional.of rejects null, so a successful run always yields a present report and a
			// null report content would fail here.
			return Optional.of(executeRaex(tokenElements));
		} catch (IOException | SolmeRioException e) {
			throw new SolmeRioException(getErrorMessage(tokenElements), e);
		}
	}

	private static String getErrorMessage(List<TokenElementInfo> tokenElementInfos) {
		// The uniform paths of all elements in the failed batch are appended so the log shows
		// which files were affected.
		return "Failed to execute RAËX for " + CollectionUtils.map(tokenElementInfos, BasicTokenElementInfo::getUniformPath);
	}

	private String executeRaex(List<TokenElementInfo> tokenElements) throws SolmeRioException, IOException {
		TempFileFactory tempFileFactory = getTempFileFactory();
		FileToDiskWriter fileToDiskWriter = new FileToDiskWriter(getTempFileFactory());
		// The rules file is written before the executor is built and may be null when no schema
		// exists or writing it failed.
		RaexExecutor raexExecutor =
				new RaexExecutor(tempFileFactory, tokenElements, fileToDiskWriter, writeRuleFile(tempFileFactory));
		raexExecutor.execute();
		// The report is read only after execute has returned.
		return raexExecutor.getReportFileContent();
	}

	@Override
	protected ListMap<String, IndexFinding> parseReport(String report) throws SolmeRioException {
		// The parser is limited to these two tool kinds, so warnings from other tools in the
		// report are not imported.
		RaexWarningsParser raexWarningsParser =
				new RaexWarningsParser(EnumSet.of(EAnalysisTool.SONAR_LINT, EAnalysisTool.STYLECOP));
		// Collaborators this synchronizer does not supply are passed as null, and parallel work is
		// delegated back through executeInParallelBatches.
		raexWarningsParser.init(getContentIndexCache(),
				tokenElementLineInfoIndex, null, pathLookupIndex, typeIndex,
				null, null, null, false,
				this::executeInParallelBatches,
				null);

		ListMap<String, IndexFinding> findings = new ListMap<>();
		try {
			raexWarningsParser.parseStringReport(report, null);
			// Only findings-type import infos are used, and other info kinds produced by the
			// parser are ignored.
			List<ExternalAnalysisImportInfoFindings> analysisImportInfos =
					raexWarningsParser.getInfos().filterByType(ExternalAnalysisImportInfoFindings.class);
			for (ExternalAnalysisImportInfoFindings analysisImportInfo : analysisImportInfos) {
				// Each imported finding is converted to a realtime finding and appended to the
				// list for its uniform path.
				findings.addAll(analysisImportInfo.getUniformPath(),
						analysisImportInfo.getData().stream().map(IndexFinding::asRealtimeFinding).collect(Collectors.toList()));
			}
		} catch (ReportParserException e) {
			// A parse failure is only logged, so the method goes on with whatever findings were
			// collected, possibly none.
			LOGGER.error(e, e);
		}

		for (IndexFinding finding : findings.getValues()) {
			// The rule id is read from the finding's "Rule ID" property and cast to String, and it
			// selects the C# guideline mapping.
			String ruleID = (String) finding.getProperty("Rule ID");
			IndexFindingUtils.setGuidelineMapping(finding, ruleID, ELanguage.CS);
		}

		return findings;
	}

	private CanonicalFile writeRuleFile(TempFileFactory tempFileFactory) {
		try {
			FindingsSchema findingsSchema = findingsSchemaIndex.getFindingsSchema();
			// Without a schema there are no enabled rules to list, so no rules file is produced.
			if (findingsSchema == null) {
				return null;
			}

			// Enabled ids are written one per line with the tool prefix removed, e.g. "RAËX/S101"
			// becomes "S101".
			String enabledRules =
					findingsSchema.getEnabledFindingTypeIds().stream()
							.map(RaexFindingsSynchronizer::getToolIdFromFindingTypeId)
							.collect(Collectors.joining("\n"));

			CanonicalFile rulesFile = tempFileFactory.getTempFile("", "rules.txt");
			FileSystemUtils.writeFile(rulesFile, enabledRules, ENCODING);

			return rulesFile;
		} catch (StorageException | IOException e) {
			// Failures are reported as a warning and yield null, so the tool still runs, just
			// without a rules file.
			LOGGER.warn("Could not write a rules file for RAËX", e);
			return null;
		}
	}

	private static String getToolIdFromFindingTypeId(String findingTypeId) {
		String raexRulePrefix = "RAËX/";
		// With a single prefix, startsWithOneOf behaves like a plain prefix check.
		if (StringUtils.startsWithOneOf(findingTypeId, raexRulePrefix)) {
			return StringUtils.stripPrefix(findingTypeId, raexRulePrefix);
		}
		// Ids from other tools map to null.
		return null;
	}
}
