package com.melnevo.core.analysis.configuration.model.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NonNull;

/**
 * What categories of Melnevo findings should be mapped to a list of destinations.
 */
@ExportToTypeScript
public class JiraIssueUpdateConfiguration implements Serializable {

	public static final String ISSUE_DESCRIPTION_FIELD_NAME = "description";

	/**
	 * The ID prefix for all custom fields in Jira.
	 */
	public static final String CUSTOM_FIELD_ID_PREFIX = "customfield_";

	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * Fields default to empty sets and a default branch config, so a JSON object without these
	 * keys still gives non-null getters.
	 */
	@JsonProperty
	private @NonNull Set<String> destinations = Collections.emptySet();

	@JsonProperty
	private @NonNull Set<EJiraIssueUpdateCategory> categories = Collections.emptySet();

	@JsonProperty
	private @NonNull JiraIssueUpdateTgaBranchConfiguration tgaBranchConfig = new JiraIssueUpdateTgaBranchConfiguration();

	/** This constructor is needed for Json to be used in Melnevo. */
	public JiraIssueUpdateConfiguration() {
		// no-op
	}

	/**
	 * Constructor for tests
	 */
	@TestOnly
	public JiraIssueUpdateConfiguration(@NonNull JiraIssueUpdateTgaBranchConfiguration tgaBranchConfig) {
		// Categories and destinations keep their empty defaults.
		this.tgaBranchConfig = tgaBranchConfig;
	}

	/**
	 * Constructor for tests
	 */
	@TestOnly
	public JiraIssueUpdateConfiguration(@NonNull Set<EJiraIssueUpdateCategory> categories) {
		// Destinations stay empty and the branch config keeps its defaults.
		this.categories = categories;
	}

	/**
	 * Constructor for tests
	 */
	@TestOnly
	public JiraIssueUpdateConfiguration(@NonNull Set<EJiraIssueUpdateCategory> categories,
										@NonNull JiraIssueUpdateTgaBranchConfiguration tgaBranchConfig) {
		this.categories = categories;
		this.tgaBranchConfig = tgaBranchConfig;
	}

	/** Melnevo project Ids to create tickets in. */
	public @NonNull Set<String> getDestinations() {
		// The set is returned as stored, not copied.
		return destinations;
	}

	/** A list of issue types, that findings will be mapped to. */
	public @NonNull Set<EJiraIssueUpdateCategory> getCategories() {
		return categories;
	}

	/** Configuration for the creation and management of issue TGA branches. */
	public @NonNull JiraIssueUpdateTgaBranchConfiguration getTgaBranchConfig() {
		return tgaBranchConfig;
	}

}
