/*
 * Stored, user-editable configuration for one Crowd server. It holds the server URL, the
 * application name and password used to reach it, and an optional sync schedule. Because the
 * option is multiOption, several such servers can exist side by side. validate runs the base
 * checks first, then the required fields in order, and finally a live connection test through
 * CrowdUtils. The first failure message is returned, and null is returned when everything passes.
 * isEmpty, which ToolAuthenticatorBase uses to reject a server, looks only at the URL.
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

/** The server description for Crowd. */
@ExportToTypeScript
@Option(id = CrowdServerDescription.OPTION_ID, name = "Crowd Server", type = EOptionType.SERVER, multiOption = true, category = EOptionCategory.AUTH, orderingHint = 300)
@IndexValueClass(containedInBackup = true)
public class CrowdServerDescription extends ServerDescriptionBase {

	/** Option ID */
	public static final String OPTION_ID = "auth.crowd.server";

	/**
	 * Version marker for Java serialization of stored descriptions.
	 */
	private static final long serialVersionUID = 1L;

	/** The URL under which the Crowd server is reachable */
	@JsonProperty("url")
	@OptionFieldDescription(name = "The URL under which the Crowd server is reachable")
	public String url;

	/** The Crowd application name */
	@JsonProperty("applicationName")
	@OptionFieldDescription(name = "The Crowd application name")
	public String applicationName;

	/** The Crowd application password */
	@JsonProperty("applicationPassword")
	@PasswordOption
	@OptionFieldDescription(name = "The Crowd application password")
	public String applicationPassword;

	/** Automatic server synchronization schedule */
	@JsonProperty("updateSchedule")
	@OptionFieldDescription(name = "Automatic server synchronization schedule")
	@ScheduleOption(triggerClass = CrowdSynchronizeTriggerAuto.class)
	public String updateSchedule = "";

	@Override
	public EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.CROWD;
	}

	@Override
	public boolean isEmpty() {
		return StringUtils.isEmpty(url);
	}

	@Override
	public String validate(IStorageInfo instanceStorage, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		// Base-class problems are reported before any Crowd field is checked.
		String superResult = super.validate(instanceStorage, instanceConfiguration);
		if (superResult != null) {
			return superResult;
		}

		// The checks run in the order URL, application name, password. For example, with all three
		// blank, only "URL of the server missing" is reported.
		if (StringUtils.isEmpty(url)) {
			return "URL of the server missing";
		}
		if (StringUtils.isEmpty(applicationName)) {
			return "Application name missing!";
		}
		if (StringUtils.isEmpty(applicationPassword)) {
			return "Application password missing!";
		}
		// Reached only when all three fields are set. The result of the server round trip becomes
		// the validation result.
		return CrowdUtils.testConnection(this);
	}
}
