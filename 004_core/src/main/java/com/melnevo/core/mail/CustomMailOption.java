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

/** Options for custom mail templates. */
@ExportToTypeScript
@Option(id = CustomMailOption.OPTION_ID, name = CustomMailOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.EMAIL, orderingHint = 500)
@IndexValueClass(containedInBackup = true)
public class CustomMailOption implements IOption {

	/**
	 * Java serialization version - increase only when changing the serialization
	 * format.
	 */
	private static final long serialVersionUID = 1;

	/** The ID of this option instance. */
	public static final String OPTION_ID = "custom.mail.option";

	/** The name of this option instance. */
	public static final String OPTION_NAME = "Custom Mail Templates";

	/** The header that will be appended to each email. */
	@JsonProperty("header")
	@MultilineOption
	@OptionFieldDescription(name = "The HTML header that will be appended to the beginning of each e-mail")
	public String header = "";

	/** The footer that will be appended to each email. */
	@JsonProperty("footer")
	@MultilineOption
	@OptionFieldDescription(name = "The HTML footer that will be appended to the end of each e-mail")
	public String footer = "";

	/** {@inheritDoc} */
	@Override
	public String validate(IStorageInfo storage, InstanceConfiguration configuration) {
		// The header is checked before the footer, so when both are invalid only the header
		// message is returned.
		if (!HTMLValidator.validate(header)) {
			return "The custom header contains invalid HTML code.";
		}
		if (!HTMLValidator.validate(footer)) {
			return "The custom footer contains invalid HTML code.";
		}
		// A null result signals that both fields passed validation; an empty header or footer is
		// passed to the validator like any other string.
		return null;
	}

}
