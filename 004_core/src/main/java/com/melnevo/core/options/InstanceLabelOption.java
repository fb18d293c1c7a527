/*
 * Holds a label for the instance as a server option that is shown only when its feature toggle
 * allows. The label is checked against a lowercase, dash-separated pattern, and a static reader
 * loads the stored option from the global server option index and returns its label, or null when
 * nothing has been stored.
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

/** Contains the melnevo instance label. */
@ExportToTypeScript
@Option(id = InstanceLabelOption.OPTION_ID, name = InstanceLabelOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.SERVER, visibilityFeatureToggle = EFeatureToggle.INSTANCE_LABEL_OPTION_VISIBLE, orderingHint = 1000)
@IndexValueClass(containedInBackup = true)
public class InstanceLabelOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** Internal option id. */
	public static final String OPTION_ID = "instance-label";

	/** Human readable option name. */
	public static final String OPTION_NAME = "Melnevo instance label";

	/** The label of the Melnevo instance. */
	@JsonProperty("label")
	@OptionFieldDescription(name = "A label for the Melnevo instance")
	public String label = "";

	/**
	 * Accepts lowercase letters and digits in groups joined by single dashes, for example
	 * 'instance-label-3'. 'Prod' fails because of the uppercase letter, and 'a--b' and 'a-' fail
	 * because each dash needs at least one letter or digit after it. A leading dash, as in '-a',
	 * is accepted because the first group may be empty.
	 */
	private static final String VALIDATION_PATTERN_STRING = "[a-z0-9]*(?:-[a-z0-9]+)*";
	private static final Pattern VALIDATION_PATTERN = Pattern.compile(VALIDATION_PATTERN_STRING);

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// An empty label passes without consulting the pattern, and matches() requires the whole
		// label to fit, not just a prefix.
		if (!StringUtils.isEmpty(label) && !VALIDATION_PATTERN.matcher(label).matches()) {
			return "Label format invalid. Melnevo instance labels must conform to this pattern: "
					+ VALIDATION_PATTERN_STRING + " For Example: instance-label-3";
		}
		return null;
	}

	/** Read the melnevo instance label from the database. */
	public static String getLabel(GlobalStorageSystem globalStorageSystem) throws StorageException {
		ServerOptionIndex optionIndex = (ServerOptionIndex) globalStorageSystem
				.openGlobalIndex(ServerOptionIndex.class);
		// Looks the option up under the 'server' scope with a null third key, the same keys
		// InstanceIdOption uses.
		InstanceLabelOption option = ServerOptionRegistry.getInstance().getOption("server", OPTION_ID, null,
				InstanceLabelOption.class, optionIndex);
		// Null means no label option has been stored; a stored option that keeps the default label
		// yields the empty string instead.
		if (option == null) {
			return null;
		} else {
			return option.label;
		}
	}
}
