/*
 * Holds an optional, server-wide label for the instance as a JSON-serialized option and checks its
 * format. The static getLabel reads the stored option from the global server option index and
 * returns only its label text.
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

import java.util.regex.Pattern;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * An optional label for the Melnevo instance.
 */
@ExportToTypeScript
@Option(id = InstanceLabelOption.OPTION_ID, name = InstanceLabelOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.SERVER, visibilityFeatureToggle = EFeatureToggle.INSTANCE_LABEL_OPTION_VISIBLE, orderingHint = 1000)
@IndexValueClass(containedInBackup = true)
public class InstanceLabelOption implements IOption {

	private static final long serialVersionUID = 1L;

	public static final String OPTION_ID = "instance-label";
	public static final String OPTION_NAME = "Melnevo instance label";

	/**
	 * Defaults to the empty string, which validate accepts, so an unset label is valid.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "A label for the Melnevo instance")
	public String label = "";

	/**
	 * Accepts lowercase letters and digits in groups joined by single hyphens: "instance-label-3"
	 * matches, while "Label", "a--b" and "a-" do not.
	 */
	private static final String VALIDATION_PATTERN_STRING = "[a-z0-9]*(?:-[a-z0-9]+)*";
	private static final Pattern VALIDATION_PATTERN = Pattern.compile(VALIDATION_PATTERN_STRING);

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// Empty labels skip the pattern check entirely; matches() requires the whole label to fit,
		// not just a prefix.
		if (!StringUtils.isEmpty(label) && !VALIDATION_PATTERN.matcher(label).matches()) {
			return "Label format invalid. Melnevo instance labels must conform to this pattern: "
					+ VALIDATION_PATTERN_STRING + " For Example: instance-label-3";
		}

		// A null result means the label is valid; any other return value is the error message
		// shown.
		return null;
	}

	public static String getLabel(GlobalStorageSystem globalStorageSystem) throws StorageException {
		ServerOptionIndex optionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
		// Looks the option up under the "server" scope by its id, passing null for the third
		// argument.
		InstanceLabelOption option = ServerOptionRegistry.getInstance().getOption("server",
				InstanceLabelOption.OPTION_ID, null, InstanceLabelOption.class, optionIndex);
		// When no option is stored, null is returned rather than the empty default label.
		if (option == null) {
			return null;
		}
		return option.label;
	}

}
