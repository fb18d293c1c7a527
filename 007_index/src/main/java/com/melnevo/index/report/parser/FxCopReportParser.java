/*
 * Imports FxCop reports in two phases. parseStringReportInternal reads the check-mapping TSV and
 * lets FxCopReportReader feed each reported item to createFxCopFinding, which only buffers the
 * item and records its normalized type name. collectFindings later turns the buffer into findings.
 * Items without a path or file are placed at file level by looking up their type in the type
 * index, and the rest become line findings at path\file. resetState recreates both buffers, and
 * checkEnabledAnalysesAndTools refuses uploads unless the FxCop tool and an "Architecture
 * Conformance" analysis group are enabled.
 */
package com.melnevo.index.report.parser;

import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.QualityIndicator;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.tools.FxCopConfiguration;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.melnevo.reportparser.parser.ReportParserException;

import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.dotnet.fxcop.FxCopReportReader;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

public class FxCopReportParser extends FindingCollectingReportParserBase {

	private static final String FXCOP = "FxCop";

	/**
	 * Raw items from the reader are kept here until collectFindings, because type locations are
	 * resolved in one batch at that point.
	 */
	private List<FxCopFinding> fxCopFindings;

	/**
	 * Holds the normalized type name of every buffered item, so the batch lookup queries each type
	 * once.
	 */
	private Set<String> allEncounteredTypes;

	@Override
	protected void resetState() {
		super.resetState();
		fxCopFindings = new ArrayList<>();
		allEncounteredTypes = new HashSet<>();
	}

	@Override
	public void parseStringReportInternal(String report, @Nullable String reportPath) throws ReportParserException {
		// The mapping table is read from the classpath resource on every call and passed to the
		// reader together with the callback.
		Map<String, CheckMapping> fxCopRulesMappingsMap = CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(
				Resource.of(FxCopConfiguration.class,
						"message/fxcop/check-mappings.tsv"));
		try {
			new FxCopReportReader(this::createFxCopFinding, fxCopRulesMappingsMap).loadReport(report);
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}
	}

	@Override
	public void checkEnabledAnalysesAndTools(List<AnalysisProfile> analysisProfiles, PublicProjectId projectId)
			throws SolmeRioException {
		checkEnabledAnalysisTool(EAnalysisTool.FXCOP, analysisProfiles, projectId);
		boolean architectureEnabled = isArchitectureAnalysisEnabled(analysisProfiles);
		// Enabling the FxCop tool is not enough on its own; architecture analysis must also be
		// enabled, or the upload is rejected with this exception.
		if (!architectureEnabled) {
			throw new SolmeRioException("Upload failed. Architecture analysis is not enabled in the analysis configuration for project: " +
				projectId + ". In order for FxCop uploads to work, architecture analysis needs to be enabled.");
		}
	}

	private static boolean isArchitectureAnalysisEnabled(List<AnalysisProfile> analysisProfiles) {
		for (QualityIndicator qualityIndicator : AnalysisProfileUtils.getQualityIndicators(analysisProfiles)) {
			for (AnalysisGroup analysisGroup : qualityIndicator.getGroups()) {
				// Only an analysis group named exactly "Architecture Conformance", in any quality
				// indicator, counts as enabling architecture analysis.
				if ("Architecture Conformance".equals(analysisGroup.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	private void createFxCopFinding(String message, String path, String file, String ruleId, String type,
			int lineNumber, String checkId, String checkName) {
		fxCopFindings.add(new FxCopFinding(message, path, file, ruleId, type, lineNumber, checkId, checkName));
		// The type is stored with the same stripTypeSuffix normalization that createTypeFinding
		// uses for its lookup, so the map keys and the lookups agree.
		allEncounteredTypes.add(stripTypeSuffix(type));
	}

	@Override
	protected void collectFindings() throws StorageException {
		Map<String, String> typePathMap = getTypeUniformPathMap();

		for (FxCopFinding fxCopFinding : fxCopFindings) {
			// An empty path or file means the report gave no source location, so the finding is
			// placed by its type instead.
			if (StringUtils.isEmpty(fxCopFinding.getPath()) || StringUtils.isEmpty(fxCopFinding.getFile())) {
				createTypeFinding(fxCopFinding, typePathMap);
			} else {
				createLineLocationFinding(fxCopFinding);
			}
		}
	}

	private void createTypeFinding(FxCopFinding fxCopFinding, Map<String, String> typePathMap)
			throws StorageException {
		String type = stripTypeSuffix(fxCopFinding.getType());
		String targetUniformPath = typePathMap.get(type);
		// A type for which the index knows no file is logged and dropped.
		if (targetUniformPath == null) {
			LOGGER.warn(
					"No uniform path was matched to the C# type: " + type + ". FxCop finding could not be created.");
			return;
		}
		Optional<String> resolvedTargetUniformPath = resolvePath(targetUniformPath);
		if (resolvedTargetUniformPath.isPresent()) {
			// The finding's rule is ruleId. checkId and checkName are attached separately as
			// properties in setFindingPropertiesAndAddFinding.
			DetachedFinding finding = createFileFinding(
					resolvedTargetUniformPath.get(), fxCopFinding.getRuleId(), FXCOP, fxCopFinding.getMessage());
			setFindingPropertiesAndAddFinding(fxCopFinding, resolvedTargetUniformPath.get(), finding);

		}
	}

	private void createLineLocationFinding(FxCopFinding fxCopFinding) throws StorageException {
		// Line findings require a real line number, so a 0 fails this assertion.
		CCSMAssert.isTrue(fxCopFinding.getLineNumber() != 0, "Expected non-0 line number for finding: " + fxCopFinding);
		// Path and file are joined with a backslash before resolution; for example, path src\Core
		// and file Foo.cs give src\Core\Foo.cs.
		String fxCopFindingPath = fxCopFinding.getPath().concat("\\").concat(fxCopFinding.getFile());
		Optional<String> uniformPath =  resolvePath(fxCopFindingPath);
		if (uniformPath.isPresent()) {
			DetachedFinding finding = createLineFinding(fxCopFinding.getLineNumber(),
					uniformPath.get(), fxCopFinding.getRuleId(), FXCOP, fxCopFinding.getMessage());
			setFindingPropertiesAndAddFinding(fxCopFinding, uniformPath.get(), finding);
		}
	}

	private void setFindingPropertiesAndAddFinding(FxCopFinding fxCopFinding, String uniformPath,
			DetachedFinding finding) {
		finding.setProperty("Rule ID", fxCopFinding.getCheckId());
		finding.setProperty("Rule name", fxCopFinding.getCheckName());
		addFindingForPath(uniformPath, finding);
	}

	private static String stripTypeSuffix(String type) {
		// removeLastPart is applied first at '+' and then at '`', in the same way for recording
		// types and for looking them up.
		return StringUtils.removeLastPart(StringUtils.removeLastPart(type, '+'), '`');
	}

	@SuppressWarnings("null")
	private Map<String, String> getTypeUniformPathMap() throws StorageException {
		// getFilesForTypes returns one path list per requested type. The loop pairs each list with
		// the type at the same position in the set's iteration order, so the result must follow
		// that order.
		List<List<String>> uniformPathsForTypes = typeIndexCache.getFilesForTypes(allEncounteredTypes);
		Map<String, String> typePathMap = new HashMap<>();
		int i = 0;
		for (String type : allEncounteredTypes) {
			List<String> paths = uniformPathsForTypes.get(i);
			if (!paths.isEmpty()) {
				// When several files match a type, only the first listed path is used, and types
				// with no paths get no entry.
				typePathMap.put(type, paths.get(0));
			}
			i++;
		}
		return typePathMap;
	}

	// basically a struct
	private class FxCopFinding {
		private final String message;
		private final String path;
		private final String file;
		private final String ruleId;
		private final String type;

		private final int lineNumber;
		private final String checkId;
		private final String checkName;

		public FxCopFinding(String message, String path, String file, String ruleId, String type,
				int lineNumber, String checkId, String checkName) {
			this.message = message;
			this.path = path;
			this.file = file;
			this.ruleId = ruleId;
			this.type = type;
			this.lineNumber = lineNumber;
			this.checkId = checkId;
			this.checkName = checkName;
		}

		public String getType() {
			return type;
		}

		public String getRuleId() {
			return ruleId;
		}

		public String getMessage() {
			return message;
		}

		public int getLineNumber() {
			return lineNumber;
		}

		public String getPath() {
			return path;
		}

		public String getFile() {
			return file;
		}

		public String getCheckId() {
			return checkId;
		}

		public String getCheckName() {
			return checkName;
		}

		@Override
		public String toString() {
			return "FxCopFinding [message=" + message + ", path=" + path + ", file=" + file + ", ruleId=" + ruleId
					+ ", type=" + type + ", lineNumber=" + lineNumber + ", checkId=" + checkId + ", checkName="
					+ checkName + "]";
		}
	}

}
