package com.melnevo.core.ai.options;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.ai.ModelParametersBase;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.index.IndexLayer;

import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Provides access to information about the context of an engine request: the
 * properties of the project for which the request runs, and the password of an
 * {@linkplain ExternalCredentials external account}. Used to resolve
 * {@link AiHttpHeaderPlaceholder}s while assembling the HTTP headers of a request.
 */
@NullMarked
public final class AiRequestContextLookup {

	private AiRequestContextLookup() {
		// this class only provides static methods
	}

	/**
	 * Returns the value of the given project property, or the empty string if the
	 * project or the property doesn't exist, or if no project is associated with
	 * the request.
	 */
	public static String getProjectProperty(IndexLayer indexLayer, @Nullable ModelParametersBase parameters,
			String propertyName) throws StorageException {
		// A missing property in an existing project also yields the empty string, so callers
		// cannot tell absence from an empty value.
		return StringUtils.emptyIfNull(getProjectProperties(indexLayer, parameters).get(propertyName));
	}

	/**
	 * Returns all project properties configured for the project of the given request,
	 * or an empty map if no project is associated with it.
	 */
	public static Map<String, String> getProjectProperties(IndexLayer indexLayer,
			@Nullable ModelParametersBase parameters) throws StorageException {
		if (parameters == null) {
			return Map.of();
		}
		PublicProjectId projectId = parameters.getProject();
		if (projectId == null) {
			return Map.of();
		}
		// A project ID that no longer has a configuration yields no properties instead of failing.
		ProjectConfiguration configuration = ProjectConfigurationUtils.getProjectConfiguration(projectId, indexLayer);
		if (configuration == null) {
			return Map.of();
		}
		return configuration.getProperties();
	}

	/** Returns the password of the external account with the given name, if it exists. */
	public static Optional<String> getExternalAccountPassword(IndexLayer indexLayer, String accountName)
			throws StorageException {
		return getExternalAccountPassword(indexLayer.openGlobalIndex(ExternalCredentialsIndex.class), accountName);
	}

	/**
	 * Returns the password of the external account with the given name, if it exists,
	 * from an already opened index of external accounts.
	 */
	public static Optional<String> getExternalAccountPassword(ExternalCredentialsIndex accountIndex, String accountName)
			throws StorageException {
		// An account that exists but has a null password may lead to an empty Optional through
		// map.
		return Optional.ofNullable(accountIndex.getExternalCredentials(accountName)).map(account -> account.password);
	}
}
