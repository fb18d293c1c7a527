/*
 * Holds one environment variable, a name and a value, as a server option that can be configured
 * several times, and checks that the name is usable as a variable name. validate returns null when
 * the name is accepted and an error message otherwise; the value is marked as a password option.
 */
package com.melnevo.core.authenticate.aws;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.PasswordOption;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Definition of a single environment variable definition (key-value pair without prefix).
 */
@ExportToTypeScript
@Option(id = AwsCredentialProcessVariableDefinition.OPTION_ID, name = AwsCredentialProcessVariableDefinition.OPTION_NAME, category = EOptionCategory.AWS, type = EOptionType.SERVER, multiOption = true, orderingHint = 500)
@IndexValueClass(containedInBackup = true)
public class AwsCredentialProcessVariableDefinition implements IOption {

	/** Constant for option Id. */
	public static final String OPTION_ID = "aws.credentials.process.variable";

	/** Constant for option name. */
	public static final String OPTION_NAME = "Environment Variables (Added to command environment)";

	private static final long serialVersionUID = -7384471361493022042L;

	/**
	 * Package-visible so code in the same package can refer to the exact text; validate appends ":
	 * " and the rejected name.
	 */
	static final String VARIABLE_NAME_ERROR_MESSAGE = "Environment variable names must contain only alphanumeric characters and underscores, and must not start with a number";

	/** Environment Variable Name. */
	@JsonProperty("name")
	@OptionFieldDescription(name = "Name of this environment variable")
	public String name = "";

	/** Environment Variable Value */
	@JsonProperty("value")
	@OptionFieldDescription(name = "Value of this environment variable")
	@PasswordOption
	public String value = "";

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// A letter or underscore, then letters, underscores or digits; for example "_PATH2"
		// passes, while "2PATH" and the default empty name fail.
		Pattern validVariableNamePattern = Pattern.compile("[a-zA-Z_][a-zA-Z_\\d]*");
		Matcher matcher = validVariableNamePattern.matcher(name);
		// matches() tests the whole name, so "A-B" fails even though its prefix "A" would match.
		if (!matcher.matches()) {
			return VARIABLE_NAME_ERROR_MESSAGE + ": " + name;
		}
		// Null signals that the entry is valid.
		return null;
	}
}
