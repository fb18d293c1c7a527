/*
 * Analysis step that asks the external SonarLint analysis service to analyze added or changed
 * files, opening one session per code scope and recording each session key in the sessions index
 * that the pull step watches. execute builds the service client from the configured credentials
 * and processes the content delta. Added or changed paths are loaded as token elements; entries
 * that are null or in languages the analysis does not cover are dropped, and the rest are grouped
 * by code scope. Each scope with selected checks gets one request that carries the scope's checks,
 * options, check option values, Java source level and file infos, along with project id,
 * scheduling commit and base URL. Deleted paths are only logged.
 */
package com.melnevo.index.findings.sonarlint.independent_analysis;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameterObject;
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
import org.apache.logging.log4j.util.Supplier;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Requests analyses for all changed or added files to the external SonarLint analysis service. */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class SonarLintIndependentAnalysisPush extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Keys of this delta are the path strings used to read token elements from the content index
	 * below.
	 */
	@DeltaSource.Named(index = TokenElementIndex.class, name = "content")
	private KeyDelta contentDelta;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "content")
	private TokenElementIndex tokenElementIndex;

	/** Stores the analysis sessions opened at the service, per code scope. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SonarLintIndependentAnalysisSessionsIndex requestedAnalysisIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptions;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalAccountIndex credentialsProvider;

	/**
	 * Holds the per-code-scope check selections, options and Java source level that
	 * adviseAddedOrChangedFiles reads for each request.
	 */
	@StepParameterObject
	private final SonarLintAnalysisStepParameters parameters;

	/**
	 * Assigned at the start of execute; requestToSonarLintService depends on it.
	 */
	private ISonarLintIndependentAnalysisServiceApi service;

	public SonarLintIndependentAnalysisPush() {
		parameters = new SonarLintAnalysisStepParameters();
	}

	@Override
	public void execute() throws Exception {
		ExternalAccount credentials = SonarLintIndependentAnalysisUtils.getSonarLintAnalysisServiceCredentials(
				serverOptions, credentialsProvider
		);

		service = Retrofit.builder(credentials.uri).withBasicNTLMAuthentication(credentials.username, credentials.password)
				.withInteractionLogger(LOGGER).create(ISonarLintIndependentAnalysisServiceApi.class);

		// Added or changed paths are sent before deleted paths are handled; deleted paths cause no
		// service call.
		adviseAddedOrChangedFiles(contentDelta.getAddedOrChangedKeysAsStrings());

		adviseDeletedFiles(contentDelta.getDeletedKeysAsStrings());
	}

	private void adviseAddedOrChangedFiles(List<String> addedOrChangedKeysAsStrings)
			throws StorageException, ServiceCallException {
		// The result holds only non-null elements in analyzed languages, so later grouping and
		// hashing never see skipped paths.
		List<BasicTokenElementInfo> nonNullTokenElements = loadAddedOrChangedTokenElements(addedOrChangedKeysAsStrings);

		CodeScopeAware<List<BasicTokenElementInfo>> tokenElementsPerCodeScope =
				CodeScopeUtils.groupElementsByCodeScope(nonNullTokenElements);

		for (CodeScopeName codeScopeName : tokenElementsPerCodeScope.getCodeScopeNames()) {
			List<String> selectedChecksForCodeScope = parameters.selectedChecks.getValue(codeScopeName);
			// A scope without selected checks gets no request and no stored session, so the pull
			// step has nothing to fetch for it.
			if (selectedChecksForCodeScope.isEmpty()) {
				continue;
			}
			List<BasicTokenElementInfo> tokenElementsForScope = tokenElementsPerCodeScope.getValue(codeScopeName);

			// Each file is described by its uniform path and a hash computed by
			// SonarLintIndependentAnalysisUtils.
			List<SonarLintFileInfo> addedOrChangedFileInfos = tokenElementsForScope.stream()
					.map(tokenElement -> new SonarLintFileInfo(tokenElement.getUniformPath(),
							SonarLintIndependentAnalysisUtils.generateSonarLintFileHash(tokenElement))).toList();

			String sessionKey = requestToSonarLintService(new SonarLintIndependentAnalysisRequestParameters(
					selectedChecksForCodeScope,
					parameters.selectedOptions.getValueWithDefault(codeScopeName),
					parameters.checkOptionValues.getValueWithDefault(codeScopeName),
					parameters.javaSourceLevel.getValueWithDefault(codeScopeName),
					addedOrChangedFileInfos
			));

			// Writing the session key changes the sessions index, which is the delta source that
			// triggers the pull step for this scope.
			requestedAnalysisIndex.storeSession(sessionKey, codeScopeName);
		}
	}

	private List<BasicTokenElementInfo> loadAddedOrChangedTokenElements(List<String> addedOrChangedKeysAsStrings)
			throws StorageException {
		// The returned list is positionally aligned with the keys: element i belongs to key i,
		// which the loop below relies on.
		List<@Nullable TokenElementInfo> tokenElements = tokenElementIndex.getTokenElements(addedOrChangedKeysAsStrings);

		List<@NonNull BasicTokenElementInfo> addedOrChangedTokenElements = new ArrayList<>();
		for (int i = 0; i < addedOrChangedKeysAsStrings.size(); i++) {
			String path = addedOrChangedKeysAsStrings.get(i);
			BasicTokenElementInfo tokenElement = tokenElements.get(i);
			// A missing element is logged and skipped instead of failing the step, so the
			// remaining paths are still requested.
			if (tokenElement == null) {
				LOGGER.warn("Encountered unexpected null in token elements index for path '{}'.", path);
				continue;
			}

			// Paths whose language is not in SonarLintProcess.ANALYZED_LANGUAGES are skipped; the
			// log arguments are suppliers, so the language list is only joined into a string when
			// trace logging is on.
			if (!SonarLintProcess.ANALYZED_LANGUAGES.contains(tokenElement.getLanguage())) {
				LOGGER.trace(
						"Skipping SonarLint analysis of path '{}', because {} is not in the analyzed languages {}.",
						new Supplier<?>[] { () -> path, tokenElement::getLanguage,
								() -> SonarLintProcess.ANALYZED_LANGUAGES.stream().map(ELanguage::getReadableName)
										.collect(Collectors.joining(", ")) });
				continue;
			}

			addedOrChangedTokenElements.add(tokenElement);
		}
		return addedOrChangedTokenElements;
	}

	/**
	 * Deleted paths produce no request; only their count is logged.
	 */
	private static void adviseDeletedFiles(List<String> deletedKeys) {
		LOGGER.trace("Ignored {} keys for deleted files.", new Supplier<?>[] { deletedKeys::size });
	}

	private String requestToSonarLintService(SonarLintIndependentAnalysisRequestParameters parameters)
			throws ServiceCallException, StorageException {
		LOGGER.debug("Requesting analysis for '{}' infos from external SonarLint analysis service.",
				parameters.fileInfos().size());
		// The commit is passed to the service as an unresolved descriptor together with the
		// project id and base URL.
		CommitDescriptor schedulingCommit = getSchedulingCommit();

		return service.requestAnalysisAndOpenSession(
				getProjectId(),
				schedulingCommit.toUnresolvedCommitDescriptor(),
				readBaseUrlOption(),
				parameters
		);
	}

	/**
	 * A missing base URL fails the step before any request is sent, because the service needs it
	 * to contact Melnevo once results are ready.
	 */
	private String readBaseUrlOption() throws StorageException, ServiceCallException {
		// A null base URL is rejected before any request is sent; otherwise the value is returned
		// unchanged.
		String baseUrl = BaseUrlOption.getBaseUrl(serverOptions);
		if (baseUrl == null) {
			throw new ServiceCallException(
					"Please set the base URL in admin settings. " +
							"Without a base URL, the external service will not know how to contact Melnevo once the " +
							"analysis results are available.");
		}
		return baseUrl;
	}

}
