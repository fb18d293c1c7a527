/*
 * Holds SMTP connection and sender settings as public JSON-mapped fields. By default the host is
 * empty, the port is 465, SSL and StartTLS are both on, a sender name is preset, and the
 * credentials are empty. validate checks none of these fields, so an empty host passes.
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
import com.melnevo.core.option.PasswordOption;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * This Option contains information about the current SMTP server that is
 * configured.
 */
@Option(id = SmtpServerOptions.OPTION_ID, name = SmtpServerOptions.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.EMAIL, orderingHint = 100)
@IndexValueClass(containedInBackup = true)
public class SmtpServerOptions implements IOption {

	private static final long serialVersionUID = 1L;

	public static final String OPTION_ID = "mail.options";
	public static final String OPTION_NAME = "Mail Server Settings";

	@JsonProperty
	@OptionFieldDescription(name = "SMTP Server Host")
	public String host = "";

	/**
	 * 465 is the usual port for SMTP over implicit SSL, which matches the useSSL default of true.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "SMTP Server Port")
	public int port = 465;

	@JsonProperty
	@OptionFieldDescription(name = "Use SSL")
	public boolean useSSL = true;

	@JsonProperty
	@OptionFieldDescription(name = "Use StartTLS")
	public boolean useStartTls = true;

	@JsonProperty
	@OptionFieldDescription(name = "Email Address to use as sender")
	public String fromEMail = "";

	@JsonProperty
	@OptionFieldDescription(name = "Name to use in the FROM field")
	public String fromName = "Melnevo";

	/**
	 * The description tells users that an empty value means the sender address is used. This class
	 * only stores the string.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Username for the SMTP server (optional)", description = "If this is not provided, the email address will be used")
	public String username = "";

	/**
	 * Only this field carries PasswordOption. The value itself is held as a plain String, like the
	 * other fields.
	 */
	@JsonProperty
	@PasswordOption
	@OptionFieldDescription(name = "SMTP Server password")
	public String password = "";

	/**
	 * Always returns null, so no combination of host, port or credentials is rejected here.
	 */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		return null;
	}
}
