/*
 * Defines one of possibly many server option instances, each a name and value pair for an
 * environment variable. validate accepts only names that match VALID_VARIABLE_NAME_PATTERN; the
 * value is marked as a password field and is not checked.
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
 * For setting up custom environment variables that are added to the environment of the AWS credential process
 * command.
 */
@ExportToTypeScript
@Option(id = AwsCredentialProcessVariableDefinition.OPTION_ID, name = AwsCredentialProcessVariableDefinition.OPTION_NAME,
		type = EOptionType.SERVER, category = EOptionCategory.AWS, multiOption = true, orderingHint = 500)
@IndexValueClass(containedInBackup = true)
public class AwsCredentialProcessVariableDefinition implements IOption {

	static final String VARIABLE_NAME_ERROR_MESSAGE = "Environment variable names must contain only alphanumeric " +
			"characters and underscores, and must not start with a number";
	public static final String OPTION_ID = "aws.credentials.process.variable";
	public static final String OPTION_NAME = "Environment Variables (Added to command environment)";
	private static final long serialVersionUID = -7384471361493022042L;
	/**
	 * A letter or underscore followed by letters, digits or underscores. "AWS_PROFILE" and "_x1"
	 * match, while "1ABC", "A-B" and the empty default do not, because matches() requires the
	 * whole name to fit.
	 */
	private static final Pattern VALID_VARIABLE_NAME_PATTERN = Pattern.compile("[a-zA-Z_][a-zA-Z_\\d]*");
	/**
	 * Defaults to empty, so an unset name fails validation instead of being null.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Name of this environment variable")
	public String name = "";
	@JsonProperty
	@OptionFieldDescription(name = "Value of this environment variable")
	@PasswordOption
	public String value = "";

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		Matcher matcher = VALID_VARIABLE_NAME_PATTERN.matcher(name);
		if (!matcher.matches()) {
			// The offending name is appended after a colon, e.g. "...start with a number: 1ABC".
			return String.format("%s: %s", VARIABLE_NAME_ERROR_MESSAGE, name);
		}
		return null;
	}
}
