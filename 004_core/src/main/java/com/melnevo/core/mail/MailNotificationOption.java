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
 * Server-wide switch read on every send; while isMailsActivated stays false, sendHtmlMail returns
 * without contacting the SMTP server.
 */
@ExportToTypeScript
@Option(id = MailNotificationOption.OPTION_ID, name = MailNotificationOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.EMAIL, orderingHint = 50)
@IndexValueClass(containedInBackup = true)
public class MailNotificationOption implements IOption {

	/**
	 * Java serialization version - increase only when changing the serialization
	 * format.
	 */
	private static final long serialVersionUID = 1;
	
	/** The ID of this option instance. */
	public static final String OPTION_ID = "mail.notification.option";

	/** The name of this option instance. */
	public static final String OPTION_NAME = "Mail Notification Settings";

	/**
	 * Determines whether the E-mail notifications are activated.
	 * 
	 * @return True, with activated E-Mails.
	 */
	@JsonProperty("isMailsActivated")
	@OptionFieldDescription(name = "Activate E-Mail notifications.")
	public boolean isMailsActivated = false;

	/** {@inheritDoc} */
	@Override
	public String validate(IStorageInfo storage, InstanceConfiguration configuration) {
		// No field needs checking, so every value is accepted.
		return null;
	}

}
