/*
 * Stores a server-level e-mail option with two multiline HTML fields, a header and a footer, which
 * default to empty strings. validate passes each field to HTMLValidator and reports the first one
 * that fails.
 */
package com.melnevo.core.mail;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.MultilineOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Users can use it to customize the header and footer of each e-mail
 */
@Option(id = CustomMailOption.OPTION_ID, name = CustomMailOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.EMAIL, orderingHint = 500)
@IndexValueClass(containedInBackup = true)
@ExportToTypeScript
public class CustomMailOption implements IOption {

	private static final long serialVersionUID = 1L;

	/**
	 * The Option annotation on the class reads this constant for its id, so the id and the
	 * constant always match.
	 */
	public static final String OPTION_ID = "custom.mail.option";
	public static final String OPTION_NAME = "Custom Mail Templates";

	@JsonProperty
	@MultilineOption
	@OptionFieldDescription(name = "The HTML header that will be appended to the beginning of each e-mail")
	public String header = "";

	@JsonProperty
	@MultilineOption
	@OptionFieldDescription(name = "The HTML footer that will be appended to the end of each e-mail")
	public String footer = "";

	/**
	 * Checks the header before the footer, so when both are invalid only the header message comes
	 * back. Returning null means both passed.
	 */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		if (!HTMLValidator.validate(header)) {
			return "The custom header contains invalid HTML code.";
		}
		if (!HTMLValidator.validate(footer)) {
			return "The custom footer contains invalid HTML code.";
		}
		return null;
	}
}
