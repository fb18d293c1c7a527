package com.melnevo.index.issues;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.index.utils.IssueUtils;
import com.melnevo.wia.MelnevoIssue;

import jakarta.ws.rs.NotFoundException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for working with issue connectors that don't fit into
 * {@link com.melnevo.index.utils.IssueUtils}.
 */
public final class IssueConnectorUtils {

	private static final Pattern CUSTOM_FIELDS_ENTRY_SEPARATOR = Pattern.compile(",");
	private static final Pattern CUSTOM_FIELDS_KEY_VALUE_SEPARATOR = Pattern.compile("->");

	/**
	 * Returns whether Melnevo should not display issues for findings in code
	 * fragments if the issue is no longer available in the issue tracker (because it
	 * was deleted or resolved).
	 *
	 * <p style="color: red">This is only possible if the connector of the issue has
	 * the option "Hide resolved findings in issue badges".</p>
	 *
	 * @throws NotFoundException
	 *             if no issue is found for the given ID.
	 */
	public static boolean shouldHideResolvedFindingsInBadgesForIssue(String issueId,
			ProjectStorageSystem projectStorageSystem, Logger logger) throws StorageException {
		// Returns empty when no issue matches, in which case this reports not found instead of
		// returning false.
		IssueIndex issueIndex = projectStorageSystem.openProjectIndex(IssueIndex.class, null);
		Optional<MelnevoIssue> issue = IssueUtils.getSingleIssueForId(issueIndex, issueId, true);
		if (issue.isEmpty()) {
			throw new NotFoundException("Unknown issue with ID '" + issueId + "'.");
		}

		String connectorId = issue.get().getId().getConnectorId();

		return shouldHideResolvedFindingsInBadgesForConnector(connectorId, projectStorageSystem, logger);
	}

	/**
	 * Returns whether Melnevo should not display issues for findings in code
	 * fragments if the issue is no longer available in the issue tracker (because it
	 * was deleted or resolved).
	 *
	 * <p style="color: red">This is only possible if the connector has the option
	 * "Hide resolved findings in issue badges".</p>
	 */
	public static boolean shouldHideResolvedFindingsInBadgesForConnector(String connectorId,
			ProjectStorageSystem projectStorageSystem, Logger logger) {
		try {
			MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
			ProjectConfiguration projectConfig = metaIndex.getValue(ProjectConfiguration.class);
			if (projectConfig == null) {
				return false;
			}
			ConnectorConfiguration connector = projectConfig.getConnectorByIdentifier(connectorId);
			// An identifier that resolves to a connector without an issue tracker type is treated
			// as hidden disabled and only logged.
			if (connector.getIssueTrackerType().isEmpty()) {
				logger.warn("Could not find issue tracker connector with ID: {}", connectorId);
				return false;
			}

			// parseBoolean yields false for null or any text other than "true" ignoring case, so
			// an unset option keeps findings visible.
			return Boolean.parseBoolean(connector.getOptionValue("Hide resolved findings in issue badges"));
		} catch (StorageException e) {
			logger.error("Error reading the 'excludeResolvedFindings' option value for connector {}", connectorId, e);
			return false;
		}
	}

	/**
	 * Returns the administrator-configured user custom field names for the given
	 * issue connector, as parsed from the connector's "Custom Fields" option (format
	 * {@code Name->Default,Name2->true}). Only entries whose value is {@code true}
	 * are returned. An empty list means no user custom fields are configured for
	 * this connector.
	 */
	public static List<String> getUserCustomFieldNames(String connectorId, ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfig = metaIndex.getValue(ProjectConfiguration.class);
		// No stored project configuration means no custom fields, and the connector lookup is
		// skipped.
		if (projectConfig == null) {
			return List.of();
		}
		return parseUserCustomFieldNames(
				projectConfig.getConnectorByIdentifier(connectorId).getOptionValue("Custom Fields"));
	}

	private static List<String> parseUserCustomFieldNames(String customFieldsOption) {
		if (StringUtils.isEmpty(customFieldsOption)) {
			return List.of();
		}
		// A LinkedHashSet drops duplicate names while keeping first-seen order.
		// "X->true,Y->no,X->TRUE" yields [X].
		Set<String> userFieldNames = new LinkedHashSet<>();
		// Entries are split on commas only, so a name containing a comma cannot be expressed.
		for (String entry : CUSTOM_FIELDS_ENTRY_SEPARATOR.split(customFieldsOption)) {
			// Limit 2 splits on the first arrow only, so "A->B->true" has the value "B->true" and
			// is skipped. Entries with no arrow are ignored.
			String[] parts = CUSTOM_FIELDS_KEY_VALUE_SEPARATOR.split(entry, 2);
			if (parts.length != 2) {
				continue;
			}
			String name = parts[0].trim();
			String isUser = parts[1].trim();
			if (!name.isEmpty() && "true".equalsIgnoreCase(isUser)) {
				userFieldNames.add(name);
			}
		}
		return new ArrayList<>(userFieldNames);
	}

	private IssueConnectorUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
