/*
 * Server option with three independent flags that restrict how findings may be excluded: requiring
 * a non-empty rationale, switching off false-positive marking and switching off toleration. All
 * flags default to false, so when no value exists every exclusion path stays enabled. The static
 * getter falls back to a fresh default instance when the registry yields null.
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
 * Configuration option for rules blacklisting.
 */
@ExportToTypeScript
@Option(
		id = BlacklistingOption.OPTION_ID,
		name = BlacklistingOption.OPTION_NAME,
		type = EOptionType.SERVER,
		category = EOptionCategory.SERVER,
		orderingHint = 600)
@IndexValueClass(containedInBackup = true)
public class BlacklistingOption implements IOption {

	/**
	 * Fixed serial version, because the registry copies option values by Java serialization.
	 */
	@Serial
	private static final long serialVersionUID = 1;

	/** The option ID. */
	public static final String OPTION_ID = "ts.blacklisting-option";

	/** The option name. */
	public static final String OPTION_NAME =
			"Finding exclusion (False Positives and Tolerated Findings)";

	/**
	 * These JSON names are the keys used in the external config file and in stored values; each
	 * flag can be set on its own.
	 */
	@JsonProperty("disableEmptyRationale")
	@OptionFieldDescription(name = "Disable empty rationale and force the user to insert at least some text")
	public boolean disableEmptyRationale = false;

	@JsonProperty("disableFalsePositives")
	@OptionFieldDescription(name = "Disable marking findings as false positives")
	public boolean disableFalsePositives = false;

	@JsonProperty("disableTolerations")
	@OptionFieldDescription(name = "Disable toleration of findings")
	public boolean disableTolerations = false;

	/**
	 * Any combination of the flags is accepted, so validation never reports an error.
	 */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		return null;
	}

	/** Get blacklisting option. */
	public static BlacklistingOption getBlacklistingOption(ServerOptionIndex serverOptionIndex)
			throws StorageException {

		// getServerOption passes a null selector, so one instance applies to the whole server.
		BlacklistingOption result = ServerOptionRegistry.getInstance().getServerOption(OPTION_ID,
				BlacklistingOption.class, serverOptionIndex);
		// A null result is replaced by a new instance with all three flags false, so callers never
		// receive null.
		if (result == null) {
			return new BlacklistingOption();
		} else {
			return result;
		}
	}
}
