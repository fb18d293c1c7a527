/*
 * Holds the settings for one Crowd server, which is one of possibly several auth options of the
 * same kind: the server URL, the application name and password, and an optional synchronization
 * schedule. validate runs the base-class checks first. It then requires the URL, the application
 * name and the password in that order. Only when all three are present does it try a live
 * connection through CrowdUtils.testConnection. isEmpty looks at the URL alone to decide whether
 * an entry is unset.
 */
package com.melnevo.core.authenticate.crowd;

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
import org.jspecify.annotations.Nullable;

/**
 * Configuration for a single Crowd authentication server.
 */
@ExportToTypeScript
@Option(
	id = CrowdServerDescription.OPTION_ID,
	name = "Crowd Server",
	type = EOptionType.SERVER,
	multiOption = true,
	category = EOptionCategory.AUTH,
	orderingHint = 300
)
@IndexValueClass(containedInBackup = true)
public class CrowdServerDescription extends ServerDescriptionBase {

	/** Unique ID of this option. */
	public static final String OPTION_ID = "auth.crowd.server";

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** The URL under which the Crowd server is reachable. */
	@JsonProperty
	@OptionFieldDescription(name = "The URL under which the Crowd server is reachable")
	public String url;

	/** The application name to use when connecting to the Crowd server. */
	@JsonProperty
	@OptionFieldDescription(name = "The Crowd application name")
	public String applicationName;

	/** The application password to use when connecting to the Crowd server. */
	@JsonProperty
	@PasswordOption
	@OptionFieldDescription(name = "The Crowd application password")
	public String applicationPassword;

	/**
	 * Nullable schedule for the automatic synchronization. It starts as the empty string, and the
	 * annotation ties it to CrowdSynchronizeTriggerAuto.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Automatic server synchronization schedule")
	@ScheduleOption(
		triggerClass = CrowdSynchronizeTriggerAuto.class
	)
	public @Nullable String updateSchedule = "";

	@Override
	public EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.CROWD;
	}

	@Override
	public boolean isEmpty() {
		// An entry with a blank URL counts as empty even if the name or password are filled in.
		return StringUtils.isEmpty(url);
	}

	/**
	 * Returns the first error message found, or null when all checks pass. Each check returns at
	 * once, so later checks never run after an earlier failure.
	 */
	@Override
	public @Nullable String validate(IStorageInfo storageInfo,
									 InstanceConfiguration instanceConfiguration) throws StorageException {
		// Errors from the base class take precedence over the Crowd-specific checks below.
		String superError = super.validate(storageInfo, instanceConfiguration);
		if (superError != null) {
			return superError;
		}

		if (StringUtils.isEmpty(url)) {
			return "URL of the server missing";
		}

		if (StringUtils.isEmpty(applicationName)) {
			return "Application name missing!";
		}

		if (StringUtils.isEmpty(applicationPassword)) {
			return "Application password missing!";
		}

		// This is reached only when all three fields are set, so no network call is made with
		// missing credentials. Whatever testConnection returns becomes the validation result.
		return CrowdUtils.testConnection(this);
	}
}
