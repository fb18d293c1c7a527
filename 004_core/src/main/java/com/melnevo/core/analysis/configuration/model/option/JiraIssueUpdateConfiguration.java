package com.melnevo.core.analysis.configuration.model.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Stores the configuration of Melnevo posting summary messages in Jira issues via a Tracker Connector.
 */
@ExportToTypeScript
public class JiraIssueUpdateConfiguration implements Serializable {
	/** This field name contains the issue description. */
	public static final String ISSUE_DESCRIPTION_FIELD_NAME = "description";
	/** Prefix that indicates a custom field in the issue attributes. */
	public static final String CUSTOM_FIELD_ID_PREFIX = "customfield_";

	private static final long serialVersionUID = 1L;

	/**
	 * Empty immutable sets serve as defaults when JSON omits these fields. Sets passed to the
	 * constructor are stored as given.
	 */
	@JsonProperty("destinations")
	private Set<String> destinations = Collections.emptySet();

	@JsonProperty("categories")
	private Set<EJiraIssueUpdateCategory> categories = Collections.emptySet();

	/**
	 * Null when absent in JSON; the getter below then supplies a fresh default.
	 */
	@JsonProperty("tgaBranchConfig")
	private @Nullable JiraIssueUpdateTgaBranchConfiguration tgaBranchConfig = null;

	/** Default constructor for Jackson. */
	public JiraIssueUpdateConfiguration() {
	}

	/** Constructor. */
	public JiraIssueUpdateConfiguration(Set<String> destinations, Set<EJiraIssueUpdateCategory> categories,
			JiraIssueUpdateTgaBranchConfiguration tgaBranchConfig) {
		this.destinations = destinations;
		this.categories = categories;
		this.tgaBranchConfig = tgaBranchConfig;
	}

	/**
	 * Returns the targets where updates will be posted.
	 */
	public Set<String> getDestinations() {
		return destinations;
	}

	/**
	 * Returns the enabled categories.
	 */
	public Set<EJiraIssueUpdateCategory> getCategories() {
		return categories;
	}

	/** Returns the branch configuration of the TGA category. */
	public JiraIssueUpdateTgaBranchConfiguration getTgaBranchConfig() {
		if (tgaBranchConfig == null) {
			// A new default object is returned on each call (auto-select on, no branch), so
			// changes to it are not kept.
			return new JiraIssueUpdateTgaBranchConfiguration();
		}
		return tgaBranchConfig;
	}
}
