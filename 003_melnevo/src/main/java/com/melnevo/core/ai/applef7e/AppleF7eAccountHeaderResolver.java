package com.melnevo.core.ai.applef7e;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.ai.AiModelResolutionException;
import com.melnevo.core.ai.ModelParametersBase;
import com.melnevo.core.ai.options.AiHttpHeader;
import com.melnevo.core.ai.options.AiHttpHeaderResolutionFailure;
import com.melnevo.core.ai.options.AiRequestContextLookup;
import com.melnevo.core.index.IndexLayer;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Resolves, for an AI request, which external account's password is sent in the dynamic HTTP headers of a model. The
 * project property selects an account via the mappings, the password of that account is the header value.
 */
@NullMarked
@ApplicationScoped
public class AppleF7eAccountHeaderResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Passed to {@link AiRequestContextLookup} to look up project properties and external accounts. */
	@Inject
	private IndexLayer indexLayer;

	/**
	 * Resolves the given dynamic HTTP headers for an AI request.
	 *
	 * @param headers    the dynamic headers of the model
	 * @param parameters the model parameters of the request
	 * @return a map from resolved header name to the password sent in that header
	 * @throws AiModelResolutionException if no project could be determined to read the property from, if any header
	 *                                    could not be resolved or if a storage or pattern error occurred
	 */
	public Map<String, String> resolve(List<AppleF7eAccountHeader> headers, @Nullable ModelParametersBase parameters)
			throws AiModelResolutionException {
		// Returning early means a model without dynamic headers needs no project at all.
		if (headers.isEmpty()) {
			return Map.of();
		}

		PublicProjectId project = null;
		if (parameters != null) {
			project = parameters.getProject();
		}
		// The project is required because every header reads a project property; the exception
		// names all headers, not just the first.
		if (project == null) {
			throw AiHttpHeaderResolutionFailure.create(LOGGER,
					"A project is required to choose the value of HTTP " + StringUtils.pluralize("header",
							headers.size()) + " " + quotedNames(headers) + ", but the request has no project.");
		}

		try {
			Map<String, String> projectProperties = AiRequestContextLookup.getProjectProperties(indexLayer, parameters);
			ExternalCredentialsIndex accountIndex = indexLayer.openGlobalIndex(ExternalCredentialsIndex.class);

			// Headers are resolved in list order and the first failure aborts the whole request,
			// so no partial map is ever returned. Duplicate names overwrite, with the last header
			// winning.
			Map<String, String> resolved = new HashMap<>();
			for (AppleF7eAccountHeader header : headers) {
				resolved.put(header.name(), resolveValue(header, project, projectProperties, accountIndex));
			}
			return resolved;
		} catch (StorageException | PatternSyntaxException e) {
			throw AiHttpHeaderResolutionFailure.create(LOGGER, "Failed to resolve the value of HTTP "
					+ StringUtils.pluralize("header", headers.size()) + " " + quotedNames(headers) + ".", e);
		}
	}

	private static String quotedNames(List<AppleF7eAccountHeader> headers) {
		return headers.stream().map(header -> StringUtils.surroundWithSingleQuotes(header.name()))
				.collect(Collectors.joining(", "));
	}

	private static String resolveValue(AppleF7eAccountHeader header, PublicProjectId project,
									   Map<String, String> projectProperties, ExternalCredentialsIndex accountIndex)
			throws StorageException, AiModelResolutionException {
		// A missing property and an empty one are treated alike: both fail with the "not set"
		// message.
		String propertyValue = StringUtils.emptyIfNull(projectProperties.get(header.projectProperty()));
		if (StringUtils.isEmpty(propertyValue)) {
			throw AiHttpHeaderResolutionFailure.create(LOGGER, "The value of HTTP header '" + header.name()
					+ "' is chosen by the project property '" + header.projectProperty()
					+ "', which is not set for project '" + project + "'.");
		}

		Optional<String> accountName = header.findExternalAccount(propertyValue);
		if (accountName.isEmpty()) {
			throw AiHttpHeaderResolutionFailure.create(LOGGER,
					"No mapping of HTTP header '" + header.name() + "' matches the value '" + propertyValue
							+ "' of project property '" + header.projectProperty()
							+ "' of project '" + project + "'.");
		}

		return readPassword(accountIndex, header.name(), accountName.get());
	}

	/**
	 * @return the password of the account; throws if the account is missing, has no password or its password
	 * 		would corrupt the HTTP header
	 */
	private static String readPassword(ExternalCredentialsIndex accountIndex, String headerName, String accountName)
			throws StorageException, AiModelResolutionException {
		Optional<String> password = AiRequestContextLookup.getExternalAccountPassword(accountIndex, accountName);
		if (password.isEmpty()) {
			throw AiHttpHeaderResolutionFailure.create(LOGGER, "HTTP header '" + headerName
					+ "' maps to the external account '" + accountName + "', which does not exist.");
		}

		// An empty password is rejected separately from a missing account so the message tells the
		// user which of the two to fix.
		if (password.get().isEmpty()) {
			throw AiHttpHeaderResolutionFailure.create(LOGGER, "HTTP header '" + headerName
					+ "' maps to the external account '" + accountName + "', which has no password.");
		}
		// Checked after the emptiness test; a value with characters such as line breaks could
		// corrupt the outgoing header.
		if (!AiHttpHeader.isSendableValue(password.get())) {
			throw AiHttpHeaderResolutionFailure.create(LOGGER, "The password of the external account '" + accountName
					+ "' contains characters that cannot be sent in HTTP header '" + headerName + "'.");
		}

		return password.get();
	}
}
