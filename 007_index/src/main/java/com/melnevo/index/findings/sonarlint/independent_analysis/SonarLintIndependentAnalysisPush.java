/*
 * Analysis step that sends added or changed files to the external analysis service and records the
 * session that is opened for them. execute builds the REST client and loads the changed token
 * elements from the "content" index, dropping null entries and languages outside the analyzed set.
 * It groups the rest by code scope and, for each scope that has selected checks, sends one request
 * with paths, hashes and that scope's parameters, plus the project id, the scheduling commit and
 * the server's base URL. The returned session key is stored with its scope in the sessions index,
 * which the pull step reads as its delta. Deleted files are only logged.
 */
package com.melnevo.index.findings.sonarlint.independent_analysis;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameterObject;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.configuration.CodeScopeUtils;
import com.melnevo.index.findings.sonarlint.SonarLintAnalysisStepParameters;
import com.melnevo.index.findings.sonarlint.SonarLintProcess;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Pushes added or changed files to an external analysis service.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class SonarLintIndependentAnalysisPush extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Changed keys of the "content" index are file paths, which also serve as lookup keys for
	 * tokenElementIndex.
	 */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex tokenElementIndex;

	/**
	 * Written to store one session key per requested code scope.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SonarLintIndependentAnalysisSessionsIndex requestedAnalysisIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptions;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalCredentialsIndex credentialsProvider;

	/**
	 * Per-code-scope settings for checks, options, option values and Java source level.
	 */
	@StepParameterObject
	private final SonarLintAnalysisStepParameters parameters = new SonarLintAnalysisStepParameters();

	private ISonarLintIndependentAnalysisServiceApi service;

	@Override
	public void execute() throws Exception {
		ExternalCredentials credentials = SonarLintIndependentAnalysisUtils
				.getSonarLintAnalysisServiceCredentials(serverOptions, credentialsProvider);
		service = Retrofit.builder(credentials.uri)
				.withBasicNTLMAuthentication(credentials.username, credentials.password)
				.withInteractionLogger(LOGGER)
				.create(ISonarLintIndependentAnalysisServiceApi.class);
		// Runs after the client is built, because every added or changed scope triggers a service
		// call.
		adviseAddedOrChangedFiles(contentDelta.getAddedOrChangedKeysAsStrings());
		adviseDeletedFiles(contentDelta.getDeletedKeysAsStrings());
	}

	private void adviseAddedOrChangedFiles(List<String> addedOrChangedKeysAsStrings)
			throws StorageException, ServiceCallException {
		List<BasicTokenElementInfo> nonNullTokenElements =
				loadAddedOrChangedTokenElements(addedOrChangedKeysAsStrings);

		// Each code scope gets its own request and session, because checks and options are
		// configured per scope.
		CodeScopeAware<List<BasicTokenElementInfo>> tokenElementsPerCodeScope =
				CodeScopeUtils.groupElementsByCodeScope(nonNullTokenElements);

		for (CodeScopeName codeScopeName : tokenElementsPerCodeScope.getCodeScopeNames()) {
			List<String> selectedChecksForCodeScope = parameters.selectedChecks.getValue(codeScopeName);
			// A scope without selected checks sends no request and stores no session.
			if (selectedChecksForCodeScope.isEmpty()) {
				continue;
			}

			List<BasicTokenElementInfo> tokenElementsForScope =
					tokenElementsPerCodeScope.getValue(codeScopeName);
			// Only path and hash are sent; the hash lets the local content reader later confirm
			// that the stored content is still the same.
			List<SonarLintFileInfo> addedOrChangedFileInfos = tokenElementsForScope.stream()
					.map(
							tokenElement -> new SonarLintFileInfo(
									tokenElement.getUniformPath(),
									SonarLintIndependentAnalysisUtils.generateSonarLintFileHash(tokenElement)
							)
					)
					.toList();
			// Checks are read with getValue, while the other settings fall back to their defaults
			// when a scope has no explicit value.
			String sessionKey = requestToSonarLintService(new SonarLintIndependentAnalysisRequestParameters(
					selectedChecksForCodeScope,
					parameters.selectedOptions.getValueWithDefault(codeScopeName),
					parameters.checkOptionValues.getValueWithDefault(codeScopeName),
					parameters.javaSourceLevel.getValueWithDefault(codeScopeName),
					addedOrChangedFileInfos
			));
			// Storing the key produces the sessions-index change that the pull step uses as its
			// input.
			requestedAnalysisIndex.storeSession(sessionKey, codeScopeName);
		}
	}

	private List<BasicTokenElementInfo> loadAddedOrChangedTokenElements(List<String> addedOrChangedKeysAsStrings)
			throws StorageException {
		// The result is read by position, so the i-th element belongs to the i-th key in the loop
		// below.
		List<@Nullable TokenElementInfo> tokenElements = tokenElementIndex.getTokenElements(addedOrChangedKeysAsStrings);
		List<@NonNull BasicTokenElementInfo> addedOrChangedTokenElements = new ArrayList<>();
		for (int i = 0; i < addedOrChangedKeysAsStrings.size(); i++) {
			String path = addedOrChangedKeysAsStrings.get(i);
			BasicTokenElementInfo tokenElement = tokenElements.get(i);

			// A missing element is logged as a warning and skipped instead of failing the whole
			// push.
			if (tokenElement == null) {
				LOGGER.warn("Encountered unexpected null in token elements index for path '{}'.", path);
			} else if (!SonarLintProcess.ANALYZED_LANGUAGES.contains(tokenElement.getLanguage())) {
				LOGGER.trace(
						"Skipping SonarLint analysis of path '{}', because {} is not in the analyzed languages {}.",
						() -> path,
						tokenElement::getLanguage,
						() -> SonarLintProcess.ANALYZED_LANGUAGES.stream().map(ELanguage::getReadableName)
								.collect(Collectors.joining(", "))
				);
			} else {
				addedOrChangedTokenElements.add(tokenElement);
			}
		}
		return addedOrChangedTokenElements;
	}

	/**
	 * Deletions are not reported to the service; only their count is logged.
	 */
	private static void adviseDeletedFiles(List<String> deletedKeys) {
		LOGGER.trace("Ignored {} keys for deleted files.", deletedKeys::size);
	}

	private String requestToSonarLintService(SonarLintIndependentAnalysisRequestParameters parameters)
			throws ServiceCallException, StorageException {
		LOGGER.debug(
				"Requesting analysis for '{}' infos from external SonarLint analysis service.", parameters.fileInfos()
						.size()
		);
		// The commit is sent as an unresolved branch and timestamp, which matches the form the
		// local content reader uses to read content at that time.
		CommitDescriptor schedulingCommit = getSchedulingCommit();
		return service.requestAnalysisAndOpenSession(
				getProjectId(),
				new UnresolvedCommitDescriptor(schedulingCommit.getBranchName(), schedulingCommit.getTimestamp()),
				readBaseUrlOption(),
				parameters
		);
	}

	/**
	 * The base URL is required so the service can contact this server when results are ready;
	 * without it the push fails before any request is sent.
	 */
	private String readBaseUrlOption() throws StorageException, ServiceCallException {
		String baseUrl = BaseUrlOption.getBaseUrl(serverOptions);
		if (baseUrl == null) {
			throw new ServiceCallException(
					"Please set the base URL in admin settings. Without a base URL, the external service will not " +
							"know how to contact Melnevo once the analysis results are available.");
		}
		return baseUrl;
	}
}
