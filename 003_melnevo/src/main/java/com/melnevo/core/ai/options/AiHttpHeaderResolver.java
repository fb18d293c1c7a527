package com.melnevo.core.ai.options;

import com.melnevo.core.ai.AiModelResolutionException;
import com.melnevo.core.ai.ModelParametersBase;
import com.melnevo.core.index.IndexLayer;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Resolves {@link AiHttpHeader}s into concrete header values for a single AI
 * request, substituting {@link AiHttpHeaderPlaceholder}s and applying the
 * configured {@link AiHttpHeaderTransformation}s.
 *
 * <p>
 * Header values without a placeholder are used verbatim. Headers resolving to an
 * empty value are omitted.
 *
 * <p>
 * Resolution failures, values that can't be sent in a header, and transformation
 * errors are reported as an {@link AiModelResolutionException}.
 */
@NullMarked
@ApplicationScoped
public class AiHttpHeaderResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	@Inject
	private IndexLayer indexLayer;

	/**
	 * Resolves the given headers for the given request.
	 *
	 * @param headers the configured HTTP headers
	 * @param parameters request context of an engine request, or {@code null}
	 * @return the resolved HTTP headers, ready to be sent with a request
	 * @throws AiModelResolutionException if a placeholder can't be resolved, a
	 *                                    resolved value can't be sent as an HTTP
	 *                                    header value, or a transformation fails
	 */
	public Map<String, String> resolve(List<AiHttpHeader> headers, @Nullable ModelParametersBase parameters)
			throws AiModelResolutionException {
		// LinkedHashMap keeps headers in configured order; a later header with the same name
		// overwrites the earlier value but keeps the first position.
		Map<String, String> resolvedHeaders = new LinkedHashMap<>();
		for (AiHttpHeader header : headers) {
			// Transformations run on the resolved value, not the raw placeholder, so a pattern can
			// reshape a substituted user name or password.
			String value = transform(header, resolveValue(header, parameters));
			// Sendability is checked after transforming, because a replacement or a substituted
			// password can introduce characters that are not allowed in a header.
			if (!AiHttpHeader.isSendableValue(value)) {
				throw AiHttpHeaderResolutionFailure.create(LOGGER, "The resolved value of HTTP header '"
						+ header.name() + "' contains characters that cannot be sent in an HTTP header.");
			}
			// An empty result, such as a missing user or project property, drops the header
			// entirely rather than sending it with an empty value.
			if (!value.isEmpty()) {
				resolvedHeaders.put(header.name(), value);
			}
		}
		return resolvedHeaders;
	}

	/** Substitutes the header's placeholder, or uses its value verbatim if it has none. */
	private String resolveValue(AiHttpHeader header, @Nullable ModelParametersBase parameters)
			throws AiModelResolutionException {
		// A value that does not parse as a placeholder is returned unchanged, so literal values
		// pass through without lookups.
		Optional<AiHttpHeaderPlaceholder> placeholder = AiHttpHeaderPlaceholder.parse(header.value());
		if (placeholder.isEmpty()) {
			return header.value();
		}
		String argument = placeholder.get().argument();
		try {
			return switch (placeholder.get().kind()) {
			case USER -> resolveUser(parameters);
			case PROJECT -> resolveProject(parameters);
			case PROJECT_PROPERTY -> resolveProjectProperty(parameters, argument);
			// Only this kind fails on a missing target; the other kinds fall back to the empty
			// string, which then omits the header.
			case EXTERNAL_ACCOUNT_PASSWORD -> resolveExternalAccountPassword(header.name(), argument);
			};
		} catch (StorageException e) {
			throw AiHttpHeaderResolutionFailure.create(LOGGER,
					"Failed to resolve the value of HTTP header '" + header.name() + "'.", e);
		}
	}

	/**
	 * Null parameters mean the request has no engine context, so the user header resolves to empty
	 * and is dropped.
	 */
	private static String resolveUser(@Nullable ModelParametersBase parameters) {
		if (parameters == null) {
			return "";
		}
		return StringUtils.emptyIfNull(parameters.getUser());
	}

	private static String resolveProject(@Nullable ModelParametersBase parameters) {
		if (parameters == null) {
			return "";
		}
		return Objects.toString(parameters.getProject(), "");
	}

	private String resolveProjectProperty(@Nullable ModelParametersBase parameters, String propertyName)
			throws StorageException {
		return AiRequestContextLookup.getProjectProperty(indexLayer, parameters, propertyName);
	}

	private String resolveExternalAccountPassword(String headerName, String accountName)
			throws StorageException, AiModelResolutionException {
		Optional<String> password = AiRequestContextLookup.getExternalAccountPassword(indexLayer, accountName);
		if (password.isEmpty()) {
			throw AiHttpHeaderResolutionFailure.create(LOGGER, "HTTP header '" + headerName
					+ "' references the external account '" + accountName + "', which does not exist.");
		}
		return password.get();
	}

	private static String transform(AiHttpHeader header, String value) throws AiModelResolutionException {
		try {
			return header.applyTransformations(value);
		} catch (IllegalArgumentException | IndexOutOfBoundsException e) {
			throw AiHttpHeaderResolutionFailure.create(LOGGER, "Failed to transform the value of HTTP header '"
					+ header.name() + "': " + e.getMessage(), e);
		}
	}
}
