/*
 * Turns a jQAssistant XML report into findings during parsing. parseStringReportInternal first
 * loads the options, possibly clears the inherited repository prefix and picks a file for global
 * findings, then deserializes the XML and walks constraints and then concepts. Each result row
 * becomes a finding on its resolved location unless no location can be found or the relevance
 * check for its code scope rejects it. Rows without a usable file go to the global findings file
 * when one was found. Token elements for every referenced path are fetched in one batch before any
 * finding is added, which is why collectFindings does nothing.
 */
package com.melnevo.index.report.parser;

import com.melnevo.core.utils.XmlSerializationUtils;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.option.AutoToggleOption;
import com.melnevo.index.configuration.tools.JQAssistantConfiguration;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.CodeScopeDetail;
import com.melnevo.index.resource.path_lookup.PathLookupOptions;
import com.melnevo.reportparser.parser.ReportParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiPredicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

/** Parser for importing jQAssistant reports as findings. */
public class JQAssistantReportParser extends FindingCollectingReportParserBase {

	private static final Logger LOGGER = LogManager.getLogger();

	public static final String JQASSISTANT_GROUP_NAME = "Architecture Guidelines";
	private static final String WARNING_GROUP_NAME = "jqassistant.warning";
	private static final String FAILURE_GROUP_NAME = "jqassistant.failure";
	/**
	 * Set by prepareReportParsing to the first candidate whose best lookup path equals that
	 * candidate exactly; while it is null, rows that would need the global file produce no
	 * finding.
	 */
	private String fileForGlobalFindings = null;
	/**
	 * Loaded from the project meta index in prepareReportParsing; processReport reads the
	 * per-code-scope warning and failure toggles from it, so preparation must come first.
	 */
	private JQAssistantConfiguration.JQAssistantOptions jqAssistantOptions = null;

	private static final String CONSTRAINT_ID_FINDING_PROPERTY = "jQAssistant Constraint ID";

	@Override
	protected void collectFindings() throws StorageException {
		// jQAssistant findings are converted in parseStringReportInternal()
	}

	@Override
	protected void parseStringReportInternal(String report, String reportPath) throws ReportParserException {
		JQAssistantReport parsedReport;
		try {
			// Must run before processReport because it fills jqAssistantOptions, may clear
			// repository and chooses fileForGlobalFindings, all of which location resolution and
			// relevance checks depend on.
			prepareReportParsing();
			parsedReport = XmlSerializationUtils.deserializeFromXML(report, JQAssistantReport.class);
			processReport(parsedReport);
		} catch (IOException | StorageException e) {
			throw new ReportParserException(e);
		}
	}

	private void prepareReportParsing() throws StorageException {
		jqAssistantOptions = projectMetaIndex.getValue(JQAssistantConfiguration.JQAssistantOptions.class);

		// Clearing repository turns off three things at once: prefixing of global file candidates,
		// the different-repository check in isPathOfDifferentRepo and the repository part of
		// external IDs.
		if (repositoryParameterShouldBeIgnored()) {
			repository = null;
		}
		LOGGER.debug("JQAssistant repository parameter: {}", repository);

		List<String> globalFindingsFiles = jqAssistantOptions.globalFindingsFiles();
		if (globalFindingsFiles == null || globalFindingsFiles.isEmpty()) {
			LOGGER.warn(
					"No file for attaching global jQAssistant findings specified in analysis profile. Global findings will be ignored.");
			return;
		}

		// find matching file path of the globalFindingsFile to associate the global findings with, if one exists
		for (String globalFindingsFileCandidate : globalFindingsFiles) {
			// Example: repository "repo" and candidate "docs/arch.md" are looked up as
			// "repo/docs/arch.md".
			if (repository != null) {
				globalFindingsFileCandidate = repository + "/" + globalFindingsFileCandidate;
			}
			Optional<String> lookupPath =
					matchingPathsLookup.lookupBestPath(globalFindingsFileCandidate, PathLookupOptions.defaults());
			// Only an exact match is accepted; a best path that differs from the candidate is
			// rejected and the next candidate is tried, and the first exact match ends the loop.
			if (lookupPath.isPresent() && lookupPath.get().equals(globalFindingsFileCandidate)) {
				fileForGlobalFindings = globalFindingsFileCandidate;
				break;
			}
		}

		if (fileForGlobalFindings == null) {
			LOGGER.warn("No matching file found for assigning global findings. Global findings will be ignored.");
		}
		LOGGER.debug("JQAssistant report file: {}", fileForGlobalFindings);
	}

	private boolean repositoryParameterShouldBeIgnored() throws StorageException {
		String optionName = "Prepend Connector Identifier";
		List<ConnectorConfiguration> repositoryConnectors = ConnectorUtils.getRepositoryConnectors(projectMetaIndex);
		// True only when there is exactly one repository connector and its option value is not the
		// name of ENABLED, which includes a null value.
		return repositoryConnectors.size() == 1 && !java.util.Objects.equals(
				repositoryConnectors.getFirst().getOptionValue(optionName), AutoToggleOption.ENABLED.name());
	}

	private void processReport(JQAssistantReport report) throws StorageException {
		JQAssistantReport.JQAssistantElements constraintsAndElements = report.getElements();
		Set<JQAssistantReport.Element> constraints = constraintsAndElements.constraints();
		Set<JQAssistantReport.Element> concepts = constraintsAndElements.concepts();

		// The union of both sets is looked up in one batch before any finding is added, as the
		// Javadoc of getAllTokenElementsForReport explains.
		Map<String, TokenElementInfo> tokenElementsByPath =
				getAllTokenElementsForReport(CollectionUtils.unionSet(constraints, concepts));

		for (JQAssistantReport.Element constraint : constraints) {
			// The lambda ignores its element argument and checks the captured constraint;
			// addFindings supplies the code scope separately for each row.
			BiPredicate<JQAssistantReport.Element, CodeScopeName> elementRelevanceChecker = (element, codeScopeName) -> isRelevantForFindingCreation(
					// constraints are relevant if either warnings or failures are enabled for them
					constraint, jqAssistantOptions.warningsEnabledForConstraints().getValue(codeScopeName),
					jqAssistantOptions.failuresEnabledForConstraints().getValue(codeScopeName));
			addFindings(constraint, tokenElementsByPath, elementRelevanceChecker);
		}

		for (JQAssistantReport.Element concept : concepts) {
			BiPredicate<JQAssistantReport.Element, CodeScopeName> elementRelevanceChecker = (element, codeScopeName) -> isRelevantForFindingCreation(
					// concepts are relevant if either warnings or failures are enabled for them
					concept, jqAssistantOptions.warningsEnabledForConcepts().getValue(codeScopeName),
					jqAssistantOptions.failuresEnabledForConcepts().getValue(codeScopeName));
			addFindings(concept, tokenElementsByPath, elementRelevanceChecker);
		}
	}

	private void addFindings(JQAssistantReport.Element constraint, Map<String, TokenElementInfo> tokenElementsByPath,
							 BiPredicate<JQAssistantReport.Element, CodeScopeName> elementRelevanceChecker)
			throws StorageException {
		// Elements that are neither failures nor warnings get no group, and none of their rows are
		// turned into findings.
		Optional<String> findingGroup = getFindingGroup(constraint);
		if (findingGroup.isPresent()) {
			addFindings(constraint, findingGroup.get(), tokenElementsByPath, elementRelevanceChecker);
		}
	}

	private static Optional<String> getFindingGroup(JQAssistantReport.Element element) {
		// Failure is checked first, so an element flagged both ways lands in the failure group.
		if (element.isFailure()) {
			return Optional.of(FAILURE_GROUP_NAME);
		} else if (element.isWarning()) {
			return Optional.of(WARNING_GROUP_NAME);
		}
		return Optional.empty();
	}

	/**
	 * Collects all the token elements from the jqassistant report to properly match the paths to TokenElementInfos
	 * before any findings are attempted to be persisted. This is necessary because otherwise the persisted entries in
	 * the cache are not found when they are accessed within the loop below. collects all TokenElements of the complete
	 * report and returns a map
	 */
	private Map<String, TokenElementInfo> getAllTokenElementsForReport(
			Collection<JQAssistantReport.Element> elements) throws StorageException {
		Map<String, TokenElementInfo> tokenElementsByPath = new HashMap<>();
		List<String> uniformPaths = new ArrayList<>();

		for (JQAssistantReport.Element element : elements) {
			// Rows with a null primary source are skipped here; addFindings later routes them to
			// the global findings file.
			for (JQAssistantReport.Row row : element.getResult().getRows()) {
				JQAssistantReport.Source source = row.getSource(element.getResult().getPrimaryColumnIndex());
				if (source == null) {
					continue;
				}

				resolvePath(source.getFileName()).ifPresent(uniformPaths::add);
			}
		}

		// Keyed by each returned token element's uniform path so addFindings can find the element
		// for a location's path.
		tokenElementIndexCache.getValues(uniformPaths)
				.forEach(tokenElement -> tokenElementsByPath.put(tokenElement.getUniformPath(), tokenElement));

		return tokenElementsByPath;
	}

	private void addFindings(JQAssistantReport.Element element, String findingGroup,
							 Map<String, TokenElementInfo> tokenElementsByPath,
							 BiPredicate<JQAssistantReport.Element, CodeScopeName> elementRelevanceChecker)
			throws StorageException {
		for (JQAssistantReport.Row row : element.getResult().getRows()) {
			int primaryColumnIndex = element.getResult().getPrimaryColumnIndex();
			JQAssistantReport.Source source = row.getSource(primaryColumnIndex);
			// The row key, or the element description when there is no key, is only used in debug
			// log messages.
			String findingDebugIdentifier = row.getKey() != null ? row.getKey() : element.getDescription();

			ElementLocation location = getElementLocationFromSource(source, findingDebugIdentifier);
			// Null means neither a file location nor a global findings file is available, so the
			// row yields no finding.
			if (location == null) {
				continue;
			}

			// Stays at the default code scope when the location's path has no token element in the
			// map; the AtomicReference lets the lambda below replace it.
			AtomicReference<CodeScopeName> codeScope = new AtomicReference<>(CodeScopeAware.DEFAULT_CODE_SCOPE);
			Optional.ofNullable(tokenElementsByPath.get(location.getUniformPath())).ifPresent(tokenElementInfo -> {
				codeScope.set(CodeScopeDetail.getCodeScopeNameFromTokenElement(tokenElementInfo));
			});

			// The checker rejects the row when the toggle matching the element's warning or
			// failure flag is off for this code scope, or when the element has no result.
			if (!elementRelevanceChecker.test(element, codeScope.get())) {
				continue;
			}

			DetachedFinding finding = new DetachedFinding(findingGroup, JQASSISTANT_GROUP_NAME,
					element.getDescription(), location);
			createFindingProperties(finding, element, row);
			addFindingForPath(location.getUniformPath(), finding);
		}
	}

	/** Associate the row properties and the constraint ID with the finding. */
	private void createFindingProperties(DetachedFinding finding, JQAssistantReport.Element element,
										 JQAssistantReport.Row row) {
		// The constraint ID is put into the map returned by getProperties before copying, and each
		// name gets a suffix on the finding, e.g. "jQAssistant Constraint ID [important]".
		Map<String, String> properties = row.getProperties();
		properties.put(CONSTRAINT_ID_FINDING_PROPERTY, element.getId());
		properties.forEach((name, value) -> finding.setProperty(name + " [important]", value));

		if (row.getKey() != null) {
			finding.setProperty("external-id", buildExternalId(row.getKey()));
		}
	}

	/**
	 * Example: repository "repo" and key "k1" give "repo#k1"; with repository null the key is used
	 * alone.
	 */
	private String buildExternalId(String rowKey) {
		if (repository == null) {
			return rowKey;
		}
		return repository + "#" + rowKey;
	}

	private static boolean isRelevantForFindingCreation(JQAssistantReport.Element element, boolean warningsEnabled,
														boolean failuresEnabled) {
		// Since && binds tighter than ||, this reads as (warning and warnings enabled) or (failure
		// and failures enabled); even then an element without a result is rejected.
		if (element.isWarning() && warningsEnabled || element.isFailure() && failuresEnabled) {
			return element.getResult() != null;
		}

		return false;
	}

	private @Nullable ElementLocation getElementLocationFromSource(JQAssistantReport.@Nullable Source source,
																   String findingDebugIdentifier)
			throws StorageException {
		// Fallback order: no file name, an unresolvable path or a path of another repository all
		// go to the global file; otherwise a line range is used when both lines are present, else
		// the whole file.
		Optional<String> fileName = Optional.ofNullable(source).map(JQAssistantReport.Source::getFileName);
		if (fileName.isEmpty()) {
			LOGGER.debug("Create finding for global finding file because finding has no file name: {}",
					findingDebugIdentifier);
			return createLocationForGlobalFinding();
		}
		Optional<String> uniformPath = resolvePath(fileName.get());
		if (uniformPath.isEmpty()) {
			LOGGER.debug("Create finding for global finding file because uniform path could not be found: {}",
					fileName.get());
			return createLocationForGlobalFinding();
		}
		if (isPathOfDifferentRepo(uniformPath.get())) {
			LOGGER.debug(
					"Create finding for global finding file because matched file is from a different repository: {}",
					uniformPath.get());
			return createLocationForGlobalFinding();
		}
		// source is non-null here because a file name was found; start and end lines are strings
		// parsed with Integer.parseInt, so a non-numeric value throws NumberFormatException.
		if (source.getStartLine() == null || source.getEndLine() == null) {
			return new ElementLocation(uniformPath.get());
		}
		return createLineLocation(uniformPath.get(), Integer.parseInt(source.getStartLine()),
				Integer.parseInt(source.getEndLine()));
	}

	/**
	 * Example with repository "repo": "repo/src/A.java" is the same repository, "repo2/src/A.java"
	 * is not, because the check includes the trailing slash.
	 */
	private boolean isPathOfDifferentRepo(String uniformPath) {
		return this.repository != null && !uniformPath.startsWith(this.repository + "/");
	}

	/**
	 * Returns null when prepareReportParsing found no matching global findings file.
	 */
	private @Nullable ElementLocation createLocationForGlobalFinding() {
		if (fileForGlobalFindings != null) {
			return new ElementLocation(this.fileForGlobalFindings);
		}
		return null;
	}
}
