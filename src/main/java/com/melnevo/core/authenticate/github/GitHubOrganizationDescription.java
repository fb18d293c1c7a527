package com.melnevo.core.authenticate.github;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.ServerDescriptionBase;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.PasswordOption;
import com.melnevo.core.option.ScheduleOption;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The server description for a GitHub organization whose members and teams are imported as Melnevo users and groups.
 * The name of the server option is the URL of the GitHub server (e.g. {@code https://github.com} or the URL of a GitHub
 * Enterprise server); the API is accessed with the credentials of an account of the organization.
 */
@ExportToTypeScript
@Option(id = GitHubOrganizationDescription.OPTION_ID, name = "GitHub Organization", type = EOptionType.SERVER, multiOption = true, category = EOptionCategory.AUTH, orderingHint = 400)
@IndexValueClass(containedInBackup = true)
public class GitHubOrganizationDescription extends ServerDescriptionBase {

	/** Option ID, see {@link com.melnevo.core.authenticate.base.AuthenticationToolUtils#getOptionName}. */
	public static final String OPTION_ID = "auth.github.server";

	private static final long serialVersionUID = 1L;

	/** The name (login) of the GitHub organization. */
	@JsonProperty("organizationName")
	@OptionFieldDescription(name = "The name of the GitHub organization")
	public String organizationName = "";

	/** The user name of the account used to access the organization. */
	@JsonProperty("username")
	@OptionFieldDescription(name = "The user name of the account used to access the organization")
	public String username = "";

	/** The password or personal access token of the account used to access the organization. */
	@JsonProperty("password")
	@PasswordOption
	@OptionFieldDescription(name = "The password or personal access token of the account")
	public String password = "";

	/** Automatic server synchronization schedule. */
	@JsonProperty("updateSchedule")
	@OptionFieldDescription(name = "Automatic server synchronization schedule")
	@ScheduleOption(triggerClass = GitHubAuthorizationSynchronizeTriggerAuto.class)
	public String updateSchedule = "";

	@Override
	public EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.GITHUB;
	}

	/** A description without organization name describes no organization. */
	@Override
	public boolean isEmpty() {
		return StringUtils.isEmpty(organizationName);
	}

	/** Returns the first missing setting, or null if the description is complete. */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		String superResult = super.validate(storageInfo, instanceConfiguration);
		if (superResult != null) {
			return superResult;
		}
		if (StringUtils.isEmpty(organizationName)) {
			return "Organization name missing!";
		}
		if (StringUtils.isEmpty(username)) {
			return "User name missing!";
		}
		if (StringUtils.isEmpty(password)) {
			return "Password or access token missing!";
		}
		return null;
	}
}
