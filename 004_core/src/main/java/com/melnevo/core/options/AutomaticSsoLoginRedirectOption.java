/*
 * Server option in the auth category holding one flag that sends users who are not logged in
 * straight to the SSO login page. The flag serializes as "enabled" and starts false; the static
 * check reads it from the given server option index through the ServerOptionRegistry singleton.
 */
package com.melnevo.core.options;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import java.io.Serial;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Option indicating whether users should be redirected automatically to the SSO login page of the instance, instead of
 * displaying the default Melnevo login page.
 */
@ExportToTypeScript
@Option(
		id = AutomaticSsoLoginRedirectOption.OPTION_ID,
		name = AutomaticSsoLoginRedirectOption.OPTION_NAME,
		type = EOptionType.SERVER,
		category = EOptionCategory.AUTH,
		orderingHint = 50)
@IndexValueClass(containedInBackup = true)
public class AutomaticSsoLoginRedirectOption implements IOption {

	/**
	 * Fixed serial version, because the registry copies option values by Java serialization.
	 */
	@Serial
	private static final long serialVersionUID = 1;

	/** The option ID. */
	public static final String OPTION_ID = "ts.sso-login-redirect";

	/** The option name. */
	public static final String OPTION_NAME = "Single sign-on (SSO)";

	/**
	 * This property name is the key that values from the external config file and the index are
	 * read under; renaming it would stop existing values from mapping onto this field.
	 */
	@JsonProperty("enabled")
	@OptionFieldDescription(name = "Enable Automatic Login Page Redirection", description =
			"Redirect automatically to the SSO login page when the user is not logged in, "
					+ "instead of displaying the custom login page of Melnevo. This option works only if exactly one SSO connection "
					+ "is set in the Authentication settings. The redirection is not triggered when the login page is opened explicitly.")
	public boolean enabled = false;

	/**
	 * A boolean cannot be malformed, so validation reports no error for either value.
	 */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		return null;
	}

	/** Determine if automatic SSO login page redirection is enabled. */
	public static boolean isAutomaticSsoLoginRedirectEnabled(ServerOptionIndex serverOptionIndex)
			throws StorageException {
		// The field is read directly from what getServerOption returns; that call uses a null
		// selector, so it targets the one non-multi value in the server category.
		return ServerOptionRegistry.getInstance().getServerOption(OPTION_ID, AutomaticSsoLoginRedirectOption.class,
				serverOptionIndex).enabled;
	}
}
