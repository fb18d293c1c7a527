package com.melnevo.index.baseline;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Holds the currently selected baseline and if findings in modified code should
 * be shown.
 */
@ExportToTypeScript()
@Option(id = FindingsBaseliningOption.OPTION_ID, name = FindingsBaseliningOption.OPTION_NAME, type = EOptionType.USER, multiOption = true, hidden = true, category = EOptionCategory.OTHER)
@IndexValueClass(containedInBackup = true)
public class FindingsBaseliningOption implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Unique option id. */
	public static final String OPTION_ID = "findings.baselining";

	/** Name of the option. */
	public static final String OPTION_NAME = "Findings baselining";

	/**
	 * The baseline token (e.g. timespan-30) to be used for filtering findings. Can
	 * be {@code null}.
	 */
	@JsonProperty("baselineUrlToken")
	@OptionFieldDescription(name = "The baseline token (e.g. timespan-30) to be used for filtering findings. Can be <code>null</code>")
	public @Nullable String baselineUrlToken = null;

	/** Also show findings in code that has changed since the baseline. */
	@JsonProperty("includeFindingsInChangedCode")
	@OptionFieldDescription(name = "Also display findings in code changed since the baseline.")
	public boolean includeFindingsInChangedCode = false;

	/** Show only findings in code that has changed since the baseline. */
	@JsonProperty("onlyFindingsInChangedCode")
	@OptionFieldDescription(name = "Display findings in code changed only, since the baseline.")
	public boolean onlyFindingsInChangedCode = false;

	/**
	 * No combination of token and flags is rejected; a null token and both flags set are all
	 * accepted. Returning null signals that validation passed.
	 */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// Null means no validation error.
		return null;
	}
}
