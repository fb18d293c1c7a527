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

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Options for the mail server. */
@ExportToTypeScript
@Option(id = SmtpServerOptions.OPTION_ID, name = SmtpServerOptions.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.EMAIL, orderingHint = 100)
@IndexValueClass(containedInBackup = true)
public class SmtpServerOptions implements IOption {

	/**
	 * Java serialization version - increase only when changing the serialization
	 * format.
	 */
	private static final long serialVersionUID = 1;

	/** The ID of this option instance. */
	public static final String OPTION_ID = "mail.options";

	/** The name of this option instance. */
	public static final String OPTION_NAME = "Mail Server Settings";

	/** Host. */
	@JsonProperty("host")
	@OptionFieldDescription(name = "SMTP Server Host")
	public String host = "";

	/** Port. */
	@JsonProperty("port")
	@OptionFieldDescription(name = "SMTP Server Port")
	public int port = 465;

	/** Use SSL. */
	@JsonProperty("useSSL")
	@OptionFieldDescription(name = "Use SSL")
	public boolean useSSL = true;

	/** Use StartTLS. */
	@JsonProperty("useStartTls")
	@OptionFieldDescription(name = "Use StartTLS")
	public boolean useStartTls = true;

	/**
	 * From E-Mail address.
	 */
	@JsonProperty("fromEMail")
	@OptionFieldDescription(name = "Email Address to use as sender")
	public String fromEMail = "";

	/**
	 * From E-Mail user name.
	 */
	@JsonProperty("fromName")
	@OptionFieldDescription(name = "Name to use in the FROM field")
	public String fromName = "Melnevo";

	/**
	 * Username to send mails with, if not provided, the from email address will be
	 * used.
	 */
	@JsonProperty("username")
	@OptionFieldDescription(name = "Username for the SMTP server (optional)", description = "If this is not provided, the email address will be used")
	public String username = "";

	/**
	 * Password for the mailserver (if not set, we assume that the mail server
	 * requires no authentication).
	 */
	@JsonProperty("password")
	@PasswordOption
	@OptionFieldDescription(name = "SMTP Server password")
	public String password = "";

	/** {@inheritDoc} */
	@Override
	public String validate(IStorageInfo storage, InstanceConfiguration configuration) {
		// No field is checked here, so an empty host or sender address is only detected when a
		// send fails.
		return null;
	}

}
