/*
 * Stores one server-level e-mail switch, isMailsActivated, which is off by default. It is exposed
 * through JSON and TypeScript export, and validate accepts every value.
 */
package com.melnevo.core.mail;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The option is used to store selected mail notification settings in the server
 * options database.
 */
@Option(id = MailNotificationOption.OPTION_ID, name = MailNotificationOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.EMAIL, orderingHint = 50)
@IndexValueClass(containedInBackup = true)
@ExportToTypeScript
public class MailNotificationOption implements IOption {

	private static final long serialVersionUID = 1L;

	public static final String OPTION_ID = "mail.notification.option";
	public static final String OPTION_NAME = "Mail Notification Settings";

	/**
	 * Starts as false, so a newly created option leaves notifications off until the flag is set.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Activate E-Mail notifications.")
	public boolean isMailsActivated = false;

	/**
	 * Always returns null, since a boolean has no value this check would reject.
	 */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		return null;
	}
}
